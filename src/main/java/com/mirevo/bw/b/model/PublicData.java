package com.mirevo.bw.b.model;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state: the session cookie, the current shop, the shop background and the device's
 * image folders.
 */
public class PublicData {
	/** 当前登录的 Cookie */
	public static String app_cookie = "";
	/** 当前店铺信息，ShopID 为 0 表示尚未获取 */
	public static ShopInfoModel mShopInfo = new ShopInfoModel();
	/** 店铺背景图 */
	public static String shop_bg = "";
	/** 设备上含有图片的文件夹 */
	public static List<ImageDirModel> deviceImgDic = new ArrayList<ImageDirModel>();
}
