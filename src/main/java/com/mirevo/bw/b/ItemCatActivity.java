/*
 * Shows the item categories fetched from the server and lets the user pick one to hand back to the
 * caller, add a new one from a bottom popup, or delete one through a row's right-side action.
 * onCreate reads the caller's current category, builds the views and the adapter, and then starts
 * the load. Each AsyncTask makes its network call in the background with the shared app cookie,
 * then updates mItemCatList on the UI thread and notifies the adapter. mItemCatList is the one
 * list the adapter is built on. A background step yields "OK", a model or a message: messages
 * starting with "401" or "not_registered" are shown and passed to ApiHelper.checkResult, and any
 * other message is only shown.
 */
package com.mirevo.bw.b;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.bw.b.adapter.ItemCatItemListAdapter;
import com.mirevo.bw.b.api.ApiHelper;
import com.mirevo.bw.b.api.UploadItemAPI;
import com.mirevo.bw.b.event.OnRightItemClickListener;
import com.mirevo.bw.b.model.ItemCatModel;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.library.controls.LoadingDialog;
import com.mirevo.bw.library.controls.PopupWindowEx;
import com.mirevo.bw.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.bw.library.helper.FunctionHelper;

import java.util.ArrayList;
import java.util.List;

public class ItemCatActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener {
	/**
	 * Key under which the chosen category travels back to the caller in the result bundle.
	 */
	public static final String STATE_SELECT = "com.mirevo.bw.b.ItemCatActivity.state_select_itemcat";
	public static final String STATE_DELETE_ITEMCAT_ID = "com.mirevo.bw.b.ItemCatActivity.state_delete_itemcat_id";
	/**
	 * Custom result code passed to setResult when a category is chosen; a caller has to test for
	 * this value, not for RESULT_OK.
	 */
	public final static int RESULTCODE_OK = 401;
	private static final String TAG = "ItemCatActivity";
	// 公共控件
	private TextView tvTitle;
	private Button btnLeft;
	private Button btnRight;
	private LoadingDialog loadingDialog;

	// 数据控件
	private ItemCatItemListAdapter mAdapter;
	private PullToRefreshListView lvItems;
	private PopupWindowEx pwAddItemCat;
	private EditText edtItemCat;
	private Button btnAddItemCat;

	// 数据源
	private List<ItemCatModel> mItemCatList;
	/**
	 * Category the caller marked as current; after loading, the list scrolls to it, and a tapped
	 * row replaces it.
	 */
	private ItemCatModel mItemCat;

	// 服务线程
	private AddDataTask addDataTask; // 添加数据异步线程

