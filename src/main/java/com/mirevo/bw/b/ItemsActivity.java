/*
 * Loads the shop's items, grouped by creation date, from UploadItemAPI using the saved cookie, and
 * shows them in a pull-to-refresh list. One LoadDataTask runs at a time. It fetches into a
 * temporary list in the background, then on the main thread refills mGroupList, which the adapter
 * holds by reference. An empty-state view shows when there are no groups. Errors come back as a
 * message string, which is shown as a toast and passed to ApiHelper.checkResult.
 */
package com.mirevo.bw.b;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.bw.b.adapter.ItemsListAdapter;
import com.mirevo.bw.b.api.ApiHelper;
import com.mirevo.bw.b.api.UploadItemAPI;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopItemListGroupModel;
import com.mirevo.bw.library.controls.LoadingDialog;
import com.mirevo.bw.library.controls.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品管理：店铺在售商品按创建日期分组，下拉刷新
 */
public class ItemsActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "ItemsActivity";
	private ItemsActivity vThis = this;

	public LoadingDialog loadingDialog;
	private PullToRefreshListView lvItems;
	private View emptyView;
	private ItemsListAdapter mAdapter;
	/**
	 * The adapter keeps this same list object, so results are copied into it in place rather than
	 * replacing it.
	 */
	private List<ShopItemListGroupModel> mGroupList = new ArrayList<ShopItemListGroupModel>();
	private LoadDataTask loadDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_items);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		initView();
		loadData(true);
	}

	private void initView() {
		loadingDialog = new LoadingDialog(vThis);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText(R.string.title_activity_items);
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

		lvItems = (PullToRefreshListView) findViewById(R.id.items_list);
		// 空列表时提示盖在列表上，列表仍可下拉刷新
		emptyView = findViewById(R.id.items_itemList_empty);
		mAdapter = new ItemsListAdapter(vThis, mGroupList, lvItems.getRightViewWidth());
		lvItems.setAdapter(mAdapter);
		lvItems.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(false);
			}
		});
	}

	private void loadData(boolean showLoading) {
		// A request made while a task runs is ignored. A pull-to-refresh during the first load
		// still ends, because that task's onPostExecute calls onRefreshComplete.
		if (loadDataTask == null) {
			loadDataTask = new LoadDataTask(showLoading);
			loadDataTask.execute((Void) null);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button registers this listener, so any click here closes the screen.
		finish();
	}

	private class LoadDataTask extends AsyncTask<Void, Void, String> {
		private boolean mShowLoading;
		private List<ShopItemListGroupModel> groupList_temp;

		public LoadDataTask(boolean showLoading) {
			mShowLoading = showLoading;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Kept in a task field and copied into mGroupList only in onPostExecute, so the
				// adapter's list never changes off the main thread.
				groupList_temp = UploadItemAPI.getInstance().getShopItems(PublicData.app_cookie);
				return "OK";
			} catch (Exception ex) {
				Log.e(TAG, "获取商品列表发生异常");
				ex.printStackTrace();
				// "OK" means success; any other string is an error text for the user, with a
				// fallback when the exception has no message.
				return ex.getMessage() == null ? "未知异常" : ex.getMessage();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first load shows the dialog; a refresh relies on the list's own pull
			// indicator.
			if (mShowLoading) {
				loadingDialog.start(getString(R.string.items_loadData_loading));
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loadingDialog.stop();
			lvItems.onRefreshComplete();
			// Cleared before the result is handled, so the next loadData call can start a new
			// task.
			loadDataTask = null;
			if (result.equals("OK")) {
				mGroupList.clear();
				mGroupList.addAll(groupList_temp);
				mAdapter.notifyDataSetChanged();
				emptyView.setVisibility(mGroupList.isEmpty() ? View.VISIBLE : View.GONE);
			} else {
				Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
				ApiHelper.checkResult(result, vThis);
			}
		}
	}
}
