/*
 * Gives screens their pixel-dependent UI values: font sizes from per-width resource arrays, text
 * height estimates, a top bar with a return button, and a map from weather text to icons. One
 * shared instance holds the context and screen size read when it is first created, and getFontSize
 * and the height helpers read those values. createTopBarWithReturnButton is static, but it goes
 * through getInstance for the label size, so it creates the shared instance if none exists yet.
 */
package com.ixvavan.miscutils;

import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;

public class GuiUtils {

    public static final String TAG = "GuiUtils";
    /**
     * Created lazily by getInstance; the context passed on that first call is kept for the life of
     * the process.
     */
    private static GuiUtils instance = null;

    /**
     * These constants are indexes into the font size int arrays, so every array must have at least
     * 44 entries, or getFontSize throws ArrayIndexOutOfBoundsException for the highest ones.
     */
    public static final int FONTSIZE_RETURN = 0;
    public static final int FONTSIZE_MAINMENU = 1;
    public static final int FONTSIZE_HISTORYSETTING = 2;
    public static final int FONTSIZE_SORTING = 3;
    public static final int FONTSIZE_FOODENTRY_SHOP = 4;
    public static final int FONTSIZE_FOODENTRY_ADDRESS = 5;
    public static final int FONTSIZE_FOODENTRY_PRICE = 6;
    public static final int FONTSIZE_SHOPDETAIL_SHOP = 7;
    public static final int FONTSIZE_SHOPDETAIL_ADDRESS = 8;
    public static final int FONTSIZE_SHOPDETAIL_SHOPPRICE = 9;
    public static final int FONTSIZE_SHOPDETAIL_DEAL = 10;
    public static final int FONTSIZE_SHOPDETAIL_DEALSRC = 11;
    public static final int FONTSIZE_SHOPDETAIL_DEALPRICE = 12;
    public static final int FONTSIZE_DEALDETAIL_PRICE = 13;
    public static final int FONTSIZE_GLOBAL_SEND = 14;
    public static final int FONTSIZE_DEALDETAIL_DEAL = 15;
    public static final int FONTSIZE_DEALDETAIL_DEALDESC = 16;
    public static final int FONTSIZE_DEALDETAIL_DEALSHOP = 17;
    public static final int FONTSIZE_DEALDETAIL_DEALADDR = 18;
    public static final int FONTSIZE_DEALDETAIL_DEALDISTANCE = 19;
    public static final int FONTSIZE_DEALDETAIL_DEALDETAIL = 20;
    public static final int FONTSIZE_DEALDETAIL_DEALNOTE = 21;
    public static final int FONTSIZE_MARKETENTRY_MARKET = 22;
    public static final int FONTSIZE_MARKETENTRY_MARKETADDRESS = 23;
    public static final int FONTSIZE_MARKETENTRY_MARKETDISTANCE = 24;
    public static final int FONTSIZE_DAILYSELECT_GOODSTITLE = 25;
    public static final int FONTSIZE_DAILYSELECT_GOODSCURPRICE = 26;
    public static final int FONTSIZE_SETTINGS_MENU = 27;
    public static final int FONTSIZE_SETTINGS_SPLITTER = 28;
    public static final int FONTSIZE_SETTINGS_ABOUT = 29;
    public static final int FONTSIZE_SETTINGS_ABOUT_BRIEF = 30;
    public static final int FONTSIZE_SETTINGS_ABOUT_RECEIVER = 31;
    public static final int FONTSIZE_SETTINGS_ABOUT_NUMBER = 32;
    public static final int FONTSIZE_MAINMENU_QUIT_TOAST = 33;
    public static final int FONTSIZE_DAILYSELECT_ORIGIN = 34;
    public static final int FONTSIZE_DEALDETAIL_NOTETITLE = 35;
    public static final int FONTSIZE_DEALDETAIL_OURNOTE = 36;
    public static final int FONTSIZE_DEALDETAIL_ORIGINBUTTON = 37;
    public static final int FONTSIZE_MARKETENTRY_DMTITLE = 38;
    public static final int FONTSIZE_MAINMENU_TIME = 39;
    public static final int FONTSIZE_MAINMENU_DATE = 40;
    public static final int FONTSIZE_MAINMENU_WEATHER = 41;
    public static final int FONTSIZE_MAINMENU_TMPR = 42;
    public static final int FONTSIZE_SETTINGS_HELPER = 43;

