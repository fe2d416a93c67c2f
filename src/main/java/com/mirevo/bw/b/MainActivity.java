/*
 * The main screen of the app: it builds a menu in a ViewPager, whose buttons open other screens or
 * show short toasts, and it starts three background tasks. On creation it registers a receiver
 * that finishes the activity when a broadcast with a fixed action arrives. It also scans external
 * storage for folders that hold images, storing them in PublicData.deviceImgDic, and asks the
 * server for version info, offering an update dialog when the server's version code is newer. On
 * each resume it reloads shop info while PublicData.mShopInfo has ID 0, and most shop-related
 * buttons check that same ID before they act.
 */
package com.mirevo.bw.b;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.mirevo.bw.b.adapter.HomeViewPagerAdapter;
import com.mirevo.bw.b.api.ApiHelper;
import com.mirevo.bw.b.api.CloudAPI;
import com.mirevo.bw.b.api.ShopSetAPI;
import com.mirevo.bw.b.broadcast.FinishActivityReceiver;
import com.mirevo.bw.b.model.ImageDirModel;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.b.model.VersionInfoModel;
import com.mirevo.bw.library.controls.ImageButtonEx;
import com.mirevo.bw.library.helper.FunctionHelper;
import com.mirevo.bw.library.helper.ImageUrlExtends;
import com.mirevo.service.autoupdate.AppUpdate;
import com.mirevo.service.autoupdate.AppUpdateService;
import com.mirevo.service.autoupdate.internal.SimpleJSONParser;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    /**
     * vThis holds the activity itself so it can serve as the Context inside anonymous listeners
     * and inner task classes, where a plain this would refer to the inner object.
     */
    private MainActivity vThis = this;

    /**
     * Action string matched by the IntentFilter in initView; any broadcast with this action makes
     * the registered receiver call finish() on this activity.
     */
    public static final String FINISH_MAIN_ACTIVITY = "com.mirevo.bw.b.MainActivity.finishActivity";
    private FinishActivityReceiver finishActivityReceiver;

    /**
     * Non-null only while a shop-info load is running; loadShopInfo checks it to avoid starting a
     * second task, and onPostExecute sets it back to null.
     */
    private LoadShopInfoTask loadShopInfoTask;
    private LoadImgDicTask loadImgDicTask;

    /**
     * pageViews is handed to HomeViewPagerAdapter, and pageFooters holds one indicator view per
     * page, matched to the pages by index in onPageSelected.
     */
    private ArrayList<View> pageViews;
    private ArrayList<View> pageFooters;

    private TextView tvNetStatus;
    private ImageView iconLoading;
    private ViewPager viewPager;

    private ImageButtonEx btnShopShare;
    private ImageButtonEx btnUploadItem;
    private ImageButtonEx btnShopPreview;
    private ImageButtonEx btnShopSet;
    private ImageButtonEx btnItemList;
    private ImageButtonEx btnMore;
    private ImageButtonEx btnSaleOrder;
    private ImageButtonEx btnMirevoOrder;
    private ImageButtonEx btnShopMsg;
    private ImageButtonEx btnBuyOnline;

    /**
     * Like loadShopInfoTask, this field is cleared to null when the task's onPostExecute runs.
     */
    private CheckUpdateTask checkUpdateTask;
    private AppUpdate mAppUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ShareSDK is started here, before any share dialog can be shown, and stopped in
        // onDestroy, tying the SDK to this activity's lifetime.
        ShareSDK.initSDK(vThis);
        setContentView(R.layout.activity_main);
        initView();
    }

    private void initView() {
        // The receiver registered here is unregistered in onDestroy; the two calls must stay
        // paired, because unregisterReceiver throws IllegalArgumentException for a receiver that
        // was never registered.
        finishActivityReceiver = new FinishActivityReceiver();
        IntentFilter finishIntentFilter = new IntentFilter(FINISH_MAIN_ACTIVITY);
        finishActivityReceiver
                .setOnFinishActivityListener(new FinishActivityReceiver.OnFinishActivityListener() {

                    @Override
                    public void onFinish() {
                        finish();
                    }
                });
        registerReceiver(finishActivityReceiver, finishIntentFilter);

        // mAppUpdate must be set here, because onResume and onPause forward to it without a null
        // check, and onCreate always runs before onResume.
        mAppUpdate = AppUpdateService.getAppUpdate(this);
        tvNetStatus = (TextView) findViewById(R.id.main_tvNetStatus);
        // Both status views start hidden; LoadShopInfoTask shows the spinner while it loads and
        // shows the status text only when the load fails.
        tvNetStatus.setVisibility(View.GONE);
        iconLoading = (ImageView) findViewById(R.id.main_iconLoading);
        iconLoading.setVisibility(View.GONE);

        // onPageChangeListener reads pageFooters, which InitPageFooterView fills on the next line;
        // both run inside onCreate, before the user can swipe.
        initViewPager();
        InitPageFooterView();
        // The image scan and the update check start once per activity creation, and neither one
        // depends on shop info being loaded.
        loadImgDicTask = new LoadImgDicTask();
        loadImgDicTask.execute((Void) null);

        checkUpdateTask = new CheckUpdateTask();
        checkUpdateTask.execute((Void) null);
    }

    @Override
    protected void onDestroy() {
        ShareSDK.stopSDK(vThis);
        unregisterReceiver(finishActivityReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A shop ID of 0 is treated as no shop loaded, so every resume retries the load after a
        // failure; isGetShopInfo applies the same check to the buttons.
        if (PublicData.mShopInfo.getShopID() == 0){
            loadShopInfo();
        }

        // The update helper is told about resume and pause so it can follow the activity's
        // lifecycle.
        mAppUpdate.callOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAppUpdate.callOnPause();
    }

    private void loadShopInfo() {
        // If a load is still running from an earlier resume, no second task is started; the
        // running task's result is used.
        if (loadShopInfoTask == null) {
            loadShopInfoTask = new LoadShopInfoTask();
            loadShopInfoTask.execute((Void) null);
        }
    }

    private void initViewPager() {
        LayoutInflater mLi = LayoutInflater.from(vThis);

        View menuView_1 = mLi.inflate(R.layout.layout_main_menu_1, null);
        btnShopShare = (ImageButtonEx) menuView_1
                .findViewById(R.id.main_btnShopShare);
        btnUploadItem = (ImageButtonEx) menuView_1
                .findViewById(R.id.main_btnUploadItem);
        btnShopPreview = (ImageButtonEx) menuView_1
                .findViewById(R.id.main_btnShopPreview);
        btnShopSet = (ImageButtonEx) menuView_1
                .findViewById(R.id.main_btnShopSet);
        btnItemList = (ImageButtonEx) menuView_1
                .findViewById(R.id.main_btnItemList);
        btnMore = (ImageButtonEx) menuView_1.findViewById(R.id.main_btnMore);
        btnShopShare.setOnClickListener(this);
        btnUploadItem.setOnClickListener(this);
        btnShopPreview.setOnClickListener(this);
        btnShopSet.setOnClickListener(this);
        btnItemList.setOnClickListener(this);
        btnMore.setOnClickListener(this);

        // The buttons of the second menu layout are wired to the same onClick handler as those of
        // the first.
        View menuView_2 = mLi.inflate(R.layout.layout_main_menu_2, null);
        btnSaleOrder = (ImageButtonEx) menuView_2
                .findViewById(R.id.main_btnSaleOrder);
        btnMirevoOrder = (ImageButtonEx) menuView_2
                .findViewById(R.id.main_btnMirevoOrder);
        btnShopMsg = (ImageButtonEx) menuView_2
                .findViewById(R.id.main_btnShopMsg);
        btnBuyOnline = (ImageButtonEx) menuView_2
                .findViewById(R.id.main_btnBuyOnline);
        btnSaleOrder.setOnClickListener(this);
        btnShopMsg.setOnClickListener(this);
        btnBuyOnline.setOnClickListener(this);
        btnMirevoOrder.setOnClickListener(this);

        // pageViews gets one entry, menuView_1, and InitPageFooterView adds exactly one footer, so
        // page index 0 lines up with footer index 0.
        pageViews = new ArrayList<View>();
        pageViews.add(menuView_1);

        viewPager = (ViewPager) findViewById(R.id.main_viewPager);
        HomeViewPagerAdapter adapter = new HomeViewPagerAdapter(pageViews);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(onPageChangeListener);
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // For each footer index, the one equal to the selected page gets the focused drawable
            // and every other one gets the unfocused drawable; for example, selecting position 0
            // focuses footer 0.
            for (int i = 0; i < pageFooters.size(); i++) {
                if (i == position) {
                    pageFooters.get(i).setBackgroundResource(
                            R.drawable.viewpager_footer_focused);
                } else {
                    pageFooters.get(i).setBackgroundResource(
                            R.drawable.viewpager_footer_unfocused);
                }
            }
        }
    };

    private void InitPageFooterView() {
        pageFooters = new ArrayList<>();
        // Footers must be added in page order, because onPageSelected matches them to pages by
        // list index.
        pageFooters.add(findViewById(R.id.main_viewPager_footer1));
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Share, upload, preview and item list first go through isGetShopInfo; shop settings, more
        // and the order screen open without that check, and the last three cases only show a
        // toast.
        switch (v.getId()) {
            case R.id.main_btnShopShare:
                if (isGetShopInfo()) {
                    shopShare();
                }
                break;
            case R.id.main_btnUploadItem:
                if (isGetShopInfo()) {
                    intent = new Intent(vThis, UploadItemActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.main_btnShopPreview:
                if (isGetShopInfo()) {
                    intent = new Intent(vThis, ShopPreviewActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.main_btnItemList:
                if (isGetShopInfo()) {
                    intent = new Intent(vThis, ItemsActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.main_btnShopSet:
                intent = new Intent(vThis, ShopSetActivity.class);
                startActivity(intent);
                break;
            case R.id.main_btnMore:
                intent = new Intent(vThis, MoreActivity.class);
                startActivity(intent);
                break;
            case R.id.main_btnMirevoOrder:
                intent = new Intent(vThis, MirevoOrderActivity.class);
                startActivity(intent);
                break;
            case R.id.main_btnSaleOrder:
                Toast.makeText(vThis, "零售订单", Toast.LENGTH_SHORT).show();
                break;
            case R.id.main_btnShopMsg:
                Toast.makeText(vThis, "店铺小语", Toast.LENGTH_SHORT).show();
                break;
            case R.id.main_btnBuyOnline:
                Toast.makeText(vThis, "在线拿货", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    // 判断是否获取到店铺信息了
    private boolean isGetShopInfo() {
        // Returns false and shows an alert when the shop ID is still 0; callers then do nothing,
        // and the load is retried on the next onResume.
        boolean isGet = true;
        if (PublicData.mShopInfo.getShopID() == 0) {
            AlertDialog dialog = new AlertDialog.Builder(vThis)
                    .setTitle(R.string.dialog_title)
                    .setMessage(R.string.main_shopInfo_null)
                    .setPositiveButton("确定", null).create();
            dialog.show();
            isGet = false;
        }
        return isGet;
    }

    // 店铺分享
    private void shopShare() {
        // MessageFormat puts the shop's domain in place of {0}, so the shared link's host starts
        // with that domain.
        String shopUrl = MessageFormat.format(
                "http://{0}.m.shop.storefront.example/", PublicData.mShopInfo.getDomain());
        OnekeyShare oks = new OnekeyShare(false);
        oks.setNotification(R.drawable.app_logo, getString(R.string.app_name));
        oks.setTitle(getString(R.string.share));
        oks.setText(getString(R.string.share_content));
        // The logo URL comes from ImageUrlExtends with argument 3; when it is null or empty
        // (TextUtils.isEmpty treats both alike), the bundled app logo bitmap is shared instead.
        String imageUrl = ImageUrlExtends.getImageUrl(
                PublicData.mShopInfo.getLogo(), 3);
        if (TextUtils.isEmpty(imageUrl)) {
            Bitmap logo = BitmapFactory.decodeResource(getResources(),
                    R.drawable.app_logo);
            oks.setImageData(logo);
        } else {
            oks.setImageUrl(imageUrl);
        }
        oks.setUrl(shopUrl);
        oks.setComment(getString(R.string.share));
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl("http://www.vendor.example/service/shop");
        oks.setSilent(false);
        oks.show(vThis);
    }

    @Override
    public void onBackPressed() {
        // Pressing back never closes the activity on its own: a dialog asks first, its exit button
        // ends the whole process with System.exit(0), and the other button only dismisses the
        // dialog.
        AlertDialog dialog = new AlertDialog.Builder(vThis)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.main_exit_confirm)
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                }).setPositiveButton("否", null).create();
        dialog.show();
    }

    /**
     * 获取店铺店铺最新信息
     */
    private class LoadShopInfoTask extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... para) {
            // The result is either a ShopInfoModel or a String message, which lets onPostExecute
            // branch on instanceof.
            Object obj = null;
            try {

                ShopInfoModel shopInfo = ShopSetAPI.getInstance()
                        .getShopInfo(PublicData.app_cookie);
                obj = shopInfo;
                // The login log is sent only after a successful fetch; if loginLog throws, the
                // catch below replaces the fetched shop info with the error message, so the whole
                // load counts as failed.
                if (obj != null) {
                    // 获取到店铺信息然后发出日志
                    String userName = shopInfo.getUserName();
                    String osVersion = FunctionHelper.getOSVersion();
                    String appVersion = FunctionHelper.GetAppVersion(vThis);
                    String deviceType = FunctionHelper.getPhoneModel();
                    CloudAPI.getInstance().loginLog(userName, osVersion,
                            appVersion, deviceType);
                } else {
                    obj = "没有找到店铺信息";
                }
            } catch (Exception ex) {
                Log.e(TAG, "加载店铺信息发生异常");
                ex.printStackTrace();
                // A null exception message is replaced by a fixed text, so every path returns a
                // non-null result and onPostExecute can call toString on it.
                obj = (ex.getMessage() == null) ? "操作异常" : ex.getMessage();
            }
            return obj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The rotation animation starts before the spinner is shown, and onPostExecute clears
            // it so it does not keep running on the hidden view.
            Animation operatingAnim = AnimationUtils.loadAnimation(vThis,
                    R.anim.loading);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            iconLoading.setAnimation(operatingAnim);
            operatingAnim.start();

            tvNetStatus.setVisibility(View.GONE);
            iconLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            iconLoading.clearAnimation();
            iconLoading.setVisibility(View.GONE);
            // Cleared before branching, so a later onResume can start a new load whether this one
            // succeeded or failed.
            loadShopInfoTask = null;
            if (result instanceof ShopInfoModel) {
                PublicData.mShopInfo = (ShopInfoModel) result;
            } else {
                tvNetStatus.setVisibility(View.VISIBLE);
                // Only messages starting with "401" or "not_registered" are toasted and passed to
                // ApiHelper.checkResult; any other failure only shows the network status text.
                if (result.toString().startsWith("401")
                        || result.toString().startsWith("not_registered")) {
                    Toast.makeText(vThis, result.toString(), Toast.LENGTH_SHORT)
                            .show();
                    ApiHelper.checkResult(result, vThis);
                }
            }

        }
    }

    /**
     * 加载图片文件夹
     */
    private class LoadImgDicTask extends AsyncTask<Void, Void, Object> {
        private ArrayList<ImageDirModel> thisList;

        @Override
        protected Object doInBackground(Void... params) {
            // thisList is filled on the background thread and read only in onPostExecute, which
            // runs after doInBackground returns, so no locking is used.
            thisList = new ArrayList<ImageDirModel>();
            // new File("/").getPath() is "/", so rootDir points at the external storage root
            // itself.
            File searchDir = new File("/");
            File rootDir = new File(
                    Environment.getExternalStorageDirectory()
                            + searchDir.getPath());

            // The root gets its own model first, so images lying directly in it are counted; the
            // recursion then adds one model per subdirectory, depth-first.
            ImageDirModel nowModel = new ImageDirModel();
            nowModel.setDirName(rootDir.getName());
            nowModel.setDirPath(rootDir.getPath());
            nowModel.setFiles(new ArrayList<String>());
            thisList.add(nowModel);

            loadImgDirWithDir(rootDir, nowModel);
            // The task returns null; the collected folders are passed to onPostExecute through the
            // thisList field instead.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            ArrayList<ImageDirModel> newModels = new ArrayList<ImageDirModel>();
            // 只保留包含图片的文件夹
            for (ImageDirModel imageDirModel : thisList) {
                if (imageDirModel.getFiles().size() > 0) {
                    newModels.add(imageDirModel);
                }
            }
            // The whole list is replaced in one assignment on the UI thread, so readers see either
            // the old list or the finished new one.
            PublicData.deviceImgDic = newModels;
        }

        private void loadImgDirWithDir(File nowDir, ImageDirModel parentModel) {
            File[] files = nowDir.listFiles();
            // 目录不可读或不存在时 listFiles 返回 null
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                // Names starting with "." are skipped, for files and directories alike, so hidden
                // folders are never scanned.
                if (files[i].getName().substring(0, 1).equals(".")) {
                    continue;
                }
                File file = files[i];
                // Each non-hidden subdirectory gets its own model, added to thisList before its
                // contents are scanned, so parents come before their children in the list.
                if (file.isDirectory()) {
                    ImageDirModel nowModel = new ImageDirModel();
                    nowModel.setDirName(file.getName());
                    nowModel.setDirPath(file.getPath());
                    nowModel.setFiles(new ArrayList<String>());
                    thisList.add(nowModel);

                    loadImgDirWithDir(file, nowModel);
                } else {
                    // The extension check is case-insensitive through toLowerCase, so "IMG.JPG"
                    // matches, while other extensions such as ".jpeg" are not collected.
                    if (file.getPath().toLowerCase().endsWith(".jpg")
                            || file.getPath().toLowerCase().endsWith(".png")) {
                        // 第一次，取一次值
                        if (parentModel.getFirstImgPath().length() == 0) {
                            parentModel.setFirstImgPath(file.getPath());
                        }
                        if(!file.canRead()){
                            // 探测到文件不可读
                        }
                        // The path is appended to the parent folder's list, and setFiles stores
                        // that same list back.
                        ArrayList<String> lists = parentModel.getFiles();
                        lists.add(file.getPath());
                        parentModel.setFiles(lists);
                    }
                }
            }
        }
    }

    /**
     * 检查APP版本
     */
    private class CheckUpdateTask extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... para) {
            // As in LoadShopInfoTask, the result is either a VersionInfoModel or a String message.
            Object obj = null;
            try {
                obj = CloudAPI.getInstance().checkAppUpdate();
                if (obj == null) {
                    obj = "无法获取最新版程序信息";
                }
            } catch (Exception ex) {
                Log.e(TAG, "无法获取最新版程序信息");
                ex.printStackTrace();
                // A failure yields a message string, or an empty one when the exception has none;
                // onPostExecute ignores every result that is not a VersionInfoModel, so failures
                // only reach the log.
                obj = (ex.getMessage() == null) ? "" : ex.getMessage();
            }
            return obj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Cleared as soon as the task finishes, whatever the result.
            checkUpdateTask = null;
            if (result instanceof VersionInfoModel) {
                // 获取升级信息成功
                VersionInfoModel versionInfo = (VersionInfoModel) result;
                final int code_server = versionInfo.getCode();
                String version_server = versionInfo.getVersion();
                int code_local = FunctionHelper.GetAppVersionCode(vThis);
                String msg = MessageFormat.format(getString(R.string.update_msg), version_server, versionInfo.getFeature());
                // Integer version codes are compared, not version strings: a local code of 12
                // against a server code of 13 shows the dialog, while an equal or higher local
                // code shows nothing. The version string and feature text only fill in the
                // message.
                if (code_local < code_server) {// 需要升级
                    AlertDialog dialog = new AlertDialog.Builder(vThis)
                            .setTitle(R.string.latest_version_title)
                            .setMessage(msg)
                            .setPositiveButton(R.string.ignore, null)
                            .setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Choosing update makes the update library fetch version info again
                            // from its own endpoint with SimpleJSONParser, separately from the
                            // VersionInfoModel already fetched.
                            mAppUpdate.checkAndUpdateDirectly("https://app-update.vendor.example/app_version.asmx/getAndroidVersion", new SimpleJSONParser());
                        }
                    }).create();
                    // Touching outside does not dismiss the dialog, so the user must choose either
                    // ignore or update.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }
    }

}
