/*
 * Static helpers for checking the network, formatting dates, reading the app version, querying
 * device and screen values, hiding the keyboard and checking phone numbers. The methods share no
 * state except the compiled phone-number pattern.
 */
package com.mirevo.bw.library.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 常用方法
 */
public class FunctionHelper {
	/**
	 * Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more. A second digit of
	 * 2, or a 12th digit, fails.
	 */
	private static final Pattern PHONE_NO = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * 检查网络是否可用，不可用时提示用户
	 */
	public static boolean CheckNetworkOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both count as offline, and a toast is shown in
		// that case.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean online = info != null && info.isConnected();
		if (!online) {
			Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT)
					.show();
		}
		return online;
	}

	public static Date GetDateTime() {
		return new Date();
	}

	public static String DateToString(String format, Date date) {
		// Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
		// threads.
		return new SimpleDateFormat(format, Locale.CHINA).format(date);
	}

	/**
	 * @return 程序的版本名称，取不到时为空串
	 */
	public static String GetAppVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Returns an empty string, never null, when the package information or its versionName is
		// missing.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/**
	 * @return 程序的版本号，取不到时为 0
	 */
	public static int GetAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Returns 0 when the lookup fails, so any positive server version code counts as newer.
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Any lookup failure is logged and turned into null for the two callers above.
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static int dip2px(Resources resources, float dpValue) {
		float scale = resources.getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. At density 1.5, 80dp gives 120.5, which becomes
		// 120.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static void hideSoftInput(IBinder windowToken, Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing if either the service or the window token is null.
		if (imm != null && windowToken != null) {
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	/**
	 * 手机号码：1 开头的 11 位数字
	 */
	public static boolean isPhoneNo(String phoneNo) {
		return phoneNo != null && PHONE_NO.matcher(phoneNo).matches();
	}
}
