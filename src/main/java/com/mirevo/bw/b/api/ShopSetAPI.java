/*
 * Calls the shop-settings endpoints. Each method builds a form map, posts it through HttpUtils
 * with the cookie it is given, and parses the JSON reply with GsonHelper. Failures are logged with
 * the method name and rethrown unchanged, so callers receive the HttpUtils message. uploadImage
 * works differently: it posts file bytes to an image URL built from the bucket and a shop path,
 * then returns that path.
 */
package com.mirevo.bw.b.api;

import android.util.Log;

import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.library.helper.GsonHelper;
import com.mirevo.bw.library.helper.ImageUrlExtends;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Shop settings: shop info, logo and background images, and the shop's stored values.
 */
public class ShopSetAPI {
	private static final String TAG = "ShopSetAPI";
	/** 店标、背景图的图片空间 */
	private static final String BUCKET = "banwo-img-server";

	// 单例模式
	private static ShopSetAPI instance = null;

	/**
	 * Lazy singleton, created on the first call.
	 */
	public static ShopSetAPI getInstance() {
		if (instance == null) {
			instance = new ShopSetAPI();
		}
		return instance;
	}

	/**
	 * @method getShopInfo() 获取店铺信息
	 * @return 店铺信息
	 * @throws Exception
	 */
	public ShopInfoModel getShopInfo(String cookie) throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The map is empty; only the cookie goes with the request.
			String json = HttpUtils.httpPost("shop/shop/getinfo", params, cookie);
			Log.i(TAG, "Json：" + json);
			// 解析Json
			return GsonHelper.jsonToObject(json, ShopInfoModel.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"getShopInfo", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method updateShopInfo() 修改店铺信息，未设置的字段不修改
	 * @return true 修改成功
	 * @throws Exception
	 */
	public boolean updateShopInfo(ShopInfoModel shopInfo, String cookie)
			throws Exception {
		try {
			// 参数（值为 null 的不发送）
			Map<String, String> params = new HashMap<String, String>();
			// HttpUtils leaves out null values, so a field left null in shopInfo is not sent at
			// all, which keeps it unchanged as the doc says.
			params.put("name", shopInfo.getName());
			params.put("mobile", shopInfo.getMobile());
			params.put("qq", shopInfo.getQQ());
			params.put("address", shopInfo.getAddressStreet());
			params.put("logo", shopInfo.getLogo());
			String json = HttpUtils.httpPost("shop/shop/update", params, cookie);
			Log.i(TAG, "Json：" + json);
			return GsonHelper.jsonToObject(json, boolean.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"updateShopInfo", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method uploadImage() 上传店标、背景图
	 * @param shopId
	 *            店铺ID
	 * @param fileName
	 *            文件名
	 * @param localPath
	 *            本地图片路径
	 * @return 图片在图片空间中的路径
	 * @throws Exception
	 */
	public String uploadImage(String shopId, String fileName, String localPath)
			throws Exception {
		try {
			// e.g. shopId 12 and logo.jpg give shop/12/logo.jpg, which is also the value returned.
			String serverPath = "shop/" + shopId + "/" + fileName;
			// ImageUrlExtends builds the target URL from a colon-separated reference made of a
			// fixed prefix, the bucket and the path.
			HttpUtils.uploadFile(ImageUrlExtends.getImageUrl("upyun:" + BUCKET
					+ ":" + serverPath), localPath);
			Log.i(TAG, "已上传：" + serverPath);
			return serverPath;
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"uploadImage", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method getValue() 获取店铺保存的值
	 * @return 保存的值，未设置时为空串
	 * @throws Exception
	 */
	public String getValue(long shopId, String keyName, String cookie)
			throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The numeric id is sent as decimal text.
			params.put("ShopID", String.valueOf(shopId));
			params.put("Key", keyName);
			String json = HttpUtils.httpPost("shop/shop/getvalue", params, cookie);
			Log.i(TAG, "Json：" + json);
			String value = GsonHelper.jsonToObject(json, String.class);
			// A null parse result becomes an empty string, so callers never get null.
			return value == null ? "" : value;
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"getValue", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method saveValue() 保存店铺的值
	 * @return true 保存成功
	 * @throws Exception
	 */
	public boolean saveValue(String keyName, String value, String cookie)
			throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// Unlike getValue, no shop id is sent, only key, value and cookie; a null value drops
			// the Value field.
			params.put("Key", keyName);
			params.put("Value", value);
			String json = HttpUtils.httpPost("shop/shop/savevalue", params, cookie);
			Log.i(TAG, "Json：" + json);
			return GsonHelper.jsonToObject(json, boolean.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"saveValue", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}
}
