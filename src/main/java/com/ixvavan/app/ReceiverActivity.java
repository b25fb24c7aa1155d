/*
 * Lets the user choose a receiver phone number, either by typing it on an on-screen keypad or by
 * picking a contact from the system address book, and saves the choice to the local profile.
 * onCreate sizes and places every view by hand as fractions of the screen size, wires the keypad,
 * backspace, address book and confirm buttons, then loads any saved receiver. The fields mRname,
 * mRnumber and mNumberMode are shared state: keypad and backspace handlers edit the number, the
 * contact pick result replaces name and number, and confirm saves whatever they hold.
 */
package com.ixvavan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReceiverActivity extends ActionBarActivity {
    /**
     * Log tag used by the confirm handler and the contact pick result to print the chosen name and
     * number.
     */
    private final String TAG = "ReceiverActivity";
	private Context mContext = null;
    /**
     * Screen size in pixels, read once in onCreate; every view width, height and margin below is
     * computed from these two values.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Status bar height in pixels, used only to size the background image so that status bar, top
     * bar, name row and background together add up to the screen height.
     */
    private int mScreenStatusBarHeight;
    /**
     * Return button of the top bar; confirm triggers it with performClick, so confirming runs the
     * same listener a manual tap on it would.
     */
    private ImageTextBtn mReturnBtn = null;
    /**
     * Store for the saved receiver name and number; assigned near the end of onCreate, before any
     * click can reach the confirm handler that writes to it.
     */
    private LocalProfile mLprof = null;
	// Current selected phone name/number.
	private String mRname = "";
	/**
	 * The number confirm saves, and confirm refuses to save while it is empty. It holds typed
	 * characters (digits, * and #) or a number taken from a picked contact with every non-digit
	 * removed.
	 */
	private String mRnumber = "";
	/**
	 * True while the receiver view shows characters being typed, false while it shows a contact
	 * name. The first keypad press in name mode clears the name and the view, and backspace acts
	 * only in number mode.
	 */
	private boolean mNumberMode = false;
	/**
	 * Shows either the contact name or the typed number, depending on mNumberMode. Keypad and
	 * backspace handlers read the current number back from its text and copy each change into
	 * mRnumber, so the two stay equal in number mode.
	 */
	private TextView mReceiverTV = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before the findViewById calls below, since every view they look
		// up comes from activity_receiver.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiver);

	    AgentApp.getAgentApp().addActivity(this);

	    mContext = this;
	
	    mScreenWidth = CommonUtils.getWidth(mContext);
	    mScreenHeight = CommonUtils.getHeight(mContext);
	    mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);

	    mReturnBtn = (ImageTextBtn)findViewById(R.id.returnButton);
	    TextView fakeTextView = (TextView)findViewById(R.id.fakeTextView);
	    // The helper sets up the top bar and returns its height in pixels, which becomes the top
	    // margin of the first row so everything below stacks under the bar.
	    int topbarHeight = GuiUtils.createTopBarWithReturnButton(mContext, mReturnBtn, fakeTextView);
	    // RNAME TEXTVIEW
	    TextView rnameTV = (TextView)findViewById(R.id.rnameTextView);
	    // The first row is split between a label and the receiver view: on a 1080 by 1920 screen
	    // the label is 432 by 192 pixels at the left and the receiver view takes the remaining 648
	    // pixels of the same row.
	    RelativeLayout.LayoutParams rnlp = new RelativeLayout.LayoutParams(mScreenWidth*2/5, mScreenHeight/10);
	    rnlp.leftMargin = 0;
	    rnlp.topMargin = topbarHeight;
	    rnameTV.setLayoutParams(rnlp);
	    rnameTV.setTextColor(getResources().getColor(R.color.black));
	    rnameTV.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    rnameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_RECEIVER));
	    // RECEIVER TEXTVIEW
	    mReceiverTV = (TextView)findViewById(R.id.receiverTextView);
	    RelativeLayout.LayoutParams rclp = new RelativeLayout.LayoutParams(mScreenWidth-rnlp.width, rnlp.height);
	    rclp.leftMargin = rnlp.width;
	    rclp.topMargin = rnlp.topMargin;
	    mReceiverTV.setLayoutParams(rclp);
	    mReceiverTV.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    mReceiverTV.setTextColor(getResources().getColor(R.color.black));
	    mReceiverTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_RECEIVER));
	    // BACKGROUND IMAGEVIEW
	    ImageView bgIV = (ImageView)findViewById(R.id.bgImageView);
	    // The background covers everything below the first row: with a 72-pixel status bar, a
	    // 150-pixel top bar and a 192-pixel row on a 1920-pixel screen its height is 1920 - 72 -
	    // 150 - 192 = 1506, starting at y = 150 + 192 = 342.
	    RelativeLayout.LayoutParams bglp = new RelativeLayout.LayoutParams(mScreenWidth, 
                mScreenHeight-mScreenStatusBarHeight-topbarHeight-rnlp.height);
	    bglp.leftMargin = 0;
	    bglp.topMargin = rnlp.topMargin+rnlp.height;
	    bgIV.setLayoutParams(bglp);
	    bgIV.setBackgroundColor(getResources().getColor(R.color.cust_4));
	    // BACKSPACE BUTTON
	    ImageTextBtn backspaceBtn = (ImageTextBtn)findViewById(R.id.backspaceButton);
	    // Backspace spans nine tenths of the width with a one-twentieth margin on the left (972
	    // pixels starting at x = 54 on a 1080-wide screen) and sits half a row below the receiver
	    // row.
	    RelativeLayout.LayoutParams bslp = new RelativeLayout.LayoutParams(mScreenWidth*9/10, mScreenHeight/10);
	    bslp.leftMargin = mScreenWidth/20;
	    bslp.topMargin = rclp.topMargin+rclp.height+mScreenHeight/20;
	    backspaceBtn.setLayoutParams(bslp);
	    backspaceBtn.setImgResource(R.drawable.backspace);
	    // The icon is a square as tall as the button, placed flush with the button's right edge,
	    // so for a 972 by 192 button it starts at x = 780.
	    backspaceBtn.setImgPosition(bslp.width-bslp.height, 0, bslp.height, bslp.height);
	    backspaceBtn.setImgPadding(bslp.height/8, bslp.height/8);
	    backspaceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				curtext = mReceiverTV.getText().toString();
				// Backspace removes the last character and copies the result into mRnumber. While
				// a contact name is shown, or the text is already empty, nothing changes, so a
				// name is never trimmed letter by letter.
				if (mNumberMode){
					if (curtext.length()>0)
					{
						curtext = curtext.substring(0, curtext.length()-1);
						mReceiverTV.setText(curtext);
						mRnumber = curtext;
					}
				}
			}});
	    // ONE BUTTON
	    Button oneBtn = (Button)findViewById(R.id.oneButton);
	    // Keypad grid: twelve buttons, each three tenths of the width and a tenth of the height,
	    // in four rows of three. Each column starts where the previous one ends, so on a 1080-wide
	    // screen columns start at 54, 378 and 702 and the last ends at 1026, leaving 54 pixels on
	    // the right as well.
	    RelativeLayout.LayoutParams onelp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    onelp.leftMargin = mScreenWidth/20;
	    onelp.topMargin = bslp.topMargin+bslp.height;
	    oneBtn.setLayoutParams(onelp);
	    oneBtn.setText("1");
	    oneBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    oneBtn.setTextColor(getResources().getColor(R.color.white));
	    oneBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    oneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				// Every keypad handler follows these steps and differs only in the character
				// appended. If a contact name is shown, the first press switches to number mode,
				// forgets the name and blanks the view, so a typed number is never saved together
				// with a stale name.
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				// Input stops at 13 characters: with 12 shown, a press appends the 13th, and
				// further presses are ignored until backspace shortens the text.
				if (curtext.length()<13){
					curtext = curtext + "1";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // TWO BUTTON
	    Button twoBtn = (Button)findViewById(R.id.twoButton);
	    RelativeLayout.LayoutParams twolp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    twolp.leftMargin = onelp.leftMargin+onelp.width;
	    // Same row as the one key; its left margin is the one key's left margin plus its width.
	    twolp.topMargin = bslp.topMargin+bslp.height;
	    twoBtn.setLayoutParams(twolp);
	    twoBtn.setText("2");
	    twoBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    twoBtn.setTextColor(getResources().getColor(R.color.white));
	    twoBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    twoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				// Same clear-then-append steps as the one key, appending "2".
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				if (curtext.length()<13){
					curtext = curtext + "2";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // THREE BUTTON
	    Button threeBtn = (Button)findViewById(R.id.threeButton);
	    RelativeLayout.LayoutParams threelp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    threelp.leftMargin = twolp.leftMargin+twolp.width;
	    threelp.topMargin = bslp.topMargin+bslp.height;
	    threeBtn.setLayoutParams(threelp);
	    threeBtn.setText("3");
	    threeBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    threeBtn.setTextColor(getResources().getColor(R.color.white));
	    threeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    threeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				if (curtext.length()<13){
					curtext = curtext + "3";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // FOUR BUTTON
	    Button fourBtn = (Button)findViewById(R.id.fourButton);
	    RelativeLayout.LayoutParams fourlp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    fourlp.leftMargin = onelp.leftMargin;
	    // Each new row's top margin is the previous row's top margin plus its height, so rows sit
	    // directly on top of each other with no gap.
	    fourlp.topMargin = onelp.topMargin+onelp.height;
	    fourBtn.setLayoutParams(fourlp);
	    fourBtn.setText("4");
	    fourBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    fourBtn.setTextColor(getResources().getColor(R.color.white));
	    fourBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    fourBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				if (curtext.length()<13){
					curtext = curtext + "4";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // FIVE BUTTON
	    Button fiveBtn = (Button)findViewById(R.id.fiveButton);
	    RelativeLayout.LayoutParams fivelp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    fivelp.leftMargin = fourlp.leftMargin+fourlp.width;
	    fivelp.topMargin = onelp.topMargin+onelp.height;
	    fiveBtn.setLayoutParams(fivelp);
	    fiveBtn.setText("5");
	    fiveBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    fiveBtn.setTextColor(getResources().getColor(R.color.white));
	    fiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    fiveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				if (curtext.length()<13){
					curtext = curtext + "5";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // SIX BUTTON
	    Button sixBtn = (Button)findViewById(R.id.sixButton);
	    RelativeLayout.LayoutParams sixlp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    sixlp.leftMargin = fivelp.leftMargin+fivelp.width;
	    sixlp.topMargin = onelp.topMargin+onelp.height;
	    sixBtn.setLayoutParams(sixlp);
	    sixBtn.setText("6");
	    sixBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    sixBtn.setTextColor(getResources().getColor(R.color.white));
	    sixBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    sixBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				if (curtext.length()<13){
					curtext = curtext + "6";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // SEVEN BUTTON
	    Button sevenBtn = (Button)findViewById(R.id.sevenButton);
	    RelativeLayout.LayoutParams sevenlp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    sevenlp.leftMargin = onelp.leftMargin;
	    sevenlp.topMargin = fourlp.topMargin+fourlp.height;
	    sevenBtn.setLayoutParams(sevenlp);
	    sevenBtn.setText("7");
	    sevenBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    sevenBtn.setTextColor(getResources().getColor(R.color.white));
	    sevenBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    sevenBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				if (curtext.length()<13){
					curtext = curtext + "7";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // EIGHT BUTTON
	    Button eightBtn = (Button)findViewById(R.id.eightButton);
	    RelativeLayout.LayoutParams eightlp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    eightlp.leftMargin = sevenlp.leftMargin+sevenlp.width;
	    eightlp.topMargin = fourlp.topMargin+fourlp.height;
	    eightBtn.setLayoutParams(eightlp);
	    eightBtn.setText("8");
	    eightBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    eightBtn.setTextColor(getResources().getColor(R.color.white));
	    eightBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    eightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				if (curtext.length()<13){
					curtext = curtext + "8";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // NINE BUTTON
	    Button nineBtn = (Button)findViewById(R.id.nineButton);
	    RelativeLayout.LayoutParams ninelp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    ninelp.leftMargin = eightlp.leftMargin+eightlp.width;
	    ninelp.topMargin = fourlp.topMargin+fourlp.height;
	    nineBtn.setLayoutParams(ninelp);
	    nineBtn.setText("9");
	    nineBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    nineBtn.setTextColor(getResources().getColor(R.color.white));
	    nineBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    nineBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				if (curtext.length()<13){
					curtext = curtext + "9";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // STAR BUTTON
	    Button starBtn = (Button)findViewById(R.id.starButton);
	    RelativeLayout.LayoutParams starlp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    starlp.leftMargin = onelp.leftMargin;
	    starlp.topMargin = sevenlp.topMargin+sevenlp.height;
	    starBtn.setLayoutParams(starlp);
	    starBtn.setText("*");
	    starBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    starBtn.setTextColor(getResources().getColor(R.color.white));
	    starBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    // Star and pound are appended like digits and count toward the 13-character limit,
	    // although a number picked from the address book is reduced to digits only.
	    starBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				if (curtext.length()<13){
					curtext = curtext + "*";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // ZERO BUTTON
	    Button zeroBtn = (Button)findViewById(R.id.zeroButton);
	    RelativeLayout.LayoutParams zerolp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    zerolp.leftMargin = starlp.leftMargin+starlp.width;
	    zerolp.topMargin = sevenlp.topMargin+sevenlp.height;
	    zeroBtn.setLayoutParams(zerolp);
	    zeroBtn.setText("0");
	    zeroBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    zeroBtn.setTextColor(getResources().getColor(R.color.white));
	    zeroBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    zeroBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				if (curtext.length()<13){
					curtext = curtext + "0";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // POUND BUTTON
	    Button poundBtn = (Button)findViewById(R.id.poundButton);
	    RelativeLayout.LayoutParams poundlp = new RelativeLayout.LayoutParams(mScreenWidth*3/10, mScreenHeight/10);
	    poundlp.leftMargin = zerolp.leftMargin+zerolp.width;
	    poundlp.topMargin = sevenlp.topMargin+sevenlp.height;
	    poundBtn.setLayoutParams(poundlp);
	    poundBtn.setText("#");
	    poundBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    poundBtn.setTextColor(getResources().getColor(R.color.white));
	    poundBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_NUMBER));
	    poundBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String curtext = "";
				if (!mNumberMode){
					mRname = "";
					mNumberMode = true;
					mReceiverTV.setText("");
				} 
				curtext = mReceiverTV.getText().toString();
				if (curtext.length()<13){
					curtext = curtext + "#";
					mReceiverTV.setText(curtext);
					mRnumber = curtext;
					mNumberMode = true;
				}
			}});
	    // ADDRESS BOOK BUTTON
	    Button abookBtn = (Button)findViewById(R.id.addrbookButton);
	    // The bottom row sits half a row below the keypad. The address book button takes eleven
	    // twentieths of the width and confirm the next seven twentieths, so on a 1080-wide screen
	    // they cover 54 to 648 and 648 to 1026, lining up with the keypad edges.
	    RelativeLayout.LayoutParams ablp = new RelativeLayout.LayoutParams(mScreenWidth*11/20, mScreenHeight/10);
	    ablp.leftMargin = onelp.leftMargin;
	    ablp.topMargin = starlp.topMargin+starlp.height+mScreenHeight/20;
	    abookBtn.setLayoutParams(ablp);
	    abookBtn.setText("从通讯录选择");
	    abookBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    abookBtn.setTextColor(getResources().getColor(R.color.white));
	    abookBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_RECEIVER));
	    abookBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear original data, and the view with it, so a cancelled pick or a contact
				// without a number shows no receiver that confirm would not save.
				mRnumber = "";
				mRname = "";
				mReceiverTV.setText("");
				Intent i = new Intent();
				i.setAction(Intent.ACTION_PICK);
				i.setData(ContactsContract.Contacts.CONTENT_URI);
				// Request code 2 is the value onActivityResult matches to recognise this pick.
				startActivityForResult(i, 2);
			}});
	    // CONFIRM BUTTON
	    Button cfmBtn = (Button)findViewById(R.id.confirmButton);
	    RelativeLayout.LayoutParams cflp = new RelativeLayout.LayoutParams(mScreenWidth*7/20, mScreenHeight/10);
	    cflp.leftMargin = ablp.leftMargin+ablp.width;
	    cflp.topMargin = ablp.topMargin;
	    cfmBtn.setLayoutParams(cflp);
	    cfmBtn.setText("确认");
	    cfmBtn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	    cfmBtn.setTextColor(getResources().getColor(R.color.white));
	    cfmBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
	            GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SETTINGS_ABOUT_RECEIVER));
	    cfmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-empty number is required, but the name may be empty, as it is for a typed
				// number; in that case the profile is given an empty name alongside the number.
				if (mRnumber.length()>0) {
					Log.v(TAG, "Current selected name : " + mRname);
					Log.v(TAG, "Current selected number : " + mRnumber);
					// Update the local profile data.
			        mLprof.setReceiver(mRname, mRnumber);
			        // Perform the return click.
			        mReturnBtn.performClick();
				}
				else {
					// Without a number, a dialog with a single dismissing button is shown and
					// nothing is saved, so the user stays on this screen.
					new AlertDialog.Builder(mContext)
					.setMessage("请从通讯录中选择联系人或直接输入号码")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			            }
			        }).show();
				}
			}});
	    // Update the receiver text view.
	    mLprof = LocalProfile.getInstance(mContext);
	    String rname = mLprof.getReceiverName();
	    String rnumber = mLprof.getReceiverNumber();
	    // A saved name takes priority: it is shown, the view starts in name mode, and the saved
	    // name and number are kept for confirm. Without a saved name the view starts in number
	    // mode, either empty or showing the saved number.
	    if (rname.length()>0) {
	    	mReceiverTV.setText(rname);
	    	mNumberMode = false;
			mRname = rname;
			// The saved number is kept with the name, so confirming without changes saves the same
			// pair again instead of failing the non-empty check.
			mRnumber = rnumber;
	    }
	    else {
	    	mNumberMode = true;
	    	if (rnumber.length()>0) {
	    		mReceiverTV.setText(rnumber);
	    		mRnumber = rnumber;
	    	}
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
	    // Resume and pause are reported to the analytics agent in pairs, matching the activity
	    // lifecycle.
	    MobclickAgent.onResume(mContext);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    MobclickAgent.onPause(mContext);
	}
	
	// Receive the selected phone number from system address book.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only successful results are examined. A cancelled pick falls through to the super call
		// and leaves the fields cleared by the address book button, so confirm then shows the
		// dialog.
		switch(resultCode)
		{
		case Activity.RESULT_OK:
			switch(requestCode)
			{
			// Matches the request code passed by the address book button.
			case 2:
				String phoneNumber = null;
	            if (data == null) {
	                return;
	            }
	            Uri contactData = data.getData();
	            if (contactData == null) {
	                return;
	            }
	            // The picked contact URI is queried for all columns and only its first row is
	            // read, for the display name, the has-number flag and the contact id used in the
	            // phone lookup.
	            Cursor cursor = managedQuery(contactData, null, null, null, null);
	            if (cursor.moveToFirst()) {
	                String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
	                String hasPhone = cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
	                String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
	                // HAS_PHONE_NUMBER arrives as a string, "1" when the contact has a number. It
	                // is mapped to "true" or "false" so Boolean.parseBoolean below decides whether
	                // to query phone rows; a contact without one gets an alert and the fields stay
	                // cleared.
	                if (hasPhone.equalsIgnoreCase("1")) {
	                    hasPhone = "true";
	                } else {
	                    hasPhone = "false";
	                    new AlertDialog.Builder(mContext)
	    					.setMessage("当前联系人没有设置号码!")
	    					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    			            @Override
	    			            public void onClick(DialogInterface dialog, int which) {
	    			                dialog.dismiss();
	    			            }
	    			        }).show();
	                }
	                Log.v(TAG, "name " + name);
	                if (Boolean.parseBoolean(hasPhone)) {
	                    // Phone rows are selected by contact id, passed as a bound argument. Only
	                    // the first row returned is used, so for a contact with several numbers
	                    // whichever one the provider returns first becomes the receiver.
	                    Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null,
	                            Phone.CONTACT_ID + " = ?", new String[] { id }, null);
	                    if (phones.moveToNext()) {
	                        phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
	                    }
	                    if (phoneNumber != null) {
	                        Log.v(TAG, "phoneNumber " + phoneNumber);
	                        // Every character outside 0 to 9 is removed, so "+1 (555) 010-2345"
	                        // becomes "15550102345". Unlike typed input, this number is not
	                        // limited to 13 characters.
	                        String regEx="[^0-9]";
	                        Pattern p = Pattern.compile(regEx);
	                        Matcher m = p.matcher(phoneNumber);
	                        // Update the text view and related content.
	                        mReceiverTV.setText(name);
	                        mRname = name;
	                        mRnumber = m.replaceAll("").trim();
	                        // Name mode: the contact name is shown, backspace is disabled, and the
	                        // next keypad press clears both name and number.
	                        mNumberMode = false;
	                    }
	                    phones.close();
	                }                
	            }
	            break;
			}
			break;
		}
		// The super method runs for every result that reaches this point, whatever its request or
		// result code.
		super.onActivityResult(requestCode, resultCode, data);
	}	
}
