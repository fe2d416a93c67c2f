package com.mirevo.bw.b;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.mirevo.bw.b.api.AccountAPI;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.library.helper.FunctionHelper;
import com.mirevo.bw.library.helper.GsonHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

/**
 * Base of the tests that reach the back end: starts the stub server (stubs/server) once, points the
 * JVM's http and https proxies at it and trusts its certificate, and before each test empties its
 * state and the app's PublicData.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected static StubServer server;
	private static int mobiles;

	protected static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			int code = FunctionHelper.GetAppVersionCode(RuntimeEnvironment.getApplication()) + 1;
			File apk = File.createTempFile("bw_b", ".apk");
			apk.deleteOnExit();
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.close();
			server = StubServer.start(0, code, apk);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("http.nonProxyHosts", "");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
		server.reset();
		PublicData.app_cookie = "";
		PublicData.mShopInfo = new ShopInfoModel();
		PublicData.shop_bg = "";
	}

	/** Lets the screens' background tasks end within their own test, so none posts its result into the next one. */
	@After
	public void finishBackgroundTasks() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new phone number for each call. */
	protected static String newMobile() {
		return String.format("139%08d", ++mobiles);
	}

	/** Registers a user with the SMS code the server sent; returns the session cookie. */
	protected static String registerUser(String mobile, String password) throws Exception {
		AccountAPI api = AccountAPI.getInstance();
		api.getMobileVerifyCode(mobile, 1);
		String json = api.registerUser(mobile, "用户" + mobile.substring(7), password,
				server.lastSmsCode(mobile));
		return (String) GsonHelper.jsonToObject(json, Map.class).get("cookie");
	}

	/** Registers and logs in a user with a shop: sets PublicData.app_cookie and mShopInfo. */
	protected static ShopInfoModel loginWithShop() throws Exception {
		String mobile = newMobile();
		String cookie = registerUser(mobile, "123456");
		ShopInfoModel shop = AccountAPI.getInstance().registerShop("小店" + mobile.substring(7),
				"shop" + mobile.substring(7), mobile, "10000", cookie);
		PublicData.app_cookie = cookie;
		PublicData.mShopInfo = shop;
		return shop;
	}

	/** Runs the main looper (AsyncTask results, posted work) until condition holds; fails after 10 s. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within 10 s");
			}
			Thread.sleep(20);
		}
	}
}
