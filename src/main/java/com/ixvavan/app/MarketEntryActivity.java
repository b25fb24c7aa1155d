/*
 * Lists the markets of the city passed in the launching intent, and opens a detail screen for the
 * one tapped. onCreate sizes the list, adds a non-selectable header that holds a loading view,
 * sets the adapter and starts a background thread that asks MarketSearch for all markets of that
 * city. The thread reports through mHandler, which records the state in mThdStatus, stores a
 * successful result in mAllMarket, shows or hides the loading view and refreshes the adapter. The
 * adapter's rows read mAllMarket directly. Two static helpers delete folder contents and remove
 * folders whose dash-separated name has an end part, read as yyMMdd, earlier than today.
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
import android.widget.TextView;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AgentApp;
import com.ixvavan.miscutils.AsynImageLoader;
import com.ixvavan.miscutils.CommonUtils;
import com.ixvavan.miscutils.GuiUtils;
import com.ixvavan.miscutils.ImageTextBtn;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.MarketSearch;
import com.ixvavan.miscutils.SvrProfile;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MarketEntryActivity extends ActionBarActivity implements AbsListView.OnScrollListener {
	private static final String TAG = "MarketEntryActivity";
	/**
	 * Message codes sent to mHandler, and also the values kept in mThdStatus; SUCCESS is the
	 * starting status, so the back-key listener does nothing until a fetch is running.
	 */
	private final int MKT_SUCCESS = 1;
	private final int MKT_FAILURE = 2;
	private final int MKT_RUNNING = 3;
	
	private Context mContext = null;
    private String mCurCity = "";
	
	private ImageTextBtn mReturnBtn = null;
	private ListView mMarketList = null;
	private MarketSearch mMarketSearch = null;
	private MarketEntryAdapter mMEAdapter = null;
	private ProgressDialog mProgDlg = null;
	/**
	 * Set only by mHandler on the main thread; it is null until the first successful fetch, and a
	 * failed fetch keeps the previous value.
	 */
	private MarketSearch.AllMarketStruct mAllMarket = null;	
	/**
	 * Written by mHandler and read by mPdOnKeyListener to decide whether back should stop the
	 * search threads.
	 */
	private int mThdStatus = MKT_SUCCESS;	
	private SvrProfile mSvrprof = null;
	private LocalProfile mLprof = null;
	
    /**
     * Shown inside the list header while the fetch runs, and hidden when the fetch ends with
     * either result.
     */
    private View mMoreView;
    private int mScreenWidth, mScreenHeight;
    private int mScreenStatusBarHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_entry);
		AgentApp.getAgentApp().addActivity(this);
		
		mContext = this;
		mScreenWidth = CommonUtils.getWidth(mContext);
		mScreenHeight = CommonUtils.getHeight(mContext);
		mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);

        // Needs a "city" extra; the same value drives the fetch and is passed on to the detail
        // screen.
        Bundle bunde = getIntent().getExtras();
        mCurCity = bunde.getString("city");
		mReturnBtn = (ImageTextBtn)findViewById(R.id.returnButton);
		TextView fakeTextView = (TextView)findViewById(R.id.fakeTextView);

		
		int topbarHeight = GuiUtils.createTopBarWithReturnButton(mContext, mReturnBtn, fakeTextView);
		
		if(mMEAdapter == null){
			mMEAdapter = new MarketEntryAdapter(this);
		}
    	
		mMarketList = (ListView) findViewById(R.id.mainListView);
    	// The list fills the width and 14/15 of the screen height minus the status bar, e.g. 1920
    	// px with a 75 px bar gives 1792 - 75 = 1717 px, and sits just below the top bar.
    	RelativeLayout.LayoutParams fllp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight * 14/15 - mScreenStatusBarHeight);
    	fllp.leftMargin = 0;
    	fllp.topMargin = topbarHeight;
    	mMarketList.setLayoutParams(fllp);
    	mMarketList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
 
    	/**监听事件*/
    	mMarketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header added below counts as row 0, so the market index is position - 1:
				// tapping the first market gives position 1 and index 0. The header is added as
				// not selectable, so position 0 doesn't reach here.
				Log.v(TAG, "Click Market " + (position - 1) + " " + mAllMarket.enName[position - 1]);

	            Intent it = new Intent();
	            Bundle bun = new Bundle();
	            bun.putString("cname", mAllMarket.cnName[position - 1]);
	            bun.putString("ename", mAllMarket.enName[position - 1]);
	            bun.putString("city", mCurCity);
	            it.putExtras(bun);
	            it.setClass(mContext, DmDetailActivity.class);
	            startActivity(it);
			}
		});
    	
    	/**footer*/
        LinearLayout headerParent = new LinearLayout(mContext);  
        mMoreView = getLayoutInflater().inflate(R.layout.list_view_footer, null);  
        headerParent.addView(mMoreView); 
        
        // Added before setAdapter, as older ListView versions require for header views.
        mMarketList.addHeaderView(headerParent, null, false);
    	
    	/**放入listview*/
    	mMarketList.setAdapter(mMEAdapter);
    	mLprof = LocalProfile.getInstance(mContext);
    	mSvrprof = SvrProfile.getInstance(mContext);
    	mMarketSearch = MarketSearch.getInstance(mContext);
    	// The profiles and MarketSearch are obtained before the thread starts because both the
    	// thread and getView use them.
    	runWebClientThread();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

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
	 * Caches a row's child views; getView keeps it in the row view's tag.
	 */
	protected class ItemViewHolder{
		public ImageView marketImageView; /**市场图片*/
		public TextView branchTextView; /**市场名字*/  
		public TextView nameTextView; /**市场名字（中文）*/  
		public TextView distanceTextView; /**市场距离*/  
		public TextView splitterTextView; /**市场距离下划线*/  
    }
	
	/**Back key on the progress dialog stops the market search threads*/
    private DialogInterface.OnKeyListener mPdOnKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			// Only a back press while a fetch is running stops the threads; returning false lets
			// the dialog handle the key as usual.
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN &&
					mThdStatus == MKT_RUNNING){
				Log.v(TAG,"About to interrupt FS thread");
				if(mMarketSearch != null){

					mMarketSearch.stopAllMThread();
				}
			}
			return false;
		}
    };
    /**
     * Removes files and subfolders at every depth but leaves folder itself in place. A folder that
     * can't be listed throws, and the error is caught and logged.
     */
    public static void deleteFiles(File folder) {
		try {
			// listFiles returns null for a path that isn't a listable folder; reading length then
			// throws and lands in the catch.
			File[] files = folder.listFiles();
			if (files.length > 0) {
			    for (int j = 0; j < files.length; j++) {
			    	Log.v(TAG, "folder/file " + files[j].getName());
			    	if(!files[j].isDirectory()){
			    		files[j].delete();
			    	}
			    	else{
			    		// The subfolder is emptied first, since File.delete won't remove a folder
			    		// that still has content.
			    		deleteFiles(files[j]);
			    		files[j].delete();
			    	}
			    }
			}
		} catch (Exception e) {
		    Log.e(TAG, "deleteFiles Error");
		    e.printStackTrace();
		}	
	}
    
	/**
	 * Walks root. Each subfolder whose name has a dash is treated as a dated range and is removed
	 * with its content when its end part is before today. Each other subfolder is searched the
	 * same way. Plain files are left alone.
	 */
	public static void cleanOutdated(File root) {
		try {
			File[] files = root.listFiles();
			if(files.length > 0) {
			    for (int j = 0; j < files.length; j++) {
			    	Log.v(TAG, "folder " + files[j].getName());
			    	if(files[j].isDirectory()){
			    		String date = files[j].getName();
			    		if(date.contains("-")){//是否日期文件
			    			String[] dates = date.split("-");
			    			// The result is unused; the start part only has to parse, and a
			    			// non-number throws, which ends the scan of the remaining entries of
			    			// this folder.
			    			Integer.parseInt(dates[0]);
			    			int edate = Integer.parseInt(dates[1]);
			    			
			    			SimpleDateFormat sDateFormat=new SimpleDateFormat("yyMMdd");       
			    			// Today as a yyMMdd integer, so plain int comparison orders days
			    			// within one century; a folder whose end part equals today is kept.
			    			int curdate=Integer.parseInt(sDateFormat.format(new Date()));
			    			Log.v(TAG, "curdate " + curdate + " enddate " + edate);
			    			
			    			if(edate < curdate){
					    		Log.v(TAG, "delete " + date);
			    				deleteFiles(files[j]);
			    				// deleteFiles leaves the folder itself in place, so it is deleted
			    				// here once empty.
			    				files[j].delete();
			    			}
			    		}
			    		else{
			    			// The recursive call has its own catch, so a bad name inside a
			    			// subfolder stops only that subfolder's scan.
			    			cleanOutdated(files[j]);
			    		}
			    	}
			    }
			}
		} catch (Exception e) {
		    Log.e(TAG, "cleanOutdated Error");
		    e.printStackTrace();
		}
	}
    //网络数据请求
    private void runWebClientThread(){
        // The fetch runs off the main thread. Its result is set to mAllMarket by the handler, as a
        // layout pass between a set here and notifyDataSetChanged would find the row count changed.
        Thread webclientThread = new Thread(){  
            @Override  
            public void run() {
            	Message msg;
            	
		        msg = new Message();
		        // Posted first so the handler marks the fetch as running and shows the loading
		        // view; the thread then waits 200 ms before fetching.
		        msg.what = MKT_RUNNING;
		        mHandler.sendMessage(msg);
		        SystemClock.sleep(200);
            	
        		// Blocks this background thread; a null result is the failure signal.
        		MarketSearch.AllMarketStruct allMarket = mMarketSearch.getAllMarket(mCurCity);
        		Log.v(TAG, "get mAllMarket");

        		msg = new Message();
        		// obj is set on both paths, but the handler reads it only for SUCCESS.
        		msg.obj = allMarket;
            	if(allMarket == null){
            		Log.v(TAG, "get mAllMarket failure");
        			msg.what = MKT_FAILURE;
        		}
            	else{
            		Log.v(TAG, "get mAllMarket success");
            		msg.what = MKT_SUCCESS;
            	}
       			mHandler.sendMessage(msg);
            }  
        };  

        webclientThread.start();  
    }

    /**
     * Created on the main thread with the no-argument constructor, so handleMessage runs on that
     * thread's looper and may touch views.
     */
    private Handler mHandler = new Handler(){
        @Override  
        public void handleMessage(Message msg) {
	        Log.v(TAG, "massage: " + msg.what);
        	super.handleMessage(msg);
	        switch(msg.what){

	            case MKT_SUCCESS:
	        		mThdStatus = MKT_SUCCESS;
	        		mAllMarket = (MarketSearch.AllMarketStruct) msg.obj;
	            	if(mMEAdapter != null){
	            		mMEAdapter.notifyDataSetChanged();
	            	}
	            	mMoreView.setVisibility(View.GONE);
	            	break;

	            case MKT_FAILURE:
	        		// mAllMarket is left as it was, so rows from an earlier success stay on
	        		// screen.
	        		mThdStatus = MKT_FAILURE;
	            	if(mMEAdapter != null){
	            		mMEAdapter.notifyDataSetChanged();
	            	}
	            	mMoreView.setVisibility(View.GONE);
	            	break;
	            	
	            case MKT_RUNNING:
	        		mThdStatus = MKT_RUNNING;
	            	if(mMEAdapter != null){
	            		mMEAdapter.notifyDataSetChanged();
	            	}
					mMoreView.setVisibility(View.VISIBLE);
			        break;
			        
	            default:
	            	break;
	        }
	        Log.v(TAG, "massage " + msg.what + " is done");
        }  
    };
    
	/**
	 * Its rows come straight from the activity's mAllMarket; mHandler calls notifyDataSetChanged
	 * after each state change.
	 */
	private class MarketEntryAdapter extends BaseAdapter {

	    private LayoutInflater inflater;
		public MarketEntryAdapter(Context context) {
	    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    }

	    @Override
	    public int getCount() {
	    	// Zero rows until mAllMarket is set, which keeps getView from reading the arrays
	    	// before data arrives.
	    	if(mAllMarket != null && mAllMarket.count != 0){
	    		return mAllMarket.count;
	    	}
	    	else{
	    		return 0;
	    	}
	    }

	    @Override
	    public Object getItem(int position) {
	    	// Positions here are adapter positions, without the header offset used in the click
	    	// listener.
	    	if(mAllMarket != null && position < mAllMarket.count){
	    		return mAllMarket.cnName[position];
	    	}
	    	else{
	    		return null;
	    	}
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	Log.v(TAG, "getView position "+position);
    		View view = null;    		
    		
    		// A recycled view is reused only when its id matches; otherwise a fresh row is
    		// inflated.
    		if(convertView != null && convertView.getId() == R.id.mainListView){
    			view = convertView;
    		}
    		else{
    			view = inflater.inflate(R.layout.market_entry_list, parent, false);
    		}
	        // Storing the holder as the view's tag means the child lookups happen once per
	        // inflated row.
	        ItemViewHolder holder = (ItemViewHolder)view.getTag();
	        if (holder == null) {
	        	holder = new ItemViewHolder();
	        	holder.marketImageView = (ImageView) view.findViewById(R.id.marketImage);
	        	holder.branchTextView = (TextView) view.findViewById(R.id.branchText);
	        	holder.nameTextView = (TextView) view.findViewById(R.id.nameText);
	        	holder.distanceTextView = (TextView) view.findViewById(R.id.distanceText);
	        	holder.splitterTextView = (TextView) view.findViewById(R.id.splitterText);

	            view.setTag(holder);
	        }

	        String cnMarket = mAllMarket.cnName[position];
	        String enMarket = mAllMarket.enName[position];
	        String path = mAllMarket.path;

    		String picPath;
	    	// The logo URL uses the configured server IP when it is set, else a fixed host. The
	    	// local path mirrors the same path/market/logo.jpg layout under the data dir, e.g.
	    	// path "p" and market "m" give ".../p/m/logo.jpg" in both.
	    	if(mSvrprof.getSvrIp().length() > 0){
    			picPath = "http://" + mSvrprof.getSvrIp() + "/" + path + "/" + enMarket + "/logo.jpg";    			
    		}
    		else{
	    		picPath = "http://www.market-host.example/" + path + "/" + enMarket + "/logo.jpg";
    		}	    		   			

    		String localPath = mLprof.getDataDir()+ "/" + path + "/" + enMarket + "/logo.jpg";
    		File lgFile = new File(localPath);

	        AsynImageLoader asynImgLoader = new AsynImageLoader(); 
	        // A logo saved earlier is read from disk; otherwise it is requested from the URL and
	        // saved to localPath, and a bitmap returned at once is shown directly.
	        if(lgFile.exists()){
	        	asynImgLoader.loadDrawableFromLocal(holder.marketImageView, localPath);  
	        }
	        else {
	        	Bitmap cachedImage = asynImgLoader.loadDrawableFromNetAndSave(holder.marketImageView, picPath, localPath);
	            if(cachedImage != null){
	            	holder.marketImageView.setImageBitmap(cachedImage);
	            }
	        }
	        
	        holder.marketImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	holder.nameTextView.setText(cnMarket);
	    	holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MARKETENTRY_MARKET));
	    	holder.nameTextView.setTextColor(getResources().getColor(R.color.black));

	    	// The image is 3/10 of the width and 1/5 of the height, e.g. 324×384 px on a 1080×1920
	    	// screen.
	    	RelativeLayout.LayoutParams milp = new RelativeLayout.LayoutParams(mScreenWidth * 3 /10, mScreenHeight * 1/5);
	    	milp.leftMargin = 0;
	    	milp.topMargin = 0;
	    	holder.marketImageView.setLayoutParams(milp);
	    	holder.marketImageView.setBackgroundColor(getResources().getColor(R.color.white));

	    	// The name text takes the remaining width beside the image, 756 px in that example,
	    	// with 75 px padding on each side.
	    	RelativeLayout.LayoutParams ntlp = new RelativeLayout.LayoutParams(mScreenWidth - milp.width, milp.height);
	    	ntlp.leftMargin = milp.width;
	    	ntlp.topMargin = milp.topMargin;
	    	holder.nameTextView.setLayoutParams(ntlp);
	    	holder.nameTextView.setGravity(Gravity.CENTER_VERTICAL);
	    	holder.nameTextView.setPadding(ntlp.width/10, 0, ntlp.width/10, 0);
	    	holder.nameTextView.setBackgroundColor(getResources().getColor(R.color.white));
	    	
			holder.splitterTextView.setBackgroundColor(getResources().getColor(R.color.cust_5));
	        // The splitter spans the width and is 1/100 of the height thick (19 px at 1920),
	        // placed just under the image at 384 px.
	        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight/100);
	        slp.leftMargin = 0;
	        slp.topMargin = milp.height + milp.topMargin;
	        holder.splitterTextView.setLayoutParams(slp);

	        return view;
	    }
	}

}
