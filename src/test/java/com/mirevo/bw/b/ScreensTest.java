/*
 * Drives the home screen and each screen reached from it under Robolectric, against the server
 * that ServerTestBase starts, and checks both what the screens show and what the server then
 * holds. Most tests begin with savedLogin, which registers a user with a shop and saves the cookie
 * and guide flag, so StartActivity goes straight to MainActivity through home(). Background work
 * is awaited with waitFor, which idles the main looper so AsyncTask results are delivered. Where a
 * screen must close in the middle of a task, the AsyncTask executor is replaced with a paused one,
 * so the task stays queued while the activity is destroyed.
 */
package com.mirevo.bw.b;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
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
import com.mirevo.bw.b.model.ImageDirModel;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.b.model.ShopItemModel;
import com.mirevo.bw.library.controls.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Home and the screens it leads to, for a logged-in user with a shop. */
public class ScreensTest extends AppTestBase {

	/**
	 * Needs savedLogin first: without the saved cookie and IsUsed flag, StartActivity opens the
	 * guide or login instead, and next fails on its class check.
	 */
	private MainActivity home() throws Exception {
		start(StartActivity.class);
		return next(MainActivity.class);
	}

	@Test
	public void savedCookieGoesHomeWhichLoadsTheShopLogsTheLoginAndScansImageFolders() throws Exception {
		// Puts four files on external storage: two images in ordinary folders, one image in a
		// folder whose name starts with a dot, and one non-image.
		for (String path : new String[] { "Pictures/a.jpg", "DCIM/Camera/b.PNG", "DCIM/.thumbs/c.jpg", "Music/d.mp3" }) {
			File file = new File(Environment.getExternalStorageDirectory(), path);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[] { 1 });
		}
		// ServerTestBase resets the cookie, shop and background before each test but not this
		// list, so it is emptied here; otherwise a scan from an earlier test would already satisfy
		// the wait below.
		PublicData.deviceImgDic = new ArrayList<ImageDirModel>();
		ShopInfoModel shop = savedLogin();
		// The cookie and shop are cleared after savedLogin set them, so the assertions below show
		// that home read the cookie back from preferences and fetched the shop from the server
		// itself.
		String cookie = PublicData.app_cookie;
		PublicData.app_cookie = "";
		PublicData.mShopInfo = new ShopInfoModel();
		MainActivity main = home();
		assertEquals(cookie, PublicData.app_cookie);
		waitFor(() -> PublicData.mShopInfo.getShopID() == shop.getShopID());
		assertEquals(shop.getName(), PublicData.mShopInfo.getName());
		assertFalse(shown(main, R.id.main_tvNetStatus));
		// The server records exactly one login log entry for this start; a second one would make
		// the size 2, and the wait would time out.
		waitFor(() -> server.loginLog().size() == 1);
		waitFor(() -> !PublicData.deviceImgDic.isEmpty());
		List<String> dirs = new ArrayList<String>();
		for (ImageDirModel dir : PublicData.deviceImgDic) {
			// Each folder becomes its name followed by its file count, so DCIM/Camera holding
			// b.PNG gives Camera1, and the upper-case extension still counts; the dot folder and
			// the mp3 give no entry.
			dirs.add(dir.getDirName() + dir.getFiles().size());
		}
		// Sorted because the order of the scanned folders is not part of what is checked.
		Collections.sort(dirs);
		assertEquals(List.of("Camera1", "Pictures1"), dirs);

