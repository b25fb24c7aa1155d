/*
 * Builds the about screen by sizing and placing each view from the inflated layout in absolute
 * pixels derived from the screen size. The views stack top to bottom: an about heading, a square
 * logo, a brief text, two side-by-side icons and a version line. Each view's top margin is the
 * previous view's top margin plus its height plus a gap, so the blocks in onCreate must keep their
 * order. Paired MobclickAgent calls in onResume and onPause bracket the time the screen is
 * visible.
 */
package com.ixvavan.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AgentApp;
import com.ixvavan.miscutils.CommonUtils;
import com.ixvavan.miscutils.GuiUtils;
import com.ixvavan.miscutils.ImageTextBtn;
import com.ixvavan.miscutils.LocalProfile;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends ActionBarActivity {

	private final String TAG = "AboutActivity";
	private Context mContext = null;
	
	/**
	 * Cached once in onCreate; every size below is a fraction of these pixel values, so the layout
	 * scales with the device instead of using dp units.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private int mScreenStatusBarHeight;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
		AgentApp.getAgentApp().addActivity(this);
		mContext = this;
		
		mScreenWidth = CommonUtils.getWidth(mContext);
		mScreenHeight = CommonUtils.getHeight(mContext);
		mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);
				
		ImageTextBtn returnBtn = (ImageTextBtn) findViewById(R.id.returnButton);
		TextView fakeTextView = (TextView) findViewById(R.id.fakeTextView);
		// The returned top bar height becomes the offset of the first block, which keeps the
		// heading below the bar.
		int topbarHeight = GuiUtils.createTopBarWithReturnButton(mContext, returnBtn, fakeTextView);
		
		//create about textview
		TextView abtv = (TextView) findViewById(R.id.aboutTextView);
		RelativeLayout.LayoutParams ablp = 
				new RelativeLayout.LayoutParams(mScreenWidth, (mScreenHeight)/10);
		ablp.leftMargin = 0;
		// Example: on a 1080x1920 screen with a 150 px top bar, this view is 192 px tall and its
		// top margin is 38 + 150 = 188.
		ablp.topMargin = mScreenHeight/50 + topbarHeight;
		abtv.setLayoutParams(ablp);
		abtv.setGravity(Gravity.CENTER_HORIZONTAL);
		abtv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT));
		abtv.setTextColor(getResources().getColor(R.color.black));
		
		//create logo image
		ImageView logoIV = (ImageView) findViewById(R.id.logoImageView);
		RelativeLayout.LayoutParams lglp = 
				new RelativeLayout.LayoutParams(mScreenHeight/4, (mScreenHeight)/4);
		// Width and height are both mScreenHeight/4, so subtracting the height centres the square
		// horizontally; at 1080x1920 the logo is 480 px with a left margin of (1080 - 480)/2 =
		// 300.
		lglp.leftMargin = (mScreenWidth - lglp.height)/2;
		// Continuing the example, the logo's top margin is 188 + 192 + 38 = 418.
		lglp.topMargin = ablp.topMargin + ablp.height + (mScreenHeight)/50;
		logoIV.setLayoutParams(lglp);
		logoIV.setBackground(getResources().getDrawable(R.drawable.logo));
		logoIV.setScaleType(ImageView.ScaleType.CENTER);
		
		//create first brief textvew
		TextView brtv = (TextView) findViewById(R.id.briefTextView);
		RelativeLayout.LayoutParams brlp = 
				new RelativeLayout.LayoutParams(mScreenWidth, (mScreenHeight)/8);
		brlp.leftMargin = 0;
		// Continuing the example, the brief text's top margin is 418 + 480 + 38 = 936, and its
		// height is 240.
		brlp.topMargin = lglp.topMargin + lglp.height + (mScreenHeight)/50;
		brtv.setLayoutParams(brlp);
		brtv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_BRIEF));
		// Padding of one eighth of the width on each side keeps the text within the middle three
		// quarters.
		brtv.setPadding(mScreenWidth/8, 0, mScreenWidth/8, 0);
		brtv.setGravity(Gravity.CENTER_VERTICAL);
		brtv.setTextColor(getResources().getColor(R.color.black));
		
		ImageView wxIV = (ImageView) findViewById(R.id.wxImageView);
		RelativeLayout.LayoutParams wxlp = 
				new RelativeLayout.LayoutParams(mScreenWidth/5, mScreenWidth/5);
		// Each icon is a fifth of the width, placed at 1/5 and 3/5, which leaves equal fifths on
		// the left, in between and on the right; at 1080 px wide that is 216 px icons at x = 216
		// and x = 648.
		wxlp.leftMargin = mScreenWidth/5;
		wxlp.topMargin = brlp.topMargin + brlp.height + (mScreenHeight)/20;
		wxIV.setLayoutParams(wxlp);
		wxIV.setBackground(getResources().getDrawable(R.drawable.wx));
		wxIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		ImageView wbIV = (ImageView) findViewById(R.id.wbImageView);
		RelativeLayout.LayoutParams wblp = 
				new RelativeLayout.LayoutParams(mScreenWidth/5, mScreenWidth/5);
		wblp.leftMargin = mScreenWidth*3/5;
		// Uses the same top margin as the first icon so the two form a single row; in the example,
		// 936 + 240 + 96 = 1272.
		wblp.topMargin = brlp.topMargin + brlp.height + (mScreenHeight)/20;
		wbIV.setLayoutParams(wblp);
		wbIV.setBackground(getResources().getDrawable(R.drawable.wb));
		wbIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		LocalProfile lprof = LocalProfile.getInstance(mContext);
		
		TextView vertv = (TextView) findViewById(R.id.verTextView);
		RelativeLayout.LayoutParams verlp = 
				new RelativeLayout.LayoutParams(mScreenWidth, (mScreenHeight)/20);
		verlp.leftMargin = 0;
		// Placed below the icon row; in the example, 1272 + 216 + 96 = 1584, with a height of 96.
		verlp.topMargin = wblp.topMargin + wblp.height + (mScreenHeight)/20;
		vertv.setLayoutParams(verlp);
		vertv.setText("版本号：" + lprof.getLocalVersion());
		vertv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_BRIEF));
		vertv.setGravity(Gravity.CENTER);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are called on the same context from the matching
		// lifecycle methods, so they stay paired.
		MobclickAgent.onResume(mContext);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}
}
