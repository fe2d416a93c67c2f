/*
 * Signs in with a phone number and password. The input is checked on the main thread, then a
 * LoginTask calls AccountAPI and saves the returned cookie to preferences and PublicData. On
 * success it opens MainActivity and finishes, so back does not return here. The register button
 * opens UserRegActivity instead. Only one login task runs at a time.
 */
package com.mirevo.bw.b;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.bw.b.api.AccountAPI;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.library.controls.LoadingDialog;
import com.mirevo.bw.library.helper.FunctionHelper;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	private LoginActivity vThis = this;

	private EditText edtPhoneNo;
	private EditText edtPassword;
	private LoadingDialog loadingDialog;
	private LoginTask loginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		initView();
	}

	private void initView() {
		loadingDialog = new LoadingDialog(vThis);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText(R.string.title_activity_login);
		edtPhoneNo = (EditText) findViewById(R.id.login_edtPhoneNo);
		edtPassword = (EditText) findViewById(R.id.login_edtPassword);
		Button btnLogin = (Button) findViewById(R.id.login_btnLogin);
		Button btnReg = (Button) findViewById(R.id.login_btnReg);
		btnLogin.setOnClickListener(this);
		btnReg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btnLogin:
			login();
			break;
		case R.id.login_btnReg:
			startActivity(new Intent(vThis, UserRegActivity.class));
			break;
		}
	}

	private void login() {
		// The phone number is trimmed, but the password is not, so leading or trailing spaces
		// count as part of it.
		String phoneNo = edtPhoneNo.getText().toString().trim();
		String password = edtPassword.getText().toString();
		// Checks run in order, and the first failure shows its toast and focuses that field; e.g.
		// an empty phone number is reported before the password is checked.
		if (TextUtils.isEmpty(phoneNo)) {
			Toast.makeText(vThis, R.string.login_edtPhoneNo_empty, Toast.LENGTH_SHORT).show();
			edtPhoneNo.requestFocus();
		} else if (!FunctionHelper.isPhoneNo(phoneNo)) {
			Toast.makeText(vThis, R.string.login_edtPhoneNo_error, Toast.LENGTH_SHORT).show();
			edtPhoneNo.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(vThis, R.string.login_edtPassword_empty, Toast.LENGTH_SHORT).show();
			edtPassword.requestFocus();
		} else if (loginTask == null) {
			loginTask = new LoginTask(phoneNo, password);
			loginTask.execute((Void) null);
		}
	}

	/**
	 * 保存登录（或注册）后服务器返回的 Cookie：启动页读取的 "cookie"/"Cookie" 及 PublicData.app_cookie
	 */
	public static void saveCookie(Context context, String json) throws Exception {
		// getString throws when the JSON has no "cookie" value. The login task turns that into a
		// failure message.
		String cookie = new JSONObject(json).getString("cookie");
		SharedPreferences.Editor editor = context.getSharedPreferences("cookie", Context.MODE_PRIVATE).edit();
		editor.putString("Cookie", cookie);
		// commit writes to disk before returning, which is acceptable here because the login task
		// calls this from its background thread.
		editor.commit();
		// Set last, so the in-memory cookie changes only after the preference write has been made.
		PublicData.app_cookie = cookie;
	}

	private class LoginTask extends AsyncTask<Void, Void, String> {
		private String mPhoneNo;
		private String mPassword;

		public LoginTask(String phoneNo, String password) {
			mPhoneNo = phoneNo;
			mPassword = password;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				String json = AccountAPI.getInstance().userLogin(mPhoneNo, mPassword);
				// Saved in the background, so by the time onPostExecute sees "OK" the cookie is
				// already in place for MainActivity.
				saveCookie(vThis, json);
				return "OK";
			} catch (Exception ex) {
				Log.e(TAG, "登录发生异常");
				ex.printStackTrace();
				// "OK" marks success; any other text is shown to the user as the error.
				return ex.getMessage() == null ? "未知异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.start(getString(R.string.login_doLogin_loading));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loadingDialog.stop();
			// Cleared before the result is handled, so a failed attempt can be retried.
			loginTask = null;
			if (result.equals("OK")) {
				startActivity(new Intent(vThis, MainActivity.class));
				finish();
			} else {
				Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
			}
		}
	}
}
