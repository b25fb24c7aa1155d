/*
 * Shows one shop and its deals from the shared food search results. onCreate reads the ShopIndex
 * extra, looks that entry up in DpFoodSearch's whole list and stores it in mFood, which both inner
 * adapters then read. The upper ListView uses ShopAdapter to draw one header row with the shop's
 * name, address and price range. The lower ListView uses DealAdapter to draw one row per deal with
 * its picture, source, and current versus original price. Both lists and every row are sized in
 * pixels from screen metrics captured in onCreate, and tapping a deal opens DealDetailActivity
 * with the shop and deal indexes.
 */
package com.ixvavan.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ShopDetailActivity extends ActionBarActivity {
	private final String TAG = "ShopDetailActivity";

	/**
	 * Position of the shown shop in DpFoodSearch's whole food list; it stays -1 until onCreate
	 * reads it from the intent.
	 */
	private int mShopIndex = -1;

	private Context mContext = null;
	/**
	 * Screen metrics cached in onCreate; every list and row size on this screen is computed as a
	 * fraction of these pixel values.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private int mScreenStatusBarHeight;

	private ImageTextBtn mReturnBtn = null;

	/**
	 * The shop being shown; both adapters read it, so it must be set before either list is given
	 * its adapter.
	 */
	private FoodStruct mFood = null;

	private ShopAdapter mShopAdapter = null;
	private DealAdapter mDealAdapter = null;

	private ListView mShopList = null;
	private ListView mDealList = null;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);
        
        AgentApp.getAgentApp().addActivity(this);
		mContext = this;

		mScreenWidth = CommonUtils.getWidth(mContext);
		mScreenHeight = CommonUtils.getHeight(mContext);
		mScreenStatusBarHeight = CommonUtils.getStatusBarHeight(mContext);
		
		// getExtras() must be non-null and carry ShopIndex, and the value must be a valid index
		// into the list fetched below or get() throws.
		mShopIndex = getIntent().getExtras().getInt("ShopIndex");
		Log.v(TAG, "Shop Index " + mShopIndex);
		
		List<FoodStruct> fstructs = DpFoodSearch.getInstance(mContext).getWholeFoodStructs();	
		mFood = fstructs.get(mShopIndex);
		Log.v(TAG, "deal num : " + mFood.dealList.size());

		mReturnBtn = (ImageTextBtn) findViewById(R.id.returnButton);
		TextView fakeTextView = (TextView) findViewById(R.id.fakeTextView);
		// The returned bar height becomes the top offset of the shop list.
		int topbarHeight = GuiUtils.createTopBarWithReturnButton(mContext,
				mReturnBtn, fakeTextView);

		if (mShopAdapter == null) {
			mShopAdapter = new ShopAdapter(this);
		}
		mShopList = (ListView) findViewById(R.id.shopListView);
		// The shop header takes a quarter of the screen height directly below the top bar; e.g. a
		// 1920 px tall screen with a 150 px bar gives a 480 px list at y=150.
		RelativeLayout.LayoutParams sllp = new RelativeLayout.LayoutParams(
				mScreenWidth,
				mScreenHeight / 4);
		sllp.leftMargin = 0;
		sllp.topMargin = topbarHeight;
		mShopList.setLayoutParams(sllp);
		mShopList.setAdapter(mShopAdapter);
		mShopList.setBackgroundColor(getResources().getColor(R.color.lightgrey));
		
		
		if (mDealAdapter == null) {
			mDealAdapter = new DealAdapter(this);
		}
		mDealList = (ListView) findViewById(R.id.briefDealListView);
		// The deal list fills what is left under the shop list, also subtracting the status bar;
		// continuing the example with a 75 px status bar gives 1920-150-480-75 = 1215 px starting
		// at y=630.
		RelativeLayout.LayoutParams dllp = new RelativeLayout.LayoutParams(
				mScreenWidth,
				mScreenHeight - topbarHeight - sllp.height - mScreenStatusBarHeight);
		dllp.leftMargin = 0;
		dllp.topMargin = sllp.topMargin + sllp.height;
		mDealList.setLayoutParams(dllp);
		mDealList.setAdapter(mDealAdapter);
		mDealList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDealList.setBackgroundColor(getResources().getColor(R.color.white));
		mDealList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.v(TAG, "Click Food " + position);
						// The receiver gets indexes rather than objects, so it must resolve them
						// against the same DpFoodSearch list; position equals the deal's index in
						// mFood.dealList because DealAdapter maps rows one to one.
						Intent it = new Intent();
						Bundle bun = new Bundle();
						//ShopIndex DealIndex
						bun.putInt("ShopIndex", mShopIndex);
						bun.putInt("DealIndex", position);
						it.putExtras(bun);
						it.setClass(mContext, DealDetailActivity.class);
						startActivity(it);
					}
				});
    }

    
	/**
	 * Adapter for the header list: it reports exactly one row, and that row shows mFood whatever
	 * the position.
	 */
	private class ShopAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ShopAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return 1;
		}

		public Object getItem(int position) {
			return mFood;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView != null && convertView.getId() == R.id.shopListView) {
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.food_entry_list, parent, false);
			}

			// The holder is cached in the view tag so the findViewById lookups run once per
			// inflated row.
			ShopItemViewHolder holder = (ShopItemViewHolder) view.getTag();
			if (holder == null) {
				holder = new ShopItemViewHolder();

				holder.foodImageView =  (ImageView) view.findViewById(R.id.smallFoodImage);
				holder.summaryTextView = (TextView) view.findViewById(R.id.summaryText);
				holder.addrTextView = (TextView) view.findViewById(R.id.detailText);				
				holder.priceTextView = (TextView) view.findViewById(R.id.priceText);
				view.setTag(holder);
			}
								
			holder.summaryTextView.setText(mFood.shop);
			TextPaint stpaint = holder.summaryTextView.getPaint();
			stpaint.setFakeBoldText(true);
			holder.summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SHOPDETAIL_SHOP));
			holder.summaryTextView.setGravity(Gravity.CENTER_VERTICAL);
			
			
			holder.addrTextView.setText(mFood.shopAddr);
			holder.addrTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SHOPDETAIL_ADDRESS));
			holder.addrTextView.setGravity(Gravity.CENTER_VERTICAL);
			holder.addrTextView.setMaxLines(2);
					
			
			// Both ends are boxed as Double so equal values collapse to one price; appending a
			// Double prints a decimal, e.g. 25 appears as 25.0.
			Double minPrice = Double.valueOf(mFood.minPrice);
			Double maxPrice = Double.valueOf(mFood.maxPrice);
			
			StringBuffer sb = new StringBuffer();
			char ch = '\u00a5';
			// Equal ends give "¥ 25.0"; different ends give "¥20.0 - ¥30.0", with no space after
			// either yuan sign.
			if (minPrice.equals(maxPrice)) {
				sb.append(String.valueOf(ch)).append(" ").append(minPrice);
				holder.priceTextView.setText(sb);					
			}
			else {
				sb.append(String.valueOf(ch)).append(minPrice).append(" - ").append(String.valueOf(ch)).append(maxPrice);
				holder.priceTextView.setText(sb);
			}
			TextPaint ptpaint = holder.priceTextView.getPaint();
			ptpaint.setFakeBoldText(true);
			holder.priceTextView.setTextColor(getResources().getColor(R.color.cust_6));
			holder.priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SHOPDETAIL_SHOPPRICE));
			holder.priceTextView.setGravity(Gravity.CENTER_VERTICAL);

			//Set the size and position
			RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(0, 0);
			holder.foodImageView.setLayoutParams(ivlp);
			
			// Text lines span 7/8 of the width with a 1/16 left margin, centring them; heights of
			// 1/10, 3/40 and 3/40 of the screen add up to 1/4, the height given to the shop list
			// in onCreate.
			RelativeLayout.LayoutParams stvlp = new RelativeLayout.LayoutParams(mScreenWidth * 7 / 8,
					mScreenHeight / 10);
			stvlp.leftMargin = mScreenWidth / 16;
			stvlp.topMargin = 0;
			holder.summaryTextView.setLayoutParams(stvlp);
			
			RelativeLayout.LayoutParams atvlp = new RelativeLayout.LayoutParams(stvlp.width,
					mScreenHeight * 3 / 40);
			atvlp.leftMargin = stvlp.leftMargin;
			atvlp.topMargin = stvlp.height + stvlp.topMargin;
			holder.addrTextView.setLayoutParams(atvlp);
			
			RelativeLayout.LayoutParams ptvlp = new RelativeLayout.LayoutParams(mScreenWidth * 7 / 8,
					mScreenHeight * 3 / 40);
			ptvlp.leftMargin = atvlp.leftMargin;
			ptvlp.topMargin = atvlp.height + atvlp.topMargin;
			holder.priceTextView.setLayoutParams(ptvlp);
			
			return view;
		}
		
	
	}
	protected class ShopItemViewHolder {
		public ImageView foodImageView;
		public TextView summaryTextView;
		public TextView addrTextView;
		public TextView priceTextView;
		
	}


	
	
	/**
	 * Adapter for the deal list: one row per entry of mFood.dealList, in list order, so a row's
	 * position is its deal's index.
	 */
	private class DealAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public DealAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mFood.dealList.size();
		}

		public Object getItem(int position) {
			return mFood.dealList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView != null
					&& convertView.getId() == R.id.briefDealListView) {
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.food_entry_list, parent, false);
			}

			DealItemViewHolder holder = (DealItemViewHolder) view.getTag();
			if (holder == null) {
				holder = new DealItemViewHolder();

				holder.foodImageView = (ImageView) view
						.findViewById(R.id.smallFoodImage);
				holder.summaryTextView = (TextView) view
						.findViewById(R.id.summaryText);
				holder.sourceTextView = (TextView) view.findViewById(R.id.detailText);
				holder.sourceImageView = (ImageView) view.findViewById(R.id.detailImage);
				holder.priceTextView = (TextView) view
						.findViewById(R.id.priceText);
				holder.splitterTextView = (TextView) view.findViewById(R.id.splitterText);

				view.setTag(holder);
			}

			FoodStruct.DealEntry deal = mFood.dealList
					.get(position);

			// A new loader is created for each row bind, and only a non-null returned bitmap is
			// applied here.
			AsynImageLoader loader = new AsynImageLoader();
			Bitmap cachedImage = loader.loadDrawableFromNet(
					holder.foodImageView, deal.picUrl);
			if (cachedImage != null)
				holder.foodImageView.setImageBitmap(cachedImage);

			// Set the text according to the search result;
			holder.summaryTextView.setText(deal.deal);
			TextPaint stpaint = holder.summaryTextView.getPaint();
			stpaint.setFakeBoldText(true);

			// Only the "dianping" branch also loads a source logo into sourceImageView; the other
			// branches leave that view untouched here.
			String origin = "";
			if (deal.source.equals("dianping")) {
				origin = "来自大众点评";
				loader.loadImageFromResource(holder.sourceImageView, R.drawable.dp);
			} else if (deal.source.equals("nuomi")) {
				origin = "来自百度糯米";
			} else if (deal.source.equals("meituan")) {
				origin = "来自美团";
			}
			// The first two characters of the label are drawn black and the rest red.
			SpannableString styledOrigin = new SpannableString(origin);
			styledOrigin.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),
					0, 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			styledOrigin.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.red)), 2,
					origin.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.sourceTextView.setText(styledOrigin);
			holder.sourceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext)
					.getFontSize(GuiUtils.FONTSIZE_SHOPDETAIL_DEALSRC));

			// Builds "¥ cur  ¥ ori"; the span offsets below depend on this exact layout of
			// two-character "¥ " prefixes and a two-space gap.
			StringBuffer sb = new StringBuffer();
			char ch = '\u00a5';
			sb.append(String.valueOf(ch)).append(" ").append(deal.curPrice)
					.append("  ").append(String.valueOf(ch)).append(" ")
					.append(deal.oriPrice);

			SpannableString styledText = new SpannableString(sb);
			// With curPrice "12" and oriPrice "20" the text is "¥ 12  ¥ 20" (10 chars): the
			// current part spans 0..4 in cust_6 at the full deal-price size, and the original part
			// spans 6..10.
			styledText.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.cust_6)),
					0,
					deal.curPrice.length() + 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			styledText.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(
					mContext).getFontSize(GuiUtils.FONTSIZE_SHOPDETAIL_DEALPRICE)), 0,
					deal.curPrice.length() + 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The original price starts after the current part and the gap (curPrice.length()+4)
			// and ends after its own "¥ " prefix (+6+oriPrice.length()); it is drawn silver, at
			// 3/5 of the size and struck through.
			styledText.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.silver)),
					deal.curPrice.length() + 4,
					deal.curPrice.length() + 6 + deal.oriPrice.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			styledText
					.setSpan(new AbsoluteSizeSpan(GuiUtils.getInstance(mContext)
							.getFontSize(GuiUtils.FONTSIZE_SHOPDETAIL_DEALPRICE) * 3 / 5), deal.curPrice.length() + 4,
							deal.curPrice.length() + 6 + deal.oriPrice.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			styledText.setSpan(new StrikethroughSpan(),
					deal.curPrice.length() + 4,
					deal.curPrice.length() + 6 + deal.oriPrice.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.priceTextView.setText(styledText);

			TextPaint ptpaint = holder.priceTextView.getPaint();
			ptpaint.setFakeBoldText(true);

			holder.splitterTextView.setBackgroundColor(getResources().getColor(R.color.cust_5));

			// Set the size and position
			RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(
					mScreenHeight / 4, mScreenHeight / 4);
			ivlp.leftMargin = 0;
			ivlp.topMargin = 0;
			holder.foodImageView.setLayoutParams(ivlp);
			holder.foodImageView.setBackgroundColor(getResources().getColor(R.color.white));

			// Padding of 1/20 of the screen width keeps the text off the picture's edge.
			int ivPadding = mScreenWidth / 20;
			RelativeLayout.LayoutParams stvlp = new RelativeLayout.LayoutParams(
					mScreenWidth - ivlp.width, ivlp.height * 2 / 5);
			stvlp.leftMargin = ivlp.width;
			stvlp.topMargin = 0;
			holder.summaryTextView.setLayoutParams(stvlp);
			holder.summaryTextView.setPadding(ivPadding, 0, 0, 0);
			holder.summaryTextView
					.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_SHOPDETAIL_DEAL));
			holder.summaryTextView.setGravity(Gravity.CENTER_VERTICAL);
			holder.summaryTextView.setBackgroundColor(getResources().getColor(R.color.white));

			// The logo is a tenth of the text column wide plus the padding it carries; e.g.
			// 1080x1920 px gives a 480 px picture, a 600 px column and a 114x96 logo, so the
			// source text starts at 480+114+4 = 598.
			RelativeLayout.LayoutParams sivlp = new RelativeLayout.LayoutParams( stvlp.width / 10 + ivPadding, ivlp.height / 5);
			sivlp.leftMargin = stvlp.leftMargin;
			sivlp.topMargin = stvlp.height + stvlp.topMargin;
			holder.sourceImageView.setPadding(ivPadding, 0, 0, 0);
			holder.sourceImageView.setLayoutParams(sivlp);
			holder.sourceImageView.setBackgroundColor(getResources().getColor(R.color.white));
			
			RelativeLayout.LayoutParams atvlp = new RelativeLayout.LayoutParams(
					stvlp.width - sivlp.width,
					ivlp.height / 5);
			atvlp.leftMargin = stvlp.leftMargin + sivlp.width + 4;
			atvlp.topMargin = stvlp.height + stvlp.topMargin;
			holder.sourceTextView.setLayoutParams(atvlp);
			holder.sourceTextView.setGravity(Gravity.CENTER_VERTICAL);
			holder.sourceTextView.setBackgroundColor(getResources().getColor(R.color.white));

			RelativeLayout.LayoutParams ptvlp = new RelativeLayout.LayoutParams(
					stvlp.width, ivlp.height * 2 / 5);
			ptvlp.leftMargin = stvlp.leftMargin;
			ptvlp.topMargin = atvlp.height + atvlp.topMargin;
			holder.priceTextView.setLayoutParams(ptvlp);
			holder.priceTextView.setPadding(ivPadding, 0, 0, 0);
			holder.priceTextView.setGravity(Gravity.CENTER_VERTICAL);
			holder.priceTextView.setBackgroundColor(getResources().getColor(R.color.white));

			// A strip 1/100 of the screen height separates rows; its top equals the picture height
			// because 2/5+1/5+2/5 of that height sits above it.
			RelativeLayout.LayoutParams splp = new RelativeLayout.LayoutParams(
					mScreenWidth, mScreenHeight / 100);
			splp.leftMargin = 0;
			splp.topMargin = ptvlp.height + ptvlp.topMargin;
			holder.splitterTextView.setLayoutParams(splp);
			
			return view;
		}
	}
	
	protected class DealItemViewHolder {
		public ImageView foodImageView;
		public TextView summaryTextView;
		public TextView sourceTextView;
		public ImageView sourceImageView;
		public TextView priceTextView;		
		public TextView splitterTextView;
	}
	
	/**
	 * The Umeng analytics resume and pause calls are paired so that session time is counted for
	 * this screen.
	 */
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
}
