package com.mirevo.bw.b.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirevo.bw.b.ServerTestBase;
import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.library.helper.GsonHelper;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.Callable;

public class AccountAPITest extends ServerTestBase {
	private final AccountAPI api = AccountAPI.getInstance();

	private static String refused(Callable<?> call) {
		try {
			call.call();
		} catch (Exception e) {
			return e.getMessage();
		}
		fail("not refused");
		return null;
	}

	private String login(String mobile, String pwd) throws Exception {
		return (String) GsonHelper.jsonToObject(api.userLogin(mobile, pwd), Map.class).get("cookie");
	}

	@Test
	public void registersUserLogsInAndOpensShop() throws Exception {
		String mobile = newMobile();
		api.getMobileVerifyCode(mobile, 1);
		String code = server.lastSmsCode(mobile);
		api.checkMobileVerifyCode(mobile, code);
		api.registerUser(mobile, "张三", "secret", code);
		String cookie = login(mobile, "secret");

		ShopInfoModel shop = api.registerShop("张三的店", "zhangsan", "020-1234567", "12345", cookie);
		ShopInfoModel read = ShopSetAPI.getInstance().getShopInfo(cookie);
		assertEquals(shop.getShopID(), read.getShopID());
		assertEquals("张三", read.getUserName());
		assertEquals("张三的店", read.getName());
		assertEquals("zhangsan", read.getDomain());
		assertEquals("12345", read.getQQ());
	}

	@Test
	public void refusesWrongCodeWrongPasswordAndMissingLogin() throws Exception {
		final String mobile = newMobile();
		api.getMobileVerifyCode(mobile, 1);
		final String wrong = server.lastSmsCode(mobile).equals("000000") ? "111111" : "000000";
		assertEquals("验证码错误", refused(() -> api.checkMobileVerifyCode(mobile, wrong)));
		assertEquals("验证码错误", refused(() -> api.registerUser(mobile, "李四", "pw", wrong)));

		final String cookie = registerUser(mobile, "right");
		assertEquals("手机号或密码错误", refused(() -> api.userLogin(mobile, "wrong")));
		assertTrue(refused(() -> ShopSetAPI.getInstance().getShopInfo("")).startsWith("401"));
		assertTrue(refused(() -> ShopSetAPI.getInstance().getShopInfo("sid=unknown")).startsWith("401"));
		assertTrue(refused(() -> ShopSetAPI.getInstance().getShopInfo(cookie)).startsWith("not_registered"));
	}

	@Test
	public void updatePwdAndResetPassword() throws Exception {
		String mobile = newMobile();
		String cookie = registerUser(mobile, "old");
		assertEquals("原密码错误", api.updatePwd(cookie, "bad", "new"));
		assertEquals("修改成功", api.updatePwd(cookie, "old", "new"));
		login(mobile, "new");

		api.getMobileVerifyCode(mobile, 2);
		api.resetPassword(mobile, "reset", server.lastSmsCode(mobile));
		login(mobile, "reset");
		assertEquals("手机号或密码错误", refused(() -> api.userLogin(mobile, "new")));
	}
}
