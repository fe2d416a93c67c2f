/*
 * Drives the item screens a shop owner uses, against the server reached through UploadItemAPI and
 * HttpUtils: uploading an item, managing categories, editing and removing an item from the items
 * list, and the photo menu. Most tests begin at home(), which writes real photos to storage and
 * logs in, then move through screens with next() and clicks. Robolectric builds each screen
 * separately, so a result travels back to its caller only through answer(). Outcomes are checked
 * on the server as well as on screen, so a screen that shows success without saving still fails.
 */
package com.mirevo.bw.b;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.bw.b.api.HttpUtils;
import com.mirevo.bw.b.api.UploadItemAPI;
import com.mirevo.bw.b.model.ProductModel;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopItemModel;
import com.mirevo.bw.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.bw.library.helper.GsonHelper;
import com.mirevo.bw.library.helper.ImageUrlExtends;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** Upload item, item categories, the items list's item actions and edit item, from the home screen. */
public class ItemScreensTest extends AppTestBase {

	/** A storage card with two photos in DCIM, then home (which scans them) for a logged-in user with a shop. */
	private static MainActivity home() throws Exception {
		// Marks storage as mounted so that the home screen's photo scan treats the card as
		// present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		for (String name : new String[] { "a.png", "b.png" }) {
			FileOutputStream out = new FileOutputStream(new File(dcim, name));
			// Each file is a real 40x30 PNG, so that later decoding and uploading work on readable
			// image data.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		// The saved cookie and guide flag make StartActivity go straight on to MainActivity, which
		// the following next() asserts.
		savedLogin();
		start(StartActivity.class);
		MainActivity main = next(MainActivity.class);
		// Both photos sit in the same folder, so a finished scan gives exactly one folder; a shop
		// ID above zero shows that the shop info has loaded. Callers rely on both.
		waitFor(() -> PublicData.deviceImgDic.size() == 1 && PublicData.mShopInfo.getShopID() > 0);
		return main;
	}

	/** Hands the answer of a finished screen back to the screen that started it for a result. */
	private static void answer(Activity from, Activity to) {
		// A result is only meaningful once the screen has finished; this catches a screen that
		// sets a result but never closes.
		assertTrue(to.isFinishing());
		// Passing the finished screen's own intent lets Robolectric match it to the
		// startActivityForResult call made by `from` and run that screen's onActivityResult with
		// the code and data.
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	/**
	 * Gives the latest popup shown anywhere in the app, so the caller must have just opened the
	 * popup it means.
	 */
	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Picks the first `count` photos of the album's first folder. */
	private static void pickFromAlbum(Activity from, View addButton, int count) throws Exception {
		click(addButton);
		click(popup().findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum));
		AlbumActivity album = next(AlbumActivity.class);
		((AdapterView<?>) album.findViewById(R.id.album_selectPicDir)).performItemClick(null, 0, 0);
		for (int i = 0; i < count; i++) {
			((AdapterView<?>) album.findViewById(R.id.album_selectPic)).performItemClick(null, i, i);
		}
		// The right title button confirms the picks and finishes the album with its result.
		click(album, R.id.titlebar_btnRight);
		answer(from, album);
	}

	private static void submit(Activity a, String expectedToast) {
		click(a, R.id.titlebar_btnRight);
		assertEquals(expectedToast, toast());
	}

	/** The shop's newest item as the server holds it. */
	private static Map<?, ?> item() throws Exception {
		// Takes the first item of the first list that getShopItems returns, then fetches its full
		// record as a raw map so that fields such as Products and CoverImg can be read directly.
		String id = String.valueOf(UploadItemAPI.getInstance().getShopItems(PublicData.app_cookie).get(0)
				.getItemLists().get(0).getID());
		return GsonHelper.jsonToObject(HttpUtils.httpPost("shop/item/getitem", Map.of("id", id), PublicData.app_cookie), Map.class);
	}

	private static PullToRefreshListView catList(ItemCatActivity cat, int count) throws Exception {
		PullToRefreshListView list = cat.findViewById(R.id.itemcat_lvItems);
		// Position 0 is the pull-to-refresh header, so two categories give an adapter count of 3.
		// Waiting for the laid-out children as well makes getChildAt safe.
		waitFor(() -> list.getAdapter().getCount() == count + 1 && list.getChildCount() == count + 1);
		return list;
	}

	private static String catName(ListView list, int i) {
		// The offset of one skips the header row.
		return ((TextView) list.getChildAt(i + 1).findViewById(R.id.itemcat_items_tvName)).getText().toString();
	}

