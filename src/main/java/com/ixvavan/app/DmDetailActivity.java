/*
 * Shows the promotional poster sets of one market as a list and lets the user download one set's
 * images, with progress shown in a status-bar notification. onCreate builds the list and
 * notification and then calls runWebThread, whose result reaches the UI thread through mHandler as
 * MKT_* messages that set mOneMkt and refresh OneMktEntryAdapter. A row click opens
 * DmImageActivity when the set's "done" marker file exists, and otherwise offers downloadDm. Its
 * worker thread fetches each image, posts DM_DL_* messages, and records the market, entry and path
 * in the shared CurStatus, which the click handler checks before allowing another download. When
 * the activity is reopened while this market's download runs, a timer polls CurStatus and
 * refreshes the list once that download ends.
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
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AgentApp;
import com.ixvavan.miscutils.AsynImageLoader;
import com.ixvavan.miscutils.CommonUtils;
import com.ixvavan.miscutils.CurStatus;
import com.ixvavan.miscutils.GuiUtils;
import com.ixvavan.miscutils.ImageTextBtn;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.MarketSearch;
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * List screen for one market's poster sets, identified by the "ename" intent extra. The header row
 * at list position 0 shifts every data index by one in the click handler, downloadDm and the
 * DM_DL_* row updates.
 */
