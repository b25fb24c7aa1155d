/*
 * Shows a scrolling list of nearby food shops and loads more as the user reaches its end. A
 * background WebThread reads the device location, asks the shared DpFoodSearch for a first page
 * or, once mGetMore is set, for further results, and posts status codes with result lists to
 * mHandler. mHandler updates mThdStatus, replaces or extends mFoodStructs, shows or removes the
 * footer view, and refreshes FoodEntryAdapter, which lays out each row from the screen size.
 * onScrollStateChanged starts the next load when the footer is the last visible row and mThdStatus
 * allows it, and tapping a shop row opens ShopDetailActivity with its index.
 */
package com.ixvavan.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.text.TextPaint;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AgentApp;
import com.ixvavan.miscutils.AsynImageLoader;
import com.ixvavan.miscutils.CommonUtils;
import com.ixvavan.miscutils.DpFoodSearch;
import com.ixvavan.miscutils.FoodStruct;
import com.ixvavan.miscutils.GuiUtils;
import com.ixvavan.miscutils.ImageTextBtn;
import com.ixvavan.miscutils.LocUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FoodEntryActivity extends ActionBarActivity implements AbsListView.OnScrollListener {

	private final String TAG = "FoodEntryActivity";
	/**
	 * Shop name of the placeholder row appended when no more results come back; the click listener
	 * and getView recognise that row by comparing shop against this text.
	 */
	private final String NOMORE = "没有更多餐厅了。。。"; 
	/**
	 * Codes 1 to 5 serve both as Message.what from WebThread and as the value of mThdStatus once
	 * mHandler handles them; FE_RUNNING is also set directly by runWebThread.
	 */
	private final int FE_SUCCESS = 0x01;
	private final int FE_FAILURE = FE_SUCCESS + 1;
	private final int FE_RUNNING = FE_FAILURE + 1;
	private final int FE_LOADMORE = FE_RUNNING + 1;
	private final int FE_NOMORE = FE_LOADMORE + 1;
	
	private Context mContext = null;
	private ImageTextBtn mReturnBtn = null;
	private ListView mFoodList = null;
	private FoodEntryAdapter mFEAdapter;
	private Button mDistanceBtn = null;
	private Button mDiscountBtn = null;
	private ProgressDialog mSearchDlg;
	private List<FoodStruct> mFoodStructs;
	private DpFoodSearch mFS = null;
	private View mMoreView;
	/**
	 * Adapter position of the last visible row, updated on every scroll; it equals
	 * mFoodStructs.size() exactly when the footer is the last row shown.
	 */
	private int mLastItem = -1;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mScreenStatusBarHeight;
	/**
	 * Load state read by the scroll and key handlers to decide whether a new WebThread may start
	 * or be stopped; written on the main thread by runWebThread and mHandler.
	 */
	private int mThdStatus = FE_SUCCESS;
	/**
	 * False for the first load, which replaces the list; set true when the footer is reached and
	 * not cleared again, so every later WebThread asks for more results and appends them.
	 */
	private boolean mGetMore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_food_entry);
		AgentApp.getAgentApp().addActivity(this);
		
		mContext = this;
		mScreenWidth = CommonUtils.getWidth(mContext);
		mScreenHeight = CommonUtils.getHeight(mContext);
		mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);

		mReturnBtn = (ImageTextBtn) findViewById(R.id.returnButton);
		TextView fakeTextView = (TextView) findViewById(R.id.fakeTextView);
		int topbarHeight = GuiUtils.createTopBarWithReturnButton(mContext, mReturnBtn, fakeTextView);
		
		if (mFEAdapter == null)
			mFEAdapter = new FoodEntryAdapter(this);
		mFoodList = (ListView) findViewById(R.id.mainListView);
		// The list fills the screen below the status bar and the top bar, e.g. 1920 - 144 - 72 =
		// 1704 pixels tall, and its top margin places it just under the top bar.
		RelativeLayout.LayoutParams fllp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight
				- topbarHeight - mScreenStatusBarHeight);
		fllp.leftMargin = 0;
		fllp.topMargin = topbarHeight;
		mFoodList.setLayoutParams(fllp);
		mFoodList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mFoodList.setBackgroundColor(getResources().getColor(R.color.white));
		mFoodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v(TAG, "Click Food " + position);
                // The loading footer (position size()) and the NOMORE row, a placeholder appended
                // at the end of the data, open nothing.
                if (position < mFoodStructs.size() && mFoodStructs.get(position).shop.equals(NOMORE) == false){
                	Intent it = new Intent();
                    Bundle bun = new Bundle();
                    bun.putInt("ShopIndex", position);
                    it.putExtras(bun);
                    it.setClass(mContext, ShopDetailActivity.class);
                    startActivity(it);
                }
            }
	    });
		// The footer is added before setAdapter, which older ListView versions require; its
		// adapter position is mFoodStructs.size(), one past the last data row.
		mMoreView = getLayoutInflater().inflate(R.layout.list_view_footer, null);
		mFoodList.addFooterView(mMoreView);
		mFoodList.setOnScrollListener(this);
		mFoodList.setAdapter(mFEAdapter);
		
		// Before this line mFoodStructs is null, which getCount tolerates; from here the click and
		// scroll handlers can read its size.
		mFoodStructs = new ArrayList<FoodStruct>();
		mThdStatus = FE_SUCCESS;
		 
		// initDP runs before the first thread starts, because WebThread calls mFS for both kinds
		// of search.
		mFS = DpFoodSearch.getInstance(mContext);
		mFS.initDP();
		runWebThread();
		
		Log.v(TAG, "onCreate of FoodEntryActivity");
	}
	
	/**
	 * Stops the search thread when the back key goes down during a first load or a follow-up load;
	 * returning false leaves the dialog's own back handling in place.
	 */
	private DialogInterface.OnKeyListener mSdOnKeyListener =new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() ==KeyEvent.ACTION_DOWN) ) {
		    	if (mThdStatus == FE_RUNNING || mThdStatus == FE_LOADMORE){
			    	Log.v(TAG, "About to interrupt FS thread");
			    	if (mFS != null)
			    		mFS.stopFSThread();
		    	}
			}
			return false;
		}
	};
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// E.g. first visible 5 with 6 rows visible gives 10; with 10 shops loaded, position 10 is
		// the footer.
		mLastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only when scrolling stops with the footer as the last visible row; no thread starts
		// while one is running or after FE_NOMORE.
		if (mLastItem == mFoodStructs.size() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mMoreView.setVisibility(View.VISIBLE);
			mGetMore = true;
			if (mThdStatus != FE_NOMORE && mThdStatus != FE_RUNNING)
				runWebThread();
		}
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
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only logs key codes, plus the load state on back; every event still goes on to the
		// default handling.
		int keyCode = event.getKeyCode(); 
		Log.v(TAG, "Key " + keyCode + " is down");
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Log.v(TAG, "FS thread status " + mThdStatus);
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Built on the thread that constructs the activity, so handleMessage runs on the main thread
	 * and is the only place results reach mFoodStructs and the list views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	    	switch (msg.what) {
		        case FE_SUCCESS:
		        {
		        	mThdStatus = FE_SUCCESS;
		        	// The lists come in msg.obj: only this thread changes mFoodStructs, which the
		        	// list reads.
		        	mFoodStructs = (List<FoodStruct>) msg.obj;
		        	mMoreView.setVisibility(View.GONE);
		        	if(mFEAdapter != null)
		        		mFEAdapter.notifyDataSetChanged();
		        	break;
		        }
		        case FE_FAILURE:
		        {
		        	mThdStatus = FE_FAILURE;
		        	// With the footer removed, the last visible position can be at most size() -
		        	// 1, so the scroll check no longer matches and scrolling starts no further
		        	// load.
		        	mFoodList.removeFooterView(mMoreView);
		        	if(mFEAdapter != null)
		        		mFEAdapter.notifyDataSetChanged();
		        	break;
		        }
		        case FE_RUNNING:
		        {
		        	mThdStatus = FE_RUNNING;
		    	    mMoreView.setVisibility(View.VISIBLE);
		        	if(mFEAdapter != null)
		        		mFEAdapter.notifyDataSetChanged();
		        	break;
		        }
		        case FE_LOADMORE:
		        {
		        	mThdStatus = FE_LOADMORE;
		        	// Appends to the current list, so rows already shown keep their positions and
		        	// the ShopIndex they pass on.
		        	mFoodStructs.addAll((List<FoodStruct>) msg.obj);
		    	    mMoreView.setVisibility(View.GONE);
		        	if(mFEAdapter != null)
		        		mFEAdapter.notifyDataSetChanged();
		        	break;
		        }
		        case FE_NOMORE:
		        {
		        	mThdStatus = FE_NOMORE;
		        	// The final batch ends with the NOMORE row; removing the footer and the
		        	// FE_NOMORE status together stop further loads.
		        	mFoodStructs.addAll((List<FoodStruct>) msg.obj);
		        	mFoodList.removeFooterView(mMoreView);
		        	if(mFEAdapter != null)
		        		mFEAdapter.notifyDataSetChanged();
		        	break;
		        }
		        default:
			        break;
	    	}
		}
	};

	/**
	 * Each call starts a new thread; callers guard against overlap through mThdStatus, which is
	 * FE_RUNNING from here on, not only once the thread's first message is handled.
	 */
	private void runWebThread(){
		mThdStatus = FE_RUNNING;
		Thread t = new Thread(new WebThread());
		t.start();
	}
	
	/**
	 * Each run sends exactly two messages: FE_RUNNING at once, then either a result code with its
	 * list, or FE_FAILURE without a list when getLocation does not return 0.
	 */
	private class WebThread implements Runnable {
		
		@Override
		public void run() {
			Log.v(TAG, "start to runWebThread");
			
			Message msg = new Message();
			msg.what = FE_RUNNING;
			mHandler.sendMessage(msg);
			
			LocUtils locutils = LocUtils.getInstance(mContext);
			Location loc = new Location("");
			 
			Message msg1 = new Message();
			if (locutils.getLocation(loc) == 0){
				String lat = String.valueOf(loc.getLatitude());
				String lon = String.valueOf(loc.getLongitude());
				// Follow-up request: an empty or null answer both become a list ending in the
				// NOMORE placeholder, sent as FE_NOMORE, and a non-empty one is sent as
				// FE_LOADMORE.
				if (mGetMore){
					List<FoodStruct> moreStructs = mFS.getMoreFoodStructs(lat, lon);
					if (moreStructs != null) {
						if (moreStructs.size() == 0){
							SystemClock.sleep(200);
							FoodStruct nomore = new FoodStruct();
							nomore.shop = NOMORE;
							moreStructs.add(nomore);
							msg1.obj = moreStructs;
							msg1.what = FE_NOMORE;
						}else{
							msg1.obj = moreStructs;
							msg1.what = FE_LOADMORE;
						}
					} else {
						SystemClock.sleep(200);
						FoodStruct nomore = new FoodStruct();
						nomore.shop = NOMORE;
						List<FoodStruct> moreStructs1 = new ArrayList<FoodStruct>(1);
						moreStructs1.add(nomore);
						msg1.obj = moreStructs1;
						msg1.what = FE_NOMORE;
					}
				}else{
					// First load: a null result reports FE_FAILURE, while any list, even an empty
					// one, is sent as FE_SUCCESS and replaces mFoodStructs.
					msg1.obj = mFS.getFoodStructs(lat, lon);
					if (msg1.obj == null) {
						msg1.what = FE_FAILURE;
					} else {
						Log.v(TAG, "mFoodStructs size: " + ((List<?>) msg1.obj).size());
						msg1.what = FE_SUCCESS;
					}
				}
				mHandler.sendMessage(msg1);
			} else {
				Log.v(TAG, "runWebThread failure");
				Message msg2 = new Message();
				msg2.what = FE_FAILURE;
				mHandler.sendMessage(msg2);
			}
			Log.v(TAG, "runWebThread exit...");
		}
	}
	
	/**
	 * Holds a row's child views in the row's tag, so findViewById runs only for a row that has no
	 * holder yet.
	 */
	protected class ItemViewHolder {
		public ImageView foodImageView;
		public TextView summaryTextView;
		public TextView addrTextView;
		public TextView priceTextView;
		public TextView splitterTextView;
	};

	private class FoodEntryAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;

		public FoodEntryAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Counts data rows only; ListView adds the footer on top of this count.
		 */
		public int getCount() {
			return (mFoodStructs != null) ? mFoodStructs.size() : 0;
		}

		public Object getItem(int position) {
			return (mFoodStructs != null && position < mFoodStructs.size()) ? mFoodStructs
					.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			if (convertView != null && convertView.getId() == R.id.mainListView) {
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.food_entry_list, parent, false);
			}
			
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			if (holder == null) {
				holder = new ItemViewHolder();
				holder.foodImageView = (ImageView) view.findViewById(R.id.smallFoodImage);
				holder.summaryTextView = (TextView) view.findViewById(R.id.summaryText);
				holder.addrTextView = (TextView) view.findViewById(R.id.detailText);
				holder.priceTextView = (TextView) view.findViewById(R.id.priceText);
				holder.splitterTextView = (TextView) view.findViewById(R.id.splitterText);
				view.setTag(holder);	
			}
			
			FoodStruct food = mFoodStructs.get(position);
			// The placeholder row fills only the shop text view, full width, one fifth of the
			// screen width tall and centred; e.g. 1080 wide gives 1080 x 216.
			if (food.shop.equals(NOMORE) == true){
				holder.summaryTextView.setText(food.shop);
				holder.summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
						GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_FOODENTRY_SHOP));
				RelativeLayout.LayoutParams stvlp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth/5);
				stvlp.leftMargin = 0;
				stvlp.topMargin = 0;
				holder.summaryTextView.setLayoutParams(stvlp);
				holder.summaryTextView.setGravity(Gravity.CENTER);
			}else{
				Log.v(TAG, "pic url " + food.picUrl);
				AsynImageLoader loader = new AsynImageLoader();
				// A non-null return is shown at once; on null only a log line is written here.
				Bitmap cachedImage = loader.loadDrawableFromNet(holder.foodImageView, food.picUrl);
				if (cachedImage != null){
					holder.foodImageView.setImageBitmap(cachedImage);
				}else
					Log.v(TAG, "bitmap is null");
				holder.summaryTextView.setText(food.shop);
				TextPaint stpaint = holder.summaryTextView.getPaint();
				stpaint.setFakeBoldText(true);
				holder.summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
						GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_FOODENTRY_SHOP));
				holder.addrTextView.setText(food.shopAddr);
				holder.addrTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
						GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_FOODENTRY_ADDRESS));
				holder.addrTextView.setMaxLines(1);
				
				// Equal prices show the rmb character, a space and one value; otherwise a range,
				// e.g. 20 and 35 print as the rmb character, 20.0, " - ", the rmb character, 35.0,
				// since a Double appends with its decimal point.
				Double minPrice = Double.valueOf(food.minPrice);
				Double maxPrice = Double.valueOf(food.maxPrice);
				StringBuffer sb = new StringBuffer();
				final char rmb = 165;
				if (minPrice.equals(maxPrice)){
					sb.append(String.valueOf(rmb)).append(" ").append(minPrice);
					holder.priceTextView.setText(sb);
				}else{
					sb.append(String.valueOf(rmb)).append(minPrice).append(" - ").append(String.valueOf(rmb)).append(maxPrice);
					holder.priceTextView.setText(sb);
				}
				TextPaint ptpaint = holder.priceTextView.getPaint();
				ptpaint.setFakeBoldText(true);
				holder.priceTextView.setTextColor(getResources().getColor(R.color.cust_6));
				holder.priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
						GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_FOODENTRY_PRICE));
				holder.splitterTextView.setBackgroundColor(getResources().getColor(R.color.cust_5));

				
				// Row geometry follows an image square of a quarter of the screen height; e.g.
				// height 1920 gives a 480 square, padding 24, and text rows of 192, 96 and 192
				// that stack to exactly 480 beside it.
				RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(mScreenHeight/4, mScreenHeight/4);
				ivlp.leftMargin = 0;
				ivlp.topMargin = 0;
				holder.foodImageView.setLayoutParams(ivlp);
				holder.foodImageView.setBackgroundColor(getResources().getColor(R.color.white));
				
				int ivPadding = ivlp.height / 20;
				
				// Text views take the width left over beside the image, e.g. 1080 - 480 = 600, and
				// start at its right edge.
				RelativeLayout.LayoutParams stvlp = new RelativeLayout.LayoutParams(mScreenWidth-ivlp.width, ivlp.height*2/5);
				stvlp.leftMargin = ivlp.width;
				stvlp.topMargin = 0; 
				holder.summaryTextView.setLayoutParams(stvlp);
				holder.summaryTextView.setGravity(Gravity.CENTER_VERTICAL);
				holder.summaryTextView.setPadding(ivPadding, 0, 0, 0);
				holder.summaryTextView.setBackgroundColor(getResources().getColor(R.color.white));
				
				RelativeLayout.LayoutParams atvlp = new RelativeLayout.LayoutParams(stvlp.width, ivlp.height/5);
				atvlp.leftMargin = stvlp.leftMargin;
				atvlp.topMargin = stvlp.height + stvlp.topMargin;
				holder.addrTextView.setLayoutParams(atvlp);
				holder.addrTextView.setPadding(ivPadding, 0, 0, 0);
				holder.addrTextView.setGravity(Gravity.CENTER_VERTICAL);
				holder.addrTextView.setBackgroundColor(getResources().getColor(R.color.white));
				
				RelativeLayout.LayoutParams ptvlp = new RelativeLayout.LayoutParams(stvlp.width, ivlp.height*2/5);
				ptvlp.leftMargin = stvlp.leftMargin;
				ptvlp.topMargin = atvlp.height + atvlp.topMargin;
				holder.priceTextView.setLayoutParams(ptvlp);
				holder.priceTextView.setPadding(ivPadding, 0, 0, 0);
				holder.priceTextView.setGravity(Gravity.CENTER_VERTICAL);
				holder.priceTextView.setBackgroundColor(getResources().getColor(R.color.white));
				
				// The splitter spans the full width just below the price row and is one hundredth
				// of the screen height tall, e.g. 19 for 1920.
				RelativeLayout.LayoutParams splp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight/100);
				splp.leftMargin = 0;
				splp.topMargin = ptvlp.height + ptvlp.topMargin;
				holder.splitterTextView.setLayoutParams(splp);
			}
			return view;
		}
	}
}
