/*
 * Builds the home screen: a top band with the clock, city, weather text, temperature and weather
 * icon, a three-row category menu, and a settings button along the bottom. Every view's size and
 * position is worked out in code from the screen height and width taken once in onCreate.
 * Background threads for weather, server reconnect and the upgrade download never touch views.
 * Instead they post codes to mHandler, which updates the UI on the main thread. Shared state lives
 * in the CurStatus, SvrProfile and LocalProfile singletons, and CurStatus's quit flag and
 * notification ids tie together the exit paths and the download loop.
 */
package com.ixvavan.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AgentApp;
import com.ixvavan.miscutils.AsynImageLoader;
import com.ixvavan.miscutils.CommonUtils;
import com.ixvavan.miscutils.CurStatus;
import com.ixvavan.miscutils.GuiUtils;
import com.ixvavan.miscutils.ImageTextBtn;
import com.ixvavan.miscutils.LocUtils;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.SvrProfile;
import com.ixvavan.miscutils.WeatherReport;
import com.ixvavan.miscutils.WeatherStruct;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity {

    /**
     * Serves two roles: the window for the second back press that exits, and both the delay and
     * the period of the clock refresh timer.
     */
    private static final long TWO_SECOND = 2000L;

    /**
     * mMenuText, mMenuImage and mMenuBgColor are parallel arrays indexed by list position, so they
     * must stay the same length. onItemClick also hard-codes positions 0, 1 and 2 to specific
     * screens, so reordering an entry means changing that handler too.
     */
    private final String[] mMenuText = {"美食团购", 
                                        "精选优惠", 
                                        "超市海报"};
    private final int[] mMenuImage = {R.drawable.food, 
                                          R.drawable.goods, 
                                          R.drawable.market};
    
    private final int[] mMenuBgColor = {R.color.cust_1,
                                            R.color.cust_2,
                                            R.color.cust_3};
    
    /**
     * Vertical split of the screen: mTimePercentage (25) is the top band, this 60 is the menu
     * list, and the settings button takes whatever height is left.
     */
    private final int mMainMenuPercentage = 60;
    /**
     * The weather and temperature text row is 15% high, and the weather icon below it gets two
     * thirds of that (10%), so 15 + 10 exactly fills the 25% top band.
     */
    private final int mTmprPercentage = 15; // temperature
    private final int mTimePercentage = 25;
    
    private final String TAG = "MainActivity";
    private final int NOTIF_ID = 1;
    /**
     * Message codes for mHandler. Each must be distinct because handleMessage switches on msg.what
     * alone.
     */
    private final int MSG_IV_TIMER = 1;
    private final int MSG_UG_NOTIFY = 2; // upgrade notify
    private final int SW_DL_ING = 3;  // software download
    private final int SW_DL_DONE = 4; 
    private final int SW_DL_FAIL = 5;
    private final int SW_DL_START = 6;
    private final int SVR_RECON_SUCCESS = 7; // server_reconnect
    private final int SVR_RECON_FAILURE = 8;
    private final int WEATHER_DONE = 9;
    
    private int mScreenWidth;
    private int mScreenHeight;
    private int mScreenStatusBarHeight;
    /**
     * Starts at 0, so the first back press always lands in the toast branch, since the current
     * epoch time minus 0 is far above TWO_SECOND.
     */
    private long mPreTime = 0;
    /**
     * Written both by the weather thread and by the menu click handler, and read by WEATHER_DONE
     * to prefix the weather text.
     */
    private String mCurCity = "";
    private Context mContext = null;
    private ListView mMainLV = null;
    private TextView mWeatherTV = null;
    private TextView mTmprTV = null;
    private TextView mTimeTV = null;
    private ImageView mWeatherIV = null;
    private ImageTextBtn mSettingBtn = null;
    private MainMenuAdapter mMMAdapter = null;
    private Timer mTimer = null;
    /**
     * mSwname is set on the download thread before it posts SW_DL_START and is later read by
     * SW_DL_DONE to build the install intent. mCurTime holds the last rendered clock string so
     * redundant setText calls are skipped.
     */
    private String mSwname = "", mCurTime = "";
    private CurStatus mCurStatus = null;
    private SvrProfile mSvrProf = null;
    private LocalProfile mLProf = null;
    private Notification notification;
    private RemoteViews notificationViews;
    private NotificationManager notificationManager;
    private Thread mDlThd = null;
    private WeatherReport mWR = null;
    /**
     * Volatile because it is written on the main thread in onDestroy and polled by the weather
     * thread's loops, which must see the change without other synchronization.
     */
    private volatile boolean mDestroyed = false; // ends the weather thread's waits

    private int[] bannerId = {R.drawable.banner_1,
            R.drawable.banner_2,
            R.drawable.banner_3,
    };
    
    /**
     * Cached as the row view's tag by MainMenuAdapter.getView, so findViewById runs only once per
     * inflated row.
     */
    protected class ItemViewHolder {
        public ImageView categoryImageView;
        public TextView categoryTextView;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        AgentApp.getAgentApp().addActivity(this);
        
        mContext = this;
        mScreenWidth = CommonUtils.getWidth(mContext);
        mScreenHeight = CommonUtils.getHeight(mContext);
        mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);
        float screenDensity = CommonUtils.getDensity(mContext);
        
        Log.v(TAG, "Screen w h density " + Integer.toString(mScreenWidth) + " " + Integer.toString(mScreenHeight) + " " + Float.toString(screenDensity));
        Log.v(TAG, "statusbar h " + mScreenStatusBarHeight);
        
        
        ImageView weatherBgIv = (ImageView) findViewById(R.id.weatherBgImageView);
        // Top band is full width and 25% of height. For example, with a 1080x1920 screen it is
        // 1080x480.
        RelativeLayout.LayoutParams wblp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight * mTimePercentage / 100);
        wblp.leftMargin = 0;
        wblp.topMargin = 0;

        weatherBgIv.setLayoutParams(wblp);
        AsynImageLoader loader = new AsynImageLoader();
        loader.loadImageFromResource(weatherBgIv, R.drawable.weatherbg);
        weatherBgIv.setScaleType(ImageView.ScaleType.FIT_XY);
        
        mTimeTV = (TextView) findViewById(R.id.timeTextView);
        // The clock takes the left half and the full band height, 540x480 in the example.
        RelativeLayout.LayoutParams titvlp = new RelativeLayout.LayoutParams(mScreenWidth/2, mScreenHeight * mTimePercentage / 100);
        titvlp.topMargin = 0;
        titvlp.leftMargin = 0;
        
        mTimeTV.setLayoutParams(titvlp);
        mCurTime = getCurTime();
        
        // Create a spannable with multiple sizes
        SpannableString stext = new SpannableString(mCurTime); 
        // The getCurTime string has the form "HH:mm\n<date> <weekday>". So 0..5 covers the five
        // time characters, index 5 is the newline and gets no span, and 6..end takes the smaller
        // date size.
        stext.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_TIME)), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
        stext.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_DATE)), 6, mCurTime.length() ,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        mTimeTV.setText(stext);
        mTimeTV.setGravity(Gravity.LEFT|Gravity.BOTTOM);
        mTimeTV.setTextColor(getResources().getColor(R.color.white));
        // Left padding is one tenth of the clock width, for example 54 px for a 540 px wide view.
        mTimeTV.setPadding(titvlp.width / 10, 0, 0, 0);
        
        mWeatherTV = (TextView) findViewById(R.id.weatherTextView);
        // Weather text takes half of the right half and 15% of height, for example (1080-540)/2 =
        // 270 wide and 1920*15/100 = 288 high.
        RelativeLayout.LayoutParams wtvlp = new RelativeLayout.LayoutParams( (mScreenWidth - titvlp.width)/2, mScreenHeight * mTmprPercentage / 100);
        wtvlp.topMargin = 0;
        wtvlp.leftMargin = titvlp.width;

        mWeatherTV.setLayoutParams(wtvlp);
        mWeatherTV.setText("加载中");
        mWeatherTV.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        mWeatherTV.setPadding(0, 0, 10, 0);
        mWeatherTV.setTextColor(getResources().getColor(R.color.white));
        mWeatherTV.setTextSize(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_WEATHER));
        
        mTmprTV = (TextView) findViewById(R.id.tmprTextView);
        // Temperature gets the remaining width rather than a computed share, so integer rounding
        // never leaves a gap. With width 1081, the clock gets 540, the weather text (1081-540)/2 =
        // 270, and the temperature 1081-270-540 = 271.
        RelativeLayout.LayoutParams ttvlp = new RelativeLayout.LayoutParams(mScreenWidth - wtvlp.width - titvlp.width, mScreenHeight * mTmprPercentage / 100);
        ttvlp.topMargin = 0;
        ttvlp.leftMargin = wtvlp.width + titvlp.width;
        mTmprTV.setLayoutParams(ttvlp);
        mTmprTV.setText("--");
        mTmprTV.setGravity(Gravity.CENTER);
        mTmprTV.setTextColor(getResources().getColor(R.color.white));
        mTmprTV.setTextSize(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_TMPR));
        
        // Width of the spacer left of the weather icon: the right half minus 10% of screen height.
        // The icon is then exactly 10% of height wide, for example 540 - 192 = 348.
        int phwidth = CommonUtils.getIntMax(0, (mScreenWidth - titvlp.width) - mScreenHeight * 10 / 100);
        int phheight = CommonUtils.getIntMax(0, mScreenHeight * 10 / 100 - mScreenWidth - titvlp.width);
        
        TextView phtv = (TextView) findViewById(R.id.placeHolderTV);
        RelativeLayout.LayoutParams phlp = new RelativeLayout.LayoutParams(phwidth, phheight);
        phlp.leftMargin = titvlp.width;
        phlp.topMargin = wtvlp.height;
        phtv.setLayoutParams(phlp);
        Log.v(TAG, "placeholder width height " + phlp.width + " " + phlp.height);
        
        mWeatherIV = (ImageView) findViewById(R.id.weatherImageView);
        // Icon sits below the text row. Its height is 1920*15*2/3/100 = 192, its width is
        // 1080-540-348 = 192, and 288 + 192 = 480 ends exactly at the band's bottom.
        RelativeLayout.LayoutParams wivlp = new RelativeLayout.LayoutParams( mScreenWidth - titvlp.width - phlp.width, mScreenHeight * mTmprPercentage *2/3 / 100);
        wivlp.topMargin = wtvlp.height;
        wivlp.leftMargin = titvlp.width + phlp.width;
        Log.v(TAG, "weather imageview width height " + wivlp.width + " " + wivlp.height);
        
        mWeatherIV.setLayoutParams(wivlp);
        mWeatherIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // One eighth of the icon height, so 24 px on each side in the example.
        int padding = wivlp.height / 8;
        mWeatherIV.setPadding(padding, padding, padding, padding);
        
        if (mMMAdapter == null) {  
            mMMAdapter = new MainMenuAdapter(this);
        }
        
        mMainLV = (ListView) findViewById(R.id.mainListView);
        mMainLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        // init the listview
        mMainLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // Every menu choice is blocked until SvrProfile reports WEB_SUCCESS. Otherwise a
                // dialog offers a reconnect (runSrvProfThread) or a full exit.
                if (mSvrProf.getStatus() != SvrProfile.WEB_SUCCESS) {
                    new AlertDialog.Builder(mContext).setMessage("无法连接至服务器，请检查您的网络")
                    .setPositiveButton("重新连接", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            runSrvProfThread();
                        }
                    })
                    .setNegativeButton("退出程序", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            
                            // Setting the quit flag also ends any running downloadSw loop, which
                            // checks getQuitApp before each read.
                            mCurStatus.setQuitApp(true);
                            
                            // cancel all the notifications
                            int notifId = mCurStatus.getMaxNotifId();
                            
                            if (notifId > 0) {
                                for (int i = 1; i <= notifId; i++) {
                                    notificationManager.cancel(i);
                                }
                            }
                            
                            AgentApp.getAgentApp().AppExit(mContext);
                        }
                    }).show();
                } else {
                    System.gc();
                    Log.v(TAG, "Click " + position +" " + mMenuText[position]);
                    
                    Intent it = new Intent();
                    // Food needs a located city: getLocation returning -1 or an empty "city" extra
                    // both lead to showRelocate instead of opening FoodEntryActivity.
                    if (position == 0) { // food
                        
                        Location loc = new Location("");
                        LocUtils locutil = LocUtils.getInstance(mContext);
                        if (locutil.getLocation(loc) != -1) {
                            mCurCity = loc.getExtras().getString("city");
                            if (mCurCity.length() > 0) {
                                it.setClass(mContext, FoodEntryActivity.class);
                                startActivity(it);
                            } else {
                                showRelocate();
                            }
                        } else {
                            showRelocate();
                        }

                    }
                    
                    // Daily selections need no location and open directly.
                    if (position == 1) { // daily selected
                        it.setClass(mContext, DailySelectedActivity.class);
                        startActivity(it);
                    }
                    
                    if (position == 2) { // market promotion
                        Location loc = new Location("");
                        LocUtils locutil = LocUtils.getInstance(mContext);
                        if (locutil.getLocation(loc) != -1) {
                            mCurCity = loc.getExtras().getString("city");

                            // check city
                            String[] cities = mSvrProf.getMCities();
                            boolean hasCurCity = false;
                            // Scans the whole list without stopping; a match anywhere, even
                            // duplicated, just sets the flag.
                            for (int i = 0; i < cities.length; i++) {
                                if (mCurCity.equals(cities[i])) {
                                    hasCurCity = true;
                                }
                            }
                            
                            if (!hasCurCity) {
                                new AlertDialog.Builder(mContext).setMessage("本栏目尚未支持您所在城市，请浏览其他栏目")
                                .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            } else {
                            
                                if (mCurCity.length() > 0) {
                                
                        
                                    // The target activity receives the city under the "city" extra
                                    // key.
                                    Bundle bun = new Bundle();
                                    bun.putString("city", mCurCity);
                                
                                    it.putExtras(bun);
                            
                                    it.setClass(mContext, MarketEntryActivity.class);
                                    startActivity(it);
                                } else {
                                    showRelocate();
                                }
                            }
                        } else {
                            showRelocate();
                        }
                        
                    }
                    
                }
            }
        });
        
        // The list starts right under the top band, for example topMargin 480 and height
        // 1920*60/100 = 1152.
        RelativeLayout.LayoutParams lvlp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight * mMainMenuPercentage / 100);
        lvlp.topMargin = mScreenHeight * mTimePercentage / 100 ;
        lvlp.leftMargin = 0;
        mMainLV.setLayoutParams(lvlp);
        mMainLV.setAdapter(mMMAdapter);
        
        mSettingBtn = (ImageTextBtn) findViewById(R.id.settingButton);
        RelativeLayout.LayoutParams sbtnlp = new RelativeLayout.LayoutParams(mScreenWidth,
                mScreenHeight - mScreenStatusBarHeight - titvlp.height - lvlp.height);
        sbtnlp.leftMargin = 0;
        sbtnlp.topMargin = lvlp.topMargin + lvlp.height;        
        mSettingBtn.setLayoutParams(sbtnlp);
        mSettingBtn.setText("设 置");
        mSettingBtn.setTextColor(getResources().getColor(R.color.white));
        mSettingBtn.setBackgroundColor(getResources().getColor(R.color.darkgrey));
        mSettingBtn.setImgResource(R.drawable.setting);
        mSettingBtn.setTextSize(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_HISTORYSETTING));
        
        // Icon size in px matches the button's font size in sp, so the icon scales with the text.
        int imgpx = CommonUtils.sp2px(mContext, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_HISTORYSETTING));
        // Text starts half an icon past the two-thirds mark, leaving a gap of imgpx/2 after the
        // icon and filling the last third.
        mSettingBtn.setTextPosition(sbtnlp.width * 2/3 + imgpx/2, 0, sbtnlp.width /3, sbtnlp.height);
        mSettingBtn.setTextGravity(Gravity.CENTER_VERTICAL);
        // The icon ends exactly at two thirds of the width, occupying imgpx pixels just left of
        // it.
        mSettingBtn.setImgPosition(sbtnlp.width * 2/3 - imgpx, 0, imgpx, sbtnlp.height);
        mSettingBtn.setImgScale(ImageView.ScaleType.FIT_CENTER);
        mSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(mContext, SettingActivity.class);
                startActivity(it);
            }
        });
        
        // One Notification and one RemoteViews are built here and reused by every download
        // message. Each handler case re-sets contentView and notifies under NOTIF_ID, replacing
        // the previous state.
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = R.mipmap.notif;
        notification.tickerText = "正在下载。。。";

        notificationViews = new RemoteViews(mContext.getPackageName(), R.layout.notif_progress);
        
        mSvrProf = SvrProfile.getInstance(mContext);
        mLProf = LocalProfile.getInstance(mContext);
        mCurStatus = CurStatus.getInstance(mContext);
 
        // The upgrade prompt is offered at most once while CurStatus keeps its flag, and only when
        // the remote version is non-empty and differs from the local one by string equality.
        if (!mCurStatus.getUpgradeNotified()) {
            
            String rver = mSvrProf.getRVersion();
            if (rver != null && rver.length() > 0 && !rver.equals(mLProf.getLocalVersion())) {
                // Posting instead of showing the dialog directly defers it to the message loop,
                // after onCreate has finished building the screen.
                Message msg = new Message();
                msg.what = MSG_UG_NOTIFY;
            
                mHandler.sendMessage(msg);
            
                // only enable once per startup 
                mCurStatus.setUpgradeNotified(true);
            }
        }
        
        // The weather thread starts immediately; its result arrives later as WEATHER_DONE.
        mWR = WeatherReport.getInstance(mContext);
        runWeatherThread();
    }
    
    @Override
    public void onResume() {
        
        super.onResume();

        // Refreshes the clock at once, because the timer's first tick only comes TWO_SECOND after
        // resuming.
        String curtime = getCurTime();
        if (!mCurTime.equals(curtime)) {
            mCurTime = curtime;
            SpannableString stext = new SpannableString(mCurTime); 
            stext.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_TIME)), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            stext.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_DATE)), 6, mCurTime.length() ,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            mTimeTV.setText(stext);
        }
        // timer to refresh time
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MSG_IV_TIMER;
                mHandler.sendMessage(message);
            }
        };
        
        // A new daemon Timer is made on every resume because onPause cancels the old one, and a
        // cancelled java.util.Timer cannot be scheduled again. The task only posts MSG_IV_TIMER,
        // since the timer thread must not touch views.
        mTimer = new Timer(true);
        mTimer.schedule(task, TWO_SECOND, TWO_SECOND);
        
        MobclickAgent.onResume(mContext);
    }
    
    @Override
    public void onPause() {
        
        // Cancels the clock timer created in onResume, so no ticks are posted while the screen is
        // in the background.
        super.onPause();

        // cancel timer
        mTimer.cancel();

        MobclickAgent.onPause(mContext);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the weather thread from whichever polling loop it is in.
        mDestroyed = true;
        
        getApplication().onTerminate();
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v(TAG, "Press Key" + keyCode);
            
        boolean ret = true;
        // Back needs two presses within TWO_SECOND to exit. The first press shows a toast and
        // records its time.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Date dt = new Date();
            long curTime = dt.getTime();
            
            // For example, presses at t=10000 and t=11500 differ by 1500 ms, which is not above
            // 2000, so the second press exits. A press at t=12500 would instead show the toast
            // again and restart the window.
            if (curTime - mPreTime > TWO_SECOND) {
                View toastRoot = getLayoutInflater().inflate(R.layout.quit_toast, null);
                TextView message = (TextView) toastRoot.findViewById(R.id.message);

                message.setText(" 再按一次返回退出程序 ");
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_QUIT_TOAST));
                
                Toast toastStart = new Toast(this);
                toastStart.setGravity(Gravity.BOTTOM, 0, mScreenHeight / 20);
                toastStart.setDuration(Toast.LENGTH_SHORT);
                toastStart.setView(toastRoot);
                toastStart.show();
                mPreTime = curTime;
        
                // delete old files
                File root = new File(mLProf.getDataDir());
                // Outdated files in the data directory are cleaned on every first press, not on
                // the exiting press.
                MarketEntryActivity.cleanOutdated(root);
                
            } else {
                // exit 
                MobclickAgent.onKillProcess(mContext);
                
                // Same shutdown steps as the "exit" button in the server dialog: the quit flag,
                // then cancelling notification ids 1..max, then the app exit.
                mCurStatus.setQuitApp(true);
                
                // cancel all the notifications
                int notifId = mCurStatus.getMaxNotifId();
                
                if (notifId > 0) {
                    for (int i = 1; i <= notifId; i++) {
                        notificationManager.cancel(i);
                    }
                }
                
                onDestroy();
                AgentApp.getAgentApp().AppExit(this);
                // Returning false reports the exiting back press as unhandled.
                ret = false;
            }
        } else {
            // Only the back key is intercepted; every other key follows the default handling.
            ret = super.onKeyDown(keyCode, event);
        }
            
        return ret;
        
    }
    
    /**
     * Renders one row per entry in mMenuText, with a colored icon cell on the left third and a
     * bold label on the right two thirds.
     */
    private class MainMenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;     

        public MainMenuAdapter(Context context) {
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);       
        }
        
        @Override
        public int getCount() {
            return mMenuText != null ? mMenuText.length:0;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the array end yield null instead of throwing.
            return mMenuText == null || position >= mMenuText.length?null:mMenuText[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            if(convertView != null && convertView.getId() == R.id.mainListView) {
               view = convertView;
            } else {
               view = inflater.inflate(R.layout.main_menu_list, parent, false);               
            }

            // A freshly inflated row has no tag, so its holder is built once and stored on the
            // view.
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            if (holder == null) {
                holder = new ItemViewHolder();
                holder.categoryImageView = (ImageView) view.findViewById(R.id.CategoryImageView);
                holder.categoryTextView = (TextView) view.findViewById(R.id.CategoryTextView);
                view.setTag(holder);
            }
            
            AsynImageLoader loader = new AsynImageLoader();
            loader.loadImageFromResource(holder.categoryImageView, mMenuImage[position]);
            holder.categoryTextView.setText(MainActivity.this.mMenuText[position]);
            
            // Row height splits the list's 60% evenly among the entries, minus 1 px. For 3 entries
            // on a 1920 px screen that is 1920*60/300 - 1 = 383.
            RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(mScreenWidth/3, mScreenHeight*mMainMenuPercentage/(mMenuText.length*100)-1);
            ivlp.leftMargin = 0;
            
            holder.categoryImageView.setLayoutParams(ivlp);
            
            // Padding is one fifth of the unadjusted row height, for example 1920*60/1500 = 76 px.
            int ivPadding = mScreenHeight*mMainMenuPercentage/(mMenuText.length*100*5);
            holder.categoryImageView.setPadding(ivPadding, ivPadding, ivPadding, ivPadding);
            holder.categoryImageView.setBackgroundColor(getResources().getColor(mMenuBgColor[position]));
            
            
            
            // The label sits right of the icon cell, starting at one third of the width.
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(mScreenWidth*2/3, mScreenHeight*mMainMenuPercentage/(mMenuText.length * 100)-1);
            tvlp.leftMargin = mScreenWidth/3;
            holder.categoryTextView.setLayoutParams(tvlp);
            holder.categoryTextView.setGravity(Gravity.CENTER);
            
            
            holder.categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU));
            
            TextPaint tp = holder.categoryTextView.getPaint(); 
            // Bold is applied through the paint's fake-bold flag rather than a bold typeface.
            tp.setFakeBoldText(true);
            
            holder.categoryTextView.setBackgroundColor(getResources().getColor(mMenuBgColor[position]));
            holder.categoryTextView.setTextColor(getResources().getColor(R.color.white));
            
            return view;
        }
    }

    /**
     * Shows a reconnecting toast on the main thread, then fetches the server profile on a new
     * thread. The outcome returns as SVR_RECON_SUCCESS or SVR_RECON_FAILURE.
     */
    private void runSrvProfThread() {
        
        View toastRoot = getLayoutInflater().inflate(R.layout.quit_toast, null);
        TextView message = (TextView) toastRoot.findViewById(R.id.message);
        
        message.setText(" 重新连接服务器... ");
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_QUIT_TOAST));
        
        Toast toastStart = new Toast(this);
        toastStart.setGravity(Gravity.BOTTOM, 0, mScreenHeight / 20);
        toastStart.setDuration(Toast.LENGTH_SHORT);
        toastStart.setView(toastRoot);
        toastStart.show();

        new Thread() {
            @Override
            public void run() {
                // Only whether the returned profile is null matters here; its contents are not
                // used.
                SvrProfile.ProfileStruct prof = mSvrProf.getProfile(true);
                
        
                if (prof != null) {
                    Message msg = new Message();
                    msg.what = SVR_RECON_SUCCESS;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = SVR_RECON_FAILURE;
                    mHandler.sendMessage(msg);
                }
            }   
        }.start();
    }
    
    /**
     * Runs in two polling phases, each rechecking once per second: first until the location yields
     * a non-empty city, then until WeatherReport returns a result. Both phases stop as soon as
     * mDestroyed is set.
     */
    private void runWeatherThread() {
        new Thread() {
            @Override
            public void run() {
                
                WeatherStruct ws = new WeatherStruct();

                Location loc = new Location("");
                LocUtils locutil = LocUtils.getInstance(mContext);
                
                // wait until the current city is known
                while (!mDestroyed) {
                    // A failed lookup (-1), a null city or an empty city all fall through to the
                    // one-second sleep and retry.
                    if (locutil.getLocation(loc) != -1) {
                        mCurCity = loc.getExtras().getString("city");
                        if (mCurCity != null && mCurCity.length() > 0) {
                            break;
                        }
                    }
                    SystemClock.sleep(1000);
                }
                
                // Requested only after a city is known.
                mWR.runWeatherReport();
                while (!mDestroyed) {
                    ws = mWR.getWeatherReport();
                    if (ws != null) {
                        Message msg = new Message();
                        msg.what = WEATHER_DONE;
                        
                        Bundle bun = new Bundle();
                        bun.putString("weather", ws.weather);
                        bun.putString("tmpr", ws.temperature);
                        
                        msg.setData(bun);
        
                        mHandler.sendMessage(msg);    
                        
                        // Returns after the first non-null report, so WEATHER_DONE is posted at
                        // most once per thread.
                        return;
                    }
                    SystemClock.sleep(1000);
                }
            }
        }.start(); 
    }
    
    /**
     * Shared by the food and market branches whenever the city cannot be determined.
     */
    private void showRelocate() {
        Log.v(TAG, "showRelocate");
        new AlertDialog.Builder(mContext).setMessage("未能定位您所在城市，是否重新定位？")
        .setPositiveButton("定位", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setNegativeButton("返回", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
    
    /**
     * Created during construction on the main thread, so handleMessage runs there and may update
     * views posted from any worker thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            // Redraws only when the formatted string changes, so in practice about once a minute
            // even though ticks arrive every two seconds.
            case MSG_IV_TIMER:
                String curtime = getCurTime();
                if (!mCurTime.equals(curtime)) {
                    mCurTime = curtime;
                    // Create a spannable with multiple sizes
                    SpannableString stext = new SpannableString(mCurTime); 
                    stext.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_TIME)), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
                    stext.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_DATE)), 6, mCurTime.length() ,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    
                    mTimeTV.setText(stext);
                }
                
                break;
                
                // show the upgrade dialog
            case MSG_UG_NOTIFY:
                
                // While CurStatus marks a download in progress, the upgrade prompt is suppressed
                // so the user cannot start a second one.
                if (!mCurStatus.getSwDling()) {
                    new AlertDialog.Builder(mContext).setMessage("发现新版本，是否现在更新？")
                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            
                            downloadSw();
                        }
                    })
                    .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
                
                break;
                
            // Resets the notification to 0% before any bytes arrive and marks the download as
            // running.
            case SW_DL_START:
                String str = "已下载 0%";
                Log.v(TAG, "Start to Download");
                notificationViews.setTextViewText(R.id.downloadTextView, str);
                // The progress bar max is 100 so the percent value can be used directly as the
                // progress.
                notificationViews.setProgressBar(R.id.downloadProgress, 100, 0, false);
                notification.contentView = notificationViews;
                notification.tickerText = str;
                notificationManager.notify(NOTIF_ID, notification);
                mCurStatus.setSwDling(true);
                
                break;
            // Percent arrives in the message's Bundle under the "percent" key, as set by
            // downloadSw.
            case SW_DL_ING:
                Bundle bun = msg.getData();
                int percent = bun.getInt("percent");
                notificationViews.setTextViewText(R.id.downloadTextView, "已下载 " + percent + "%");
                notificationViews.setProgressBar(R.id.downloadProgress, 100, percent, false);
                notification.contentView = notificationViews;
                notificationManager.notify(NOTIF_ID, notification);
                mCurStatus.setSwDling(true);
                
                break;
                
            // The finished notification opens the downloaded file with the package-archive MIME
            // type, which hands it to the system installer. FLAG_AUTO_CANCEL removes the
            // notification once it is tapped.
            case SW_DL_DONE:
                notificationViews.setTextViewText(R.id.downloadTextView, "已下载100%。请点击安装");
                notificationViews.setProgressBar(R.id.downloadProgress, 100, 100, false);
                Uri uri = Uri.fromFile(new File(mSwname));    
                Intent installIntent = new Intent(Intent.ACTION_VIEW);    
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");    
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, installIntent, 0);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.contentIntent = pendingIntent;
                notification.contentView = notificationViews;
                notificationManager.notify(NOTIF_ID, notification);
                // Clearing the flag lets a later MSG_UG_NOTIFY show the prompt again.
                mCurStatus.setSwDling(false);
                
                break;
            // The bar is filled to 100 with failure text, and the running flag is cleared.
            case SW_DL_FAIL:
                notificationViews.setTextViewText(R.id.downloadTextView, "下载失败");
                notificationViews.setProgressBar(R.id.downloadProgress, 100, 100, false);
                notification.contentView = notificationViews;
                notification.tickerText = "下载失败";
                notificationManager.notify(NOTIF_ID, notification);
                mCurStatus.setSwDling(false);
                
                break;
                
            // Braces give each toast case its own scope, so toastRoot and message can be
            // redeclared in the next case.
            case SVR_RECON_SUCCESS:
                {
                    // show a toast
                    View toastRoot = getLayoutInflater().inflate(R.layout.quit_toast, null);
                    TextView message = (TextView) toastRoot.findViewById(R.id.message);
                    
                    message.setText(" 连接成功 ");
                    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_QUIT_TOAST));
                    
                    Toast toastStart = new Toast(mContext);
                    toastStart.setGravity(Gravity.BOTTOM, 0, mScreenHeight / 20);
                    toastStart.setDuration(Toast.LENGTH_SHORT);
                    toastStart.setView(toastRoot);
                    toastStart.show();
                }
                
                break;
            case SVR_RECON_FAILURE:
                {
                    // show a toast
                    View toastRoot = getLayoutInflater().inflate(R.layout.quit_toast, null);
                    TextView message = (TextView) toastRoot.findViewById(R.id.message);
                    
                    message.setText(" 连接失败，请检查网络 ");
                    message.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_QUIT_TOAST));
                    
                    Toast toastStart = new Toast(mContext);
                    toastStart.setGravity(Gravity.BOTTOM, 0, mScreenHeight / 20);
                    toastStart.setDuration(Toast.LENGTH_SHORT);
                    toastStart.setView(toastRoot);
                    toastStart.show();
                }
                
                break;
                
            case WEATHER_DONE:
                // bun is the local declared in the SW_DL_ING case; all cases share one switch
                // scope, so it is reassigned here, not redeclared.
                bun = msg.getData();
                
                String weather = bun.getString("weather");
                mWeatherTV.setText(mCurCity + "\n" + weather);
                mTmprTV.setText(bun.getString("tmpr"));
                AsynImageLoader loader = new AsynImageLoader();
                // The icon follows only the part of a two-part forecast that getCurrentWeather
                // picks for the current hour.
                loader.loadImageFromResource(mWeatherIV, GuiUtils.getInstance(mContext).getWeatherResId(getCurrentWeather(weather)));
                
                break;
                
                default:
                    break;
            } // end Switch
        } // end handleMessage
    }; // end Handler
    
    /**
     * Downloads the remote package on a new thread, streaming into a versioned file under the data
     * directory. Progress, completion and failure are all reported to mHandler.
     */
    private void downloadSw() {
        Thread dlThd = new Thread(){
            @Override
            public void run() {
                OutputStream output = null;
                HttpURLConnection conn = null;
                try {
                    // Read buffer of 4 KiB per input.read call.
                    int FILESIZE = 4 * 1024;  
                    String urlStr = "http://" + mSvrProf.getSvrIp() + mSvrProf.getRVerPath();
                    
                    String dlPath = mLProf.getDataDir() + "/apk/";
                    // The local file name embeds the remote version, so each version gets its own
                    // file.
                    mSwname = dlPath + "bmt-" + mSvrProf.getRVersion() + ".apk";
                    Log.v(TAG, "remote apk path:" + urlStr);
                    Log.v(TAG, "local apk path:" + dlPath);
                    
                    // SW_DL_START is posted before connecting, so the notification appears even if
                    // the connection then fails.
                    Message msg = new Message();
                    msg.what = SW_DL_START;
                    mHandler.sendMessage(msg);
                                    
                    // Registering the id lets both exit paths cancel this notification.
                    mCurStatus.addNotifId(NOTIF_ID);
                    
                    URL url = new URL(urlStr);  
                    conn = (HttpURLConnection) url.openConnection();  
                    // Connect timeout 10 s and read timeout 20 s. Exceeding either raises an
                    // IOException, which ends in SW_DL_FAIL.
                    conn.setConnectTimeout(10 * 1000);  
                    conn.setReadTimeout(20 * 1000);  
                    
                    InputStream input = conn.getInputStream();  
                    // getContentLength returns -1 when the length is unknown; that disables
                    // percent reporting and the size check below.
                    int fSize = conn.getContentLength();
                    
                    // create storage dir
                    File dir = new File(dlPath);
                    File file = new File(mSwname);  
                    
                    if(!dir.exists()){  
                        Log.v(TAG, "dir " + dlPath + " not exists, so create");
                        dir.mkdirs();  
                    }
                    // A leftover file with the same name is deleted first, so bytes are never
                    // appended to an older partial download.
                    if(file.exists()){  
                        Log.v(TAG, "file " + mSwname + " exists");
                        file.delete();  
                    }  
                    file.createNewFile(); 

                    output = new FileOutputStream(file);  
                    byte[] buffer = new byte[FILESIZE];  
                    int length = 0;
                    int percent = 0, count = 0, lastpercent = -1;
                    
                    // The quit flag is checked before each read, so quitting stops the transfer
                    // after at most one more chunk. A read returning -1 or 0 ends the loop.
                    while ((!mCurStatus.getQuitApp()) && ((length = input.read(buffer)) > 0)) {  
                        output.write(buffer, 0, length);
                        
                        count += length;
       
                        // The multiplication is done in long. For example, count 30,000,000 times
                        // 100 would overflow an int. With an unknown size, percent stays 0.
                        percent = fSize > 0 ? (int) (count * 100L / fSize) : 0;
                        // lastpercent starts at -1, so the first chunk always posts. After that,
                        // at most one SW_DL_ING is posted per percent step, about 101 in all.
                        if (percent != lastpercent) { 
                            Bundle bun = new Bundle();
                            msg = new Message();
                            msg.what = SW_DL_ING;
                            bun.putInt("percent", percent);
                            msg.setData(bun);
                        
                            mHandler.sendMessage(msg);
                            lastpercent = percent;
                        }
                            
                        
                    }  
                    output.flush();
                    // A stream that ends early, with a known size and no quit, becomes an
                    // IOException and so an SW_DL_FAIL. For example, 3,000 of 5,000 bytes fails.
                    if (!mCurStatus.getQuitApp() && fSize > 0 && count != fSize) {
                        throw new IOException("connection closed at " + count + " of " + fSize + " bytes");
                    }
                    
                    // After a quit, neither DONE nor FAIL is posted; the thread just logs and
                    // ends.
                    if (!mCurStatus.getQuitApp()) {
                        msg = new Message();
                        msg.what = SW_DL_DONE;
                        mHandler.sendMessage(msg);
                        Log.v(TAG, "downloadSw success");
                    } else {
                        Log.v(TAG, "Sw Dl Thread is terminated");
                    }
                } catch (MalformedURLException e) {
                    Message msg = new Message();
                    msg.what = SW_DL_FAIL;
                    mHandler.sendMessage(msg);
                    Log.v(TAG, "downloadSw fail because of MalformedURLException");
                    e.printStackTrace();  
                } catch (IOException e) {
                    Message msg = new Message();
                    msg.what = SW_DL_FAIL;
                    mHandler.sendMessage(msg);
                    Log.v(TAG, "downloadSw fail because of IOException");
                    e.printStackTrace();  
                }  finally {
                    // The connection and file are released on every path. A failure while closing
                    // also posts SW_DL_FAIL.
                    try {
                        if (conn != null) conn.disconnect();
                        if (output != null) output.close();
                        Log.v(TAG, "downloadSw thread exist...");
                    } catch (IOException e) {
                        Log.v(TAG, "downloadSw fail");
                        Message msg = new Message();
                        msg.what = SW_DL_FAIL;
                        mHandler.sendMessage(msg);
                        e.printStackTrace();
                    }  
                }
            } 
        };

        dlThd.start();
    }
    
    /**
     * Produces the two-line string "HH:mm", then a newline, then the month and day followed by a
     * weekday suffix. The fixed five-character time prefix is what the span indices 0..5 and
     * 6..end rely on.
     */
    private String getCurTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm\nMM月dd日");     
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间      
        String timeStr = formatter.format(curDate);
        
        timeStr += " 星期";
        Calendar calendar = Calendar.getInstance();
        // Uses the formatter's zone so the weekday is computed in the same zone as the printed
        // date.
        calendar.setTimeZone(formatter.getTimeZone());
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which these branches map
        // to their suffixes in that order.
        String weekday = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
        if ("1".equals(weekday)) {          
            timeStr += "天";   
        } else if ("2".equals(weekday)) {   
            timeStr += "一";   
        } else if ("3".equals(weekday)) {   
            timeStr += "二";   
        } else if ("4".equals(weekday)) {  
            timeStr += "三";  
        } else if ("5".equals(weekday)) {  
            timeStr += "四";  
        } else if ("6".equals(weekday)) {  
            timeStr += "五";  
        } else if ("7".equals(weekday)) {  
            timeStr += "六";  
        }  
        
        return timeStr;
    }

    /**
     * For a forecast of the form "A转B", returns A from 08:00 up to 17:59 and B otherwise. A string
     * without the separator is returned unchanged.
     */
    private String getCurrentWeather(String weather) {
        Log.v(TAG, "getCurrentWeather" + weather);
        String res = weather;
        
        int pos = weather.indexOf("转");
        if (pos != -1) {
            SimpleDateFormat formatter = new SimpleDateFormat("HH");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间      
            int hh = Integer.parseInt(formatter.format(curDate));
            // For example, hour 10 yields "A", while hours 18 or 7 yield "B".
            if (hh >= 8 && hh < 18) {
                res = weather.substring(0, pos);
            } else {
                res = weather.substring(pos + 1);
            }
        }
        
        return res;
    }
    
}
