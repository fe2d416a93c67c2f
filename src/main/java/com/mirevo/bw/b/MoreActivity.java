/*
 * Settings-style screen offering an about page, cache clearing, a manual update check and logout,
 * plus a back button in the custom title bar. Every click arrives in onClick. From there the code
 * opens another activity, starts a background task, or shows a confirmation dialog whose
 * confirming button does the real work. CheckUpdateTask and ClearCacheTask share the one
 * loadingDialog: each starts it in onPreExecute, stops it in onPostExecute, then clears its own
 * task field. The AppUpdate helper is obtained in initView and receives the activity's resume and
 * pause calls.
 */
package com.mirevo.bw.b;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.bw.b.api.CloudAPI;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.b.model.VersionInfoModel;
import com.mirevo.bw.library.controls.LoadingDialog;
import com.mirevo.bw.library.helper.FunctionHelper;
import com.mirevo.bw.library.helper.SDCardHelper;
import com.mirevo.service.autoupdate.AppUpdate;
import com.mirevo.service.autoupdate.AppUpdateService;
import com.mirevo.service.autoupdate.internal.SimpleJSONParser;

import java.io.File;
import java.text.MessageFormat;

public class MoreActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MoreActivity";
    /**
     * Outer-instance reference used as the Context inside anonymous listeners and inner tasks,
     * where plain this would mean the listener or task.
     */
    private MoreActivity vThis = MoreActivity.this;

    private TextView tvTitle;
    private Button btnLeft;
    private View aboutView;
    private View clearCacheView;
    private View checkAppUpdateView;
    private TextView tvAppVersion;
    private Button btnExit;

    /**
     * Shared by both tasks, so a second task started while one runs will restart and stop the same
     * dialog.
     */
    private LoadingDialog loadingDialog;
    /**
     * Set when a check starts and reset to null in onPostExecute, so it is non-null only while a
     * check is in flight.
     */
    private CheckUpdateTask checkUpdateTask;
    private ClearCacheTask clearCacheTask;

    /**
     * Assigned in initView during onCreate, which the framework runs before onResume and onPause
     * dereference it.
     */
    private AppUpdate mAppUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content; the custom title
        // layout is then applied afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_more);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
        this.initView();
    }

    private void initView() {
        loadingDialog = new LoadingDialog(vThis);
        tvTitle = (TextView) this.findViewById(R.id.titlebar_tvTitle);
        btnLeft = (Button) this.findViewById(R.id.titlebar_btnLeft);

        tvTitle.setText(R.string.title_activity_more);
        btnLeft.setText(R.string.titlebar_btnHome);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(this);

        mAppUpdate = AppUpdateService.getAppUpdate(this);

        aboutView = this.findViewById(R.id.more_view_about);
        clearCacheView = this.findViewById(R.id.more_view_clearCache);
        checkAppUpdateView = this.findViewById(R.id.more_view_checkAppUpdate);
        tvAppVersion = (TextView) this.findViewById(R.id.more_tvAppVersion);
        // Shows the version name reported by FunctionHelper, prefixed with a fixed label.
        tvAppVersion.setText("当前版本：" + FunctionHelper.GetAppVersion(vThis));
        btnExit = (Button) this.findViewById(R.id.more_btnExit);

        aboutView.setOnClickListener(this);
        clearCacheView.setOnClickListener(this);
        this.checkAppUpdateView.setOnClickListener(this);
        btnExit.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle is forwarded so the update helper can react to the screen becoming visible or
        // hidden.
        mAppUpdate.callOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAppUpdate.callOnPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_view_about: {
                Intent aboutIntent = new Intent(vThis, AboutActivity.class);
                startActivity(aboutIntent);
                break;
            }
            case R.id.more_view_checkAppUpdate: {
                checkUpdateTask = new CheckUpdateTask();
                // A new task is built on each click because an AsyncTask instance can execute only
                // once.
                checkUpdateTask.execute((Void) null);
                break;
            }
            case R.id.more_view_clearCache:
                this.clearCache();
                break;
            case R.id.more_btnExit:
                exit();
                break;
            case R.id.titlebar_btnLeft:
                this.finish();
                break;

        }
    }

    private void clearCache() {
        final String path = SDCardHelper.getSDCardRootDirectory() + "/bw_b";
        final File file = new File(path);
        // listFiles returns null when the path is not a directory or cannot be read, so a missing
        // folder, an unreadable one and an empty one all end in the same nothing-to-clear toast.
        if (!file.exists() || file.listFiles() == null || file.listFiles().length == 0) {
            Toast.makeText(vThis, "无需清理缓存", Toast.LENGTH_SHORT).show();
        } else {
            // The positive button only dismisses; the negative button is the one that starts
            // ClearCacheTask on the folder captured above.
            AlertDialog dialog = new AlertDialog.Builder(vThis)
                    .setTitle(R.string.dialog_title)
                    .setMessage(R.string.more_clearCache_confirm)
                    .setPositiveButton("取消", null)
                    .setNegativeButton("立即清除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearCacheTask = new ClearCacheTask(file);
                            clearCacheTask.execute((Void) null);
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    private class CheckUpdateTask extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... params) {
            // The result is either a VersionInfoModel or a String message, and onPostExecute tells
            // them apart by type.
            Object obj = null;
            try {
                obj = CloudAPI.getInstance().checkAppUpdate();
                if (obj == null) {
                    obj = "无法获取最新版程序信息";
                }
            } catch (Exception ex) {
                Log.e(TAG, "无法获取最新版程序信息");
                ex.printStackTrace();
                // An exception without a message yields an empty string, so the later toast shows
                // no text.
                obj = ex.getMessage() == null ? "" : ex.getMessage();
            }
            return obj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.start(getString(R.string.more_check_app_update_loading));
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            loadingDialog.stop();
            checkUpdateTask = null;
            // Any non-model result is treated as a message and shown as a toast.
            if (result instanceof VersionInfoModel) {
                VersionInfoModel versionInfo = (VersionInfoModel) result;
                int code_server = versionInfo.getCode();
                String version_server = versionInfo.getVersion();
                int code_local = FunctionHelper.GetAppVersionCode(vThis);
                // The update message is built from the server's version name and feature text,
                // even when no update is offered.
                String msg = MessageFormat.format(getString(R.string.update_msg), version_server, versionInfo.getFeature());
                // Only the integer version codes decide: local 5 against server 7 offers the
                // update, while 7 against 7 or 8 against 7 reports that no update is needed.
                if (code_local < code_server) {
                    AlertDialog dialog = new AlertDialog.Builder(vThis)
                            .setTitle(R.string.latest_version_title)
                            .setMessage(msg)
                            .setPositiveButton(R.string.ignore, null)
                            .setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The download and install are handed to the AppUpdate helper
                                    // with a JSON parser for the version endpoint's reply.
                                    mAppUpdate.checkAndUpdateDirectly("https://app-update.example/bw_b_app_version.asmx/getAndroidVersion",
                                            new SimpleJSONParser());
                                }
                            })
                            .create();
                    // Touching outside the dialog does not close it, so the user must choose
                    // ignore or update.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(vThis)
                            .setTitle(R.string.dialog_title_update)
                            .setMessage(R.string.dialog_msg_no_update)
                            .setPositiveButton("确定", null)
                            .create();
                    dialog.show();
                }

            } else {
                Toast.makeText(vThis, result.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class ClearCacheTask extends AsyncTask<Void, Void, String> {
        private File mFile;

        public ClearCacheTask(File file){
            mFile = file;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {
                // deleteFolder's string code is passed straight through, and onPostExecute matches
                // it against "1000" and "1001".
                result = SDCardHelper.deleteFolder(mFile);
            } catch (Exception ex) {
                Log.e(TAG, "清理缓存发生异常");
                ex.printStackTrace();
                // A thrown exception becomes its message, or a fixed unknown-error text when the
                // message is null, and is then shown as a toast.
                result = ex.getMessage() == null ? "未知异常" : ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.start(getString(R.string.more_clearCache_loading));
        }

        @Override
        protected void onPostExecute(String result) { // 1000-成功，1001-无需清理，其他为错误信息
            super.onPostExecute(result);
            loadingDialog.stop();
            clearCacheTask = null;
            if (result.equals("1000")) {
                AlertDialog dialog = new AlertDialog.Builder(vThis)
                        .setTitle(R.string.dialog_title)
                        .setMessage("缓存清理成功！")
                        .setPositiveButton("确定", null)
                        .create();
                dialog.show();
            } else if (result.equals("1001")) {
                Toast.makeText(vThis, "无需清理缓存", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void exit() {
        // As in clearCache, the positive button cancels and the negative button performs the
        // logout.
        AlertDialog dialog = new AlertDialog.Builder(vThis)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.shopset_exit_confirm)
                .setPositiveButton("取消", null)
                .setNegativeButton("退出登录", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "开始注销登录");
                        // Clears the in-memory session: the cookie string and a fresh, empty shop
                        // model that other screens read from PublicData.
                        PublicData.app_cookie = "";
                        PublicData.mShopInfo = new ShopInfoModel();
                        SharedPreferences sp = vThis.getSharedPreferences("cookie", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.clear();
                        // commit writes synchronously, so the stored cookie is gone before the
                        // login screen starts.
                        editor.commit();
                        Log.i(TAG, "Cookie已经清空");
                        Intent intent = new Intent(vThis, LoginActivity.class);
                        startActivity(intent);
                        // Broadcasts the action named by MainActivity.FINISH_MAIN_ACTIVITY so a
                        // receiver listening for it can close that screen, then this screen
                        // finishes, leaving the login activity on top.
                        Intent closeIntent = new Intent(MainActivity.FINISH_MAIN_ACTIVITY);
                        sendBroadcast(closeIntent);
                        vThis.finish();
                    }
                }).create();
        dialog.show();
    }
}