    private Context mContext = null;
    /**
     * Both sizes stay -1 until the constructor fills them from CommonUtils; they are never
     * refreshed afterward, for example on rotation.
     */
    private int mScreenWidth = -1;
    private int mScreenHeight = -1;

    /**
     * Reference width for scaling in getFontSize's fallback branch.
     */
    private final int BASE_WIDTH = 1080;

    public GuiUtils(Context context) {
        mScreenWidth = CommonUtils.getWidth(context);
        mScreenHeight = CommonUtils.getHeight(context);
        mContext = context;
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static GuiUtils getInstance(Context context) {
        if (instance == null) {
            instance = new GuiUtils(context);
        }
        return instance;
    }

    /**
     * An exact width of 1080, 720 or 480 selects the matching array. Any other width reads the
     * 1080 array, and only the four price and origin parts are scaled by width/1080.
     */
    public int getFontSize(int part) {
        int[] fontsize;
        if (mScreenWidth == 1080) {
            fontsize = mContext.getResources().getIntArray(R.array.value_w1080);
            return fontsize[part];
        } else if (mScreenWidth == 720) {
            fontsize = mContext.getResources().getIntArray(R.array.value_w720);
            return fontsize[part];
        } else if (mScreenWidth == 480) {
            fontsize = mContext.getResources().getIntArray(R.array.value_w480);
            return fontsize[part];
        } else {
            // Other widths: only these sizes are scaled from the 1080 baseline
            if (part == FONTSIZE_SHOPDETAIL_DEALPRICE ||
                    part == FONTSIZE_DEALDETAIL_PRICE ||
                    part == FONTSIZE_DAILYSELECT_ORIGIN ||
                    part == FONTSIZE_DAILYSELECT_GOODSCURPRICE) {
                fontsize = mContext.getResources().getIntArray(R.array.value_w1080);
                // The multiplication comes before the division so integer truncation happens only
                // once; with width 1440 and a value of 40, 40*1440/1080 = 57600/1080 = 53.
                return (fontsize[part] * mScreenWidth / BASE_WIDTH);
            } else {
                fontsize = mContext.getResources().getIntArray(R.array.value_w1080);
                return fontsize[part];
            }
        }
    }

    /**
     * Estimates height by wrapping at the full screen width, not the view's width. lines =
     * floor(textWidth/screenWidth) + 1, so 2000px of text on a 1080 screen gives 2 lines, and a
     * width of exactly 1080 also counts 2.
     */
    public int getStrHeight(TextView tv, String str) {
        Paint paint = tv.getPaint();
        float strWidth = paint.measureText(str);
        int lines = (int)(strWidth / mScreenWidth) + 1;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Line height is the font's ascent-to-descent span rounded up, plus 2 px of spacing.
        int textHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
        return (lines * textHeight);
    }

    /**
     * Unlike getStrHeight, this asks the view to lay itself out. The width is capped at
     * deviceWidth and the height is unconstrained, so the result is the wrapped text's real
     * height. The call overwrites tv's measured size.
     */
    public int measureTextViewHeight(TextView tv, int deviceWidth) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthMeasureSpec, heightMeasureSpec);
        return tv.getMeasuredHeight();
    }

    /**
     * Lays out a top bar: the return button takes the left third of the width and a tenth of the
     * height, and fakeTextView fills the rest of the row in the same color. The bar height is
     * returned so callers can place content below it.
     */
    public static int createTopBarWithReturnButton(Context context, ImageTextBtn returnBtn, TextView fakeTextView) {
        int screenWidth = CommonUtils.getWidth(context);
        int screenHeight = CommonUtils.getHeight(context);

        RelativeLayout.LayoutParams rblp = new RelativeLayout.LayoutParams(screenWidth/3, screenHeight/10);
        rblp.leftMargin = 0;
        rblp.topMargin = 0;
        returnBtn.setLayoutParams(rblp);
        returnBtn.setBackgroundColor(context.getResources().getColor(R.color.cust_4));
        returnBtn.setImgResource(R.drawable.leftarrow);
        // The icon is a square, the smaller of a quarter of the button width and its full height.
        // On 1080x1920 the button is 360x192, so the icon is min(90, 192) = 90.
        int imgWidth = CommonUtils.getIntMin(rblp.width / 4, rblp.height);
        // In a very wide, short button the icon is height-bound and sits at the top. Otherwise its
        // side equals width/4 and it is centered vertically: (192 - 90) / 2 = 51 in the example
        // above.
        if (rblp.width > rblp.height * 4) {
            returnBtn.setImgPosition(0, 0, imgWidth, imgWidth);
        } else {
            returnBtn.setImgPosition(0, (rblp.height - rblp.width / 4) / 2, imgWidth, imgWidth);
        }
        returnBtn.setText("返回");
        returnBtn.setTextSize(GuiUtils.getInstance(context).getFontSize(GuiUtils.FONTSIZE_RETURN));
        returnBtn.setTextColor(context.getResources().getColor(R.color.white));
        // The label starts where the icon ends and spans the rest of the button.
        returnBtn.setTextPosition(imgWidth, 0, rblp.width - imgWidth, rblp.height);
        returnBtn.setTextGravity(Gravity.CENTER_VERTICAL);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Press Return Button");
                // Simulate a BACK key press off the UI thread
                new Thread() {
                    public void run() {
                        // sendKeyDownUpSync blocks until the event is handled and refuses to run
                        // on the main thread, hence the worker thread.
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                    }
                }.start();
            }
        });

        // Width is the screen minus the button, and the left margin equals the button width, so
        // the two views tile the row exactly.
        RelativeLayout.LayoutParams ftvlp = new RelativeLayout.LayoutParams(screenWidth - rblp.width, rblp.height);
        ftvlp.leftMargin = rblp.width;
        ftvlp.topMargin = 0;
        fakeTextView.setLayoutParams(ftvlp);
        fakeTextView.setBackgroundColor(context.getResources().getColor(R.color.cust_4));

        return rblp.height;
    }

    /**
     * Matches the whole string exactly. Unknown text falls back to the sunny icon, and several
     * descriptions share one drawable. A null argument throws NullPointerException because the
     * switch is on a String.
     */
    public int getWeatherResId(String weather) {
        int resid = R.drawable.sunny;
        switch (weather) {
            case "晴":
                resid = R.drawable.sunny; break;
            case "阴":
                resid = R.drawable.overcast; break;
            case "多云":
                resid = R.drawable.cloudy; break;
            case "阵雨":
                resid = R.drawable.shower; break;
            case "雨夹雪":
                resid = R.drawable.rainsnow; break;
            case "雷雨":
                resid = R.drawable.thunderstorm; break;
            case "雷阵雨":
                resid = R.drawable.thunderstorm; break;
            case "小雨":
                resid = R.drawable.rainlight; break;
            case "中雨":
                resid = R.drawable.rainmod; break;
            case "大雨":
                resid = R.drawable.rainheavy; break;
            case "暴雨":
                resid = R.drawable.rainstorm; break;
            case "大到暴雨":
                resid = R.drawable.rainstorm; break;
            case "阵雪":
                resid = R.drawable.snowlight; break;
            case "小雪":
                resid = R.drawable.snowlight; break;
            case "中雪":
                resid = R.drawable.snowmod; break;
            case "大雪":
                resid = R.drawable.snowheavy; break;
            case "暴雪":
                resid = R.drawable.snowheavy; break;
            case "雾":
                resid = R.drawable.fog; break;
            case "沙尘":
                resid = R.drawable.sand; break;
            default:
                break;
        }
        return resid;
    }
}
