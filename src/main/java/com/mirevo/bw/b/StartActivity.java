/*
 * Splash screen that picks the first real screen. onCreate starts a background thread that waits
 * 500 ms and then reads two preference files. Without the "IsUsed" flag it goes to the guide. With
 * a saved non-blank cookie it stores the trimmed cookie in PublicData and goes to the main screen.
 * Otherwise it goes to login. The choice is sent as a message to myHandler so the screen switch
 * runs on the UI thread, and each target finishes this activity.
 */
package com.mirevo.bw.b;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.library.helper.FunctionHelper;

public class StartActivity extends Activity {

	private static final String TAG = "StartActivity";

	private static final int STATE_GUIDE = 1;
	private static final int STATE_LOGIN = 2;
	private static final int STATE_MAIN = 3;

	private SharedPreferences mSP_first;
	private SharedPreferences mSP_currentCookie;

	private StartActivity activity = this;

	// 用于设置异步线程的逻辑（子线程中不允许更新控件）
	private Runnable myRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// The sleep runs on the background thread, so the splash stays drawn without
				// blocking the UI. If the thread is interrupted here, forward is skipped and no
				// message is sent.
				Thread.sleep(500);
				forward(); //完成启动页面的跳转
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	// 用于设置ui的handler（通过sendMessage，让Handler在UI线程中更新控件）
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Back during the splash closed it: nothing opens.
			if (isFinishing()) {
				return;
			}

			switch (msg.what) {
			case STATE_GUIDE:
				toGuide();// 跳转至引导界面。
				break;
			case STATE_LOGIN:
				toLogin();// 跳转至登录界面
				break;
			case STATE_MAIN:
				autoLogin();// 跳转至主菜单界面。
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		// Mode 0 is MODE_PRIVATE.
		mSP_first = activity.getSharedPreferences("app", 0);
		mSP_currentCookie = activity.getSharedPreferences("cookie", 0);

		Thread loadThread = new Thread(myRunnable);
		loadThread.start();
	}

	private void forward() {
		int state;
		// 判断是否是第一次使用
		boolean isUsed = mSP_first.getBoolean("IsUsed", false);
		if (!isUsed) {
			Log.i(TAG, "进入引导界面");
			state = STATE_GUIDE;
		} else {			
			// The default "" makes a missing cookie count as blank, and a whitespace-only cookie
			// is blank after trimming. Both lead to login.
			String cookie = mSP_currentCookie.getString("Cookie", "");
			if (!TextUtils.isEmpty(cookie.trim())) {
				PublicData.app_cookie = cookie.trim();				
				Log.i(TAG, "已读取Cookie");
				state = STATE_MAIN;
			} else {
				Log.i(TAG, "进入登录界面");
				state = STATE_LOGIN;
			}
		}

		// Each state is sent as a message whose what equals that state's constant, which
		// handleMessage matches against the same constants.
		switch (state) {
		case STATE_GUIDE:
			myHandler.obtainMessage(STATE_GUIDE).sendToTarget();
			break;
		case STATE_MAIN:
			myHandler.obtainMessage(STATE_MAIN).sendToTarget();
			break;
		case STATE_LOGIN:
			myHandler.obtainMessage(STATE_LOGIN).sendToTarget();
			break;
		}
	}

	private void toGuide() {
		// The flag is written only when the guide is chosen, so the guide appears on the first
		// launch alone. The launch time is stored beside it under "Time", and commit writes both
		// before navigating.
		SharedPreferences.Editor editor = mSP_first.edit();
		editor.putBoolean("IsUsed", true);
		editor.putString("Time", FunctionHelper.DateToString(
				"yyyy-MM-dd HH:mm:ss", FunctionHelper.GetDateTime()));
		editor.commit();
		toOtherActivity(GuideActivity.class);
	}

	private void toLogin() {
		toOtherActivity(LoginActivity.class);
	}

	private void autoLogin() {	
		toOtherActivity(MainActivity.class);
	}

	/** 跳转至某Activity **/
	private void toOtherActivity(Class<?> firstClass) {
		Intent intent = new Intent(activity, firstClass);
		startActivity(intent);
		// finish removes the splash from the back stack, so Back from the target screen does not
		// return here.
		finish();
	}

}
