package com.mirevo.bw.b;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;

import com.mirevo.bw.b.adapter.ItemsListAdapter;
import com.mirevo.bw.b.api.ShopSetAPI;
import com.mirevo.bw.b.api.UploadItemAPI;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.b.model.ShopItemModel;
import com.mirevo.bw.library.controls.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** J6-J9, J16, J20-J24: home and the screens it leads to, for a logged-in user with a shop. */
public class ScreensTest extends AppTestBase {

	private MainActivity home() throws Exception {
		start(StartActivity.class);
		return next(MainActivity.class);
	}

	@Test
	public void savedCookieGoesHomeWhichLoadsTheShopLogsTheLoginAndScansImages() throws Exception {
		File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
		pictures.mkdirs();
		Files.write(new File(pictures, "a.jpg").toPath(), new byte[] { 1 });
		ShopInfoModel shop = savedLogin();
		String cookie = PublicData.app_cookie;
		PublicData.app_cookie = "";
		PublicData.mShopInfo = new ShopInfoModel();
		MainActivity main = home();
		assertEquals(cookie, PublicData.app_cookie);
		waitFor(() -> PublicData.mShopInfo.getShopID() == shop.getShopID());
		assertEquals(shop.getName(), PublicData.mShopInfo.getName());
		assertFalse(shown(main, R.id.main_tvNetStatus));
		waitFor(() -> server.loginLog().size() == 1);
		waitFor(() -> PublicData.deviceImgDic.size() == 1);
		assertEquals(pictures.getPath(), PublicData.deviceImgDic.get(0).getDirPath());

		main.onBackPressed();
		dialog(string(R.string.main_exit_confirm));
	}

