/*
 * Shows one group-buy deal, picked by shop and deal index from the shared DpFoodSearch result
 * list, and sizes every view in onCreate as a fraction of the screen width and height. The deal's
 * HTML detail is fetched on a background thread in runWebThread and passed to mHandler on the main
 * thread, which loads it into the WebView. The send button texts the deal's original URL to the
 * receiver number stored in LocalProfile. When no number is known, it opens ReceiverActivity and
 * sets mReturnFromReceiver, so that onResume can offer the send once the user comes back. mPhone,
 * mLprof and mReturnFromReceiver are shared by the click handlers and onResume.
 */
package com.ixvavan.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AgentApp;
import com.ixvavan.miscutils.AsynImageLoader;
import com.ixvavan.miscutils.CommonUtils;
import com.ixvavan.miscutils.DpFoodSearch;
import com.ixvavan.miscutils.FoodStruct;
import com.ixvavan.miscutils.GuiUtils;
import com.ixvavan.miscutils.ImageTextBtn;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.SmsUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class DealDetailActivity extends ActionBarActivity {
	private final String TAG = "DealDetailActivity";
	/**
	 * Fixed tips text shown in mOurNote. It contains no trailing newline, which is why its height
	 * is computed from the full line count below.
	 */
	private final String OURNOTE = "该商品退款规则以团购网站公示为准\n团购详情可能出现与原团购网站同步不及时的情况，请点击下方\"查看原始网页\"进行确认\n为保证消费质量，需要预约的团购请至少提前一天致电商家\n发票事宜请以原团购网站公示为准";
	
	private List<FoodStruct> mFoodStructs;
	private FoodStruct.DealEntry mDeal;
	/**
	 * Message codes sent by runWebThread. Only DEAL_SUCCESS is acted on; DEAL_RUNNING and
	 * DEAL_FAILURE fall into the empty default case.
	 */
	private final int DEAL_SUCCESS = 1;
	private final int DEAL_FAILURE = 2;
	private final int DEAL_RUNNING = 3;
	private Context mContext = null;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mScreenStatusBarHeight;
	private ImageTextBtn mReturnBtn = null;
	private TextView mPriceTV = null;
	private ImageTextBtn mSendBtn = null;
	private ImageView mDealImg = null;
	private TextView mDealTitle = null;
	private TextView mDealDesc = null;
	private TextView mDealShop = null;
	private ImageTextBtn mDealAddr = null;
	private ImageTextBtn mDealPhone = null;
	private ImageButton mDialButton = null;
	private TextView mDealDetail = null;
	private TextView mDealNote = null;
	private TextView mOurNote = null;
	private WebView mWeb = null;
	private ScrollView mDealScroll = null;
	/**
	 * Both indexes are -1 until onCreate reads them from the intent extras.
	 */
	private int mShopIndex = -1;
	private int mDealIndex = -1;
	private LocalProfile mLprof = null;
	/**
	 * Receiver number used for sending; an empty string means no receiver is set. It is refreshed
	 * from mLprof in onCreate and again before each confirmation dialog.
	 */
	private String mPhone = "";
	private DpFoodSearch mFS = null;
	/**
	 * True only after the user chose to set a receiver. onResume reads it once and then clears it.
	 */
	private boolean mReturnFromReceiver = false;
	
	/**
	 * Created as a field during construction on the main thread, so handleMessage runs on the UI
	 * thread and may touch mWeb with results posted from the worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DEAL_SUCCESS: {
				String detail = msg.getData().getString("detail");
				if (detail.length() > 0) {
					// Loads the HTML with a null base URL. It then swaps the quarter-screen fixed
					// height set in onCreate for full width with wrap-content height, so the page
					// can grow inside the scroll view.
					mWeb.loadDataWithBaseURL(null, detail, "text/html", "utf-8", null);
					LinearLayout.LayoutParams dd2lp = new LinearLayout.LayoutParams(mScreenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
					mWeb.setLayoutParams(dd2lp);
					mWeb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
					mWeb.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				}
				break;
			}
			default:
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_detail);
		AgentApp.getAgentApp().addActivity(this);
		mContext = this;
		mScreenWidth = CommonUtils.getWidth(mContext);
		mScreenHeight = CommonUtils.getHeight(mContext);
		mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);
		// Both indexes must be valid for the list DpFoodSearch holds at this moment; an
		// out-of-range pair makes the lookup on the next lines throw.
		mFoodStructs = DpFoodSearch.getInstance(mContext).getWholeFoodStructs();
		mShopIndex = getIntent().getExtras().getInt("ShopIndex");
		mDealIndex = getIntent().getExtras().getInt("DealIndex");
		mDeal = mFoodStructs.get(mShopIndex).dealList.get(mDealIndex);
		
		mReturnBtn = (ImageTextBtn)findViewById(R.id.returnButton);
		TextView fakeTextView = (TextView)findViewById(R.id.fakeTextView);
		// The returned top-bar height is kept for the scroll view's top margin at the end of
		// onCreate.
		int topbarHeight = GuiUtils.createTopBarWithReturnButton(mContext, mReturnBtn, fakeTextView);
		
		mSendBtn = (ImageTextBtn)findViewById(R.id.sendButton);
		RelativeLayout.LayoutParams sblp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight / 10);
		sblp.bottomMargin = 0;
		sblp.leftMargin = 0;
		mSendBtn.setLayoutParams(sblp);
		mSendBtn.setBackgroundColor(getResources().getColor(R.color.cust_4));
		mSendBtn.setImgResource(R.drawable.send);
		// Worked example on a 720x1280 screen: the button is 128 high and paddingUnit is 18. The
		// icon box is 4*18+128 = 200 wide, and the text starts at x=200 with width 720-200 = 520.
		int paddingUnit = mScreenWidth / 40;
		mSendBtn.setImgPosition(0, 0, 4 * paddingUnit + sblp.height, sblp.height);
		mSendBtn.setImgPadding(2 * paddingUnit, paddingUnit);
		mSendBtn.setText("点我发送信息");
		mSendBtn.setTextSize(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_GLOBAL_SEND));
		mSendBtn.setTextColor(getResources().getColor(R.color.white));
		mSendBtn.setTextPosition(sblp.height + 4 * paddingUnit, 0, (mScreenWidth - sblp.height - 4 * paddingUnit), sblp.height);
		mSendBtn.setTextGravity(Gravity.CENTER_VERTICAL);
		mSendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty mPhone means no receiver is known, so the user is asked to pick one
				// first.
				if (mPhone.equals("")) {
					new AlertDialog.Builder(mContext)
													.setMessage("尚未设置当前接收人，是否现在设置？")
													.setPositiveButton("设置", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															// Setting the flag before starting ReceiverActivity
															// lets onResume offer the send when that activity
															// returns.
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
													}).show();
				} else {
					String msg;
					if (!mLprof.getReceiverName().equals("")) {
						msg = "将要帮您转发此条精选信息至" + mLprof.getReceiverName();
					} else {
						msg = "将要帮您转发此条精选信息至" + mLprof.getReceiverNumber();
					}
					// Reloads the number so the SMS goes to the receiver currently saved in the
					// profile.
					mPhone = mLprof.getReceiverNumber();
					new AlertDialog.Builder(mContext)
													.setMessage(msg)
													.setPositiveButton("确定", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															mReturnFromReceiver = false;
															dialog.dismiss();
															SmsUtils smsutil = SmsUtils.getInstance(mContext);
															// The SMS body is the deal's original URL, sent to
															// mPhone.
															smsutil.sendSms(mPhone, mDeal.oriUrl);
														}
													})
													.setNegativeButton("返回", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															mReturnFromReceiver = false;
															dialog.dismiss();
														}
													}).show();
				}
				return;
			}
		});
		
		mDealImg = (ImageView)findViewById(R.id.dealImageView);
		LinearLayout.LayoutParams dilp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight * 3 / 10);
		dilp.topMargin = 0;
		dilp.leftMargin = 0;
		mDealImg.setLayoutParams(dilp);
		AsynImageLoader loader = new AsynImageLoader();
		// When the loader hands back a bitmap at once, it is shown immediately.
		Bitmap cachedImage = loader.loadDrawableFromNet(mDealImg, mDeal.picUrl);
		if (cachedImage != null) {
			mDealImg.setImageBitmap(cachedImage);
		}
		mDealImg.setScaleType(ImageView.ScaleType.FIT_XY);
		
		mDealTitle = (TextView)findViewById(R.id.dealTitleTextView);
		LinearLayout.LayoutParams dtlp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight / 16);
		dtlp.leftMargin = 0;
		// A negative top margin of twice the title's own height pulls it up over the image above.
		// Example: a 1280-high screen gives height 80 and margin -160.
		dtlp.topMargin = 0 - dtlp.height * 2;
		mDealTitle.setLayoutParams(dtlp);
		mDealTitle.setText(mFoodStructs.get(mShopIndex).shop);
		mDealTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_DEAL));
		mDealTitle.setTextColor(getResources().getColor(R.color.white));
		mDealTitle.setBackgroundColor(getResources().getColor(R.color.halftransparent));
		mDealTitle.setGravity(Gravity.CENTER_VERTICAL);
		// An alpha of 100 out of 255 lets the image show through the title background.
		mDealTitle.getBackground().setAlpha(100);
		
		mDealDesc = (TextView)findViewById(R.id.dealDescrptTextView);
		LinearLayout.LayoutParams ddlp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight / 16);
		ddlp.leftMargin = 0;
		ddlp.topMargin = 0;
		mDealDesc.setLayoutParams(ddlp);
		mDealDesc.setText(mDeal.dealDescpt);
		mDealDesc.setTextColor(getResources().getColor(R.color.white));
		mDealDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_DEALDESC));
		mDealDesc.setBackgroundColor(getResources().getColor(R.color.halftransparent));
		mDealDesc.getBackground().setAlpha(100);
		
		mPriceTV = (TextView)findViewById(R.id.priceTextView);
		LinearLayout.LayoutParams ptvlp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight / 10);
		ptvlp.topMargin = 0;
		ptvlp.leftMargin = 0;
		mPriceTV.setLayoutParams(ptvlp);

		// "¥ current  ¥ original": current price highlighted, original price small and struck through
		StringBuffer sb = new StringBuffer();
		// 0xA5 is the yen/yuan sign.
		final char rmb = 0xA5;
		sb.append(rmb).append(" ").append(mDeal.curPrice).append("  ").append(rmb).append(" ").append(mDeal.oriPrice);
		SpannableString styledText = new SpannableString(sb);
		// The text is "¥ cur  ¥ ori". Example: cur "58" and ori "100" give "¥ 58  ¥ 100", 11 chars
		// long. The range 0..cur.length()+2 = 0..4 covers "¥ 58". The range cur.length()+4 ..
		// cur.length()+6+ori.length() = 6..11 covers "¥ 100", skipping the two spaces.
		styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cust_6)), 0, mDeal.curPrice.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		styledText.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_PRICE)), 0, mDeal.curPrice.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), mDeal.curPrice.length() + 4, mDeal.curPrice.length() + 6 + mDeal.oriPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The original price is drawn at 3/5 of the current price size, rounded down by integer
		// division, in black with a strikethrough.
		styledText.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_PRICE) * 3 / 5), mDeal.curPrice.length() + 4, mDeal.curPrice.length() + 6 + mDeal.oriPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		styledText.setSpan(new StrikethroughSpan(), mDeal.curPrice.length() + 4, mDeal.curPrice.length() + 6 + mDeal.oriPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mPriceTV.setText(styledText);
		mPriceTV.setGravity(Gravity.CENTER_VERTICAL);
		mPriceTV.setPadding(mScreenWidth / 20, 0, 0, 0);
		mPriceTV.setBackgroundColor(getResources().getColor(R.color.white));
		
		mDealShop = (TextView)findViewById(R.id.dealShopTextView);
		LinearLayout.LayoutParams dslp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight * 7 / 100);
		dslp.topMargin = 0;
		dslp.leftMargin = 0;
		mDealShop.setLayoutParams(dslp);
		mDealShop.setBackgroundColor(getResources().getColor(R.color.cust_8));
		// The branch name is shown when present; otherwise the shop name is used.
		if (mFoodStructs.get(mShopIndex).shopBranch.length() > 0) {
			mDealShop.setText(mFoodStructs.get(mShopIndex).shopBranch);
		} else {
			mDealShop.setText(mFoodStructs.get(mShopIndex).shop);
		}
		mDealShop.setPadding(mScreenWidth / 20, 0, 0, 0);
		mDealShop.setTextColor(getResources().getColor(R.color.white));
		mDealShop.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_DEALSHOP));
		mDealShop.setGravity(Gravity.CENTER_VERTICAL);
		
		mDealAddr = (ImageTextBtn)findViewById(R.id.dealAddrITBtn);
		LinearLayout.LayoutParams dalp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight * 7 / 100);
		dalp.topMargin = 0;
		dalp.leftMargin = 0;
		mDealAddr.setLayoutParams(dalp);
		mDealAddr.setBackgroundColor(getResources().getColor(R.color.cust_8));
		mDealAddr.setImgResource(R.drawable.pos);
		// The icon is half the row height and centred vertically. Example: a 1280-high screen
		// gives a row of 89, an icon of 44 and a top offset of 22.
		mDealAddr.setImgPosition(mScreenWidth / 20, dalp.height / 4, dalp.height / 2, dalp.height / 2);
		mDealAddr.setText(mDeal.dealAddr);
		mDealAddr.setTextPosition(mScreenWidth / 20 + dalp.height, 0, (dalp.width - mScreenWidth / 10 - dalp.height / 2), dalp.height);
		mDealAddr.setTextColor(getResources().getColor(R.color.white));
		mDealAddr.setTextSize(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_DEALADDR));
		mDealAddr.setTextGravity(Gravity.CENTER_VERTICAL);
		
		mDealPhone = (ImageTextBtn)findViewById(R.id.dealPhoneITBtn);
		LinearLayout.LayoutParams ddlp2 = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight * 6 / 100);
		ddlp2.topMargin = 0;
		ddlp2.leftMargin = 0;
		mDealPhone.setLayoutParams(ddlp2);
		mDealPhone.setBackgroundColor(getResources().getColor(R.color.cust_8));
		mDealPhone.setImgResource(R.drawable.phone);
		// The phone row is shorter (6% of height) but reuses the address row's icon size, centred
		// in its own height. Example: a row of 76 with an icon of 44 gives a top offset of
		// (76-44)/2 = 16.
		mDealPhone.setImgPosition(mScreenWidth / 20, (ddlp2.height - dalp.height / 2) / 2, dalp.height / 2, dalp.height / 2);
		mDealPhone.setText(mFoodStructs.get(mShopIndex).shopPhone);
		mDealPhone.setTextPosition(mScreenWidth / 20 + dalp.height, 0, (dalp.width - mScreenWidth / 20 - dalp.height), dalp.height);
		mDealPhone.setTextColor(getResources().getColor(R.color.white));
		mDealPhone.setTextSize(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_DEALDISTANCE));
		mDealPhone.setTextGravity(Gravity.CENTER_VERTICAL);
		mDealPhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dials only when the shop has a phone number. ACTION_CALL places the call
				// directly rather than opening the dialer.
				if (mFoodStructs.get(mShopIndex).shopPhone.length() > 0) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mFoodStructs.get(mShopIndex).shopPhone));
					startActivity(intent);
				}
			}
		});
		
		TextView dealDetailTitle = (TextView)findViewById(R.id.dealDetailTitleTextView);
		LinearLayout.LayoutParams ddtlp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight / 16);
		ddtlp.leftMargin = 0;
		ddtlp.topMargin = 0;
		dealDetailTitle.setLayoutParams(ddtlp);
		dealDetailTitle.setText("团购详情");
		dealDetailTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_NOTETITLE));
		dealDetailTitle.setBackgroundColor(getResources().getColor(R.color.white));
		dealDetailTitle.setPadding(mScreenWidth / 20, 0, 0, 0);
		dealDetailTitle.setTextColor(getResources().getColor(R.color.black));
		dealDetailTitle.setGravity(Gravity.CENTER_VERTICAL);
		
		View splitter = findViewById(R.id.splitterView);
		LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(mScreenWidth * 9 / 10, 1);
		slp.leftMargin = mScreenWidth / 20;
		slp.topMargin = 0;
		splitter.setLayoutParams(slp);
		splitter.setBackgroundColor(getResources().getColor(R.color.black));
		
		mWeb = (WebView)findViewById(R.id.dealWebView);
		// A quarter-screen placeholder height that mHandler replaces with wrap-content once the
		// detail HTML arrives.
		LinearLayout.LayoutParams dd2lp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight / 4);
		dd2lp.leftMargin = 0;
		dd2lp.topMargin = 0;
		mWeb.setLayoutParams(dd2lp);
		mWeb.setPadding(mScreenWidth / 20, 0, mScreenWidth / 20, 0);
		mWeb.getSettings().setAppCacheEnabled(true);
		mWeb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWeb.getSettings().setDefaultTextEncodingName("UTF -8");
		
		TextView blank_3 = (TextView)findViewById(R.id.blank3TextView);
		LinearLayout.LayoutParams b3lp = new LinearLayout.LayoutParams(mScreenWidth, mScreenWidth / 100);
		b3lp.leftMargin = 0;
		b3lp.topMargin = 0;
		blank_3.setLayoutParams(b3lp);
		blank_3.setBackgroundColor(getResources().getColor(R.color.cust_5));
		
		TextView dealNoteTitle = (TextView)findViewById(R.id.dealNoteTitleTextView);
		LinearLayout.LayoutParams dntlp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight / 16);
		dntlp.leftMargin = 0;
		dntlp.topMargin = 0;
		dealNoteTitle.setLayoutParams(dntlp);
		dealNoteTitle.setPadding(mScreenWidth / 20, 0, 0, 0);
		dealNoteTitle.setText("购买须知");
		dealNoteTitle.setTextColor(getResources().getColor(R.color.black));
		dealNoteTitle.setGravity(Gravity.CENTER_VERTICAL);
		dealNoteTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_NOTETITLE));
		dealNoteTitle.setBackgroundColor(getResources().getColor(R.color.white));
		
		View splitter_0 = findViewById(R.id.splitter0View);
		LinearLayout.LayoutParams s0lp = new LinearLayout.LayoutParams(mScreenWidth * 9 / 10, 1);
		s0lp.leftMargin = mScreenWidth / 20;
		s0lp.topMargin = 0;
		splitter_0.setLayoutParams(s0lp);
		splitter_0.setBackgroundColor(getResources().getColor(R.color.black));
		
		mDealNote = (TextView)findViewById(R.id.dealNoteTextView);
		mDealNote.setPadding(mScreenWidth / 20, mScreenHeight / 100, mScreenWidth / 20, 0);
		mDealNote.setTextColor(getResources().getColor(R.color.black));
		
		// Skip empty lines and the repeated section heading
		String[] notes = mDeal.purchaseNotes.replace(" ", "").split("\n");
		for (int cnt = 0; cnt < notes.length; cnt++) {
			if ((notes[cnt].length()) <= 0
			|| (notes[cnt].equals("购买须知"))) {
				continue;
			}
			mDealNote.append(notes[cnt]);
			mDealNote.append("\n");
		}

		mDealNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_DEALNOTE));
		// A starting height of only the top padding; the posted Runnable below sets the real
		// height.
		LinearLayout.LayoutParams dnlp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight / 100);
		dnlp.leftMargin = 0;
		dnlp.topMargin = 0;
		mDealNote.setLayoutParams(dnlp);
		mDealNote.setBackgroundColor(getResources().getColor(R.color.white));
		// Resize to the laid-out line count once the text has been measured
		mDealNote.post(new Runnable() {
			public void run() {
				int lineNumbers = mDealNote.getLineCount();
				Log.v(TAG, "LINE_NUMBERS " + lineNumbers);
				int LINE_SCALE = GuiUtils.getInstance(mContext).getStrHeight(mDealNote, "\n");
				LinearLayout.LayoutParams dnlp = new LinearLayout.LayoutParams(mScreenWidth, (lineNumbers - 1) * LINE_SCALE + mScreenHeight / 100);
				dnlp.leftMargin = 0;
				dnlp.topMargin = 0;
				mDealNote.setLayoutParams(dnlp);
			}
		});
		
		TextView blank_4 = (TextView)findViewById(R.id.blank4TextView);
		LinearLayout.LayoutParams b4lp = new LinearLayout.LayoutParams(mScreenWidth, mScreenWidth / 100);
		b4lp.leftMargin = 0;
		b4lp.topMargin = 0;
		blank_4.setLayoutParams(b4lp);
		blank_4.setBackgroundColor(getResources().getColor(R.color.cust_5));
		
		TextView ourNoteTitle = (TextView)findViewById(R.id.ourNoteTitleTextView);
		LinearLayout.LayoutParams ontlp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight / 16);
		ontlp.leftMargin = 0;
		ontlp.topMargin = 0;
		ourNoteTitle.setLayoutParams(ontlp);
		ourNoteTitle.setPadding(mScreenWidth / 20, 0, 0, 0);
		ourNoteTitle.setText("温馨提示");
		ourNoteTitle.setTextColor(getResources().getColor(R.color.black));
		ourNoteTitle.setGravity(Gravity.CENTER_VERTICAL);
		ourNoteTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_NOTETITLE));
		ourNoteTitle.setBackgroundColor(getResources().getColor(R.color.white));
		
		View splitter_1 = findViewById(R.id.splitter1View);
		LinearLayout.LayoutParams s1lp = new LinearLayout.LayoutParams(mScreenWidth * 9 / 10, 1);
		s1lp.leftMargin = mScreenWidth / 20;
		s1lp.topMargin = 0;
		splitter_1.setLayoutParams(s1lp);
		splitter_1.setBackgroundColor(getResources().getColor(R.color.black));
		
		mOurNote = (TextView)findViewById(R.id.ourNoteTextView);
		// A starting estimate of a fifth of the screen plus padding; it is replaced after layout.
		// No line is subtracted there because OURNOTE does not end with a newline.
		LinearLayout.LayoutParams onlp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight / 5 + mScreenHeight / 100);
		onlp.leftMargin = 0;
		onlp.topMargin = 0;
		mOurNote.setLayoutParams(onlp);
		mOurNote.setPadding(mScreenWidth / 20, mScreenHeight / 100, mScreenWidth / 20, 0);
		mOurNote.setText(OURNOTE);
		mOurNote.setTextColor(getResources().getColor(R.color.black));
		mOurNote.setBackgroundColor(getResources().getColor(R.color.white));
		mOurNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_OURNOTE));
		mOurNote.post(new Runnable() {
			public void run() {
				int lineNumbers = mOurNote.getLineCount();
				Log.v(TAG, "LINE_NUMBERS " + lineNumbers);
				int LINE_SCALE = GuiUtils.getInstance(mContext).getStrHeight(mOurNote, "\n");
				LinearLayout.LayoutParams onlp = new LinearLayout.LayoutParams(mScreenWidth, lineNumbers * LINE_SCALE + mScreenHeight / 100);
				onlp.leftMargin = 0;
				onlp.topMargin = 0;
				mOurNote.setLayoutParams(onlp);
			}
		});
		
		Button originBtn = (Button)findViewById(R.id.originBtn);
		LinearLayout.LayoutParams oblp = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight / 10);
		oblp.leftMargin = 0;
		oblp.topMargin = 0;
		originBtn.setLayoutParams(oblp);
		originBtn.setText("查看原始网页");
		originBtn.setTextColor(getResources().getColor(R.color.cust_9));
		originBtn.setGravity(Gravity.CENTER_HORIZONTAL);
		originBtn.setBackgroundColor(getResources().getColor(R.color.white));
		originBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DEALDETAIL_ORIGINBUTTON));
		// Opens OriUrlActivity with the deal's original URL under the "url" extra.
		originBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent();
				Bundle bun = new Bundle();
				bun.putString("url", mDeal.oriUrl);
				it.putExtras(bun);
				it.setClass(mContext, OriUrlActivity.class);
				startActivity(it);
			}
		});
		
		mDealScroll = (ScrollView)findViewById(R.id.dealScrollView);
		// The scroll area fills 13/15 of the screen minus the status bar and sits below the top
		// bar. Example: 1280*13/15 = 1109, minus the status-bar height.
		RelativeLayout.LayoutParams dsvlp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight * 13 / 15 - mScreenStatusBarHeight);
		dsvlp.topMargin = topbarHeight;
		dsvlp.leftMargin = 0;
		mDealScroll.setLayoutParams(dsvlp);
		
		// These are assigned last, but before runWebThread, which reads mFS and mDeal from its
		// worker thread. Moving runWebThread above this point would hand the thread a null mFS.
		mLprof = LocalProfile.getInstance(mContext);
		mPhone = mLprof.getReceiverNumber();
		mFS = DpFoodSearch.getInstance(mContext);
		runWebThread();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Acts only on a return from ReceiverActivity that the user asked for. If a number has now
		// been saved, it shows the same confirmation dialog as the send button.
		if (mReturnFromReceiver) {
			if (!mLprof.getReceiverNumber().equals("")) {
				String msg;
				if (!mLprof.getReceiverName().equals("")) {
					msg = "将要帮您转发此条精选信息至" + mLprof.getReceiverName();
				} else {
					msg = "将要帮您转发此条精选信息至" + mLprof.getReceiverNumber();
				}
				mPhone = mLprof.getReceiverNumber();
				new AlertDialog.Builder(mContext)
												.setMessage(msg)
												.setPositiveButton("确定", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														SmsUtils smsutil = SmsUtils.getInstance(mContext);
														smsutil.sendSms(mPhone, mDeal.oriUrl);
														mReturnFromReceiver = false;
													}
												})
												.setNegativeButton("返回", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														mReturnFromReceiver = false;
													}
												}).show();
			}
		}
		// Cleared on every resume, so coming back from the call screen or the original page later
		// never prompts again.
		mReturnFromReceiver = false;
		// Umeng analytics session tracking, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(mContext);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}
	
	/**
	 * Must be called only after mDeal and mFS are set. getDealDetail runs on the new thread, so
	 * the UI thread is not blocked. Results reach the UI only through mHandler.sendMessage.
	 */
	public void runWebThread() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = DEAL_RUNNING;
				// This running notice is handled by no case in mHandler, so nothing changes on
				// screen.
				mHandler.sendMessage(msg);
				Log.v(TAG, "webthread dealid : " + mDeal.dealId);
				String detail = mFS.getDealDetail(mDeal.dealId);
				Message msg1 = new Message();
				// An empty detail string is treated as failure. The handler ignores DEAL_FAILURE,
				// so the WebView stays at its empty placeholder height.
				if (detail.equals("")) {
					msg1.what = DEAL_FAILURE;
				} else {
					Bundle bun = new Bundle();
					bun.putString("detail", detail);
					msg1.setData(bun);
					msg1.what = DEAL_SUCCESS;
				}
				mHandler.sendMessage(msg1);
			}
		}.start();
	}
}