	// 其它
	private ImageView iconLoading;
	private LoadDataTask loadDataTask;
	private DeleteDataTask deleteDataTask;
	/**
	 * Alias of the activity, used as the Context inside the inner listener and task classes.
	 */
	private ItemCatActivity vThis = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_itemcat);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		// Null when the caller sends no extra; LoadDataTask then skips scrolling to a row.
		mItemCat = (ItemCatModel) getIntent().getSerializableExtra(
				UploadItemActivity.ITEMCAT_CURRENT);

		initView();
		initAdapter();
		// Must follow initAdapter, because LoadDataTask's onPostExecute notifies mAdapter.
		loadData();
	}

	@Override
	protected void onDestroy() {
		// Each task field is set to null when its task finishes, so only tasks still in flight,
		// and the dialog, are passed to release.
		release(loadingDialog, loadDataTask, addDataTask, deleteDataTask);
		super.onDestroy();
	}

	private void initView() {
		loadingDialog = new LoadingDialog(vThis);
		tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnRight = (Button) findViewById(R.id.titlebar_btnRight);
		tvTitle.setText(R.string.title_activity_itemcat);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnRight.setText(R.string.titlebar_btnAdd);
		btnLeft.setVisibility(View.VISIBLE);
		btnRight.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		lvItems = (PullToRefreshListView) findViewById(R.id.itemcat_lvItems);

		LayoutInflater inflater = LayoutInflater.from(vThis);
		View addView = inflater.inflate(R.layout.layout_pw_itemcat, null);

		edtItemCat = (EditText) addView.findViewById(R.id.itemcat_pw_edtName);
		btnAddItemCat = (Button) addView.findViewById(R.id.itemcat_pw_btnAdd);
		iconLoading = (ImageView) addView
				.findViewById(R.id.itemcat_pw_icon_loading);
		btnAddItemCat.setOnClickListener(this);

		pwAddItemCat = new PopupWindowEx(addView, R.id.itemcat_pw,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		pwAddItemCat.setAnimationStyle(R.style.PopupBottomAnimation);

		lvItems.setOnItemClickListener(this);

	}

	private void initAdapter() {
		// The list is created once and never replaced, since the adapter keeps this reference;
		// later changes must mutate it in place and then notify mAdapter.
		if (mItemCatList == null) {
			mItemCatList = new ArrayList<ItemCatModel>();
		}
		mAdapter = new ItemCatItemListAdapter(vThis,
				mItemCatList, lvItems.getRightViewWidth());
		mAdapter.setOnRightItemClickListener(new OnRightItemClickListener() {
			@Override
			public void onRightItemClick(View v, int position) {
				// The task keeps the category at this position, so an add or a reload while it runs
				// doesn't change which one is deleted.
				deleteDataTask = new DeleteDataTask(position);
				deleteDataTask.execute((Void) null);
				// Once the delete has started, the open right-side panel of the current row is
				// closed.
				lvItems.hiddenRight(lvItems.getCurrentItemView());
			}
		});

		lvItems.setAdapter(mAdapter);
	}

	private void loadData() {
		loadDataTask = new LoadDataTask();
		loadDataTask.execute((Void) null);
	}

	@Override
	public void onClick(View v) {
		// The back button finishes without setting a result. The add button hides the keyboard and
		// opens the popup at the bottom. The popup's own button runs addData.
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.titlebar_btnRight:
			FunctionHelper.hideSoftInput(v.getWindowToken(), vThis);
			pwAddItemCat.showAtLocation(findViewById(R.id.itemcat),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.itemcat_pw_btnAdd:
			addData();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position includes a header row, so it is shifted down by one when a header exists:
		// tapping the first category gives position 1, which becomes index 0. This assumes at most
		// one header.
		int pos = lvItems.getHeaderViewsCount() > 0 ? position - 1 : position;
		ItemCatModel entity = mItemCatList.get(pos);
		if (entity != null) {
			mItemCat = entity;

			Bundle bundle = new Bundle();
			bundle.putSerializable(STATE_SELECT, mItemCat);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			// The chosen category is returned under STATE_SELECT with RESULTCODE_OK, and the
			// screen closes.
			setResult(RESULTCODE_OK, intent);
			finish();
		}
	}

	/**
	 * @Description 添加数据的时候要先检查本地是否已经有要添加的数据,有的话禁止添加并提示用户
	 */
	private void addData() {
		// The duplicate check is an exact, case-sensitive match on the trimmed text: an existing
		// "Shoes" blocks " Shoes " but not "shoes".
		String name = edtItemCat.getText().toString().trim();
		if (!TextUtils.isEmpty(name)) {
			boolean exists = false;
			for (ItemCatModel itemcat : mItemCatList) {
				if (itemcat.getName().equals(name)) {
					exists = true;
					break;
				}
			}
			if (exists) {
				Toast.makeText(this, R.string.itemcat_edtItemCat_error,
						Toast.LENGTH_SHORT).show();
				edtItemCat.requestFocus();
				return;
			}
			// No task is started when CheckNetworkOnline returns false.
			if (FunctionHelper.CheckNetworkOnline(vThis)) {
				addDataTask = new AddDataTask();
				addDataTask.execute((Void) null);
			}
		} else {
			Toast.makeText(this, R.string.itemcat_edtItemCat_empty,
					Toast.LENGTH_SHORT).show();
			edtItemCat.requestFocus();
		}
	}

	private class LoadDataTask extends AsyncTask<Void, Void, String> {

		/**
		 * Filled in the background and copied into mItemCatList only in onPostExecute, so the
		 * adapter's list changes only on the UI thread.
		 */
		private List<ItemCatModel> itemCatList_temp;

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			try {
				String cookie = PublicData.app_cookie;
				itemCatList_temp = UploadItemAPI.getInstance().getItemCats(
						cookie);
				result = "OK";
			} catch (Exception ex) {
				Log.e(TAG, "获取商品分类列表发生异常");
				ex.printStackTrace();
				// An exception's message becomes the result, and a null message is mapped to fixed
				// text, so onPostExecute can call equals and startsWith on it.
				result = ex.getMessage() == null ? "未知异常" : ex.getMessage();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.start(getString(R.string.itemcat_loadData_loading));
		}

		@Override
		protected void onPostExecute(final String state) {
			super.onPostExecute(state);

			loadingDialog.stop();
			loadDataTask = null;
			mAdapter.notifyDataSetChanged();
			// When the call succeeds but returns null, the current rows are kept and the scroll
			// below still runs.
			if (state.equals("OK")) {
				if (itemCatList_temp != null) {
					// The old rows are cleared and the adapter invalidated before the new rows are
					// added and announced, so the view never mixes old and new data.
					mItemCatList.clear();
					mAdapter.notifyDataSetInvalidated();
					mItemCatList.addAll(itemCatList_temp);
					mAdapter.notifyDataSetChanged();
				}

				// 获取要显示的位置
				if (mItemCatList == null || mItemCatList.size() < 0
						|| mItemCat == null)
					return;
				int itemID = mItemCat.getID();
				int count = mItemCatList.size();
				// Defaults to 0 when the preselected ID isn't found, which scrolls to the top.
				// With IDs [7, 3, 9] and a preselected 3, selectItem becomes 1.
				int selectItem = 0;
				for (int i = 0; i < count; i++) {
					if (mItemCatList.get(i).getID() == itemID) {
						selectItem = i;
						break;
					}
				}

				// 让选定的项滚动到可视区域
				lvItems.setSelection(selectItem);
				lvItems.setSelected(true);
			} else {
				if (state.startsWith("401")
						|| state.startsWith("not_registered")) {
					Toast.makeText(vThis, state, Toast.LENGTH_LONG).show();
					ApiHelper.checkResult(state, vThis);
				} else {
					Toast.makeText(vThis, state, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private class AddDataTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... params) {
			Object object = null;
			try {
				String cookie = PublicData.app_cookie;
				String itemCatName = edtItemCat.getText().toString().trim();
				object = UploadItemAPI.getInstance().addItemCat(itemCatName,
						cookie);
			} catch (Exception ex) {
				Log.e(TAG, "添加商品分类发生异常");
				ex.printStackTrace();
				// Any result that isn't an ItemCatModel is treated as a message string in
				// onPostExecute.
				object = ex.getMessage() == null ? "未知异常" : ex.getMessage();
			}
			return object;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Adds show the spinning icon inside the popup instead of the loading dialog, so the
			// popup stays on screen.
			Animation anim = AnimationUtils.loadAnimation(vThis, R.anim.loading);
			LinearInterpolator lin = new LinearInterpolator();
			anim.setInterpolator(lin);
			iconLoading.setAnimation(anim);
			anim.start();
			iconLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(final Object obj) {
			super.onPostExecute(obj);
			iconLoading.clearAnimation();
			iconLoading.setVisibility(View.GONE);
			addDataTask = null;

			// A new category goes in at index 0, so it shows first. The field is cleared only on
			// success, so after a failure the user can edit the typed name.
			if (obj instanceof ItemCatModel) {
				// 更新列表
				ItemCatModel entity = (ItemCatModel) obj;
				mItemCatList.add(0, entity);
				mAdapter.notifyDataSetChanged();
				edtItemCat.setText("");
			} else if (obj.toString().startsWith("401")) {
				Toast.makeText(vThis, obj.toString(), Toast.LENGTH_LONG).show();
				ApiHelper.checkResult(obj, vThis);
			} else if (obj.toString().startsWith("not_registered")) {
				Toast.makeText(vThis, obj.toString(), Toast.LENGTH_LONG).show();
				ApiHelper.checkResult(obj, vThis);
			} else {
				Toast.makeText(vThis, obj.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	private class DeleteDataTask extends AsyncTask<Void, Void, String> {
		/**
		 * This field shadows the activity's mItemCat, so a delete never touches the caller's
		 * preselected category.
		 */
		private ItemCatModel mItemCat;

		public DeleteDataTask(int position) {
			// The position comes from the adapter's right-item callback and must be a valid index
			// into mItemCatList when the tap happens.
			this.mItemCat = mItemCatList.get(position);
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			try {
				String cookie = PublicData.app_cookie;
				String itemCatID = String
						.valueOf(mItemCat.getID());
				boolean deleted = UploadItemAPI.getInstance().deleteItemCats(
						itemCatID, cookie);
				// A false result from the API, with no exception, becomes a fixed failure message.
				if (deleted) {
					result = "OK";
				} else {
					result = "商品分类删除失败";
				}
			} catch (Exception ex) {
				Log.e(TAG, "删除商品分类发生异常");
				ex.printStackTrace();
				result = ex.getMessage() == null ? "未知异常" : ex.getMessage();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.start(getString(R.string.itemcat_delete_loading));
		}

		@Override
		protected void onPostExecute(final String state) {
			super.onPostExecute(state);
			loadingDialog.stop();
			deleteDataTask = null;
			if (state.equals("OK")) {
				// 通知商品分类数据已变更
				int itemCatID = mItemCat.getID();
				// Receivers of this action get the deleted category's ID under
				// STATE_DELETE_ITEMCAT_ID.
				Intent itemcatintent = new Intent(
						UploadItemActivity.ITEMCAT_DATACHANGE);
				itemcatintent.putExtra(STATE_DELETE_ITEMCAT_ID, itemCatID);
				// The broadcast goes out before the local list changes, so listeners for
				// ITEMCAT_DATACHANGE learn of the delete whatever happens to this screen.
				sendBroadcast(itemcatintent);

				// 更新列表
				mItemCatList.remove(mItemCat);
				mAdapter.notifyDataSetChanged();

			} else {
				if (state.startsWith("401")) {
					Toast.makeText(vThis, state, Toast.LENGTH_LONG).show();
					ApiHelper.checkResult(state, vThis);

				} else if (state.startsWith("not_registered")) {
					Toast.makeText(vThis, state, Toast.LENGTH_LONG).show();
					ApiHelper.checkResult(state, vThis);
				} else {
					Toast.makeText(vThis, state, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
