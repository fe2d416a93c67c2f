/*
 * Tests sharing from the two screens that host a WebView: the shop preview reached from home, and
 * the item review reached from an item's panel in the items list. Robolectric's WebView runs no
 * page script, so pageCallsShare reads the item data out of the served page and calls the app's
 * share bridge as that script would. Items are added through the API and read back, so their
 * server URLs can be compared with what the WebView loads.
 */
package com.mirevo.bw.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListView;

import com.mirevo.bw.b.api.UploadItemAPI;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.b.model.ShopItemListModel;
import com.mirevo.bw.b.model.ShopItemModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** The share panel, the shop preview from home and the item review from the items list. */
public class ShareTest extends AppTestBase {

	/** Plays the WebView: the page's script hands j-good-info to window.share on the bridge's thread. */
	private static void pageCallsShare(WebView web, String pageHtml) throws Exception {
		// The regex keeps only the value attribute of the j-good-info element; &amp; is undone
		// last, so an escaped entity such as &amp;quot; ends as &quot; and not as a quote.
		String value = pageHtml.replaceFirst("(?s).*id=\"j-good-info\" value=\"([^\"]*)\".*", "$1")
				.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		Object bridge = shadowOf(web).getJavascriptInterface("share");
		// The bridge is the app's own object, so it is reached by reflection; setAccessible lets
		// the call through even when its class is not public.
		Method m = bridge.getClass().getMethod("shareBegin", String.class);
		m.setAccessible(true);
		// A separate thread plays the bridge's own thread, and join waits until shareBegin has
		// returned.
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
		// Each test adds one item to a new shop, so the first item of the first day group is the
		// one just added, now carrying its item URL.
		return api.getShopItems(PublicData.app_cookie).get(0).getItemLists().get(0);
	}

	@Test
	public void shopPreviewFromHomeSharesAnItemPage() throws Exception {
		ShopInfoModel shop = savedLogin();
		ShopItemListModel item = addItem("连衣裙");
		start(StartActivity.class);
		click(next(MainActivity.class), R.id.main_btnShopPreview);
		ShopPreviewActivity a = next(ShopPreviewActivity.class);
		WebView web = a.findViewById(R.id.shoppreview_webview);
		String home = "http://" + shop.getDomain() + ".m.shop.example/";
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		// The item URL is cut at the slash that ends the home address, leaving its path, and the
		// home page must link to that path.
		assertTrue(get(home).contains(item.getItemUrl().substring(home.length() - 1)));

		WebViewClient client = shadowOf(web).getWebViewClient();
		View btnShare = a.findViewById(R.id.titlebar_btnRight);
		assertNotNull(btnShare.getBackground());
		// The share button is shown while an item page loads and hidden on the shop home.
		client.onPageStarted(web, home, null);
		assertEquals(View.GONE, btnShare.getVisibility());
		client.onPageStarted(web, item.getItemUrl(), null);
		assertEquals(View.VISIBLE, btnShare.getVisibility());
		btnShare.performClick();
		// The click only loads a javascript: URL naming shareBegin; the page's side is then played
		// by pageCallsShare.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.share.shareBegin("));

		pageCallsShare(web, get(item.getItemUrl()));
		shadowOf(dialog(string(R.string.share_to))).clickOnItem(0);
		assertEquals("分享成功", toast());
	}

	@Test
	public void itemPanelViewOpensTheReviewWhichSharesOnlyItsHost() throws Exception {
		savedLogin();
		ShopItemListModel item = addItem("衬衫");
		ItemsActivity items = start(ItemsActivity.class);
		itemPanel(items, AlertDialog.BUTTON_POSITIVE);
		ItemReviewActivity review = next(ItemReviewActivity.class);
		WebView web = review.findViewById(R.id.itemreview_webview);
		assertEquals(item.getItemUrl(), shadowOf(web).getLastLoadedUrl());
		assertEquals(item.getName(), text(review, R.id.titlebar_tvTitle));

		String page = get(item.getItemUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Dialogs are reset so that the null check below sees only what this share attempt shows.
		ShadowAlertDialog.reset();
		client.onPageStarted(web, "http://other.example/item/1", null);
		pageCallsShare(web, page);
		// The condition is always true, so the call just idles the main looper once; any dialog
		// the bridge posted would now be shown, and none is, because the page is at another host.
		waitFor(() -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		client.onPageStarted(web, item.getItemUrl(), null);
		review.findViewById(R.id.titlebar_btnRight).performClick();
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.share.shareBegin("));
		pageCallsShare(web, page);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Item 1 picks the second platform in the share list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("分享成功", toast());

		ShadowToast.reset(); // the grid image's own share sends the image shown
		// The items screen is still alive under the review, and tapping the grid image opens its
		// own share list directly.
		click(((GridView) ((ListView) items.findViewById(R.id.items_list)).getChildAt(1).findViewById(R.id.items_items_item)).getChildAt(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("分享成功", toast());
	}
}
