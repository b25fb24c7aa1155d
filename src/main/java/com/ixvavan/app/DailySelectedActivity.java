/*
 * Shows a daily list of selected goods, fetched on a background thread. onCreate sizes the list,
 * adds a loading footer as a non-selectable header, binds the adapter and starts runWebThread.
 * That thread sends DS_RUNNING, then fetches through GoodsSearchInBd and sends DS_SUCCESS or
 * DS_FAILURE with the result. mHandler applies these on the main thread: it records mThdStatus,
 * stores the list in mGoodsStructs, and shows, hides or removes the loading view. The adapter
 * reads mGoodsStructs for every row, and a tap opens OriUrlActivity with the item's oriurl.
 */
package com.ixvavan.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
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
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AgentApp;
import com.ixvavan.miscutils.AsynImageLoader;
import com.ixvavan.miscutils.CommonUtils;
import com.ixvavan.miscutils.GoodsSearchInBd;
import com.ixvavan.miscutils.GoodsStruct;
import com.ixvavan.miscutils.GuiUtils;
import com.ixvavan.miscutils.ImageTextBtn;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class DailySelectedActivity extends ActionBarActivity implements AbsListView.OnScrollListener {
    private final String TAG = "DailySelectedActivity";
	/**
	 * These codes are both the Message.what values passed from the worker thread to mHandler and
	 * the values of mThdStatus; mThdStatus starts as DS_SUCCESS before any fetch.
	 */
	private final int DS_SUCCESS = 1;
	private final int DS_FAILURE = 2;
	private final int DS_RUNNING = 3;
	private View mMoreView;
	private Context mContext = null;
	private String mCurCity = "";

    private int mScreenWidth;
    private int mScreenHeight;
    private int mScreenStatusBarHeight;

    private ImageTextBtn mReturnBtn = null;
	private ListView mSelectedList = null;
	private DailySelectedAdapter mDSAdapter = null;
	private GoodsSearchInBd mGS = null;
	private ProgressDialog mProgDlg = null;

    /**
     * Set only by mHandler on the main thread, so the adapter and click listener never see a list
     * that is still being filled; null until a successful fetch.
     */
    private List<GoodsStruct> mGoodsStructs = null;

	private int mThdStatus = DS_SUCCESS;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_selected);

        AgentApp.getAgentApp().addActivity(this);

        mContext = this;
        mScreenWidth = CommonUtils.getWidth(mContext);
        mScreenHeight = CommonUtils.getHeight(mContext);
        mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);

        mReturnBtn = (ImageTextBtn)findViewById(R.id.returnButton);
        TextView fakeTextView = (TextView)findViewById(R.id.fakeTextView);
        int topbarHeight = GuiUtils.createTopBarWithReturnButton(mContext, mReturnBtn, fakeTextView);

        // The adapter only reads mGoodsStructs, so it can be built before any data arrives;
        // getCount returns 0 while the list is null.
        if(mDSAdapter == null)
            mDSAdapter = new DailySelectedAdapter(this);

        mSelectedList = (ListView)findViewById(R.id.dsListView);
        // The list fills 14/15 of the screen minus the status bar and starts below the top bar,
        // e.g. a 1500 px screen with a 50 px bar gives 1500*14/15 - 50 = 1350 px.
        RelativeLayout.LayoutParams sllp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight * 14/15 - mScreenStatusBarHeight);
        sllp.leftMargin = 0;
        sllp.topMargin = topbarHeight;
        mSelectedList.setLayoutParams(sllp);
        mSelectedList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mSelectedList.setBackgroundColor(getResources().getColor(R.color.white));
        mSelectedList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v(TAG, "Click DailySelected " + position);

                Intent it = new Intent();
                Bundle bun = new Bundle();
                // position 0 is the header view
                bun.putString("url", mGoodsStructs.get(position - 1).oriurl);
                it.putExtras(bun);
                it.setClass(mContext, OriUrlActivity.class);
                startActivity(it);
            }
        });

        // The footer layout is wrapped in a LinearLayout, so the DS_FAILURE branch can remove the
        // whole header through mMoreView.getParent().
        LinearLayout headerParent = new LinearLayout(mContext);
        mMoreView = getLayoutInflater().inflate(R.layout.list_view_footer, null);
        headerParent.addView(mMoreView);
        // The header must be added before setAdapter so the ListView wraps the adapter with room
        // for it.
        mSelectedList.addHeaderView(headerParent, null, false);

        mSelectedList.setAdapter(mDSAdapter);

        // mGS must exist before runWebThread, because the worker thread calls it at once and the
        // back-key listener uses it to stop the fetch.
        mGS = new GoodsSearchInBd(mContext);

        runWebThread();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }
    
    /**
     * The RUNNING message is sent before the blocking fetch so the loading view shows first; the
     * result then goes out as a second message, and a null result becomes DS_FAILURE.
     */
    private void runWebThread() {
    	new Thread() {
    		public void run() {
                Message msg = new Message();
                msg.what = DS_RUNNING;
                mHandler.sendMessage(msg);

                // The result travels in the message and is set on the main thread.
                List<GoodsStruct> goodsStructs = mGS.getGoodsStructs();

                msg = new Message();
                msg.obj = goodsStructs;
                if (goodsStructs == null) {
                    msg.what = DS_FAILURE;
                } else {
                    Log.v(TAG, "mGoodsStructs size: " + goodsStructs.size());
                    msg.what = DS_SUCCESS;
                }
                mHandler.sendMessage(msg);
            }
        }.start();
    }
    
    /**
     * On a back-key press while mThdStatus is DS_RUNNING, it asks mGS to stop its fetch thread;
     * returning false leaves the event unconsumed, so the dialog's normal back handling still
     * runs.
     */
    private DialogInterface.OnKeyListener mPdOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN &&
                    mThdStatus == DS_RUNNING) {
                Log.v(TAG, "About to interrupt FS thread");
                if(mGS != null)
                    mGS.stopFSThread();
            }
            return false;
        }
    };

    /**
     * Built with the no-argument Handler constructor while the activity is being created, so it is
     * bound to the main thread's Looper and every UI and field update below runs there.
     */
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);

    		switch(msg.what) {
    			case DS_SUCCESS:
                    mThdStatus = DS_SUCCESS;
                    // The list is replaced only here, right before notifyDataSetChanged, so the
                    // count the adapter reports and the rows it draws change together.
                    mGoodsStructs = (List<GoodsStruct>) msg.obj;

                    if (mDSAdapter != null)
                        mDSAdapter.notifyDataSetChanged();

                    mMoreView.setVisibility(View.GONE);
    				break;
    			case DS_FAILURE:
    				mThdStatus = DS_FAILURE;

                    // the header view is the parent of mMoreView
                    mSelectedList.removeHeaderView((View) mMoreView.getParent());

                    if (mDSAdapter != null)
                        mDSAdapter.notifyDataSetChanged();

    				break;
    			case DS_RUNNING:
    				mThdStatus = DS_RUNNING;

                    if (mDSAdapter != null)
                        mDSAdapter.notifyDataSetChanged();

                    // The loading view stays visible until a success message hides it or a failure
                    // message removes its header.
                    mMoreView.setVisibility(View.VISIBLE);
    				break;
    			default:
    				break;
    		}
    	}
    };

    /**
     * Inner class, so it reads mGoodsStructs, the screen sizes and the resources straight from the
     * activity; positions here do not include the header.
     */
    private class DailySelectedAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DailySelectedAdapter(Context context){
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mGoodsStructs != null ? mGoodsStructs.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns null for an index past the end or when no list is loaded, instead of
            // throwing.
            return mGoodsStructs != null && i < mGoodsStructs.size() ? mGoodsStructs.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            
            // A view that does not pass this id check is replaced by a freshly inflated row, and
            // the tag lookup below then finds no holder and builds one.
            if(v == null || v.getId() != R.id.dsListView)
                v = inflater.inflate(R.layout.daily_selected_list, viewGroup, false);
            
            // The holder is stored as the row's tag, so the five child lookups run once per
            // inflated row and not on every bind.
            ItemViewHolder holder = (ItemViewHolder)v.getTag();
            if(holder == null) {
                holder = new ItemViewHolder();
                holder.goodsImageView = (ImageView)v.findViewById(R.id.goodsImage);
                holder.goodsTextView = (TextView)v.findViewById(R.id.goodsText);
                holder.originTextView = (TextView)v.findViewById(R.id.originText);
                holder.priceTextView = (TextView)v.findViewById(R.id.priceText);
                holder.splitterTextView = (TextView)v.findViewById(R.id.splitterText);
                v.setTag(holder);
            }

            // Safe only because getCount returns 0 while mGoodsStructs is null, so the list never
            // asks for a row then.
            GoodsStruct good = mGoodsStructs.get(i);

            AsynImageLoader loader = new AsynImageLoader();
            // A new loader is made for each bind; the bitmap is set here only when the call
            // returns one at once.
            Bitmap cachedImage = loader.loadDrawableFromNet(holder.goodsImageView, good.imgurl);
            if (cachedImage != null)
                holder.goodsImageView.setImageBitmap(cachedImage);

            holder.goodsTextView.setText(good.title);
            holder.goodsTextView.setTextColor(getResources().getColor(R.color.black));
            holder.goodsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DAILYSELECT_GOODSTITLE));
            holder.goodsTextView.setGravity(Gravity.CENTER_VERTICAL);
		    
		    // The first two characters are the fixed prefix and get black text; the rest,
		    // good.origin, gets the cust_7 colour, and both parts use the same origin font size.
		    String str = "来自" + good.origin;
		    final SpannableString styledText2 = new SpannableString(str);
		    styledText2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    styledText2.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DAILYSELECT_ORIGIN)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    styledText2.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DAILYSELECT_ORIGIN)), 2, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    styledText2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cust_7)), 2, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.originTextView.setText(styledText2);
            holder.originTextView.setGravity(Gravity.CENTER_VERTICAL);
            
            char price = '\u00a5';
            StringBuffer sb = new StringBuffer();
            final SpannableString styledText;
            
            // An oriprice of exactly "0" means there is no original price to show, so only the
            // current price is printed.
            if (!good.oriprice.equals("0")) {
            	sb.append(String.valueOf(price)).append(" ").append(good.curprice).append("  ").append(String.valueOf(price)).append(" ").append(good.oriprice);
            	styledText = new SpannableString(sb);
			    // The text is "¥ cur  ¥ ori". The current-price part plus the two spaces is
			    // cur.length()+4 long, and the struck-through original part ends at
			    // cur.length()+6+ori.length(), the end of the string. For cur "59" and ori "99",
			    // "¥ 59  ¥ 99" is 10 characters, giving spans 0–6 and 6–10.
			    styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cust_6)), 0, good.curprice.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    styledText.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DAILYSELECT_GOODSCURPRICE)), 0, good.curprice.length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.silver)), good.curprice.length() + 4, good.curprice.length() + 6 + good.oriprice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    // The original price is drawn at 3/5 of the current-price font size, in silver
			    // with a strikethrough.
			    styledText.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DAILYSELECT_GOODSCURPRICE) * 3/5), good.curprice.length() + 4, good.curprice.length() + 6 + good.oriprice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    styledText.setSpan(new StrikethroughSpan(), good.curprice.length() + 4, good.curprice.length() + 6 + good.oriprice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
            	sb.append(String.valueOf(price)).append(" ").append(good.curprice);
            	styledText = new SpannableString(sb);
			    // The single price is "¥ " plus curprice, so it spans curprice.length()+2
			    // characters, e.g. "¥ 59" gives 0–4.
			    styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cust_6)), 0, good.curprice.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    styledText.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_DAILYSELECT_GOODSCURPRICE)), 0, good.curprice.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.priceTextView.setText(styledText);
            holder.priceTextView.setGravity(Gravity.CENTER_VERTICAL);
            
            holder.splitterTextView.setBackgroundColor(getResources().getColor(R.color.cust_5));
            
            // The row is laid out by hand from the screen size: a square image a quarter of the
            // screen height on the left, with title, origin and price stacked to its right at 2/5,
            // 1/5 and 2/5 of that height. For a 1600 px screen the image is 400, the title 160,
            // the origin 80 at top 160 and the price 160 at top 240.
            RelativeLayout.LayoutParams gilp = new RelativeLayout.LayoutParams(mScreenHeight/4, mScreenHeight/4);
            gilp.leftMargin = 0;
            gilp.topMargin = 0;
            holder.goodsImageView.setLayoutParams(gilp);
            holder.goodsImageView.setBackgroundColor(getResources().getColor(R.color.white));
            
            RelativeLayout.LayoutParams gtlp = new RelativeLayout.LayoutParams(mScreenWidth - gilp.width, gilp.height * 2/5);
            gtlp.leftMargin = gilp.width;
            gtlp.topMargin = 0;
            holder.goodsTextView.setLayoutParams(gtlp);
            holder.goodsTextView.setPadding(mScreenWidth/20, 0, 0, 0);
            holder.goodsTextView.setBackgroundColor(getResources().getColor(R.color.white));
            
            RelativeLayout.LayoutParams otlp = new RelativeLayout.LayoutParams(mScreenWidth - gilp.width, gilp.height/5);
            otlp.leftMargin = gtlp.leftMargin;
            otlp.topMargin = gtlp.height + gtlp.topMargin;
            holder.originTextView.setLayoutParams(otlp);
            holder.originTextView.setPadding(mScreenWidth/20, 0, 0, 0);
            holder.originTextView.setBackgroundColor(getResources().getColor(R.color.white));
            
            // The price box is 2/3 of the screen wide, not screen width minus the image, so it can
            // be wider or narrower than the title and origin boxes above it.
            RelativeLayout.LayoutParams ptlp = new RelativeLayout.LayoutParams(mScreenWidth * 2/3, gilp.height * 2/5);
            ptlp.leftMargin = gtlp.leftMargin;
            ptlp.topMargin = otlp.height + otlp.topMargin;
            holder.priceTextView.setLayoutParams(ptlp);
            holder.priceTextView.setPadding(mScreenWidth/20, 0, 0, 0);
            holder.priceTextView.setBackgroundColor(getResources().getColor(R.color.white));
            
            // The splitter runs across the whole row under the image, at top gilp.height, and is
            // 1/100 of the screen height tall, e.g. 16 px on a 1600 px screen.
            RelativeLayout.LayoutParams stlp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight/100);
            stlp.leftMargin = 0;
            stlp.topMargin = gilp.height;
            holder.splitterTextView.setLayoutParams(stlp);

            return v;
        }
    }
    
    /**
     * Holds a row's child views; getView stores it as the row's tag and reuses it each time the
     * row is bound again.
     */
    protected class ItemViewHolder {
        public ImageView goodsImageView;
        public TextView goodsTextView;
        public TextView originTextView;
        public TextView priceTextView;
        public TextView splitterTextView;
    }
}
