/*
 * Calls the item endpoints: uploading item photos, adding and editing items, listing items grouped
 * by creation day, taking items off sale, and listing, adding and deleting categories. Each method
 * except uploadImage posts a form through HttpUtils with the cookie it is given and parses the
 * reply with GsonHelper; uploadImage posts file bytes instead. Generic lists are parsed with
 * TypeToken subclasses so the element type survives erasure. Errors are logged with the method
 * name and rethrown unchanged.
 */
package com.mirevo.bw.b.api;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.mirevo.bw.b.model.ItemCatModel;
import com.mirevo.bw.b.model.ShopItemListGroupModel;
import com.mirevo.bw.b.model.ShopItemListModel;
import com.mirevo.bw.b.model.ShopItemModel;
import com.mirevo.bw.library.helper.GsonHelper;
import com.mirevo.bw.library.helper.ImageUrlExtends;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Item calls: item photos, saving and listing the shop's items, and item categories.
 */
public class UploadItemAPI {
	private static final String TAG = "UploadItemAPI";
	/** 商品图片的图片空间 */
	private static final String BUCKET = "item-img";

	// 单例模式
	private static UploadItemAPI instance = null;

	public static UploadItemAPI getInstance() {
		if (instance == null) {
			instance = new UploadItemAPI();
		}
		return instance;
	}

	/**
	 * @method uploadImage() 上传商品图片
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
			// e.g. shopId 12 and a.jpg give 12/a.jpg, with no shop/ prefix, unlike the
			// shop-settings upload; this path is returned.
			String serverPath = shopId + "/" + fileName;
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
	 * @method addItem() 发布商品
	 * @return 新商品的ID
	 * @throws Exception
	 */
	public int addItem(ShopItemModel shopItem, String cookie) throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The whole model is serialised by GsonHelper into one form field named item.
			params.put("item", GsonHelper.objectToJson(shopItem));
			String json = HttpUtils.httpPost("shop/item/add", params, cookie);
			Log.i(TAG, "Json：" + json);
			// The reply is parsed as an int, the new item's id.
			return GsonHelper.jsonToObject(json, int.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"addItem", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method updateItem() 修改商品
	 * @return true 修改成功
	 * @throws Exception
	 */
	public boolean updateItem(ShopItemModel shopItem, String cookie)
			throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("item", GsonHelper.objectToJson(shopItem));
			String json = HttpUtils.httpPost("shop/item/update", params, cookie);
			Log.i(TAG, "Json：" + json);
			return GsonHelper.jsonToObject(json, boolean.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"updateItem", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method getShopItems() 获取店铺在售商品，按创建日期分组（服务器按创建时间倒序返回）
	 * @return 每天一组的商品列表
	 * @throws Exception
	 */
	public List<ShopItemListGroupModel> getShopItems(String cookie)
			throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			String json = HttpUtils.httpPost("shop/item/list", params, cookie);
			Log.i(TAG, "Json：" + json);
			// The anonymous TypeToken subclass keeps ArrayList<ShopItemListModel> as a runtime
			// type, so Gson builds elements of that class.
			List<ShopItemListModel> items = GsonHelper.jsonToObject(json,
					new TypeToken<ArrayList<ShopItemListModel>>() {
					});

			// 相邻的同一天（yyyy-MM-dd）的商品归为一组
			List<ShopItemListGroupModel> groups = new ArrayList<ShopItemListGroupModel>();
			ShopItemListGroupModel group = null;
			// Grouping relies on the server's order: only adjacent items share a group, so one day
			// appearing in two separate runs gives two groups.
			for (ShopItemListModel item : items) {
				String createTime = item.getCreateTime() == null ? "" : item
						.getCreateTime();
				// The day is the first 10 characters; a 19-character timestamp keeps its first 10,
				// while a null time or one of 10 or fewer characters is kept whole, so items with
				// no time share the empty day.
				String day = createTime.length() > 10 ? createTime.substring(0,
						10) : createTime;
				// A new group starts at the first item or when the day changes; e.g. days A, A, B
				// give groups of 2 and 1.
				if (group == null || !group.getCreateDay().equals(day)) {
					group = new ShopItemListGroupModel(day);
					groups.add(group);
				}
				group.getItemLists().add(item);
			}
			return groups;
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"getShopItems", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method offShelfItems() 下架商品
	 * @return true 下架成功
	 * @throws Exception
	 */
	public boolean offShelfItems(int itemId, String cookie) throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The id is sent as decimal text.
			params.put("ItemID", String.valueOf(itemId));
			String json = HttpUtils.httpPost("shop/item/offshelf", params, cookie);
			Log.i(TAG, "Json：" + json);
			return GsonHelper.jsonToObject(json, boolean.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"offShelfItems", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method getItemCats() 获取商品分类列表
	 * @throws Exception
	 */
	public List<ItemCatModel> getItemCats(String cookie) throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			String json = HttpUtils.httpPost("shop/itemcat/list", params, cookie);
			Log.i(TAG, "Json：" + json);
			// Same TypeToken pattern as getShopItems; the parsed list is returned as is.
			return GsonHelper.jsonToObject(json,
					new TypeToken<ArrayList<ItemCatModel>>() {
					});
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"getItemCats", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method addItemCat() 添加商品分类
	 * @param name
	 *            分类名称
	 * @return 新的分类
	 * @throws Exception
	 */
	public ItemCatModel addItemCat(String name, String cookie) throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The reply is the created category, parsed into an ItemCatModel.
			params.put("Name", name);
			String json = HttpUtils.httpPost("shop/itemcat/add", params, cookie);
			Log.i(TAG, "Json：" + json);
			return GsonHelper.jsonToObject(json, ItemCatModel.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"addItemCat", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method deleteItemCats() 删除商品分类
	 * @param itemCatID
	 *            分类ID
	 * @return true 删除成功
	 * @throws Exception
	 */
	public boolean deleteItemCats(String itemCatID, String cookie)
			throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The id is passed on as the text it was given.
			params.put("ItemCatID", itemCatID);
			String json = HttpUtils.httpPost("shop/itemcat/delete", params, cookie);
			Log.i(TAG, "Json：" + json);
			return GsonHelper.jsonToObject(json, boolean.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"deleteItemCats", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}
}
