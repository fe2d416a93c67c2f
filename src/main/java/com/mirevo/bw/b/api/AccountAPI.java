package com.mirevo.bw.b.api;

import android.util.Log;

import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.library.helper.GsonHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Account and shop-registration calls. Each method posts form fields through HttpUtils, logs the
 * raw reply, and on error logs then rethrows the same exception to the caller.
 */
public class AccountAPI {
	private static final String TAG = "UserAccountAPI";
	
	//单例模式
	private static AccountAPI instance = null;
	/**
	 * Instance is created lazily on the first call and reused afterwards.
	 */
	public static AccountAPI getInstance() {
		if (instance == null) {
			instance = new AccountAPI();
		}
		return instance;
	}

	/**
	 * @method userLogin() 用户登陆
	 * @param phoneNo
	 *            手机号
	 * @param pwd
	 *            密码
	 * @return 登录后服务器返回的 Json
	 * @throws Exception
	 */
	public String userLogin(String phoneNo, String pwd) throws Exception {
		// Login sends no cookie and returns the raw JSON for the caller to parse.
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("account", phoneNo);
			params.put("password", pwd);
			// 用户登陆
			String msg = HttpUtils.httpPost("user/nhuser/login", params);
			Log.i(TAG, "Json：" + msg);
			return msg;
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG, "userLogin",
					e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method getMobileVerifyCode() 获取手机验证码接口
	 * @param phoneNo
	 *            手机号码
	 * @param type
	 *            用于方式:1是注册发送手机验证码，2是忘记密码发送手机验证码
	 * @return 服务器返回的 Json
	 * @throws Exception
	 */
	public String getMobileVerifyCode(String phoneNo, int type)
			throws Exception {
		try {
			// A type other than 1 or 2 leaves usefor empty, and the request is still sent.
			String usefor = "";
			switch (type) {
			case 1:
				usefor = "register";
				break;
			case 2:
				usefor = "findpassword";
				break;
			}
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", phoneNo);
			params.put("usefor", usefor);
			// 获取手机验证码
			String msg = HttpUtils.httpPost("user/nhuser/getmobileverifycode",
					params);
			Log.i(TAG, "Json：" + msg);
			return msg;
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"getMobileVerifyCode", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method checkMobileVerifyCode() 检查短信验证码接口
	 * @param phoneNo
	 *            手机号码
	 * @param verifyCode
	 *            验证码
	 * @return 检查短信验证码接口后服务器返回的 Json
	 * @throws Exception
	 */
	public String checkMobileVerifyCode(String phoneNo, String verifyCode)
			throws Exception {
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", phoneNo);
			// The code is sent under key "code", the same key resetPassword and registerUser use.
			params.put("code", verifyCode);
			// 检查短信验证码接口
			String msg = HttpUtils.httpPost(
					"user/nhuser/checkmobileverifycode", params);
			Log.i(TAG, "Json：" + msg);
			return msg;
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"checkMobileVerifyCode", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method resetPassword() 重置密码接口
	 * @param phoneNo
	 *            手机号码
	 * @param pwd
	 *            新密码
	 * @param smsKey
	 *            手机验证码
	 * @return 重置密码接口后服务器返回的 Json
	 * @throws Exception
	 */
	public String resetPassword(String phoneNo, String pwd, String smsKey)
			throws Exception {
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", phoneNo);
			params.put("password", pwd);
			params.put("code", smsKey);

			// 重置密码接口
			String msg = HttpUtils.httpPost("user/nhuser/resetpassword", params);
			Log.i(TAG, "Json：" + msg);
			return msg;
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"resetPassword", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Unlike the calls above, this needs the session cookie. The reply is parsed as an int and
	 * turned into text by HttpUtils.returnDataToString rather than returned as raw JSON.
	 */
	public String updatePwd(String cookie, String oldPwd, String newPwd)
			throws Exception {

		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("OldPwd", oldPwd);
			params.put("NewPwd", newPwd);

			// 获取更新结果
			String json = HttpUtils.httpPost("UpdatePwd", params, cookie);
			Log.i(TAG, "Json：" + json);
			// 解析Json
			int r = GsonHelper.jsonToObject(json, int.class);
			return HttpUtils.returnDataToString(r);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"updatePwd", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method registerUser() 注册新用户接口
	 * @param phoneNo
	 *            手机号码
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @param code
	 *            验证码
	 * @return 服务器返回的 Json
	 * @throws Exception
	 */
	public String registerUser(String phoneNo, String username, String password,
			String code) throws Exception {
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", phoneNo);
			params.put("userName", username);
			params.put("password", password);
			params.put("code", code);
			// 注册用户接口
			String msg = HttpUtils.httpPost("user/nhuser/register", params);
			Log.i(TAG, "Json：" + msg);
			return msg;
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"registerUser", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method registerShop() 提交店铺注册接口
	 * @param name
	 *            名称
	 * @param domain
	 *            域名
	 * @param tel
	 *            电话
	 * @param QQ
	 *            QQ
	 * @return 服务器返回的店铺信息
	 * @throws Exception
	 */
	public ShopInfoModel registerShop(String name, String domain,
			String tel, String QQ, String cookie) throws Exception {
		// Requires the logged-in user's cookie. The tel argument is sent under key "mobile" and QQ
		// under "qq". The reply is parsed into a ShopInfoModel.
		try {
			// 参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", name);
			params.put("domain", domain);
			params.put("mobile", tel);
			params.put("qq", QQ);
			// 提交店铺注册接口
			String json = HttpUtils.httpPost("shop/shop/register", params,
					cookie);
			Log.i(TAG, "Json：" + json);
			//解析Json
			ShopInfoModel shopInfoModel = GsonHelper.jsonToObject(json, ShopInfoModel.class);
			
			return shopInfoModel;
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"registerShop", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}
}
