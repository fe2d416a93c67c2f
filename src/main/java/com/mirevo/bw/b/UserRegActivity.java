/*
 * Walks a new user through four registration panels: phone number, SMS code, user name and
 * password, then shop details. Each button checks its fields in onClick, then start runs a RegTask
 * for that step on a background thread behind a loading dialog. onPostExecute either shows the
 * next panel or shows the error text. Step 3 saves the login cookie through
 * LoginActivity.saveCookie, and step 4 sends PublicData.app_cookie. A shop result ends the flow in
 * MainActivity, and the intent's step extra picks the first panel shown.
 */
package com.mirevo.bw.b;

import android.content.Intent;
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
import com.mirevo.bw.b.api.ApiHelper;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.library.controls.LoadingDialog;
import com.mirevo.bw.library.helper.FunctionHelper;

/**
 * 注册：1 手机号，2 短信验证码，3 用户名和密码（注册后即登录），4 开通店铺。
 * Intent 的 "step" 为 4 时直接开通店铺。
 */
public class UserRegActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "UserRegActivity";
	/**
	 * Used as the Context inside RegTask, where this would mean the inner task object.
	 */
	private UserRegActivity vThis = this;

	/**
	 * Panels in step order: index i holds step i+1.
	 */
	private View[] stepViews;
	private TextView tvSmsKeyDesc;
	private EditText edtPhoneNo, edtSmsKey, edtUserName, edtPassword;
	private EditText edtShopName, edtDomain, edtTel, edtQQ;
	private LoadingDialog loadingDialog;
	/**
	 * Non-null while a server call runs; start uses it to ignore extra clicks, and onPostExecute
	 * clears it.
	 */
	private RegTask regTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_userreg);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		initView();
		// Defaults to step 1; a value outside 1 to 4 matches no index in showStep, so every panel
		// is hidden.
		showStep(getIntent().getIntExtra("step", 1));
	}

	private void initView() {
		loadingDialog = new LoadingDialog(vThis);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText(R.string.title_activity_userreg);
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

		// Order matters, because showStep(n) makes element n-1 visible.
		stepViews = new View[] { findViewById(R.id.userreg_firstView),
				findViewById(R.id.userreg_secondView),
				findViewById(R.id.userreg_thirdView),
				findViewById(R.id.userreg_fourthView) };
		tvSmsKeyDesc = (TextView) findViewById(R.id.userreg_tvSmsKeyDesc);
		edtPhoneNo = (EditText) findViewById(R.id.userreg_edtPhoneNo);
		edtSmsKey = (EditText) findViewById(R.id.userreg_edtSmsKey);
		edtUserName = (EditText) findViewById(R.id.userreg_edtUserName);
		edtPassword = (EditText) findViewById(R.id.userreg_edtPassword);
		edtShopName = (EditText) findViewById(R.id.userreg_edtShopName);
		edtDomain = (EditText) findViewById(R.id.userreg_edtDomain);
		edtTel = (EditText) findViewById(R.id.userreg_edtTel);
		edtQQ = (EditText) findViewById(R.id.userreg_edtQQ);
		int[] buttons = { R.id.userreg_btnNext1, R.id.userreg_btnGetSmsKey,
				R.id.userreg_btnNext2, R.id.userreg_btnNext3, R.id.userreg_btnUserReg };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
	}

	private void showStep(int step) {
		for (int i = 0; i < stepViews.length; i++) {
			// Exactly one panel stays visible for steps 1 to 4; e.g. step 2 shows index 1 and
			// hides 0, 2 and 3.
			stepViews[i].setVisibility(i == step - 1 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Trimmed, so input made only of spaces counts as empty.
	 */
	private String text(EditText edt) {
		return edt.getText().toString().trim();
	}

	/** 为空时提示并返回 true */
	private boolean isEmpty(EditText edt, int msgId) {
		if (TextUtils.isEmpty(text(edt))) {
			Toast.makeText(vThis, msgId, Toast.LENGTH_SHORT).show();
			edt.requestFocus();
			return true;
		}
		return false;
	}

	/** 手机号为空或格式不对时提示并返回 false */
	private boolean checkPhoneNo(EditText edt, int emptyId, int errorId) {
		// An empty field gets its own message before the format check, so only one toast appears.
		if (isEmpty(edt, emptyId)) {
			return false;
		}
		if (!FunctionHelper.isPhoneNo(text(edt))) {
			Toast.makeText(vThis, errorId, Toast.LENGTH_SHORT).show();
			edt.requestFocus();
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.userreg_btnNext1:
		// Both buttons run step 1, the code request, for the number currently in edtPhoneNo.
		case R.id.userreg_btnGetSmsKey:
			if (checkPhoneNo(edtPhoneNo, R.string.userreg_edtPhoneNo_empty,
					R.string.userreg_edtPhoneNo_error)) {
				start(1, R.string.userreg_getSmsKey_loading);
			}
			break;
		case R.id.userreg_btnNext2:
			if (!isEmpty(edtSmsKey, R.string.userreg_edtSmsKey_empty)) {
				start(2, R.string.userreg_validate_loading);
			}
			break;
		case R.id.userreg_btnNext3:
			if (!isEmpty(edtUserName, R.string.userreg_edtUserName_empty)
					&& !isEmpty(edtPassword, R.string.userreg_edtPwd_empty)) {
				start(3, R.string.userreg_registUser_loading);
			}
			break;
		case R.id.userreg_btnUserReg:
			// The checks run in order and stop at the first failure, so one toast shows and that
			// field gets focus; the phone number must also pass the format check.
			if (!isEmpty(edtShopName, R.string.userreg_edtShopName_empty)
					&& !isEmpty(edtDomain, R.string.userreg_edtDomain_empty)
					&& checkPhoneNo(edtTel, R.string.userreg_edtTel_empty,
							R.string.userreg_edtTel_error)
					&& !isEmpty(edtQQ, R.string.userreg_edtQQ_empty)) {
				start(4, R.string.userreg_registShop_loading);
			}
			break;
		}
	}

	private void start(int step, int loadingId) {
		// Only one task runs at a time; a click during a call is dropped, not queued.
		if (regTask != null) {
			return;
		}
		loadingDialog.start(getString(loadingId));
		regTask = new RegTask(step);
		regTask.execute((Void) null);
	}

	/** 执行第 step 步的服务器调用 */
	private class RegTask extends AsyncTask<Void, Void, Object> {
		private int mStep;
		/**
		 * Field initialisers run in the constructor, which start calls on the UI thread, so the
		 * phone number and code are captured as they were at the click.
		 */
		private String phoneNo = text(edtPhoneNo);
		private String smsKey = text(edtSmsKey);

		public RegTask(int step) {
			mStep = step;
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				AccountAPI api = AccountAPI.getInstance();
				switch (mStep) {
				case 1:
					api.getMobileVerifyCode(phoneNo, 1);
					break;
				case 2:
					api.checkMobileVerifyCode(phoneNo, smsKey);
					break;
				case 3:
					// The password is sent untrimmed, unlike the other fields, so spaces around it
					// stay part of it; the reply is handed to LoginActivity.saveCookie.
					String json = api.registerUser(phoneNo, text(edtUserName),
							edtPassword.getText().toString(), smsKey);
					LoginActivity.saveCookie(vThis, json);
					break;
				case 4:
					// Only step 4 returns a non-String result, and it sends the cookie held in
					// PublicData.app_cookie.
					return api.registerShop(text(edtShopName), text(edtDomain),
							text(edtTel), text(edtQQ), PublicData.app_cookie);
				}
				// Steps 1 to 3 report success as the string OK, which onPostExecute tells apart
				// from error messages.
				return "OK";
			} catch (Exception ex) {
				Log.e(TAG, "注册第" + mStep + "步发生异常");
				ex.printStackTrace();
				// Failures come back as message text so the exception never leaves the background
				// thread; a null message becomes a fixed fallback text.
				return ex.getMessage() == null ? "未知异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			loadingDialog.stop();
			// Cleared before handling the result, so a retry after an error can start a new task.
			regTask = null;
			// A ShopInfoModel means step 4 succeeded: it becomes the current shop, MainActivity is
			// opened with screens above it cleared, and this screen closes.
			if (result instanceof ShopInfoModel) {
				PublicData.mShopInfo = (ShopInfoModel) result;
				Intent intent = new Intent(vThis, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else if (!result.equals("OK")) {
				Toast.makeText(vThis, result.toString(), Toast.LENGTH_LONG).show();
				ApiHelper.checkResult(result, vThis);
			} else if (mStep == 1) {
				Toast.makeText(vThis, R.string.userreg_getSmsKey_success, Toast.LENGTH_SHORT).show();
				tvSmsKeyDesc.setText(getString(R.string.userreg_tvSmsKeyDesc_text, phoneNo));
				showStep(2);
			} else {
				if (mStep == 3) {
					Toast.makeText(vThis, R.string.userreg_registUser_success, Toast.LENGTH_SHORT).show();
				}
				// Steps 2 and 3 move on to the next panel, and step 3 also confirms that the
				// account was created.
				showStep(mStep + 1);
			}
		}
	}
}
