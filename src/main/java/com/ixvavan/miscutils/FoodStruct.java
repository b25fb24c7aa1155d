package com.ixvavan.miscutils;

import java.util.List;

/**
 * Coordinates and prices are kept as strings, while distance and dealNum are ints.
 */
public class FoodStruct {
	public String lat;//纬度
	public String lon;//经度
	public String picUrl;//图片的url地址
	public String shop;//店名
	public String shopAddr;//店地址
	public String shopBranch;//分店
	public String shopPhone;//店电话
	public String city;//店所在城市
	public String minPrice;//最低价格
	public String maxPrice;//最高价格
	public int distance;//距离
	public int dealNum;//套餐数目
	public List<DealEntry> dealList;//套餐列表
	
	/**
	 * This is an inner class, not a static one, so a DealEntry can only be created from a
	 * FoodStruct instance, e.g. food.new DealEntry().
	 */
	public class DealEntry{
		public String dealId;//id
		public String source;//来源
		public String deal;
		public String dealDescpt;
		public String dealDetail;
		public String curPrice;//现价
		public String oriPrice;//原价
		public String deadline;//截止时间
		public String purchaseNotes;
		public String noDutyNotes;
		public String dealAddr;
		public boolean refundable;//是否可退款
		public boolean reservationRequired;//是否需要预约
		public String oriUrl;//原始url
		public String picUrl;
	}
}
