/*
 * Mutable record of one goods item; every field is a public string, left null until assigned.
 */
package com.ixvavan.miscutils;

public class GoodsStruct {
    public String title;
    public String curprice;
    public String origin;
    public String imgurl;
    public String oriurl;
    public String oriprice;
    public String deadline;
    public GoodsStruct () {
    }
}
