/*
 * Wraps the shop's item and category endpoints as blocking calls that return parsed results. Each
 * method puts its arguments as strings into a parameter map and posts it with the caller's cookie
 * through HttpUtils.httpPost to a named endpoint. It then logs the raw JSON and converts it with
 * GsonHelper into a boolean, a model or a list. Every method except getShopUnSaleItem logs a
 * failure and rethrows it; that one returns null instead.
 */
package com.mirevo.bw.b.api;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.mirevo.bw.b.model.CategoryModel;
import com.mirevo.bw.b.model.MirevoItemModel;
import com.mirevo.bw.b.model.ShopItemModel;
import com.mirevo.bw.library.helper.GsonHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyOnlineAPI {
	private static final String TAG = "BuyOnlineAPI";

	// 单例模式
	private static BuyOnlineAPI instance = null;

	/**
	 * Created on first call and reused afterwards; the class has no instance fields, so the shared
	 * instance carries no per-call state.
	 */
	public static BuyOnlineAPI getInstance() {
		if (instance == null) {
			instance = new BuyOnlineAPI();
		}
		return instance;
	}

	/**
	 * @method getMirevoItems() 获取商品列表
	 * @param categoryId
	 *            目录 ID
	 * @param pageIndex
	 *            页码 
	 * @param pageSize
	 *            一页大小
	 * @throws Exception
	 */
	public List<MirevoItemModel> getMirevoItems(String categoryId, int pageIndex,
			int pageSize, String cookie) throws Exception {
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			// The category id is passed through as given, while page numbers become decimal
			// strings, so pageIndex 2 and pageSize 20 are sent as 2 and 20.
			params.put("CategoryID", categoryId);
			params.put("PageIndex", String.valueOf(pageIndex));
			params.put("PageSize", String.valueOf(pageSize));

			// 获取结果
			String json = HttpUtils.httpPost("GetItems", params, cookie);
			Log.i(TAG, "Json：" + json);

			// 解析Json
			List<MirevoItemModel> mirevoItemList = GsonHelper.jsonToObject(json,
					new TypeToken<ArrayList<MirevoItemModel>>() {
					});
			// The anonymous TypeToken subclass above keeps the full generic list type at run time,
			// which a plain class literal cannot carry, so Gson can build MirevoItemModel
			// elements.
			return mirevoItemList;
		} catch (Exception e) {
			// The failure is logged and rethrown so the caller decides how to report it; the same
			// pattern repeats in the methods below.
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"getMirevoItems", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method collectItem() 收藏商品
	 * @param itemId
	 *            商品id 
	 * @return true 收藏成功  false 收藏失败
	 * @throws Exception
	 */
	public boolean collectItem(String itemId, String cookie) throws Exception {
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("ItemID", itemId);
			// 获取结果
			String json = HttpUtils.httpPost("CollectItem", params, cookie);
			Log.i(TAG, "Json：" + json);
			// The reply is parsed as a bare boolean value, which becomes the return value.
			return GsonHelper.jsonToObject(json, boolean.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"collectItem", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method unCollectItem() 取消收藏
	 * @param itemId
	 *            商品id  
	 * @return true 取消成功  false 取消失败
	 * @throws Exception
	 */
	public boolean unCollectItem(String itemId, String cookie)
			throws Exception {
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("ItemID", itemId);
			// 获取结果
			String json = HttpUtils.httpPost("UnCollectItem", params, cookie);
			Log.i(TAG, "Json：" + json);
			// Same request shape as collectItem, posted to the opposite endpoint.
			return GsonHelper.jsonToObject(json, boolean.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"unCollectItem", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method addItemToShop() 添加商品到自己店铺
	 * @param itemId
	 *            商品id 
	 * @param categoryId
	 *            目录id 
	 * @param price
	 *            价格 
	 * @return true  添加成功  false  添加失败
	 * @throws Exception
	 */
	public boolean addItemToShop(int itemId, int categoryId, double price,
			String cookie) throws Exception {
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			// Numbers are sent via String.valueOf, so itemId 15 becomes 15 and a price of 12.5
			// becomes 12.5, while a whole price such as 10 is sent as 10.0 because it is a double.
			params.put("ItemID", String.valueOf(itemId));
			params.put("CategoryID", String.valueOf(categoryId));
			params.put("Price", String.valueOf(price));

			// 获取结果
			String json = HttpUtils.httpPost("AddBWItem", params, cookie);
			Log.i(TAG, "Json：" + json);
			return GsonHelper.jsonToObject(json, boolean.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"addItemToShop", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method getShopUnSaleItem() 获取仓库中商品
	 * @return 商品列表，出错时返回 null
	 * @throws Exception
	 */
	public List<ShopItemModel> getShopUnSaleItem(String cookie)
			throws Exception {
		// Starts as null and stays null if the request or parsing throws, since the catch below
		// does not rethrow; callers must handle null even though the method declares throws
		// Exception.
		List<ShopItemModel> shopItemList = null;
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();

			// No parameters are put in the map; the request carries only the cookie.
			String json = HttpUtils.httpPost("GetBWUnSaleItem", params, cookie);
			Log.i(TAG, "Json：" + json);
			shopItemList = GsonHelper.jsonToObject(json,
					new TypeToken<ArrayList<ShopItemModel>>() {
					});
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"getShopUnSaleItem", e.getMessage()));
			e.printStackTrace();
		}
		return shopItemList;
	}

	/**
	 * @method delShopUnSaleItem() 从仓库删除商品
	 * @param itemId
	 *            商品id 
	 * @throws Exception
	 */
	public boolean delShopUnSaleItem(String itemId, String cookie)
			throws Exception {
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			// Here the item id is a String passed through unchanged, unlike addItemToShop, which
			// takes ints.
			params.put("ItemID", itemId);

			// 获取结果
			String json = HttpUtils
					.httpPost("DelBWUnSaleItem", params, cookie);
			Log.i(TAG, "Json：" + json);
			return GsonHelper.jsonToObject(json, boolean.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"delShopUnSaleItem", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method addShopItemOnSale() 发布仓库中商品到店铺
	 * @param itemId
	 *            商品id 
	 * @return true 添加成功 false 添加失败
	 * @throws Exception
	 */
	public boolean addShopItemOnSale(String itemId, String cookie)
			throws Exception {
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("ItemID", itemId);
			// 获取结果
			String json = HttpUtils.httpPost("SetBWItemOnSale", params, cookie);
			Log.i(TAG, "Json：" + json);
			return GsonHelper.jsonToObject(json, boolean.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"addShopItemOnSale", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method getItemCategoryList() 获取店铺商品目录
	 * @throws Exception
	 */
	public List<CategoryModel> getItemCategoryList(String cookie) throws Exception  {
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();		

			// Like getShopUnSaleItem this posts an empty map, but a failure here is rethrown
			// rather than turned into null.
			String json = HttpUtils.httpPost("GetItemCategory", params, cookie);
			Log.i(TAG, "Json：" + json);
			// The element type is kept by the TypeToken, as in getMirevoItems.
			List<CategoryModel> itemCategoryList = GsonHelper.jsonToObject(json,
					new TypeToken<ArrayList<CategoryModel>>() {
					});
			return itemCategoryList;
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"getItemCategoryList", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method addItemCategory() 添加店铺商品目录
	 * @param name
	 *            目录名称
	 * @throws Exception
	 */
	public CategoryModel addItemCategory(String name, String cookie)
			throws Exception {
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("Name", name);
			String json = HttpUtils.httpPost("AddItemCategory", params, cookie);
			Log.i(TAG, "Json：" + json);
			// The reply is parsed as the single created category, not as a list.
			CategoryModel category = GsonHelper.jsonToObject(json, CategoryModel.class);
			return category;
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"addItemCategory", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}
}
