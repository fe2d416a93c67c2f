package com.mirevo.bw.b.api;

import android.util.Log;

import com.mirevo.bw.b.model.VersionInfoModel;
import com.mirevo.bw.library.helper.GsonHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Cloud service calls: the login log and the latest app version.
 */
public class CloudAPI {
	private static final String TAG = "CloudAPI";

	// 单例模式
	private static CloudAPI instance = null;

	public static CloudAPI getInstance() {
		if (instance == null) {
			instance = new CloudAPI();
		}
		return instance;
	}

	/**
	 * @method loginLog() 发送登录日志
	 * @param userName
	 *            用户名
	 * @param osVersion
	 *            系统版本
	 * @param appVersion
	 *            程序版本
	 * @param deviceType
	 *            设备型号
	 * @return true 发送成功
	 * @throws Exception
	 */
	public boolean loginLog(String userName, String osVersion,
			String appVersion, String deviceType) throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("UserName", userName);
			params.put("OSVersion", osVersion);
			params.put("AppVersion", appVersion);
			params.put("DeviceType", deviceType);
			String json = HttpUtils.httpPost("cloud/loginlog", params);
			Log.i(TAG, "Json：" + json);
			return GsonHelper.jsonToObject(json, boolean.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"loginLog", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @method checkAppUpdate() 获取最新版程序信息
	 * @return 最新版本信息
	 * @throws Exception
	 */
	public VersionInfoModel checkAppUpdate() throws Exception {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("Platform", "android");
			String json = HttpUtils.httpPost("cloud/appversion", params);
			Log.i(TAG, "Json：" + json);
			return GsonHelper.jsonToObject(json, VersionInfoModel.class);
		} catch (Exception e) {
			Log.e(TAG, MessageFormat.format("{0}->{1}方法发生异常：{2}", TAG,
					"checkAppUpdate", e.getMessage()));
			e.printStackTrace();
			throw e;
		}
	}
}
