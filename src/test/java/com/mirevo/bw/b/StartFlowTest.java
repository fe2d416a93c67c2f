/*
 * Walks a new user through the first screens: the first start and the guide, starts with a missing
 * or rejected cookie, login checks, and user and then shop registration. The IsUsed flag in the
 * "app" preferences and the Cookie in "cookie" decide where StartActivity goes. Users are
 * registered on the server under fresh numbers from newMobile.
 */
package com.mirevo.bw.b;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.mirevo.bw.b.model.PublicData;

import org.junit.Test;

/** Start, guide, login, user and shop registration, as a new user goes through them. */
public class StartFlowTest extends AppTestBase {

	@Test
	public void firstStartShowsGuideWhoseLastPageOpensLogin() throws Exception {
		// With no IsUsed flag saved, the start opens the guide and records the flag and a time.
		start(StartActivity.class);
		GuideActivity guide = next(GuideActivity.class);
		assertTrue(prefs("app").getBoolean("IsUsed", false));
		assertFalse(prefs("app").getString("Time", "").isEmpty());
		ViewPager pager = guide.findViewById(R.id.guide_viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		// Forward opens login from the last page, index 1 of 2, and the guide finishes.
		pager.setCurrentItem(1);
		click(guide, R.id.guide_btnForward);
		next(LoginActivity.class);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void startWithoutCookieOpensLoginAndAnExpiredCookieLeavesHomeForLogin() throws Exception {
		// With the guide marked as seen and no cookie, the start opens login.
		prefs("app").edit().putBoolean("IsUsed", true).commit();
		start(StartActivity.class);
		next(LoginActivity.class);

		// A saved cookie is enough for the start to open home, even one the server rejects; home
		// then shows the network status, toasts the 401 and hands over to login.
		prefs("cookie").edit().putString("Cookie", "sid=expired").commit();
		start(StartActivity.class);
		MainActivity main = next(MainActivity.class);
		assertEquals("sid=expired", PublicData.app_cookie);
		next(LoginActivity.class);
		assertTrue(main.isFinishing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tvNetStatus).getVisibility());
		assertTrue(toast().startsWith("401"));
	}

	@Test
	public void loginRefusesEmptyMalformedPhoneAndWrongPasswordThenOpensHome() throws Exception {
		String mobile = newMobile();
		registerUser(mobile, "123456");
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_btnLogin);
		assertEquals(string(R.string.login_edtPhoneNo_empty), toast());
		// Seven digits are refused as a malformed number before any request; the wrong password
		// then reaches the server, its message is toasted, and no cookie is kept.
		type(login, R.id.login_edtPhoneNo, "1390000");
		click(login, R.id.login_btnLogin);
		assertEquals(string(R.string.login_edtPhoneNo_error), toast());
		type(login, R.id.login_edtPhoneNo, mobile);
		type(login, R.id.login_edtPassword, "654321");
		click(login, R.id.login_btnLogin);
		waitFor(() -> "手机号或密码错误".equals(toast()));
		assertEquals("", PublicData.app_cookie);

		type(login, R.id.login_edtPassword, "123456");
		click(login, R.id.login_btnLogin);
		next(MainActivity.class);
		// A successful login sets the cookie and saves the same value under Cookie, which the next
		// start reads.
		assertFalse(PublicData.app_cookie.isEmpty());
		assertEquals(PublicData.app_cookie, prefs("cookie").getString("Cookie", ""));
	}

	@Test
	public void newUserRegistersAndHomeOffersTheShopRegistration() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_btnReg);
		UserRegActivity reg = next(UserRegActivity.class);
		String mobile = newMobile();
		type(reg, R.id.userreg_edtPhoneNo, mobile);
		click(reg, R.id.userreg_btnNext1);
		waitFor(() -> shown(reg, R.id.userreg_secondView));
		// A code the server did not send is refused, and the screen stays on the second step; the
		// code read back with lastSmsCode moves on.
		type(reg, R.id.userreg_edtSmsKey, "000000");
		click(reg, R.id.userreg_btnNext2);
		waitFor(() -> "验证码错误".equals(toast()));
		assertTrue(shown(reg, R.id.userreg_secondView));
		type(reg, R.id.userreg_edtSmsKey, server.lastSmsCode(mobile));
		click(reg, R.id.userreg_btnNext2);
		waitFor(() -> shown(reg, R.id.userreg_thirdView));
		type(reg, R.id.userreg_edtUserName, "新用户");
		type(reg, R.id.userreg_edtPassword, "123456");
		click(reg, R.id.userreg_btnNext3);
		// Finishing the user step shows the shop step and saves the new cookie, as login does.
		waitFor(() -> shown(reg, R.id.userreg_fourthView));
		String cookie = prefs("cookie").getString("Cookie", "");
		assertNotEquals("", cookie);
		assertEquals(cookie, PublicData.app_cookie);

		// the next start goes home, which finds no shop: its buttons warn, and it offers registration
		prefs("app").edit().putBoolean("IsUsed", true).commit();
		start(StartActivity.class);
		MainActivity main = next(MainActivity.class);
		// Home finds no shop and offers registration; after that offer, the item-list button shows
		// the no-shop warning, and a UserRegActivity opened at its shop step is expected.
		press(dialog(string(R.string.main_shopInfo_noresiger)), BUTTON_POSITIVE);
		click(main.findViewById(R.id.main_btnItemList));
		dialog(string(R.string.main_shopInfo_null));
		UserRegActivity shopReg = next(UserRegActivity.class);
		assertTrue(shown(shopReg, R.id.userreg_fourthView));
		type(shopReg, R.id.userreg_edtShopName, "新店");
		type(shopReg, R.id.userreg_edtDomain, "newshop" + mobile.substring(7));
		// A four-digit telephone is refused; with the registration number and a QQ, the shop
		// registers and home reopens with it as the current shop.
		type(shopReg, R.id.userreg_edtTel, "1390");
		click(shopReg, R.id.userreg_btnUserReg);
		assertEquals(string(R.string.userreg_edtTel_error), toast());
		type(shopReg, R.id.userreg_edtTel, mobile);
		type(shopReg, R.id.userreg_edtQQ, "10001");
		click(shopReg, R.id.userreg_btnUserReg);
		next(MainActivity.class);
		assertEquals("新店", PublicData.mShopInfo.getName());
		assertNotEquals(0, PublicData.mShopInfo.getShopID());
	}
}