	@Test
	public void uploadItemChecksEachFieldThenUploadsThePhotosAndSavesTheItemWithItsCover() throws Exception {
		MainActivity main = home();
		UploadItemAPI.getInstance().addItemCat("上衣", PublicData.app_cookie);
		click(main, R.id.main_btnUploadItem);
		UploadItemActivity up = next(UploadItemActivity.class);

		// Each submit with one field still missing expects that field's toast, which fixes the
		// order of the checks: image, price, spec quantities, category, description.
		submit(up, string(R.string.uploaditem_noImage));
		pickFromAlbum(up, up.findViewById(R.id.uploaditem_btnAddImage), 2);
		GridView grid = up.findViewById(R.id.uploaditem_gvUploadImage);
		// Two picked photos plus the trailing add cell give three cells. The long-pressed cell at
		// position 1 is the second photo, which becomes the cover.
		assertEquals(3, grid.getCount());
		GridItem cover = (GridItem) grid.getAdapter().getView(1, null, grid);
		cover.performLongClick();
		assertTrue(cover.isChecked());

		submit(up, string(R.string.uploaditem_edtPrice_empty));
		type(up, R.id.uploaditem_edtPrice, "99.5");
		submit(up, string(R.string.uploaditem_specqty_empty));
		click(up, R.id.uploaditem_btnSpecQty);
		SpecQtyActivity spec = next(SpecQtyActivity.class);
		// Each row holds a button id and the names to add. The blank size " " should be refused
		// with the empty-name toast checked below, leaving 2 colours × 2 sizes = 4 rows.
		for (Object[] names : new Object[][] { { R.id.specqty_colorView, "红", "蓝" }, { R.id.specqty_sizeView, "S", "M", " " } }) {
			click(spec, (Integer) names[0]);
			assertTrue(popup().findViewById(R.id.specqty_pw_tvEmptyDesc).isShown());
			for (int i = 1; i < names.length; i++) {
				((EditText) popup().findViewById(R.id.specqty_pw_edtNew)).setText((String) names[i]);
				click(popup().findViewById(R.id.specqty_pw_btnAdd));
			}
			click(popup().findViewById(R.id.specqty_pw_btnOK));
		}
		assertEquals(string(R.string.specqty_pw_edtNew_empty), toast());
		LinearLayout rows = spec.findViewById(R.id.specqty_lvSpecQty);
		assertEquals(4, rows.getChildCount());
		// Rows get the quantities 3, 4, 5 and 6 in order. The expected products string shows the
		// rows run colour first: 红S, 红M, 蓝S, 蓝M.
		for (int i = 0; i < 4; i++) {
			((EditText) rows.getChildAt(i).findViewById(R.id.specqty_items_edtQty)).setText(String.valueOf(i + 3));
		}
		click(spec, R.id.specqty_btnSave);
		answer(up, spec);

		submit(up, string(R.string.uploaditem_itemcat_empty));
		click(up, R.id.uploaditem_edtCategory);
		ItemCatActivity cat = next(ItemCatActivity.class);
		// Position 1 is the only category, just below the header.
		catList(cat, 1).performItemClick(null, 1, 0);
		answer(up, cat);
		assertEquals("上衣", text(up, R.id.uploaditem_edtCategory));

		submit(up, string(R.string.uploaditem_description_empty));
		type(up, R.id.uploaditem_edtDescription, "纯棉短袖上衣，夏季新款，舒适透气，多色可选");
		click(up, R.id.titlebar_btnRight);
		// On this confirm dialog the negative button is the one that submits, as the success
		// dialog that follows shows.
		press(dialog(string(R.string.uploaditem_submit_confirm)), BUTTON_NEGATIVE);
		AlertDialog done = dialog(string(R.string.uploaditem_submit_success));

		Map<?, ?> item = item();
		List<?> images = (List<?>) item.get("Images");
		// Only the two photos are stored; the add cell is never uploaded.
		assertEquals(2, images.size());
		assertEquals(cover.getImageViewModel().getWebsite(), item.get("CoverImg"));
		// The long-pressed second photo's uploaded key is both the cover and the second image.
		assertEquals(images.get(1), item.get("CoverImg"));
		for (Object img : images) {
			// Every uploaded key lies in the shop's own folder.
			assertTrue(((String) img).startsWith("upyun:item-img:" + PublicData.mShopInfo.getShopID() + "/"));
			// Resolving the key and getting HTTP 200 shows the image bytes reached storage, not
			// just a key in the record.
			assertEquals(200, ((HttpURLConnection) new URL(ImageUrlExtends.getImageUrl((String) img)).openConnection()).getResponseCode());
		}
		// The screen has no name field: the expected Name is a shortened form of the description,
		// and Price is the 99.5 typed earlier.
		assertEquals("纯棉短袖上衣，夏季新款，舒适透气 99.5 上衣 纯棉短袖上衣，夏季新款，舒适透气，多色可选",
				item.get("Name") + " " + item.get("Price") + " " + item.get("Cat") + " " + item.get("Description"));
		StringBuilder products = new StringBuilder();
		for (Object o : (List<?>) item.get("Products")) {
			Map<?, ?> p = (Map<?, ?>) o;
			// Appends colour, size, stock and whether each product's cover matches the item's
			// cover, so one string checks all four rows.
			products.append(p.get("Color")).append(p.get("Size")).append(p.get("Stock")).append(p.get("Cover").equals(item.get("CoverImg")));
		}
		// Stocks read as 3.0 and so on because Gson turns JSON numbers into Double when the target
		// is a raw Map.
		assertEquals("红S3.0true红M4.0true蓝S5.0true蓝M6.0true", products.toString());

		// Dismissing the success dialog must reset the form: empty fields, the spec button back to
		// its label, and the add button shown in place of the grid.
		press(done, BUTTON_POSITIVE);
		assertEquals("", text(up, R.id.uploaditem_edtPrice));
		assertEquals("", text(up, R.id.uploaditem_edtDescription));
		assertEquals(string(R.string.uploaditem_btnSpecQty_text), text(up, R.id.uploaditem_btnSpecQty));
		assertTrue(shown(up, R.id.uploaditem_btnAddImage));
		assertFalse(shown(up, R.id.uploaditem_gvUploadImage));
	}

