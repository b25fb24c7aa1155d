/*
 * Builds the settings screen, which shows four full-width menu rows under a top bar. Three rows
 * open other activities and one checks for and downloads a newer APK. The update row compares the
 * server's version string with the local one and, once the user confirms, calls downloadSw. That
 * method starts a worker thread that streams the file into the data directory. The thread reports
 * start, progress, success and failure as messages to mHandler, which runs on the main thread and
 * updates a single notification with a custom view. The shared CurStatus download flag blocks a
 * second download while one runs, and its quit flag stops the copy loop.
 */
package com.ixvavan.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AgentApp;
import com.ixvavan.miscutils.CommonUtils;
import com.ixvavan.miscutils.CurStatus;
import com.ixvavan.miscutils.GuiUtils;
import com.ixvavan.miscutils.ImageTextBtn;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.SvrProfile;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 设置
 */
public class SettingActivity extends ActionBarActivity
{
	private final String TAG = "SettingActivity";
	private Context mContext = null;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mScreenStatusBarHeight;

	private SvrProfile mRprof = null;
	private LocalProfile mLprof = null;
	/**
	 * Set to true only when the user confirms the update. While it is false, the worker thread
	 * posts no messages, so no notification appears.
	 */
	private boolean mDlShow = false;
	/**
	 * Full path of the downloaded APK. The worker thread sets it before connecting, and the
	 * SW_DL_DONE case reads it to build the install URI.
	 */
	private String mSwname = "";
	private CurStatus mCurStatus = null;
	/**
	 * Every download notification is posted under this one id, so each update replaces the shown
	 * notification instead of adding another.
	 */
	private final int NOTIF_ID = 1;

	/**
	 * Message codes for mHandler. The download thread sends SW_DL_START first, then SW_DL_ING
	 * repeatedly, then SW_DL_DONE or SW_DL_FAIL.
	 */
	private final int VERSION_ACCESSING = 1;
	private final int VERSION_DONE = 2;
	private final int SW_DL_ING = 3;
	private final int SW_DL_DONE = 4;
	private final int SW_DL_FAIL = 5;
	private final int SW_DL_START = 6;

	private ProgressDialog mProgDlg = null;

	/**
	 * The four menu arrays are parallel: index i gives the label, icon, button view id and
	 * separator view id of the i-th row, counted from the top.
	 */
	private final String[] mMenuText = {"设置接收人", "检查更新", "使用帮助", "关于我们"};
	private final int[] mMenuImage = {R.drawable.receiver, R.drawable.checkver, R.drawable.help, R.drawable.about};
	private final int[] mMenuId = {R.id.receiverButton, R.id.upgradeButton, R.id.helpButton, R.id.aboutButton};
	private final int[] mMenuBlank = {R.id.blank1TextView, R.id.blank2TextView, R.id.blank3TextView, R.id.blank4TextView};

	// 通知对象
	private Notification notification;
	// 通知管理
	private NotificationManager notificationManager;
	// 对应notif_progress自定义视图
	private RemoteViews notificationViews;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// 把当前Activity加入AgentApp
		AgentApp.getAgentApp().addActivity(this);

