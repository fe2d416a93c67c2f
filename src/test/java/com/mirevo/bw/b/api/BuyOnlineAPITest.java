package com.mirevo.bw.b.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.mirevo.bw.b.ServerTestBase;
import com.mirevo.bw.b.model.CategoryModel;
import com.mirevo.bw.b.model.MirevoItemModel;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopItemListGroupModel;
import com.mirevo.bw.b.model.ShopItemModel;

import org.junit.Test;

import java.util.List;

public class BuyOnlineAPITest extends ServerTestBase {
	private final BuyOnlineAPI api = BuyOnlineAPI.getInstance();

	@Test
	public void catalogueAndCollecting() throws Exception {
		String cookie = registerUser(newMobile(), "pw");
		List<MirevoItemModel> first = api.getMirevoItems("0", 1, 5, cookie);
		assertEquals(5, first.size());
		assertNotEquals(first.get(0).getID(), api.getMirevoItems("0", 2, 5, cookie).get(0).getID());

		String id = String.valueOf(first.get(0).getID());
		assertTrue(api.collectItem(id, cookie));
		assertFalse(api.collectItem(id, cookie));
		assertTrue(api.unCollectItem(id, cookie));
		assertFalse(api.unCollectItem(id, cookie));
	}

	/** The warehouse rows carry their ItemID, which the app never reads. */
	private static String idOf(ShopItemModel item) {
		return new Gson().toJsonTree(item).getAsJsonObject().get("ItemID").getAsString();
	}

	@Test
	public void warehouseToShop() throws Exception {
		loginWithShop();
		String cookie = PublicData.app_cookie;
		CategoryModel cat = api.addItemCategory("女装", cookie);
		List<CategoryModel> cats = api.getItemCategoryList(cookie);
		assertEquals(1, cats.size());
		assertEquals("女装", cats.get(0).getName());

		List<MirevoItemModel> items = api.getMirevoItems("", 1, 2, cookie);
		assertTrue(api.addItemToShop(items.get(0).getID(), cat.getID(), 99.5, cookie));
		assertTrue(api.addItemToShop(items.get(1).getID(), cat.getID(), 60, cookie));
		List<ShopItemModel> ware = api.getShopUnSaleItem(cookie);
		assertEquals(2, ware.size());
		assertEquals(99.5, ware.get(1).getPrice(), 0);
		assertEquals("女装", ware.get(1).getCat());
		assertEquals(0, UploadItemAPI.getInstance().getShopItems(cookie).size());

		assertTrue(api.addShopItemOnSale(idOf(ware.get(1)), cookie));
		assertFalse(api.addShopItemOnSale(idOf(ware.get(1)), cookie));
		List<ShopItemListGroupModel> onSale = UploadItemAPI.getInstance().getShopItems(cookie);
		assertEquals(items.get(0).getName(), onSale.get(0).getItemLists().get(0).getName());

		assertTrue(api.delShopUnSaleItem(idOf(ware.get(0)), cookie));
		assertFalse(api.delShopUnSaleItem(idOf(ware.get(0)), cookie));
		assertEquals(0, api.getShopUnSaleItem(cookie).size());
	}
}
