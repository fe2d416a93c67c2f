package com.mirevo.bw.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.mirevo.bw.b.api.UploadItemAPI;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.b.model.ShopItemListModel;
import com.mirevo.bw.b.model.ShopItemModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;

/** J9/J16/J18/J19: the share panel, the shop preview and the item review against the stub server. */
public class ShareTest extends ServerTestBase {

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** Plays the WebView: the page's script hands j-good-info to window.share on the bridge's thread. */
	private static void pageCallsShare(WebView web, String pageHtml) throws Exception {
		String value = pageHtml.replaceFirst("(?s).*id=\"j-good-info\" value=\"([^\"]*)\".*", "$1")
				.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		Object bridge = shadowOf(web).getJavascriptInterface("share");
		Method m = bridge.getClass().getMethod("shareBegin", String.class);
		m.setAccessible(true);
		Thread t = new Thread(() -> {
			try {
				m.invoke(bridge, value);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		t.join();
	}

	private static ShopItemListModel addItem(String name) throws Exception {
		ShopItemModel item = new ShopItemModel();
		item.setName(name);
		item.setPrice(99);
		item.setImages(new String[] { "upyun:item-img:1/a.jpg" });
		item.setCoverImg("upyun:item-img:1/a.jpg");
		UploadItemAPI api = UploadItemAPI.getInstance();
		api.addItem(item, PublicData.app_cookie);
		return api.getShopItems(PublicData.app_cookie).get(0).getItemLists().get(0);
	}

	@Test
	public void shopPreviewSharesAnItemPage() throws Exception {
		ShopInfoModel shop = loginWithShop();
		ShopItemListModel item = addItem("连衣裙");
		ShopPreviewActivity a = Robolectric.setupActivity(ShopPreviewActivity.class);
		WebView web = a.findViewById(R.id.shoppreview_webview);
		String home = "http://" + shop.getDomain() + ".m.shop.example/";
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		assertTrue(get(home).contains(item.getItemUrl().substring(home.length() - 1)));

		WebViewClient client = shadowOf(web).getWebViewClient();
		View btnShare = a.findViewById(R.id.titlebar_btnRight);
		client.onPageStarted(web, home, null);
		assertEquals(View.GONE, btnShare.getVisibility());
		client.onPageStarted(web, item.getItemUrl(), null);
		assertEquals(View.VISIBLE, btnShare.getVisibility());
		btnShare.performClick();
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.share.shareBegin("));

		pageCallsShare(web, get(item.getItemUrl()));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void itemPanelViewsEditsDeletesAndReviewSharesOnlyItsHost() throws Exception {
		loginWithShop();
		ShopItemListModel item = addItem("衬衫");
		Activity host = Robolectric.setupActivity(Activity.class);
		Object[] handed = new Object[2];
		OnekeyShare oks = new OnekeyShare(true);
		oks.entity = item;
		oks.editClickListener = v -> handed[0] = v.getTag();
		oks.deleteClickListener = v -> handed[1] = v.getTag();
		int[][] buttons = { { AlertDialog.BUTTON_NEUTRAL, R.string.edit },
				{ AlertDialog.BUTTON_NEGATIVE, R.string.delete }, { AlertDialog.BUTTON_POSITIVE, R.string.view_item } };
		for (int[] b : buttons) {
			oks.show(host);
			View button = ShadowAlertDialog.getLatestAlertDialog().getButton(b[0]);
			assertEquals(host.getString(b[1]), ((TextView) button).getText());
			button.performClick();
			waitFor(() -> true);
		}
		assertSame(item, handed[0]);
		assertSame(item, handed[1]);

		Intent view = shadowOf(host).getNextStartedActivity();
		assertEquals(ItemReviewActivity.class.getName(), view.getComponent().getClassName());
		ItemReviewActivity review = Robolectric.buildActivity(ItemReviewActivity.class, view).setup().get();
		WebView web = review.findViewById(R.id.itemreview_webview);
		assertEquals(item.getItemUrl(), shadowOf(web).getLastLoadedUrl());
		assertEquals(item.getName(), ((TextView) review.findViewById(R.id.titlebar_tvTitle)).getText());

		String page = get(item.getItemUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		ShadowAlertDialog.reset();
		client.onPageStarted(web, "http://other.example/item/1", null);
		pageCallsShare(web, page);
		waitFor(() -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		client.onPageStarted(web, item.getItemUrl(), null);
		review.findViewById(R.id.titlebar_btnRight).performClick();
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.share.shareBegin("));
		pageCallsShare(web, page);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}
}