		mContext = this;
		mScreenWidth = CommonUtils.getWidth(mContext);
		mScreenHeight = CommonUtils.getHeight(mContext);
		mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);

		ImageTextBtn returnBtn = (ImageTextBtn) findViewById(R.id.returnButton);
		TextView fakeTextView = (TextView) findViewById(R.id.fakeTextView);

		// 生成标题栏及返回键
		int topbarHeight = GuiUtils.createTopBarWithReturnButton(mContext, returnBtn, fakeTextView);

		// The gap between rows comes from the font size table, so spacing follows the configured
		// text sizes.
		int blankHeight = GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_SPLITTER);
		/* 菜单 */
		for (int i = 0; i < mMenuText.length; i++)
		{
			ImageTextBtn itBtn = (ImageTextBtn) findViewById(mMenuId[i]);
			// Each row is the full screen width and one tenth of the screen height.
			RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight / 10);
			ilp.leftMargin = 0;
			// Row i sits below the top bar plus i rows and i gaps. For example, with 200 px rows,
			// 20 px gaps and a 150 px top bar, row 2 starts at 200*2 + 2*20 + 150 = 590.
			ilp.topMargin = ilp.height * i + i * blankHeight + topbarHeight;
			itBtn.setLayoutParams(ilp);

			// The icon takes the left sixth of the row, padded by a quarter of that width, and the
			// label fills the other five sixths. On a 720 px screen that is a 120 px icon area, 30
			// px padding, and text from x=120 with width 600.
			int imgWidth = mScreenWidth / 6;
			itBtn.setImgResource(mMenuImage[i]);
			itBtn.setImgPosition(0, 0, imgWidth, ilp.height);
			itBtn.setImgPadding(imgWidth / 4, imgWidth / 4);

			itBtn.setText(mMenuText[i]);
			itBtn.setTextPosition(imgWidth, 0, mScreenWidth - imgWidth, ilp.height);
			itBtn.setTextGravity(Gravity.CENTER_VERTICAL);
			itBtn.setTextColor(getResources().getColor(R.color.black));
			itBtn.setBackgroundColor(getResources().getColor(R.color.white));
			itBtn.setTextSize(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_MENU));

			TextView blankTV = (TextView) findViewById(mMenuBlank[i]);
			// A 2 px separator is placed directly under the row's bottom edge.
			RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(mScreenWidth, 2);
			blp.leftMargin = 0;
			blp.topMargin = ilp.topMargin + ilp.height;
			blankTV.setLayoutParams(blp);
		}
		///////////////////////////////////////////////////////////////////////////////////////
		// 检查更新
		ImageTextBtn upgradeBtn = (ImageTextBtn) findViewById(R.id.upgradeButton);
		upgradeBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 只有network状态是就绪时，才能检查更新
				if (mRprof.getStatus() != SvrProfile.WEB_SUCCESS)
				{
					mRprof.getProfile(true);
				}
				else
				{
					// A second download is refused while the shared flag is set. SW_DL_START and
					// SW_DL_ING set the flag; the done and fail cases clear it.
					if (mCurStatus.getSwDling())
					{
						new AlertDialog.Builder(mContext).setMessage("新版本正在下载中")
								.setPositiveButton("返回", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// 取消按钮
										dialog.dismiss();
									}
								}).show();
						return;
					}
					
					String rver = mRprof.getRVersion();
					String lver = mLprof.getLocalVersion();
					Log.v(TAG, "remote version: " + rver);
					Log.v(TAG, "local version: " + lver);

					// A null remote version is treated as an unreachable server.
					if (rver != null)
					{
						// Any difference between the strings counts as a new version, not only a
						// higher number.
						if (rver.equals(lver))
						{
							new AlertDialog.Builder(mContext).setMessage("当前已是最新版本!").setPositiveButton("返回",
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// 取消按钮
											dialog.dismiss();
										}
									}).show();
						}
						else
						{
							// apk有更新
							new AlertDialog.Builder(mContext).setMessage("发现新版本，是否现在更新？")
									.setPositiveButton("更新", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											// 下载显示
											mDlShow = true;
											downloadSw();

										}
									}).setNegativeButton("返回", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// 取消按钮
											dialog.dismiss();
										}
									}).show();
						}
					}
					else
					{
						new AlertDialog.Builder(mContext).setMessage("无法连接至服务器，请稍后再试")
								.setNegativeButton("返回", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// 取消按钮
										dialog.dismiss();
									}
								}).show();
					}
				}
			}
		});
		//////////////////////////////////////////////////////////////////////
		// 关于我们
		ImageTextBtn aboutBtn = (ImageTextBtn) findViewById(R.id.aboutButton);
		aboutBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent it = new Intent();
				it.setClass(mContext, AboutActivity.class);
				startActivity(it);
			}
		});
		///////////////////////////////////////////////////////////////////////
		// 设置接收人
		ImageTextBtn receiverBtn = (ImageTextBtn) findViewById(R.id.receiverButton);
		receiverBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent it = new Intent();
				it.setClass(mContext, ReceiverActivity.class);
				startActivity(it);
			}
		});
		///////////////////////////////////////////////////////////////////////
		ImageTextBtn helperBtn = (ImageTextBtn) findViewById(R.id.helpButton);
		helperBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent it = new Intent();
				it.setClass(mContext, HelperActivity.class);
				startActivity(it);
			}
		});
		///////////////////////////////////////////////////////////////////////
		// 启动软件更新进度条
		mProgDlg = new ProgressDialog(mContext);
		mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgDlg.setIndeterminate(false);
		mProgDlg.setCancelable(false);

		// 取得配置及状态实例
		mRprof = SvrProfile.getInstance(mContext);
		mLprof = LocalProfile.getInstance(mContext);
		mCurStatus = CurStatus.getInstance(mContext);

		// 消息通知
		notificationManager = (NotificationManager) (mContext.getSystemService(Context.NOTIFICATION_SERVICE));
		// One Notification object is reused by every handler case. Each case changes only the
		// fields it needs, and the rest carry over into later posts.
		notification = new Notification();
		notification.icon = R.mipmap.notif;
		notification.tickerText = "正在下载。。。";
		notificationViews = new RemoteViews(mContext.getPackageName(), R.layout.notif_progress);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(mContext);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

	/**
	 * 下载新版本apk消息处理
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case VERSION_ACCESSING:
					if (mProgDlg != null)
					{
						mProgDlg.show();
					}
					break;

				case VERSION_DONE:
					if (mProgDlg != null)
					{
						mProgDlg.dismiss();
					}
					break;

				case SW_DL_START:
					notificationViews.setTextViewText(R.id.downloadTextView, "已下载 0%");
					notificationViews.setProgressBar(R.id.downloadProgress, 100, 0, false);
					notification.contentView = notificationViews;
					notification.tickerText = "已下载 0%";
					notificationManager.notify(NOTIF_ID, notification);
					mCurStatus.setSwDling(true);
					break;

				// The percentage arrives in the Bundle key "percent". The progress bar maximum is
				// fixed at 100, so the value is used as is.
				case SW_DL_ING:
					Bundle bun = msg.getData();
					int per = bun.getInt("percent");
					notificationViews.setTextViewText(R.id.downloadTextView, "已下载 " + per + "%");
					notificationViews.setProgressBar(R.id.downloadProgress, 100, per, false);
					notification.contentView = notificationViews;
					notificationManager.notify(NOTIF_ID, notification);
					mCurStatus.setSwDling(true);
					break;

				case SW_DL_DONE:
					notificationViews.setTextViewText(R.id.downloadTextView, "已下载100%。请点击安装");
					notificationViews.setProgressBar(R.id.downloadProgress, 100, 100, false);
					// 设置点击通知栏运行安装
					Uri uri = Uri.fromFile(new File(mSwname));
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
					PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, installIntent, 0);
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.contentIntent = pendingIntent;
					notification.contentView = notificationViews;
					notificationManager.notify(NOTIF_ID, notification);
					// Clearing the flag lets the update row start another download.
					mCurStatus.setSwDling(false);
					break;

				case SW_DL_FAIL:
					notificationViews.setTextViewText(R.id.downloadTextView, "下载失败");
					notificationViews.setProgressBar(R.id.downloadProgress, 100, 100, false);
					notification.contentView = notificationViews;
					notification.tickerText = "下载失败";
					notificationManager.notify(NOTIF_ID, notification);
					mCurStatus.setSwDling(false);

				default:
					break;
			}
		}
	};

	/**
	 * 下载新版本apk
	 */
	private void downloadSw()
	{
		// 需要新开一个线程处理
		new Thread()
		{
			public void run()
			{
				// The read buffer is 4 KiB.
				final int FILESIZE = 1024 * 4;
				String urlStr = "http://" + mRprof.getSvrIp() + mRprof.getRVerPath();
				String dlPath = mLprof.getDataDir() + "/apk/";
				// The file name embeds the remote version string; for example, version 2.1 gives
				// dataDir/apk/bmt-2.1.apk.
				mSwname = dlPath + "bmt-" + mRprof.getRVersion() + ".apk";
				Log.v(TAG, "remote apk path:" + urlStr);
				Log.v(TAG, "local apk path:" + dlPath);

				URL url;
				HttpURLConnection conn = null;
				InputStream input = null;
				OutputStream output = null;
				try
				{
					// The start message is posted before connecting, so the notification shows 0%
					// first. If the connection then fails, the failure case replaces that text.
					Message msg = new Message();
					if (mDlShow)
					{
						msg.what = SW_DL_START;
						mHandler.sendMessage(msg);
						// The id is handed to CurStatus only when a notification is actually
						// shown.
						mCurStatus.addNotifId(NOTIF_ID);
					}

					url = new URL(urlStr);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					input = conn.getInputStream();
					// getContentLength returns -1 when the server sends no length, and the later
					// checks treat a value of 0 or less as an unknown size.
					int fSize = conn.getContentLength();
					File dir = new File(dlPath);
					File file = new File(mSwname);
					if (!dir.exists())
					{
						Log.v(TAG, "dir " + dlPath + " not exists, so create");
						dir.mkdirs();
					}
					// An existing file of the same version is deleted so writing starts from an
					// empty file.
					if (file.exists())
					{
						Log.v(TAG, "file " + mSwname + " exists");
						file.delete();
					}
					file.createNewFile();
					output = new FileOutputStream(file);
					byte[] buffer = new byte[FILESIZE];
					int length;
					int dlLen = 0;
					int lastPercentage = -1;
					// The loop ends when read returns -1 at end of stream, or when the shared quit
					// flag is raised between reads.
					while (!mCurStatus.getQuitApp())
					{
						if ((length = input.read(buffer)) > 0)
						{
							output.write(buffer, 0, length);
							dlLen += length;
							// Multiplying by 100L before dividing avoids int overflow on large
							// files; for example, 1,500,000 of 3,000,000 bytes gives 50. With an
							// unknown size the percentage stays 0.
							int curPercentage = fSize > 0 ? (int) (dlLen * 100L / fSize) : 0;
							if (mDlShow)
							{
								// A message is sent only when the whole-number percentage changes.
								// That caps progress posts at 101 however many reads occur, and
								// with an unknown size only one 0% post is sent.
								if (curPercentage != lastPercentage)
								{
									Bundle bun = new Bundle();
									Message msg2 = new Message();
									msg2.what = SW_DL_ING;
									bun.putInt("percent", curPercentage);
									msg2.setData(bun);
									mHandler.sendMessage(msg2);
									lastPercentage = curPercentage;
								}
							}
						}
						else
						{
							break;
						}
					}
					output.flush();
					// A stream that ends short of the advertised length becomes an IOException, so
					// the failure path runs. The check is skipped after a quit and when the size
					// is unknown.
					if (!mCurStatus.getQuitApp() && fSize > 0 && dlLen != fSize)
					{
						throw new IOException("connection closed at " + dlLen + " of " + fSize + " bytes");
					}

					// After a quit, no done message is posted and the notification keeps its last
					// percentage.
					if (!mCurStatus.getQuitApp())
					{
						if (mDlShow)
						{
							Message msg2 = new Message();
							msg2.what = SW_DL_DONE;
							mHandler.sendMessage(msg2);
						}
					}
					else
					{
						Log.v(TAG, "Sw Dl thread is terminated");
					}
					
					Log.v(TAG, "downloadSw success");
				}
				catch (MalformedURLException e)
				{
					// Failure paths post SW_DL_FAIL only when the notification is shown, matching
					// the start message.
					if (mDlShow)
					{
						Message msg2 = new Message();
						msg2.what = SW_DL_FAIL;
						mHandler.sendMessage(msg2);
					}
					Log.v(TAG, "downloadSw fail because of MalformedURLException");
					e.printStackTrace();
				}
				catch (IOException e)
				{
					if (mDlShow)
					{
						Message msg2 = new Message();
						msg2.what = SW_DL_FAIL;
						mHandler.sendMessage(msg2);
					}
					Log.v(TAG, "downloadSw fail because of IOException");
					e.printStackTrace();
				}
				finally
				{
					// This cleanup runs on every path. It disconnects first and then closes the
					// file stream, and an error while closing is reported as a download failure.
					try
					{
						if (conn != null)
						{
							conn.disconnect();
						}
						if (output != null)
						{
							output.close();
						}
						Log.v(TAG, "downloadSw thread exist...");
					}
					catch (IOException e)
					{
						Log.v(TAG, "downloadSw fail");
						if (mDlShow)
						{
							Message msg2 = new Message();
							msg2.what = SW_DL_FAIL;
							mHandler.sendMessage(msg2);
						}
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