		// Back on home does not close it; it shows the exit confirmation, which dialog() finds by
		// its message.
		main.onBackPressed();
		dialog(string(R.string.main_exit_confirm));
	}

	/**
	 * ServerTestBase starts the server with a version code one above the installed app's, so home
	 * has a newer version to offer.
	 */
	@Test
	public void homeOffersTheServersNewerVersionWhichIsDownloadedAndInstalled() throws Exception {
		savedLogin();
		home();
		// In these confirmation dialogs the negative button is the one that goes ahead; here it
		// downloads the file and ends in an install intent.
		press(dialog(string(R.string.latest_version_title)), BUTTON_NEGATIVE);
		Intent install = nextIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file behind the install intent is the zip the server serves, which holds one entry,
		// so its length is above zero.
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void shareShopOpensThePanelWhosePlatformShares() throws Exception {
		savedLogin();
		MainActivity main = home();
		click(main, R.id.main_btnShopShare);
		shadowOf(dialog(string(R.string.share_to))).clickOnItem(0);
		assertEquals("分享成功", toast());
		// get() goes through the proxy that ServerTestBase sets, so the server answers for the
		// shop's domain with a page naming the shop.
		String shopUrl = "http://" + PublicData.mShopInfo.getDomain() + ".m.shop.storefront.example/";
		assertTrue(get(shopUrl).contains(PublicData.mShopInfo.getName()));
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
			// Items are added through the API, not the screen, so the list learns of them only on
			// a refresh.
			UploadItemAPI.getInstance().addItem(item, PublicData.app_cookie);
		}
		PullToRefreshListView list = items.findViewById(R.id.items_list);
		long t = SystemClock.uptimeMillis();
		// A press near the top, a drag 790 pixels down and a release pull the list past its top,
		// which starts the refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 800, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
		// The list wraps its adapter in a HeaderViewListAdapter because it carries a header, so
		// the app's adapter is unwrapped to read its day groups.
		ItemsListAdapter adapter = (ItemsListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Both items were created today, so they fall into one day group: a count of 1, holding 2
		// items, dated with today's yyyy-MM-dd.
		waitFor(() -> adapter.getCount() == 1);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), adapter.mItemList.get(0).getCreateDay());
		assertEquals(2, adapter.mItemList.get(0).getItemLists().size());
		assertFalse(shown(items, R.id.items_itemList_empty));
	}

	@Test
	public void shopDataEditsRefusesEmptyQQAndBadTelSavesAndBackRestores() throws Exception {
		ShopInfoModel shop = savedLogin();
		click(home(), R.id.main_btnShopSet);
		click(next(ShopSetActivity.class), R.id.shopset_view_shopData);
		ShopDataActivity data = next(ShopDataActivity.class);
		waitFor(() -> text(data, R.id.shopdata_edtName).equals(shop.getName()));
		// The right title button first switches the form into editing; back while editing restores
		// the loaded name and keeps the screen open.
		click(data, R.id.titlebar_btnRight);
		type(data, R.id.shopdata_edtName, "改过的名字");
		data.onBackPressed();
		assertEquals(shop.getName(), text(data, R.id.shopdata_edtName));
		assertFalse(data.isFinishing());

		// The toasts show the order of the checks: an empty QQ is refused first, then a 5-digit
		// telephone; an 11-digit number reaches the save confirmation.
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
		// The saved values are read back from the server, not from the screen.
		ShopInfoModel saved = ShopSetAPI.getInstance().getShopInfo(PublicData.app_cookie);
		assertEquals("新名字", saved.getName());
		assertEquals("20002", saved.getQQ());
		assertEquals("13911112222", saved.getMobile());

		// With a paused executor the load is queued but never runs, so the new screen is destroyed
		// with its load pending; destroy must still close the loading dialog.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the load is still running when the screen closes
		ActivityController<ShopDataActivity> closed = Robolectric.buildActivity(ShopDataActivity.class).setup();
		closed.destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shopLogoSavesANewLogoAndBackgroundThroughTheImageHost() throws Exception {
		ShopInfoModel shop = savedLogin();
		// Images are image-host paths under the shop's folder; a cover saved beforehand shows that
		// the screen loads the current background into PublicData.shop_bg.
		String prefix = "upyun:banwo-img-server:shop/" + shop.getShopID() + "/";
		ShopSetAPI.getInstance().saveValue("shopCover", prefix + "bg.jpg", PublicData.app_cookie);
		click(start(ShopSetActivity.class), R.id.shopset_view_shopLogo);
		ShopLogoActivity logo = next(ShopLogoActivity.class);
		waitFor(() -> PublicData.shop_bg.equals(prefix + "bg.jpg"));
		// The logo goes through a cropping picker and the background through one that hands the
		// file back, so both result paths of pickFromAlbum run.
		pickFromAlbum(logo, R.id.shoplogo_btnUpdateLogo, true);
		pickFromAlbum(logo, R.id.shoplogo_btnUpdateBackground, false);
		click(logo, R.id.titlebar_btnRight);
		press(dialog(string(R.string.shoplogo_save_confirm)), BUTTON_NEGATIVE);
		waitFor(() -> "个性化设置应用成功".equals(toast()));
		assertTrue(ShopSetAPI.getInstance().getShopInfo(PublicData.app_cookie).getLogo().startsWith(prefix));
		// The upload replaces bg.jpg: shop_bg now holds another path under the same prefix, and
		// the server's shopCover value equals it.
		assertTrue(PublicData.shop_bg.startsWith(prefix) && !PublicData.shop_bg.endsWith("/bg.jpg"));
		assertEquals(PublicData.shop_bg, ShopSetAPI.getInstance().getValue(shop.getShopID(), "shopCover", PublicData.app_cookie));
		assertFalse(shown(logo, R.id.titlebar_btnRight));

		// The screen is recreated while the camera runs: the photo still goes to the crop as a background.
		ActivityController<ShopLogoActivity> again = Robolectric.buildActivity(ShopLogoActivity.class).setup();
		click(again.get(), R.id.shoplogo_btnUpdateBackground);
		Intent camera = photoSource(again.get(), R.id.uploaditem_pw_addphoto_btnTakePhoto);
		// The camera is played by writing a file at the output path the app put in its intent,
		// before the screen is recreated.
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[] { 1 });
		again.recreate();
		// The result reaches the recreated instance, which never opened the camera itself, so the
		// background choice must survive recreation for the crop request that follows to carry the
		// aspectX of 3 checked below.
		shadowOf(again.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(3, shadowOf(again.get()).getNextStartedActivityForResult().intent.getIntExtra("aspectX", 0));

		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // closed while saving
		// The save task is queued but never runs, so the screen is destroyed while its loading
		// dialog is up.
		pickFromAlbum(again.get(), R.id.shoplogo_btnUpdateLogo, true);
		click(again.get(), R.id.titlebar_btnRight);
		press(dialog(string(R.string.shoplogo_save_confirm)), BUTTON_NEGATIVE);
		again.destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Clicks a button in the popup last shown, so the popup must already be open; returns the
	 * intent the app then started for a result.
	 */
	private static Intent photoSource(Activity activity, int button) {
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button));
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** Chooses the album in the photo popup; a cropping picker writes the image where the app asked, another hands it back. */
	private static void pickFromAlbum(Activity activity, int button, boolean crops) throws Exception {
		// The album button yields a chooser whose EXTRA_INTENT holds the pick request, and that
		// request's EXTRA_OUTPUT is where a cropping picker writes.
		click(activity, button);
		Intent chooser = photoSource(activity, R.id.uploaditem_pw_addphoto_btnFromAlbum);
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File picked = crops ? new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
				: File.createTempFile("picked", ".jpg");
		Files.write(picked.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 });
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, crops ? new Intent() : new Intent().setData(Uri.fromFile(picked)));
	}

	@Test
	public void moreShowsAboutClearsTheCacheUpdatesOrSaysLatestAndLogsOutClosingHome() throws Exception {
		savedLogin();
		MainActivity main = home();
		// The home screen's own offer is dismissed because dialog() matches any showing dialog by
		// its title; the later check must find the More screen's offer, not this one.
		press(dialog(string(R.string.latest_version_title)), BUTTON_POSITIVE); // home's offer: ignored
		click(main, R.id.main_btnMore);
		MoreActivity more = next(MoreActivity.class);
		click(more, R.id.more_view_about);
		next(AboutActivity.class);

		// With no cache on storage, clearing only reports that there is nothing to clear; the file
		// written into bw_b then gives it something to delete once confirmed.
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
		press(dialog(string(R.string.latest_version_title)), BUTTON_NEGATIVE);
		assertEquals("application/vnd.android.package-archive", nextIntent().getType());
		// Raises the installed version code by one: if the app has code N, the server offers N+1,
		// so afterwards the two are equal and the check reports no update.
		shadowOf(more.getPackageManager()).getInternalMutablePackageInfo(more.getPackageName()).versionCode += 1;
		click(more, R.id.more_view_checkAppUpdate);
		dialog(string(R.string.dialog_msg_no_update));

		// Logging out through the confirmation opens login, empties the saved cookie and the one
		// in PublicData, and finishes the home screen still under More.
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
