/*
 * Returns a new AppUpdate for the given Context on every call, so screens never share one.
 */
package com.mirevo.service.autoupdate;

import android.content.Context;

/**
 * 应用升级服务入口
 */
public class AppUpdateService {

	/**
	 * 为一个界面取得升级器；界面在 onResume/onPause 中调用其 callOnResume/callOnPause
	 */
	public static AppUpdate getAppUpdate(Context context) {
		return new AppUpdate(context);
	}
}
