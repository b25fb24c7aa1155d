/*
 * Shows the web page named by the intent's "url" extra in a WebView placed between a top bar and a
 * full-width send button, and lets the user forward that URL by SMS to the receiver stored in
 * LocalProfile. A spinner dialog is shown when each page starts loading. A Timer fires 200 ms
 * after the page finishes and posts WEB_SUCCESS to mHandler, which closes the dialog on the UI
 * thread. Load errors replace the page with an inline HTML error page. When no receiver number is
 * stored, the send button can open ReceiverActivity, and mReturnFromReceiver lets onResume offer
 * the send once the user comes back.
 */
package com.ixvavan.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AgentApp;
import com.ixvavan.miscutils.BmtHttpClientWrp;
import com.ixvavan.miscutils.CommonUtils;
import com.ixvavan.miscutils.GuiUtils;
import com.ixvavan.miscutils.ImageTextBtn;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.SmsUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class OriUrlActivity extends ActionBarActivity {

	final private String TAG = "OriUrlActivity";
	private final int WEB_SUCCESS = 1;
	private final int WEB_FAIL = 2;
	private final int WEB_DELAY = 3;
	
	private Context mContext = null;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Subtracted from the screen height in both layout calculations, because the content area sits
	 * below the status bar.
	 */
	private int mScreenStatusBarHeight;
	private ImageTextBtn mReturnBtn = null;
	private WebView mWebView = null;
	private ImageTextBtn mSendBtn = null;
	private LocalProfile mLprof = null;
	private String mUrl = "";
	/**
	 * Receiver number read from LocalProfile in onCreate and refreshed in onResume; an empty
	 * string means no receiver is set, which sends the button down the "set receiver" branch.
	 */
	private String mPhone = "";
	/**
	 * Set to true only when the user chooses to open ReceiverActivity; onResume reads it once and
	 * then clears it, so the confirmation appears just on that return.
	 */
	private boolean mReturnFromReceiver = false;
	private ProgressDialog mProgDlg = null;
	
	/**
	 * Holds at most one pending dismissal task; null means none is scheduled, and onPageStarted,
	 * onReceivedError and onDestroy cancel it and set it back to null.
	 */
	private Timer mTimer = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ori_url);
		
		AgentApp.getAgentApp().addActivity(this);
		
		mContext = this;
		mScreenWidth = CommonUtils.getWidth(mContext);
		mScreenHeight = CommonUtils.getHeight(mContext);
		mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);
		mUrl = getIntent().getExtras().getString("url");
		Log.v(TAG,"url: " + mUrl);
		
		mReturnBtn = (ImageTextBtn) findViewById(R.id.returnButton);
		TextView fakeTextView = (TextView) findViewById(R.id.fakeTextView);
		int topbarHeight = GuiUtils.createTopBarWithReturnButton(mContext, mReturnBtn, fakeTextView);
		
		mSendBtn = (ImageTextBtn) findViewById(R.id.sendButton);
		RelativeLayout.LayoutParams sblp = new RelativeLayout.LayoutParams(
				mScreenWidth, mScreenHeight / 10);
		// Pins the button to the bottom: with a screen height of 1920 and a status bar of 60, the
		// height is 192 and topMargin = 1920 - 60 - 192 = 1668.
		sblp.topMargin = mScreenHeight - mScreenStatusBarHeight - sblp.height;
		sblp.leftMargin = 0;
		mSendBtn.setLayoutParams(sblp);
		mSendBtn.setBackgroundColor(getResources().getColor(R.color.cust_4));
		mSendBtn.setImgResource(R.drawable.send);
		int paddingUnit = mScreenWidth / 40;
		// With a width of 1080, paddingUnit is 27, so the icon box is 192 + 108 = 300 px wide, and
		// the text below starts at x = 300 with a width of 780.
		mSendBtn.setImgPosition(0, 0, sblp.height + paddingUnit * 4, sblp.height);
		mSendBtn.setImgPadding(paddingUnit * 2, paddingUnit);
		mSendBtn.setText("点我发送信息");
		mSendBtn.setTextSize(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_GLOBAL_SEND));
		mSendBtn.setTextColor(getResources().getColor(R.color.white));
		mSendBtn.setTextPosition(sblp.height + paddingUnit * 4, 0, mScreenWidth - sblp.height - paddingUnit * 4, sblp.height);
		mSendBtn.setTextGravity(Gravity.CENTER_VERTICAL);
		mSendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mPhone is checked rather than the profile, so a receiver set elsewhere only
				// counts once onCreate or onResume has re-read it.
				if (mPhone.equals("")) {
					new AlertDialog.Builder(mContext)
					.setMessage("尚未设置当前接收人，是否现在设置？")
					.setPositiveButton("设置", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	// Set before ReceiverActivity starts so that the onResume which runs
				        	// on return knows to prompt with the new receiver.
				        	mReturnFromReceiver = true;
				        	dialog.dismiss();
				        	Intent it = new Intent();
				        	it.setClass(mContext, ReceiverActivity.class);
				          	startActivity(it);
				        }
				    })
					.setNegativeButton("返回", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mReturnFromReceiver = false;
							dialog.dismiss();
						}
					})
					.show();
				}else {
					String msg = "";
					// Names the receiver by its stored name when one exists and otherwise by its
					// number.
					if (!mLprof.getReceiverName().equals("")) {
						msg = "将要帮您转发此条精选信息至" + mLprof.getReceiverName();
					}else {
						msg = "将要帮您转发此条精选信息至" + mLprof.getReceiverNumber();
					}
					new AlertDialog.Builder(mContext)
					.setMessage(msg)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	mReturnFromReceiver = false;
				        	dialog.dismiss();
				        	SmsUtils smsutil = SmsUtils.getInstance(mContext);
				        	// The SMS body is the page URL itself, not the page content.
				        	smsutil.sendSms(mPhone, mUrl);
				        }
				    })
					.setNegativeButton("返回", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mReturnFromReceiver = false;
							dialog.dismiss();
						}
					})
					.show();
				}
			}
		});
		
		mWebView = (WebView) findViewById(R.id.webView);
		// The WebView fills what the top bar, button and status bar leave: with a 150 px top bar,
		// 1920 - 150 - 192 - 60 = 1518.
		RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight - topbarHeight - sblp.height - mScreenStatusBarHeight);
		wvlp.topMargin = topbarHeight;	
		wvlp.leftMargin = 0;
		mWebView.setLayoutParams(wvlp);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.setWebViewClient(new WebViewClient() {
                // Loads every link inside this WebView instead of handing it to another app, and
                // returns true to mark the navigation as handled here.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                	view.loadUrl(url);
                	return true;
                }
                public void onPageFinished(WebView view, String url) {
                	Log.d(TAG,"webview onPageFinished url " + url);                	
                    // Dismiss the progress dialog shortly after the page has finished loading
                    if (mTimer == null) {
	                	mTimer = new Timer();
	                    TimerTask task = new TimerTask(){  
			                 public void run() {
			                	 	// The TimerTask runs on the Timer's own thread, so it posts to
			                	 	// mHandler instead of touching the dialog directly.
			                	 	Message message = new Message();
			                        message.what = WEB_SUCCESS; 
			                        mHandler.sendMessage(message);                     	 
			                 }  
			            }; 
			            
			            mTimer.schedule(task, 200);
                    }
                    super.onPageFinished(view, url);
                }
                
                public void onPageStarted(WebView view, String url, Bitmap favicon){
                	Log.d(TAG,"webview onPageStarted url " + url);
                    // A new navigation cancels any dismissal still pending from the previous page,
                    // so the dialog stays up for the new load.
                    if (mTimer != null)
                    	mTimer.cancel();
                    mTimer = null;
                    
                    // mProgDlg is dereferenced here, which is why onCreate builds the dialog
                    // before calling loadUrl.
                    if (!mProgDlg.isShowing()) {
                    	mProgDlg.show();
                    }
                    
                	super.onPageStarted(view, url, favicon);	
                }
                
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                	Log.e(TAG,"webview onReceivedError: " + errorCode + " " + description);
                	super.onReceivedError(view, errorCode, description, failingUrl);
                	if (mTimer != null)
                		mTimer.cancel();
                	mTimer = null;
                	
                	String err = "<html>\n<head>\n<meta http-equiv=\"content-type\" " +
                				"content=\"text/html;charset=utf-8\">\n<style type=\"text/css\">\n\t" +
                				".errorcls {\n\t\tfont-family:Georgia,sans-serif,serif,Times;\n\t\t" +
                				"text-align:center;\n\t\tfont-size:24px;\n\t}\n</style>\n</head>\n<body>\n" +
                				"\n\n\n<p class=" + '"' + "errorcls"+ '"' + ">网页加载发生错误</p>\n" +
                				"<p class=" + '"' + "errorcls" + '"' + ">错误代码 : " + errorCode + "</p>\n" +
                				"<p class=" + '"' + "errorcls" + '"' + ">请检查您的网络连接</p>\n</body>\n</html>";
                	// The error page includes the WebView error code, unlike the generic page that
                	// mHandler shows for WEB_FAIL.
                	mWebView.loadData(err, "text/html;charset=utf-8", null);
                	
                	if (mTimer != null)
                		mTimer.cancel();
                	mTimer = null;
                	
                	if (mProgDlg.isShowing())
                		mProgDlg.dismiss();
                }
                
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                	Log.e(TAG,"webview onReceivedSslError ");
                	// Cancelling stops the load of any page with a certificate error, and no error
                	// page is shown for this case.
                	handler.cancel();
                }
        });
		
		// Must exist before loadUrl below, because the client callbacks call isShowing and show on
		// it.
		mProgDlg = new ProgressDialog(mContext);
		mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);    
		mProgDlg.setMessage("网页加载中,请稍等...");
		mProgDlg.setIndeterminate(false);
		mProgDlg.setCancelable(true); 
		
		mWebView.loadUrl(mUrl);
		
		mLprof = LocalProfile.getInstance(mContext);
		
		mPhone = mLprof.getReceiverNumber();
		
		mReturnFromReceiver = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Prompts only if the user went to ReceiverActivity from this screen and actually left a
		// number there; otherwise the flag is simply cleared below.
		if (mReturnFromReceiver && !mLprof.getReceiverNumber().equals("")) {
			String msg = "";
			if (!mLprof.getReceiverName().equals("")) {
				msg = "将要帮您转发此条精选信息至" + mLprof.getReceiverName();
			}else {
				msg = "将要帮您转发此条精选信息至" + mLprof.getReceiverNumber();
			}
			// Caches the new number so that later taps on the send button take the direct
			// confirmation branch.
			mPhone = mLprof.getReceiverNumber();
			new AlertDialog.Builder(mContext)
			.setMessage(msg)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	mReturnFromReceiver = false;
		        	dialog.dismiss();
		        	SmsUtils smsutil = SmsUtils.getInstance(mContext);
		        	smsutil.sendSms(mPhone, mUrl);
		        }
		    })
			.setNegativeButton("返回", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mReturnFromReceiver = false;
					dialog.dismiss();
				}
			})
			.show();
		}
		// Cleared whatever happened, so a later resume, for example after the dialog or after SMS
		// sending, does not prompt again.
		mReturnFromReceiver = false;
		MobclickAgent.onResume(mContext);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

	@Override
	protected void onDestroy(){
		// Cancels any pending dismissal so no task posts to mHandler after the activity and its
		// dialog are gone.
		if (mTimer != null)
			mTimer.cancel();
		mTimer = null;
		super.onDestroy();
	}
	
	/**
	 * Fetches the URL with BmtHttpClientWrp on a background thread and reports the result to
	 * mHandler: a non-empty body sends WEB_SUCCESS with the HTML under the key "html", and an
	 * empty body sends WEB_FAIL.
	 */
	private void runWebThread() {
		new Thread() {
			public void run() {
				Log.v(TAG, "Get Clock in Thread");
				String html = BmtHttpClientWrp.read(mUrl,null);
				if (!html.equals("")) {				
					Message msg = new Message();
			        msg.what = WEB_SUCCESS; 
			        Bundle bun = new Bundle();
			        bun.putString("html", html);
			        msg.setData(bun);
			        mHandler.sendMessage(msg);
				}else {
					Message msg = new Message();
			        msg.what = WEB_FAIL;
			        mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper, and
	 * all dialog and WebView changes posted to it run on the UI thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {  
	        super.handleMessage(msg);
	        switch(msg.what) {
	        // Only closes the progress dialog; any "html" data attached by runWebThread is not
	        // read here.
	        case WEB_SUCCESS:
	        	if (mProgDlg.isShowing())
	        		mProgDlg.dismiss();
	        	break;
	        case WEB_FAIL:
	        	// Generic error page without an error code, since the background fetch reports
	        	// only success or failure.
	        	String err = "<html>\n<head>\n<meta http-equiv=\"content-type\" " +
        				"content=\"text/html;charset=utf-8\">\n<style type=\"text/css\">\n\t" +
        				".errorcls {\n\t\tfont-family:Georgia,sans-serif,serif,Times;\n\t\t" +
        				"text-align:center;\n\t\tfont-size:24px;\n\t}\n</style>\n</head>\n<body>\n" +
        				"\n\n\n<p class=" + '"' + "errorcls"+ '"' + ">网页加载发生错误</p>\n" +
        				"</body>\n</html>";
	            mWebView.loadData(err, "text/html;charset=utf-8", null);
	            
	            if (mProgDlg.isShowing())
	        		mProgDlg.dismiss();
	        	break;
	        // WEB_DELAY and any other codes are ignored.
	        default:
	        	break;
	        }
		}
	}; 
}
