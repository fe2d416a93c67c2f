/*
 * Shop profile screen that loads the shop's details from the server into text fields and lets the
 * user edit and save them. A READONLY/EDIT mode decides what the title-bar buttons mean and which
 * fields accept focus. LoadDataTask fetches the data and stores it in PublicData.mShopInfo, which
 * later serves as the baseline for cancelling an edit and as the source of the logo when saving.
 * SaveDataTask sends the edited values and, on success, copies them into PublicData.mShopInfo and
 * returns to read-only mode. Both tasks share loadingDialog and signal failure with message
 * strings, sending 401 and not_registered replies to ApiHelper.checkResult.
 */
package com.mirevo.bw.b;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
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

import com.mirevo.bw.b.api.ApiHelper;
import com.mirevo.bw.b.api.ShopSetAPI;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.library.controls.LoadingDialog;
import com.mirevo.bw.library.helper.FunctionHelper;

public class ShopDataActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ShopDataActivity";

    private ShopDataActivity vThis = ShopDataActivity.this;

    private enum EditMode {
        READONLY,
        EDIT
    }

    /**
     * The screen starts read-only; only onClick, onBackPressed and a successful save change this
     * value, and each change is followed by changeMode.
     */
    private EditMode mEditMode = EditMode.READONLY;

    private TextView tvTitle;
    private Button btnLeft, btnRight;
    private EditText edtDomain, edtName, edtQQ, edtTel, edtAddress;

    private LoadingDialog loadingDialog;
    /**
     * Each task field is reset to null in its onPostExecute, so at onDestroy only tasks still
     * running are non-null when passed to release.
     */
    private LoadDataTask loadDataTask;
    private SaveDataTask saveDataTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shopdata);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
        this.initView();
        this.loadData();
    }

    @Override
    protected void onDestroy() {
        release(loadingDialog, loadDataTask, saveDataTask);
        super.onDestroy();
    }

    private void initView() {
        loadingDialog = new LoadingDialog(vThis);
        tvTitle = (TextView) this.findViewById(R.id.titlebar_tvTitle);
        btnLeft = (Button) this.findViewById(R.id.titlebar_btnLeft);
        btnRight = (Button) this.findViewById(R.id.titlebar_btnRight);
        tvTitle.setText(R.string.title_activity_shopdata);
        btnLeft.setText(R.string.titlebar_btnBack);
        btnRight.setText(R.string.titlebar_btnEdit);
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);

        edtDomain = (EditText) this.findViewById(R.id.shopdata_edtDomain);
        edtName = (EditText) this.findViewById(R.id.shopdata_edtName);
        edtQQ = (EditText) this.findViewById(R.id.shopdata_edtQQ);
        edtTel = (EditText) this.findViewById(R.id.shopdata_edtTel);
        edtAddress = (EditText) this.findViewById(R.id.shopdata_edtAddress);

        changeMode(mEditMode);
    }

    private void changeMode(EditMode editMode) {
        boolean isEdit = (editMode == EditMode.EDIT);
        btnLeft.setText(isEdit ? R.string.titlebar_btnCancel : R.string.titlebar_btnBack);
        // The back arrow icon appears only in read-only mode. Its bounds must be set by hand
        // because setCompoundDrawables draws a drawable only at the bounds it already has.
        Drawable leftDrawable = isEdit ? null : getResources().getDrawable(R.drawable.back);
        if (leftDrawable != null) {
            leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
        }
        btnLeft.setCompoundDrawables(leftDrawable, null, null, null);
        btnRight.setText(isEdit ? R.string.titlebar_btnSave : R.string.titlebar_btnEdit);

        // The domain is never editable in either mode; only name, QQ, phone and address follow
        // isEdit.
        edtDomain.setFocusable(false);
        edtDomain.setFocusableInTouchMode(false);
        edtName.setFocusable(isEdit);
        edtName.setFocusableInTouchMode(isEdit);
        edtQQ.setFocusable(isEdit);
        edtQQ.setFocusableInTouchMode(isEdit);
        edtTel.setFocusable(isEdit);
        edtTel.setFocusableInTouchMode(isEdit);
        edtAddress.setFocusable(isEdit);
        edtAddress.setFocusableInTouchMode(isEdit);

        if (isEdit) {
            edtName.requestFocus();
        }
    }

    private void loadData() {
        loadDataTask = new LoadDataTask();
        loadDataTask.execute((Void) null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btnLeft:
                this.onBackPressed();
                break;
            case R.id.titlebar_btnRight:
                // The right button has two meanings: in read-only mode it enters edit mode, and in
                // edit mode it saves.
                if (mEditMode == EditMode.READONLY) {
                    mEditMode = EditMode.EDIT;
                    changeMode(mEditMode);
                } else {
                    this.saveShopInfo();
                }
                break;
        }
    }

    private void saveShopInfo() {
        // Validation runs first, so the network check and the confirmation dialog are reached only
        // with complete input; the negative button, not the positive one, starts SaveDataTask.
        if (this.validateInput() && FunctionHelper.CheckNetworkOnline(vThis)) {
            AlertDialog dialog = new AlertDialog.Builder(vThis)
                    .setTitle(R.string.dialog_title)
                    .setMessage(R.string.shopdata_save_confirm)
                    .setPositiveButton("取消", null)
                    .setNegativeButton("保存修改", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveDataTask = new SaveDataTask();
                            saveDataTask.execute((Void) null);
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    /**
     * Checks in a fixed order (name, QQ, phone presence, phone format), toasting and focusing the
     * first failing field. Only when all four pass does it return true; the address may be empty.
     */
    private boolean validateInput() {
        String shopName = edtName.getText().toString().trim();
        if (TextUtils.isEmpty(shopName)) {
            Toast.makeText(vThis, R.string.shopdata_edtName_empty, Toast.LENGTH_SHORT).show();
            edtName.requestFocus();
        } else {
            String qq = edtQQ.getText().toString().trim();
            if (TextUtils.isEmpty(qq)) {
                Toast.makeText(vThis, R.string.shopdata_edtQQ_empty, Toast.LENGTH_SHORT).show();
                edtQQ.requestFocus();
            } else {
                String tel = edtTel.getText().toString().trim();
                if (TextUtils.isEmpty(tel)) {
                    Toast.makeText(vThis, R.string.shopdata_edtTel_empty, Toast.LENGTH_SHORT).show();
                    edtTel.requestFocus();
                } else {
                    if (!FunctionHelper.isPhoneNo(tel)) {
                        Toast.makeText(vThis, R.string.shopdata_edtTel_error, Toast.LENGTH_SHORT).show();
                        edtTel.requestFocus();
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Cancelling an edit restores the four editable fields from PublicData.mShopInfo, the last
        // loaded or saved copy, so unsaved typing is discarded; outside edit mode the normal back
        // action leaves the screen.
        if (mEditMode == EditMode.EDIT) {
            mEditMode = EditMode.READONLY;
            changeMode(mEditMode);

            String name = PublicData.mShopInfo.getName();
            String qq = PublicData.mShopInfo.getQQ();
            String tel = PublicData.mShopInfo.getMobile();
            String address = PublicData.mShopInfo.getAddressStreet();

            edtName.setText(name);
            edtQQ.setText(qq);
            edtTel.setText(tel);
            edtAddress.setText(address);
        } else {
            super.onBackPressed();
        }
    }

    private class LoadDataTask extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... params) {
            Object result = null;
            try {
                result = ShopSetAPI.getInstance().getShopInfo(PublicData.app_cookie);
                if (result == null) {
                    result = "无法获取店铺资料";
                }
            } catch (Exception ex) {
                Log.e(TAG, "获取店铺资料失败");
                ex.printStackTrace();
                // The task returns either a ShopInfoModel or a String message; a null reply
                // becomes a fixed failure text, and a message-less exception becomes an
                // unknown-error text.
                result = ex.getMessage() == null ? "未知异常" : ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.start(getString(R.string.shopdata_getShopInfo_loading));
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            loadingDialog.stop();
            loadDataTask = null;
            if (result instanceof ShopInfoModel) {
                ShopInfoModel shopInfo = (ShopInfoModel) result;
                edtDomain.setText(shopInfo.getDomain());
                edtName.setText(shopInfo.getName());
                edtQQ.setText(shopInfo.getQQ());
                edtTel.setText(shopInfo.getMobile());
                edtAddress.setText(shopInfo.getAddressStreet());
                // Storing the loaded model makes it the baseline that onBackPressed restores and
                // that SaveDataTask takes the logo from.
                PublicData.mShopInfo = shopInfo;
            } else if (result.toString().startsWith("401") || result.toString().startsWith("not_registered")) {
                Toast.makeText(vThis, result.toString(), Toast.LENGTH_LONG).show();
                ApiHelper.checkResult(result, vThis);
            } else {
                Toast.makeText(vThis, result.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class SaveDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {
                String name = edtName.getText().toString().trim();
                String qq = edtQQ.getText().toString().trim();
                String tel = edtTel.getText().toString().trim();
                String address = edtAddress.getText().toString().trim();

                // A new model is sent carrying the four edited fields plus the logo copied from
                // the loaded shop; the domain is not set on it.
                ShopInfoModel shopInfo = new ShopInfoModel();
                shopInfo.setName(name);
                shopInfo.setQQ(qq);
                shopInfo.setMobile(tel);
                shopInfo.setAddressStreet(address);
                shopInfo.setLogo(PublicData.mShopInfo.getLogo());
                boolean success = ShopSetAPI.getInstance().updateShopInfo(shopInfo, PublicData.app_cookie);
                // A false reply from updateShopInfo becomes a fixed failure text, which
                // onPostExecute shows as a toast.
                result = success ? "OK" : "店铺资料保存失败";

            } catch (Exception ex) {
                Log.e(TAG, "获取店铺资料失败");
                ex.printStackTrace();
                result = ex.getMessage() == null ? "未知异常" : ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.start(getString(R.string.shopdata_saveShopInfo_loading));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadingDialog.stop();
            saveDataTask = null;
            if (result.equals("OK")) {
                Toast.makeText(vThis, "店铺资料保存成功", Toast.LENGTH_LONG).show();
                // After a successful save the field values are copied into the shared model, so a
                // later cancel restores the saved text rather than the originally loaded text.
                String name = edtName.getText().toString().trim();
                String qq = edtQQ.getText().toString().trim();
                String tel = edtTel.getText().toString().trim();
                String address = edtAddress.getText().toString().trim();
                PublicData.mShopInfo.setName(name);
                PublicData.mShopInfo.setQQ(qq);
                PublicData.mShopInfo.setMobile(tel);
                PublicData.mShopInfo.setAddressStreet(address);

                mEditMode = EditMode.READONLY;
                changeMode(mEditMode);
            } else if (result.startsWith("401") || result.startsWith("not_registered")) {
                Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
                ApiHelper.checkResult(result, vThis);
            } else {
                Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
