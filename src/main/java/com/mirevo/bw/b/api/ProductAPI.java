/*
 * Fetches one shop item: posts its id with an access token to "shop/item/getitem" through
 * HttpUtils and maps the JSON reply to a ShopItemModel.
 */
package com.mirevo.bw.b.api;

import android.util.Log;

import com.mirevo.bw.b.model.ShopItemModel;
import com.mirevo.bw.library.helper.GsonHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class ProductAPI{
	private static ProductAPI instance = null;

	public ProductAPI() {
	}
	
	
	/**
	 * Creates the shared instance on the first call and reuses it afterwards.
	 */
	public static ProductAPI getInstance() {
		if (instance == null) {
			instance = new ProductAPI();
		}
		return instance;
	}
	
	
	/**
	 * Yields null if the request or parsing throws; the error is logged under TAG, so callers must
	 * check the result.
	 */
	public ShopItemModel GetShopItem(String itemid,String accessToken)
	{
		ShopItemModel result = null;
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("id", itemid);
			String json = HttpUtils.httpPost("shop/item/getitem", parameters, accessToken);
			result = GsonHelper.jsonToObject(json, ShopItemModel.class);
		} catch (Exception ex) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"GetShopItem", ex.getMessage()));
			ex.printStackTrace();
		}

		return result;
	}
	
	private static final String TAG = "ProductAPI";
}