	@Test
	public void categoriesListAddRefuseEmptyAndDuplicateDeleteBySwipeAndReturnTheOneTapped() throws Exception {
		MainActivity main = home();
		for (String name : new String[] { "上衣", "裤子" }) {
			UploadItemAPI.getInstance().addItemCat(name, PublicData.app_cookie);
		}
		click(main, R.id.main_btnUploadItem);
		UploadItemActivity up = next(UploadItemActivity.class);
		click(up, R.id.uploaditem_edtCategory);
		ItemCatActivity cat = next(ItemCatActivity.class);
		PullToRefreshListView list = catList(cat, 2);
		// The list shows the most recently added category first.
		assertEquals("裤子上衣", catName(list, 0) + catName(list, 1));

		click(cat, R.id.titlebar_btnRight);
		EditText name = popup().findViewById(R.id.itemcat_pw_edtName);
		// A blank name is refused as empty. " 上衣 " is refused as a duplicate, which shows names
		// are trimmed before they are compared.
		for (String[] refused : new String[][] { { " ", string(R.string.itemcat_edtItemCat_empty) },
				{ " 上衣 ", string(R.string.itemcat_edtItemCat_error) } }) {
			name.setText(refused[0]);
			click(popup().findViewById(R.id.itemcat_pw_btnAdd));
			assertEquals(refused[1], toast());
		}
		name.setText("鞋子");
		click(popup().findViewById(R.id.itemcat_pw_btnAdd));
		list = catList(cat, 3);
		assertEquals("鞋子裤子上衣", catName(list, 0) + catName(list, 1) + catName(list, 2));
		// Position 3 is the third category, 上衣, counting the header at 0.
		list.performItemClick(null, 3, 0);
		answer(up, cat);
		assertEquals("上衣", text(up, R.id.uploaditem_edtCategory));

		click(up, R.id.uploaditem_edtCategory);
		cat = next(ItemCatActivity.class);
		list = catList(cat, 3);
		View row = list.getChildAt(3);
		// The swipe runs across the middle of the 上衣 row, from x 300 to 50 in steps of 50, which
		// should open the row's delete view fully.
		int y = row.getTop() + row.getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 300 - i * 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 50, y, 0));
		// A fully opened row has scrolled by exactly the width of its right-hand view.
		assertEquals(list.getRightViewWidth(), row.getScrollX());
		click(row.findViewById(R.id.itemcat_items_view_delete));
		ListView left = catList(cat, 2);
		assertEquals("鞋子裤子", catName(left, 0) + catName(left, 1));
		// Deleting the category that was chosen clears the upload screen's field at once, before
		// the category screen returns.
		assertEquals("", text(up, R.id.uploaditem_edtCategory));
		assertEquals(2, UploadItemAPI.getInstance().getItemCats(PublicData.app_cookie).size());

		// Position 2 is now 裤子.
		left.performItemClick(null, 2, 0);
		answer(up, cat);
		assertEquals("裤子", text(up, R.id.uploaditem_edtCategory));

		// A paused executor keeps the screen's load from running, so the screen is destroyed
		// mid-load; its loading dialog must not stay showing.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // closed while loading
		Robolectric.buildActivity(ItemCatActivity.class).setup().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void itemPanelEditsTheItemThenTakesItOffTheShelf() throws Exception {
		MainActivity main = home();
		// Two image keys in the shop's folder, attached to an item added straight through the API.
		String[] old = { "upyun:item-img:" + PublicData.mShopInfo.getShopID() + "/old1.jpg",
				"upyun:item-img:" + PublicData.mShopInfo.getShopID() + "/old2.jpg" };
		ShopItemModel added = new ShopItemModel();
		added.setName("旧的描述");
		added.setDescription("旧的描述");
		added.setPrice(10);
		added.setCat("上衣");
		added.setImages(old);
		ProductModel product = new ProductModel();
		product.setColor("红");
		product.setSize("M");
		product.setStock(2);
		added.setProducts(List.of(product));
		UploadItemAPI.getInstance().addItem(added, PublicData.app_cookie);
		click(main, R.id.main_btnItemList);
		ItemsActivity items = next(ItemsActivity.class);

		// The neutral button of the item panel opens the edit screen.
		itemPanel(items, BUTTON_NEUTRAL);
		ProductDetailActivity edit = next(ProductDetailActivity.class);
		// The price shows as "10.0" once the item's details have loaded.
		waitFor(() -> text(edit, R.id.productDetail_edtPrice).equals("10.0"));
		assertEquals("旧的描述", text(edit, R.id.productDetail_edtDescription));
		type(edit, R.id.productDetail_edtPrice, "12");
		GridView grid = edit.findViewById(R.id.productDetail_gvUploadImage);
		// With two images, position 2 is the add cell; one album pick gives three images plus the
		// add cell, four cells in all.
		pickFromAlbum(edit, grid.getAdapter().getView(2, null, grid), 1);
		assertEquals(4, grid.getCount());
		// A long press on the second old image makes it the cover.
		grid.getAdapter().getView(1, null, grid).performLongClick();
		click(edit, R.id.titlebar_btnRight);
		press(dialog("确认修改我当前修改?"), BUTTON_NEGATIVE);
		press(dialog(string(R.string.uploaditem_submit_success)), BUTTON_POSITIVE);

		Map<?, ?> item = item();
		assertEquals(12.0, item.get("Price"));
		assertEquals("旧的描述", item.get("Description"));
		List<?> images = (List<?>) item.get("Images");
		// The existing images keep their order, and the new photo is appended after them.
		assertEquals(List.of(old[0], old[1]), images.subList(0, 2));
		assertEquals(old[1], item.get("CoverImg"));
		assertEquals(3, images.size());
		// Only the newly added photo is fetched to confirm that its upload landed.
		assertEquals(200, ((HttpURLConnection) new URL(ImageUrlExtends.getImageUrl((String) images.get(2))).openConnection()).getResponseCode());
		click(edit, R.id.titlebar_btnLeft);
		String url = UploadItemAPI.getInstance().getShopItems(PublicData.app_cookie).get(0).getItemLists().get(0).getItemUrl();
		// The item's page must show the edited price.
		assertTrue(get(url).contains("¥12"));

		// The negative button of the item panel takes the item off the shelf.
		itemPanel(items, BUTTON_NEGATIVE);
		waitFor(() -> "删除商品成功，返回商品管理刷新即可".equals(toast()));
		ListView list = items.findViewById(R.id.items_list);
		// A drag from y 10 to y 800 pulls the list down to refresh, after which the empty view
		// should show.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 800, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 800, 0));
		waitFor(() -> shown(items, R.id.items_itemList_empty));
		assertTrue(UploadItemAPI.getInstance().getShopItems(PublicData.app_cookie).isEmpty());
	}

	@Test
	public void editOffersTheAddButtonWithNoImagesRefusesAnEmptyPriceAndLeavesAMissingItem() throws Exception {
		// No home screen here: the edit screen is opened directly with the item's ID, as the items
		// list would open it.
		savedLogin();
		ShopItemModel added = new ShopItemModel();
		added.setName("一张图");
		added.setDescription("一张图");
		added.setPrice(10);
		// A single image, so deleting it leaves none and should bring back the standalone add
		// button.
		added.setImages(new String[] { "upyun:item-img:1/a.jpg" });
		added.setProducts(List.of());
		UploadItemAPI.getInstance().addItem(added, PublicData.app_cookie);
		ProductDetailActivity edit = Robolectric.buildActivity(ProductDetailActivity.class, new Intent()
				.putExtra("itemID", UploadItemAPI.getInstance().getShopItems(PublicData.app_cookie).get(0).getItemLists().get(0).getID()))
				.setup().get();
		waitFor(() -> text(edit, R.id.productDetail_edtPrice).equals("10.0"));
		GridView grid = edit.findViewById(R.id.productDetail_gvUploadImage);
		click(grid.getAdapter().getView(0, null, grid));
		click(popup().findViewById(R.id.uploaditem_pw_photo_menu_btnDelete));
		assertTrue(shown(edit, R.id.productDetail_btnAddImage));
		click(edit, R.id.productDetail_btnAddImage);
		// The add button opens the add-photo popup with its camera option.
		assertTrue(popup().findViewById(R.id.uploaditem_pw_addphoto_btnTakePhoto).isShown());

		// An emptied price must be refused on submit.
		type(edit, R.id.productDetail_edtPrice, "");
		click(edit, R.id.titlebar_btnRight);
		assertEquals(string(R.string.uploaditem_edtPrice_empty), toast());

		// An ID with no item behind it: the screen should toast the failure and finish itself.
		ProductDetailActivity gone = Robolectric.buildActivity(ProductDetailActivity.class, new Intent().putExtra("itemID", 999)).setup().get();
		waitFor(() -> gone.isFinishing());
		assertEquals("无法获取商品资料", toast());
	}

	@Test
	public void photoMenuLooksAndDeletesAndAnAlbumPickKeepsTheCameraPhotos() throws Exception {
		// One album photo plus the add cell; tapping the add cell at position 1 offers the camera.
		click(home(), R.id.main_btnUploadItem);
		UploadItemActivity up = next(UploadItemActivity.class);
		pickFromAlbum(up, up.findViewById(R.id.uploaditem_btnAddImage), 1);
		GridView grid = up.findViewById(R.id.uploaditem_gvUploadImage);
		click(grid.getAdapter().getView(1, null, grid));
		click(popup().findViewById(R.id.uploaditem_pw_addphoto_btnTakePhoto));
		FastCameraActivity camera = next(FastCameraActivity.class);
		// Two shutter presses give two photos, so the grid becomes one album photo, two camera
		// photos and the add cell.
		click(camera, R.id.camera_cheese);
		click(camera, R.id.camera_cheese);
		click(camera, R.id.camera_enter);
		answer(up, camera);
		assertEquals(4, grid.getCount());
		for (int i = 1; i < 3; i++) {
			// Cells 1 and 2 are the camera photos, each saved as a real file.
			assertTrue(new File(((GridItem) grid.getAdapter().getView(i, null, grid)).getImageViewModel().getOriginalUrl()).isFile());
		}

		click(grid.getAdapter().getView(2, null, grid));
		click(popup().findViewById(R.id.uploaditem_pw_photo_menu_btnLookup));
		ItemImageViewActivity look = next(ItemImageViewActivity.class);
		// The viewer hides its progress bar once loading ends, after which the image must be set.
		waitFor(() -> !shown(look, R.id.itemimage_image_progressBar));
		assertNotNull(((ImageView) look.findViewById(R.id.itemimage_image)).getDrawable());
		click(grid.getAdapter().getView(1, null, grid));
		click(popup().findViewById(R.id.uploaditem_pw_photo_menu_btnDelete));
		// Deleting a camera photo leaves the album photo, one camera photo and the add cell.
		assertEquals(3, grid.getCount());

		click(grid.getAdapter().getView(2, null, grid));
		click(popup().findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum));
		AlbumActivity album = next(AlbumActivity.class);
		// Confirming the album without tapping anything must keep the remaining camera photo,
		// which is still not marked as an album photo.
		click(album, R.id.titlebar_btnRight);
		answer(up, album);
		assertEquals(3, grid.getCount());
		assertFalse(((GridItem) grid.getAdapter().getView(1, null, grid)).getImageViewModel().getIsAlbumPhoto());
	}
}