public class DmDetailActivity extends ActionBarActivity implements
		AbsListView.OnScrollListener {
	private final String TAG = "DmDetailActivity";
	/**
	 * One notification id is reused for every progress update, so each notify call replaces the
	 * previous progress display.
	 */
	private final int NOTIF_ID = 2;
	/**
	 * Message codes for mHandler. MKT_* come from runWebThread, DM_DL_* from the download thread
	 * in downloadDm, and DM_UPDATE from the polling timer.
	 */
	private final int MKT_SUCCESS = 1;
	private final int MKT_FAILURE = 2;
	private final int MKT_RUNNING = 3;
	private final int DM_DL_ING = 4;
	private final int DM_DL_DONE = 5;
	private final int DM_DL_FAIL = 6;
	private final int DM_DL_START = 7;
	private final int DM_UPDATE = 8;
	/**
	 * Placeholder entry put in place of an empty result. The click handler and getView recognise
	 * it by a count of 1 together with this exact text.
	 */
	private final String NOMORE = "尚未收录促销海报";

	private MarketSearch mMarketSearch = null;
	private Context mContext = null;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mScreenStatusBarHeight;
	private ImageTextBtn mReturnBtn = null;
	private ListView mDmLV = null;
	private String mEnName = "";
	private String mCnName = "";
	private String mCurCity = "";
	private OneMktEntryAdapter mOMEA = null;
	private ProgressDialog mProgDlg = null;
	/**
	 * Assigned only on the UI thread in the MKT_SUCCESS case, and null until then; getCount
	 * returns 0 while it is null.
	 */
	private MarketSearch.OneMarketStruct mOneMkt = null;
	private MarketSearch.MarketDmStruct mMktDm = null;
	private LocalProfile mLprof = null;
	private SvrProfile mSvrprof = null;
	/**
	 * Data index of the last clicked row, which is the list position minus one for the header;
	 * downloadDm and the DM_DL_* row updates read it.
	 */
	private int mSelected = -1;
	private CurStatus mCurStatus = null;
	/**
	 * Set by each MKT_* message to record the state of the list-loading thread.
	 */
	private int mThdStatus = MKT_SUCCESS;
	/**
	 * Overall download progress from 0 to 100. It is written by the download thread and read by
	 * the handler when a DM_DL_ING message arrives.
	 */
	private int mPercent = 0;
	private View mMoreView;
	private ImageView mDlIv = null;
	private TextView mDlTv = null;
	/**
	 * Non-null only while polling a download that was already running when this instance was
	 * created; while it is set, the DM_DL_* cases skip their per-row label updates.
	 */
	private Timer mTimer = null;

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	/**
	 * Sets up the screen in order: layout and sizes, intent extras, list and click handling,
	 * header, notification objects, shared singletons, the optional polling timer, and finally the
	 * loading thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dm_detail);
		AgentApp.getAgentApp().addActivity(this);

		mContext = this;

		mScreenWidth = CommonUtils.getWidth(mContext);
		mScreenHeight = CommonUtils.getHeight(mContext);
		mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);

		mReturnBtn = (ImageTextBtn) findViewById(R.id.returnButton);
		TextView fakeTextView = (TextView) findViewById(R.id.fakeTextView);
		int topbarHeight = GuiUtils.createTopBarWithReturnButton(mContext,
				mReturnBtn, fakeTextView);

		// The starting intent must carry extras. ename is the key passed to MarketSearch and
		// compared with CurStatus.getDmDlMkt.
		mEnName = this.getIntent().getExtras().getString("ename");
		mCnName = this.getIntent().getExtras().getString("cname");
		mCurCity = this.getIntent().getExtras().getString("city");

		mOMEA = new OneMktEntryAdapter(this);
		mDmLV = (ListView) findViewById(R.id.dmListView);
		// The list fills the screen below the top bar. For example, a 1920 px screen with a 150 px
		// top bar and a 75 px status bar gives a height of 1920 - 150 - 75 = 1695.
		RelativeLayout.LayoutParams dmlp = new RelativeLayout.LayoutParams(
				mScreenWidth, mScreenHeight - topbarHeight
						- mScreenStatusBarHeight);
		dmlp.leftMargin = 0;
		dmlp.topMargin = topbarHeight;
		mDmLV.setLayoutParams(dmlp);

		mDmLV.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		mDmLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				// Position 0 is the header, so data row n arrives as position n + 1.
				Log.v(TAG, "Click DM " + (position - 1));

				// Nothing to open when the market has no posters yet
				if (mOneMkt.count == 1 && mOneMkt.dm[0].equals(NOMORE)) {

				} else {
					// The download flag lives in the shared CurStatus, so a download begun from
					// any instance blocks a new one here.
					if (mCurStatus.getDmDling() == false) {
						// downloadDm creates this marker only after every image of the set has
						// been read, so its presence means the set is complete.
						String dmDone = mLprof.getDataDir() + "/"
								+ mOneMkt.path + "/" + mOneMkt.dm[position - 1]
								+ "/done";
						Log.v(TAG, "dm done :" + dmDone);

						// Stored before the dialog is shown because downloadDm reads mSelected
						// rather than taking a parameter.
						mSelected = position - 1;
						File f = new File(dmDone);
						if (f.exists()) {
							Intent it = new Intent();
							Bundle bun = new Bundle();
							bun.putString("path", mLprof.getDataDir() + "/"
									+ mOneMkt.path + "/"
									+ mOneMkt.dm[position - 1] + "/");
							it.putExtras(bun);
							it.setClass(mContext, DmImageActivity.class);
							startActivity(it);
						} else {
							new AlertDialog.Builder(mContext)
									.setMessage("当前促销信息尚未下载，是否现在开始下载？")
									.setPositiveButton("下载",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													downloadDm();
													dialog.dismiss();
												}
											})
									.setNegativeButton("返回",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
						}
					} else {
						new AlertDialog.Builder(mContext)
								.setMessage("其他促销海报下载中，请等待下载完成再试")
								.setNegativeButton("返回",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}

				}
			}
		});

		// The loading view is wrapped in a LinearLayout so that MKT_FAILURE can remove the whole
		// header through the view's parent.
		LinearLayout headerParent = new LinearLayout(mContext);
		mMoreView = getLayoutInflater().inflate(R.layout.list_view_footer, null);
		headerParent.addView(mMoreView);
		// The header is added as not selectable, so position 0 never reaches the click listener
		// and position - 1 stays at 0 or more. It is also added before setAdapter, which older
		// platform versions require for header views.
		mDmLV.addHeaderView(headerParent, null, false);

		mDmLV.setAdapter(mOMEA);

		// Built once here and reused by every DM_DL_* case; each case changes only the text,
		// progress and intent.
		notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.logo;
		notification.tickerText = "正在下载。。。";

		notificationViews = new RemoteViews(mContext.getPackageName(),
				R.layout.notif_progress);

		mMarketSearch = MarketSearch.getInstance(mContext);
		mLprof = LocalProfile.getInstance(mContext);
		mSvrprof = SvrProfile.getInstance(mContext);
		mCurStatus = CurStatus.getInstance(mContext);
		// Covers a reopened screen whose market still has a download running. A daemon timer
		// checks every 2 s, and when the flag clears it posts DM_UPDATE, because the timer thread
		// must not touch views itself.
		if (mCurStatus.getDmDling() == true && mEnName.equals(mCurStatus.getDmDlMkt())) {
			Log.v(TAG, "Create task and timer");
			TimerTask task = new TimerTask() {
				public void run() {
					Log.v(TAG, "Timer task runs with dling is "+mCurStatus.getDmDling());
					if (mCurStatus.getDmDling() == false) {
						Message msg = new Message();
						msg.what = DM_UPDATE;
						mHandler.sendMessage(msg);
						
						// Cancelling from inside the task stops further runs. Setting the field to
						// null lets the handler's DM_DL_* cases update rows again.
						mTimer.cancel();
						mTimer = null;
					}
				}
			};
			mTimer = new Timer(true);
			mTimer.schedule(task, 2000, 2000);
		} else {
			mTimer = null;
		}
		
		// Started last, because the thread uses mMarketSearch and its result is handled by code
		// that uses mLprof, mSvrprof and mCurStatus.
		runWebThread();

	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

	@Override
	protected void onDestroy() {
		// Stops the polling timer so it does not keep posting to the handler after the screen is
		// gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Caches the views of one inflated row. It is stored as the row's tag so the findViewById
	 * lookups run only once per row view.
	 */
	protected class OneMktViewHolder {
		public ImageView marketImageView;
		public TextView imageTextView;

		public TextView nameTextView;
		public TextView splitterTextView;
	}

	protected class ItemViewHolder {

		public ImageView marketImageView;
		public ImageTextBtn addressITB;
		public TextView distanceTextView;

		public TextView nameTextView;
		public TextView branchTextView;
		public TextView splitterTextView;
	}

	/**
	 * Supplies one row per entry of mOneMkt.dm. The ListView wraps it together with the header, so
	 * the list's own adapter is offset by one.
	 */
	private class OneMktEntryAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public OneMktEntryAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// 获取item的个数
		@Override
		public int getCount() {
			return mOneMkt != null ? mOneMkt.count : 0;
		}

		// 获取item内容
		@Override
		public Object getItem(int position) {
			// Out-of-range positions and a null mOneMkt both give null rather than an exception.
			return mOneMkt != null && position < mOneMkt.count ? mOneMkt.dm[position]
					: null;
		}

		// 获取item的id
		@Override
		public long getItemId(int position) {
			return position;
		}

		// 创建View方法
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.v(TAG, "getView position in OneMktEntryAdapter "+position);
			
			View view;

			if (convertView != null && convertView.getId() == R.id.dmListView) {
				view = convertView;
			} else {

				view = inflater.inflate(R.layout.market_entry_list_3,
						parent, false);
			}

			// A freshly inflated view has no tag, so its holder is built here and attached to it.
			OneMktViewHolder holder = (OneMktViewHolder) view.getTag();

			if (holder == null) {
				holder = new OneMktViewHolder();

				holder.marketImageView = (ImageView) view
						.findViewById(R.id.marketImage);
				holder.imageTextView = (TextView) view
						.findViewById(R.id.imageText);

				holder.nameTextView = (TextView) view
						.findViewById(R.id.nameText);
				holder.splitterTextView = (TextView) view
						.findViewById(R.id.splitterText);
				
				view.setTag(holder);
			}

			// The placeholder case shows a single full-width message row, one fifth of the screen
			// tall, with centred text and 10% side padding.
			if (mOneMkt.count == 1 && mOneMkt.dm[0].equals(NOMORE)) {
				RelativeLayout.LayoutParams ntlp = new RelativeLayout.LayoutParams(
						mScreenWidth, mScreenHeight / 5);
				ntlp.leftMargin = 0;
				ntlp.topMargin = 0;
				holder.nameTextView.setLayoutParams(ntlp);
				holder.nameTextView.setGravity(Gravity.CENTER);
				holder.nameTextView.setPadding(ntlp.width / 10, 0, ntlp.width / 10, 0);
				holder.nameTextView.setBackgroundColor(getResources().getColor(
						R.color.white));
				holder.nameTextView.setText(NOMORE);
				holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MARKETENTRY_DMTITLE));
				holder.nameTextView.setTextColor(getResources().getColor(
						R.color.black));
			} else {
				String picPath;
				// Uses the configured server address when one is set and the built-in host
				// otherwise; both use the path <market path>/<entry>/thumbnail.jpg.
				if (mSvrprof.getSvrIp().length() > 0) {
					picPath = "http://" + mSvrprof.getSvrIp() + "/"
							+ mOneMkt.path + "/" + mOneMkt.dm[position]
							+ "/thumbnail.jpg";
				} else {
					picPath = "http://www.dmserver.example/" + mOneMkt.path + "/"
							+ mOneMkt.dm[position] + "/thumbnail.jpg";
				}
				// The local copy mirrors the remote path under the data directory, so a thumbnail
				// fetched once is read from disk afterwards.
				String localPath = mLprof.getDataDir() + "/" + mOneMkt.path
						+ "/" + mOneMkt.dm[position] + "/thumbnail.jpg";
				File tnFile = new File(localPath);
				AsynImageLoader loader = new AsynImageLoader();
				
				// Entry names come from the market data. A name containing ../ could resolve
				// outside the data directory, so such a thumbnail is neither read nor saved.
				if (!isWithinDataDir(tnFile)) {
					Log.v(TAG, "thumbnail path " + localPath + " is outside data dir");
				} else if (tnFile.exists()) {
					loader.loadDrawableFromLocal(holder.marketImageView, localPath);
				} else {
					// Only a non-null bitmap returned by the loader is set here.
					Bitmap cachedImage = loader.loadDrawableFromNetAndSave(
							holder.marketImageView, picPath, localPath);
					if (cachedImage != null) {
						holder.marketImageView.setImageBitmap(cachedImage);
					}
				}
				
				holder.marketImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

				String dmDone = mLprof.getDataDir() + "/" + mOneMkt.path + "/"
						+ mOneMkt.dm[position] + "/done";
				Log.v(TAG, "dm done :" + dmDone);

				// Dim posters that are not downloaded yet
				File f = new File(dmDone);
				if (!f.exists()) {
					// An alpha of 80 out of 255 leaves the thumbnail faint until the set's done
					// marker exists.
					holder.marketImageView.setImageAlpha(80);
				}
				
				// Entry name is "yyMMdd-yyMMdd", shown as a date range
				String dmd;
				// Requires a '-' separator with at least six digits on each side. For example,
				// "150101-150115" becomes 2015年01月01日, then 至 on its own line, then 2015年01月15日.
				String[] dates = mOneMkt.dm[position].split("-");
				dmd = "20" + dates[0].substring(0, 2) + "年"
						+ dates[0].substring(2, 4) + "月"
						+ dates[0].substring(4, 6) + "日";
				dmd += "\n至\n";
				dmd += "20" + dates[1].substring(0, 2) + "年"
						+ dates[1].substring(2, 4) + "月"
						+ dates[1].substring(4, 6) + "日";
				holder.nameTextView.setText(dmd);
				
				holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MARKETENTRY_DMTITLE));
				holder.nameTextView.setTextColor(getResources().getColor(
						R.color.black));

				// The image column is 30% of the width and one fifth of the height. On a 1080x1920
				// screen that is 324x384 px, with padding of 32 px at the sides and 38 px at the
				// top and bottom.
				RelativeLayout.LayoutParams milp = new RelativeLayout.LayoutParams(
						mScreenWidth * 3 / 10, mScreenHeight / 5);
				milp.leftMargin = 0;
				milp.topMargin = 0;
				holder.marketImageView.setLayoutParams(milp);
				holder.marketImageView.setPadding(milp.width / 10, milp.height / 10, milp.width / 10, milp.height / 10);
				holder.marketImageView.setBackgroundColor(getResources()
						.getColor(R.color.white));

				// The label uses the same layout as the image and sits over it. It shows a
				// downloading mark on the one entry whose market and date match CurStatus.
				holder.imageTextView.setLayoutParams(milp);
				holder.imageTextView.setGravity(Gravity.CENTER);
				Log.v(TAG, "mEnName "+mEnName+" DmDlMkt "+mCurStatus.getDmDlMkt()+" Percent "+mPercent);
				if (mCurStatus.getDmDling() && mEnName.equals(mCurStatus.getDmDlMkt()) && 
						mOneMkt.dm[position].equals(mCurStatus.getDmDlDate())) {
					holder.imageTextView.setText("下载中");
				}

				// The name column fills the rest of the width beside the image. With the 1080 px
				// example it is 756 px wide and starts at x = 324.
				RelativeLayout.LayoutParams ntlp = new RelativeLayout.LayoutParams(
						mScreenWidth - milp.width, milp.height);
				ntlp.leftMargin = milp.width;
				ntlp.topMargin = milp.topMargin;
				holder.nameTextView.setLayoutParams(ntlp);
				holder.nameTextView.setGravity(Gravity.CENTER);
				holder.nameTextView.setPadding(ntlp.width / 10, 0, ntlp.width / 10, 0);
				holder.nameTextView.setBackgroundColor(getResources().getColor(
						R.color.white));

				holder.splitterTextView.setBackgroundColor(getResources()
						.getColor(R.color.cust_5));

				// The splitter is a strip 1% of the screen tall placed under the row, which is 19
				// px on a 1920 px screen.
				RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(
						mScreenWidth, mScreenHeight / 100);
				slp.leftMargin = 0;
				slp.topMargin = milp.height + milp.topMargin;
				holder.splitterTextView.setLayoutParams(slp);
			}

			return view;
		}
	}

	/**
	 * Runs on the UI thread. This is where mOneMkt is assigned and where the notification and row
	 * views are changed for the worker threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// 相应的处理Message
			switch (msg.what) {
			case MKT_SUCCESS: {
				
				mThdStatus = MKT_SUCCESS;
				mOneMkt = (MarketSearch.OneMarketStruct) msg.obj;

				// An empty result becomes the single NOMORE entry, so the list shows a message
				// instead of being blank.
				if (mOneMkt.count == 0) {
					mOneMkt.count = 1;
					mOneMkt.dm = new String[1];
					mOneMkt.dm[0] = NOMORE;
				}
				if (mOMEA != null) {
					mOMEA.notifyDataSetChanged();
				}

				mMoreView.setVisibility(View.GONE);
			}
				break;
			case MKT_FAILURE:
				mThdStatus = MKT_FAILURE;

				if (mOMEA != null) {
					mOMEA.notifyDataSetChanged();
				}

				// The header was added as its LinearLayout wrapper, so the wrapper is what gets
				// removed.
				mDmLV.removeHeaderView((View) mMoreView.getParent());

				break;
			case MKT_RUNNING:
				mThdStatus = MKT_RUNNING;

				if (mOMEA != null) {
					mOMEA.notifyDataSetChanged();
				}

				mMoreView.setVisibility(View.VISIBLE);
				break;
			// Resets the shared notification to 0% at the start of each download.
			case DM_DL_START:
				mCurStatus.setDmDling(true);
				notificationViews.setTextViewText(R.id.downloadTextView, "已下载 0%");
				notificationViews.setProgressBar(
						R.id.downloadProgress, 100, 0, false);
				notification.contentView = notificationViews;
				notification.tickerText = "已下载 0%";
				notificationManager.notify(NOTIF_ID, notification);
				break;
			case DM_DL_ING:
				// mPercent is read when the message is handled, so the displayed value may already
				// be newer than the one that triggered the message.
				mCurStatus.setDmDling(true);
				notificationViews.setTextViewText(R.id.downloadTextView, "已下载 "
						+ mPercent + "%");
				notificationViews.setProgressBar(
						R.id.downloadProgress, 100, mPercent, false);
				notification.contentView = notificationViews;
				notificationManager.notify(NOTIF_ID, notification);
				
				if (mTimer == null) {
					int visiblePosition = mDmLV.getFirstVisiblePosition();
					Log.v(TAG, "Notify mSlected: "+mSelected+" Percent "+mPercent);
					Log.v(TAG, "visiblePosition: " + visiblePosition);
					// Child views are indexed from the first visible row, and list position 0 is
					// the header, so data row mSelected is child mSelected + 1 - visiblePosition.
					// With mSelected 3 and first visible position 2, that is child 2.
					// A row scrolled out of view has no child; getView marks it when it shows again.
					View row = mDmLV.getChildAt(mSelected + 1 - visiblePosition);
					if (row != null) {
						((TextView) row.findViewById(R.id.imageText)).setText("下载中");
					}
				}
				

				break;
			case DM_DL_DONE: {
				// Clears the shared download state so that the click handler allows a new download
				// and the polling timer in any open instance sees the end.
				mCurStatus.setDmDling(false);
				mCurStatus.setDmDlMkt("");
				mCurStatus.setDmDlDate("");
				notificationViews.setTextViewText(R.id.downloadTextView,
						"已下载100%。请点击查看");
				notificationViews.setProgressBar(
						R.id.downloadProgress, 100, 100, false);

				Intent intent = new Intent(DmDetailActivity.this, DmImageActivity.class);
				Bundle bun2 = new Bundle();
				// The path must be read here, before setDmDlPath("") below clears it. Tapping the
				// notification then opens the downloaded set.
				bun2.putString("path", mCurStatus.getDmDlPath());
				intent.putExtras(bun2);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// The notification disappears once it is tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.contentIntent = pendingIntent;

				notification.contentView = notificationViews;
				notificationManager.notify(NOTIF_ID, notification);
				
				mCurStatus.setDmDlPath("");

				if (mTimer == null) {
					int visiblePosition = mDmLV.getFirstVisiblePosition();

					View row = mDmLV.getChildAt(mSelected + 1 - visiblePosition);
					if (row != null) {
						((TextView) row.findViewById(R.id.imageText)).setText("下载完成");
					}
					mOMEA.notifyDataSetChanged();
				}
			}

				break;
			case DM_DL_FAIL:
				// Failure clears every CurStatus download field, including the path, because no
				// notification intent needs it.
				mCurStatus.setDmDling(false);
			    mCurStatus.setDmDlMkt("");
				mCurStatus.setDmDlDate("");
				mCurStatus.setDmDlPath("");
				notificationViews.setTextViewText(R.id.downloadTextView,
						"下载失败");
				notificationViews.setProgressBar(
						R.id.downloadProgress, 100, 100, false);
				notification.contentView = notificationViews;
				notification.tickerText = "下载失败";
				notificationManager.notify(NOTIF_ID, notification);

				if (mTimer == null) {
					int visiblePosition = mDmLV.getFirstVisiblePosition();

					View row = mDmLV.getChildAt(mSelected + 1 - visiblePosition);
					if (row != null) {
						((TextView) row.findViewById(R.id.imageText)).setText("下载失败");
					}
					mOMEA.notifyDataSetChanged();
				}

				break;
			case DM_UPDATE: {
				// Rebinds every visible row so the labels and dimming reflect the finished
				// download.
				mOMEA.notifyDataSetChanged();
			}
				break;
			}

			Log.v(TAG, "message " + msg.what + " is done");
		}
	};

	/**
	 * Posts MKT_RUNNING, fetches this market's entries with getOneMarket, and then posts
	 * MKT_SUCCESS with the result or MKT_FAILURE with null.
	 */
	public void runWebThread() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = MKT_RUNNING;
				mHandler.sendMessage(msg);
				SystemClock.sleep(200);

				// The result is set to mOneMkt by the handler on the UI thread, as a layout pass
				// between a set here and notifyDataSetChanged would find the row count changed.
				MarketSearch.OneMarketStruct oneMkt = mMarketSearch.getOneMarket(mEnName);

				Message resultMsg = new Message();
				resultMsg.obj = oneMkt;

				if (oneMkt == null) {
					resultMsg.what = MKT_FAILURE;
				} else {
					resultMsg.what = MKT_SUCCESS;
				}
				mHandler.sendMessage(resultMsg);
			}
		}.start();
	}

	/**
	 * Starts a download of entry mSelected. mSelected must already be set and its row must be on
	 * screen, since the view is taken from the list's visible children.
	 */
	private void downloadDm() {
		// The + 1 skips the header view at list position 0; children count from the first visible row.
		View view = mDmLV.getChildAt(mSelected + 1 - mDmLV.getFirstVisiblePosition());
		// Position mSelected + 1 goes to the header-wrapping list adapter, which maps it to data
		// row mSelected and rebinds the visible row in place.
		mDmLV.getAdapter().getView(mSelected + 1, view, mDmLV);
		mDlIv = (ImageView) view.findViewById(R.id.marketImage);
		mDlTv = (TextView) view.findViewById(R.id.imageText);
		// Set here on the UI thread, so a tap on another row before DM_DL_START is told to wait.
		mCurStatus.setDmDling(true);

		new Thread() {
			public void run() {
				final int FILESIZE = 4096;
				// The file list is fetched on the worker thread. A null result or an empty one
				// skips everything and only clears the download flag.
				mMktDm = mMarketSearch.getMarketDm(mEnName, mOneMkt.dm[mSelected]);
				if (mMktDm != null && mMktDm.count > 0) {
					String urlBase = "";
					// When outside is 0, the picture names are relative and are appended to the
					// server base. Otherwise urlBase stays empty, each name is used as the full
					// URL, and only its last path segment names the local file.
					if (mMktDm.outside == 0) {
						if (mSvrprof.getSvrIp().length() > 0) {
							urlBase = "http://" + mSvrprof.getSvrIp() + "/"
									+ mMktDm.path;

						} else {
							urlBase = "http://www.dmserver.example/" + mMktDm.path;
						}
					}

					String dlPath = mLprof.getDataDir() + "/" + mMktDm.path
							+ "/";
					Log.v(TAG, "remote dm path:" + urlBase);
					Log.d(TAG, "local dm path:" + dlPath);

					OutputStream output = null;
					HttpURLConnection conn = null;

					File dir = new File(dlPath);
					// The directory is created only when it resolves inside the data directory.
					// The check is repeated in the try block so that a path outside it fails the
					// download.
					if (!dir.exists() && isWithinDataDir(dir)) {
						Log.v(TAG, "dir " + dlPath + " not exists, so create");
						dir.mkdirs();
					}

					try {
						if (!isWithinDataDir(dir)) {
							throw new IOException("dm path " + dlPath
									+ " is outside data dir");
						}
						// CurStatus records the market, entry and path so that a reopened screen,
						// getView and the DM_DL_DONE notification can find this download.
						Message msg = new Message();
						msg.what = DM_DL_START;
						mHandler.sendMessage(msg);
						mCurStatus.addNotifId(NOTIF_ID);
						mCurStatus.setDmDlMkt(mEnName);
						mCurStatus.setDmDlDate(mOneMkt.dm[mSelected]);
						mCurStatus.setDmDlPath(dlPath);
						
						mPercent = 0;
						// Files are fetched one after another, and each replaces any earlier local
						// copy.
						for (int i = 0; i < mMktDm.count; ++i) {

							File f;
							if (mMktDm.outside == 0) {
								f = new File(dlPath + mMktDm.pics[i]);
							} else {
								String fname = mMktDm.pics[i]
										.substring(mMktDm.pics[i]
												.lastIndexOf("/") + 1);
								Log.v(TAG, "fname " + fname);
								f = new File(dlPath + fname);
							}

							if (!isWithinDataDir(f)) {
								throw new IOException("file " + f.getPath()
										+ " is outside data dir");
							}

							if (f.exists()) {
								Log.v(TAG, "file " + dlPath + mMktDm.pics[i]
										+ " exists");
								f.delete();
							}
							Log.v(TAG, "prepare to download " + dlPath
									+ mMktDm.pics[i]);
							URL url = new URL(urlBase + mMktDm.pics[i]);
							conn = (HttpURLConnection) url.openConnection();
							// The connect timeout is 10 s and the read timeout is 20 s. A timeout
							// ends up in the IOException catch and posts DM_DL_FAIL.
							conn.setConnectTimeout(10000);
							conn.setReadTimeout(20000);

							InputStream input = conn.getInputStream();
							int fSize = conn.getContentLength();

							f.createNewFile();
							output = new FileOutputStream(f);
							byte[] buffer = new byte[FILESIZE];
							int length;
							int dlLen = 0;
							int lastPercentage = -1;

							// The quit flag is checked before every buffer read, so quitting the
							// app stops the download within one 4096-byte read.
							while (mCurStatus.getQuitApp() == false
									&& (length = input.read(buffer)) > 0) {
								output.write(buffer, 0, length);
								dlLen += length;
								// Overall progress across all files: each file is worth 100/count
								// percent. With count 4, fSize 1000 and 500 bytes of file i=1
								// read, this is 500*100/4000 + 1*100/4 = 12 + 25 = 37.
								// Without a length (-1) a file counts only when it is done.
								mPercent = (fSize > 0 ? dlLen * 100 / (fSize * mMktDm.count) : 0)
										+ (i * 100 / mMktDm.count);
								mCurStatus.setDmDlPercent(mPercent);
								// A message is posted only when the whole-number percentage
								// changes, which keeps handler traffic proportional to progress
								// rather than to the number of buffers read.
								if (mPercent != lastPercentage) {
									Bundle bun = new Bundle();

									msg = new Message();
									msg.what = DM_DL_ING;
									msg.setData(bun);
									mHandler.sendMessage(msg);
									lastPercentage = mPercent;
								}
							}

							// The value is set to 100 after each file, so between files the
							// notification can briefly show 100.
							mPercent = 100;

							output.flush();
							conn.disconnect();
							conn = null;
							output.close();
							f = null;
							output = null;
						}

						// On a quit no completion message is sent, so CurStatus keeps its download
						// fields.
						if (mCurStatus.getQuitApp() == false) {
							msg = new Message();
							msg.what = DM_DL_DONE;
							mHandler.sendMessage(msg);
						} else {
							Log.v(TAG, "Dm Dl thread is terminated");
						}

						// The done file is the marker that the click handler and getView test to
						// treat this poster set as downloaded, so quitting, which cuts reading
						// short, makes none.
						File done = new File(dlPath + "done");
						if (!done.exists() && mCurStatus.getQuitApp() == false) {
							done.createNewFile();
						}
					} catch (MalformedURLException e) {
						Message msg = new Message();
						msg.what = DM_DL_FAIL;
						mHandler.sendMessage(msg);
						Log.v(TAG,
								"downloadDm fail because of MalformedURLException");
						e.printStackTrace();
					} catch (IOException e) {
						Message msg = new Message();
						msg.what = DM_DL_FAIL;
						mHandler.sendMessage(msg);
						Log.v(TAG,
								"downloadDm fail because of IOException");
						e.printStackTrace();
					} finally {
						// Releases a connection or stream left open when an exception interrupted
						// a file. On the normal path both were already closed and set to null.
						try {
							if (conn != null) {
								conn.disconnect();
							}
							if (output != null) {
								output.close();
							}

							Log.v(TAG, "downloadSw thread exist...");
						} catch (IOException e) {
							Log.v(TAG, "downloadSw fail");
							Message msg = new Message();
							msg.what = DM_DL_FAIL;
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}
					}
				} else {
					// Clears the flag that was set on the UI thread before this thread started, so
					// the next tap is not told to wait.
					mCurStatus.setDmDling(false);
				}
			}
		}.start();
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links before the comparison. The separator added to
	 * the prefix keeps, for example, /data/app2/x from matching the base /data/app. Any
	 * IOException counts as outside.
	 */
	private boolean isWithinDataDir(File f) {
		try {
			String base = new File(mLprof.getDataDir()).getCanonicalPath();
			String target = f.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private Notification notification;
	private NotificationManager notificationManager;
	private RemoteViews notificationViews; //自定义通知栏视图

	private DialogInterface.OnKeyListener mPdOnKeyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mThdStatus == MKT_RUNNING) {
					Log.v(TAG, "About to interrupt OneM thread");
					if (mMarketSearch != null) {
						mMarketSearch.stopOneMThread();
					}
				}
			}
			return false;
		}
	};

}