	@Test
	public void homeOffersTheServersNewerVersionWhichIsDownloadedAndInstalled() throws Exception {
		savedLogin();
		home();
		press(dialog(string(R.string.latest_version_title)), BUTTON_NEGATIVE);
		Intent install = nextIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void shareShopOpensTheSharePanel() throws Exception {
		savedLogin();
		MainActivity main = home();
		click(main, R.id.main_btnShopShare);
		dialog(string(R.string.share_to));
	}

	@Test
	public void itemsListsTheShopsItemsUnderTheirDayAndRefreshesOnAPull() throws Exception {
		savedLogin();
		ItemsActivity items = start(ItemsActivity.class);
		waitFor(() -> shown(items, R.id.items_itemList_empty));
		for (String name : new String[] { "上衣", "裤子" }) {
			ShopItemModel item = new ShopItemModel();
			item.setName(name);
			item.setImages(new String[] { "upyun:item-img:1/a.jpg" });
			UploadItemAPI.getInstance().addItem(item, PublicData.app_cookie);
		}
		PullToRefreshListView list = items.findViewById(R.id.items_list);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 800, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
		ItemsListAdapter adapter = (ItemsListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor(() -> adapter.getCount() == 1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), adapter.mItemList.get(0).getCreateDay());
		assertEquals(2, adapter.mItemList.get(0).getItemLists().size());
		assertFalse(shown(items, R.id.items_itemList_empty));
	}

	@Test
	public void shopDataEditsRefusesEmptyQQAndBadTelSavesAndBackRestores() throws Exception {
		ShopInfoModel shop = savedLogin();
		ShopSetActivity set = start(ShopSetActivity.class);
		click(set, R.id.shopset_view_shopData);
		ShopDataActivity data = next(ShopDataActivity.class);
		waitFor(() -> text(data, R.id.shopdata_edtName).equals(shop.getName()));
		click(data, R.id.titlebar_btnRight);
		type(data, R.id.shopdata_edtName, "改过的名字");
		data.onBackPressed();
		assertEquals(shop.getName(), text(data, R.id.shopdata_edtName));
		assertFalse(data.isFinishing());

		click(data, R.id.titlebar_btnRight);
		type(data, R.id.shopdata_edtName, "新名字");
		type(data, R.id.shopdata_edtQQ, "");
		click(data, R.id.titlebar_btnRight);
		assertEquals(string(R.string.shopdata_edtQQ_empty), toast());
		type(data, R.id.shopdata_edtQQ, "20002");
		type(data, R.id.shopdata_edtTel, "12345");
		click(data, R.id.titlebar_btnRight);
		assertEquals(string(R.string.shopdata_edtTel_error), toast());
		type(data, R.id.shopdata_edtTel, "13911112222");
		click(data, R.id.titlebar_btnRight);
		press(dialog(string(R.string.shopdata_save_confirm)), BUTTON_NEGATIVE);
		waitFor(() -> "店铺资料保存成功".equals(toast()));
		ShopInfoModel saved = ShopSetAPI.getInstance().getShopInfo(PublicData.app_cookie);
		assertEquals("新名字", saved.getName());
		assertEquals("20002", saved.getQQ());
		assertEquals("13911112222", saved.getMobile());
	}

	@Test
	public void shopLogoSavesANewLogoAndBackgroundThroughTheImageHost() throws Exception {
		ShopInfoModel shop = savedLogin();
		ShopSetActivity set = start(ShopSetActivity.class);
		click(set, R.id.shopset_view_shopLogo);
		ShopLogoActivity logo = next(ShopLogoActivity.class);
		pickFromAlbum(logo, R.id.shoplogo_btnUpdateLogo);
		pickFromAlbum(logo, R.id.shoplogo_btnUpdateBackground);
		click(logo, R.id.titlebar_btnRight);
		press(dialog(string(R.string.shoplogo_save_confirm)), BUTTON_NEGATIVE);
		waitFor(() -> "个性化设置应用成功".equals(toast()));
		String prefix = "upyun:banwo-img-server:shop/" + shop.getShopID() + "/";
		assertTrue(ShopSetAPI.getInstance().getShopInfo(PublicData.app_cookie).getLogo().startsWith(prefix));
		assertTrue(ShopSetAPI.getInstance().getValue(shop.getShopID(), "shopCover", PublicData.app_cookie).startsWith(prefix));
		assertFalse(shown(logo, R.id.titlebar_btnRight));
	}

	/** Chooses the album in the photo popup; the picker writes the cropped image where the app asked. */
	private static void pickFromAlbum(Activity activity, int button) throws Exception {
		click(activity, button);
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum));
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri out = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(out.getPath()).toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 });
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void moreShowsAboutClearsTheCacheReportsTheUpdateAndLogsOutClosingHome() throws Exception {
		savedLogin();
		MainActivity main = home();
		click(main, R.id.main_btnMore);
		MoreActivity more = next(MoreActivity.class);
		click(more, R.id.more_view_about);
		next(AboutActivity.class);

		click(more, R.id.more_view_clearCache);
		assertEquals("无需清理缓存", toast());
		File cached = new File(Environment.getExternalStorageDirectory(), "bw_b/a.jpg");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[] { 1 });
		click(more, R.id.more_view_clearCache);
		press(dialog(string(R.string.more_clearCache_confirm)), BUTTON_NEGATIVE);
		dialog("缓存清理成功！");
		assertFalse(cached.exists());

		click(more, R.id.more_view_checkAppUpdate);
		dialog(string(R.string.latest_version_title));

		click(more, R.id.more_btnExit);
		press(dialog(string(R.string.shopset_exit_confirm)), BUTTON_NEGATIVE);
		next(LoginActivity.class);
		assertEquals("", prefs("cookie").getString("Cookie", ""));
		assertEquals("", PublicData.app_cookie);
		assertTrue(main.isFinishing());
	}

	@Test
	public void ordersPageShowsItsDescription() {
		MirevoOrderActivity orders = start(MirevoOrderActivity.class);
		assertTrue(visibleTexts(orders).contains(string(R.string.nahuoorder_description)));
	}
}
