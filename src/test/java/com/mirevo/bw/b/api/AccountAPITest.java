package com.mirevo.bw.b.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mirevo.bw.b.ServerTestBase;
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
