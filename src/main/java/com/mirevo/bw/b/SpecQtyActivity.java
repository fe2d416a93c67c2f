/*
 * Edits an item's colors, sizes and quantities. From the incoming ColorSizeModel list it derives
 * the distinct color and size names, all checked, and keeps the models. One bottom popup edits
 * either colors or sizes, working on a copy of the ticks until OK. OK writes the ticks back, reads
 * the typed quantities and rebuilds one row per checked color × size. Existing models are reused,
 * so their quantities survive. Save reads the quantities again and returns the list under
 * COLOR_SIZE_LIST with code 101; back discards all changes.
 */
package com.mirevo.bw.b;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.bw.b.model.ColorModel;
import com.mirevo.bw.b.model.ColorSizeModel;
import com.mirevo.bw.b.model.SizeModel;
import com.mirevo.bw.library.controls.PopupWindowEx;
import com.mirevo.bw.library.helper.FunctionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 规格与数量：选出颜色和尺码（可新增），为每个颜色 x 尺码填数量。
 * 传入 UploadItemActivity.colorSizeList，保存时以 101 返回 SpecQtyActivity.colorSizeList。
 */
public class SpecQtyActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The result key differs from the input key UploadItemActivity.COLOR_SIZE_LIST, so callers
	 * read the result under this one.
	 */
	public static final String COLOR_SIZE_LIST = "com.mirevo.bw.b.SpecQtyActivity.colorSizeList";
	public static final int RESULTCODE_OK = 101;

	private SpecQtyActivity vThis = this;
	private TextView tvColors;
	private TextView tvSizes;
	private LinearLayout lvSpecQty;

	private PopupWindowEx pwColorOrSize;
	private GridView gvNames;
	private TextView tvPwTitle;
	private TextView tvPwEmpty;
	private EditText edtNew;
	private BaseAdapter mPwAdapter;

	/** 所有颜色、尺码，及选中的 */
	private List<String> mColors = new ArrayList<String>();
	private List<String> mSizes = new ArrayList<String>();
	private List<String> mCheckedColors = new ArrayList<String>();
	private List<String> mCheckedSizes = new ArrayList<String>();
	/** 弹出框正在编辑的列表（颜色或尺码）及其中暂时勾选的 */
	private List<String> mPwNames;
	/**
	 * Copy of the ticks, so closing the popup without OK leaves mCheckedColors and mCheckedSizes
	 * unchanged.
	 */
	private List<String> mPwChecked = new ArrayList<String>();

	/** 每个选中的颜色 x 尺码一行，与 lvSpecQty 的行一一对应 */
	private ArrayList<ColorSizeModel> mColorSizeList = new ArrayList<ColorSizeModel>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_specqty);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		// Input order fixes the name order. For example, rows (Red,S), (Red,M) and (Blue,S) give
		// colors [Red, Blue] and sizes [S, M]. All are checked, so buildRows makes 4 rows: it
		// reuses the three models and adds (Blue,M) with quantity 0.
		List<ColorSizeModel> list = (List<ColorSizeModel>) getIntent()
				.getSerializableExtra(UploadItemActivity.COLOR_SIZE_LIST);
		if (list != null) {
			for (ColorSizeModel colorSize : list) {
				addName(mColors, colorSize.getColor().getName());
				addName(mSizes, colorSize.getSize().getName());
			}
			mCheckedColors.addAll(mColors);
			mCheckedSizes.addAll(mSizes);
			mColorSizeList.addAll(list);
		}
		initView();
		// Must follow initView, because it fills lvSpecQty and the color and size labels found
		// there.
		buildRows();
	}

	private static void addName(List<String> names, String name) {
		// Keeps the first occurrence, so the list holds each name once in input order.
		if (!names.contains(name)) {
			names.add(name);
		}
	}

	private void initView() {
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		tvTitle.setText(R.string.title_activity_specqty);
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

		tvColors = (TextView) findViewById(R.id.specqty_tvColors);
		tvSizes = (TextView) findViewById(R.id.specqty_tvSizes);
		lvSpecQty = (LinearLayout) findViewById(R.id.specqty_lvSpecQty);
		findViewById(R.id.specqty_colorView).setOnClickListener(this);
		findViewById(R.id.specqty_sizeView).setOnClickListener(this);
		findViewById(R.id.specqty_btnSave).setOnClickListener(this);

		// 颜色、尺码共用的弹出框
		View pwView = LayoutInflater.from(vThis).inflate(
				R.layout.layout_pw_color_or_size, null);
		tvPwTitle = (TextView) pwView.findViewById(R.id.specqty_pw_title);
		edtNew = (EditText) pwView.findViewById(R.id.specqty_pw_edtNew);
		pwView.findViewById(R.id.specqty_pw_btnAdd).setOnClickListener(this);
		pwView.findViewById(R.id.specqty_pw_btnOK).setOnClickListener(this);
		gvNames = (GridView) pwView.findViewById(R.id.specqty_pw_gridview);
		tvPwEmpty = (TextView) pwView.findViewById(R.id.specqty_pw_tvEmptyDesc);
		gvNames.setEmptyView(tvPwEmpty);
		mPwAdapter = new NameAdapter();
		gvNames.setAdapter(mPwAdapter);
		pwColorOrSize = new PopupWindowEx(pwView, R.id.specqty_pw,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		pwColorOrSize.setAnimationStyle(R.style.PopupBottomAnimation);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.specqty_colorView:
			showPopup(mColors, mCheckedColors, R.string.specqty_tvColor_text, v);
			break;
		case R.id.specqty_sizeView:
			showPopup(mSizes, mCheckedSizes, R.string.specqty_tvSize_text, v);
			break;
		case R.id.specqty_pw_btnAdd:
			addNew();
			break;
		case R.id.specqty_pw_btnOK:
			// mPwNames is the same list object as mColors or mSizes, so comparing references tells
			// which side the popup was editing.
			List<String> checked = mPwNames == mColors ? mCheckedColors
					: mCheckedSizes;
			checked.clear();
			// Rebuilt by walking mPwNames, so the checked names follow the full list's order
			// rather than the order they were ticked.
			for (String name : mPwNames) {
				if (mPwChecked.contains(name)) {
					checked.add(name);
				}
			}
			pwColorOrSize.dismiss();
			// Reads the typed quantities first, because buildRows replaces every row view and
			// would lose text not yet stored.
			readQty();
			buildRows();
			break;
		case R.id.specqty_btnSave:
			// Stores what is typed in the rows now, since quantities are otherwise read only when
			// the popup's OK is pressed.
			readQty();
			Intent data = new Intent();
			data.putExtra(COLOR_SIZE_LIST, mColorSizeList);
			setResult(RESULTCODE_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	private void showPopup(List<String> names, List<String> checked,
			int labelId, View v) {
		FunctionHelper.hideSoftInput(v.getWindowToken(), vThis);
		String label = getString(labelId);
		// Keeps the live list, not a copy, so addNew adds straight to mColors or mSizes.
		mPwNames = names;
		mPwChecked.clear();
		// Starts the popup's ticks from the current checked list; they only go back on OK.
		mPwChecked.addAll(checked);
		tvPwTitle.setText(getString(R.string.specqty_pw_title, label));
		tvPwEmpty.setText(getString(R.string.specqty_pw_empty, label));
		edtNew.setText("");
		mPwAdapter.notifyDataSetChanged();
		// 弹出框未显示时网格不听数据变化，这里按当前列表重设空提示
		gvNames.setEmptyView(tvPwEmpty);
		pwColorOrSize.showAtLocation(findViewById(R.id.specqty),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/** 新增的名称不能为空，也不能与已有的重复；新增的直接勾选 */
	private void addNew() {
		String name = edtNew.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(vThis, R.string.specqty_pw_edtNew_empty,
					Toast.LENGTH_SHORT).show();
		} else if (mPwNames.contains(name)) {
			Toast.makeText(vThis, R.string.specqty_pw_edtNew_exsits,
					Toast.LENGTH_SHORT).show();
		} else {
			// The new name stays in the full list even if the popup is then closed without OK; in
			// that case it is just left unticked.
			mPwNames.add(name);
			mPwChecked.add(name);
			edtNew.setText("");
			mPwAdapter.notifyDataSetChanged();
		}
	}

	/** 把各行填写的数量记入 mColorSizeList */
	private void readQty() {
		// Relies on child i of lvSpecQty matching element i of mColorSizeList, which buildRows
		// keeps by adding views in list order.
		for (int i = 0; i < mColorSizeList.size(); i++) {
			EditText edtQty = (EditText) lvSpecQty.getChildAt(i).findViewById(
					R.id.specqty_items_edtQty);
			String qty = edtQty.getText().toString().trim();
			// An empty field counts as 0; otherwise the trimmed text goes to Integer.parseInt,
			// e.g. " 12 " becomes 12.
			mColorSizeList.get(i).setQty(
					TextUtils.isEmpty(qty) ? 0 : Integer.parseInt(qty));
		}
	}

	/** 按选中的颜色、尺码重建各行，已填的数量保留 */
	private void buildRows() {
		ArrayList<ColorSizeModel> rows = new ArrayList<ColorSizeModel>();
		// Color-major order: colors [Red, Blue] with sizes [S, M] give Red/S, Red/M, Blue/S,
		// Blue/M.
		for (String color : mCheckedColors) {
			for (String size : mCheckedSizes) {
				ColorSizeModel row = null;
				// Matched by names, so a combination that was unticked and dropped comes back as a
				// new model with no quantity.
				for (ColorSizeModel old : mColorSizeList) {
					if (old.getColor().getName().equals(color)
							&& old.getSize().getName().equals(size)) {
						row = old;
						break;
					}
				}
				if (row == null) {
					row = new ColorSizeModel();
					ColorModel colorModel = new ColorModel();
					colorModel.setName(color);
					SizeModel sizeModel = new SizeModel();
					sizeModel.setName(size);
					row.setColor(colorModel);
					row.setSize(sizeModel);
				}
				rows.add(row);
			}
		}
		// Combinations no longer checked drop out here, along with their quantities.
		mColorSizeList = rows;

		lvSpecQty.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(vThis);
		for (ColorSizeModel row : mColorSizeList) {
			View view = inflater.inflate(R.layout.layout_specqty_items,
					lvSpecQty, false);
			((TextView) view.findViewById(R.id.specqty_items_tvColor))
					.setText(row.getColor().getName());
			((TextView) view.findViewById(R.id.specqty_items_tvSize))
					.setText(row.getSize().getName());
			// A zero quantity leaves the field blank, and reading a blank field gives 0 again.
			if (row.getQty() > 0) {
				((EditText) view.findViewById(R.id.specqty_items_edtQty))
						.setText(String.valueOf(row.getQty()));
			}
			lvSpecQty.addView(view);
		}
		tvColors.setText(TextUtils.join("、", mCheckedColors));
		tvSizes.setText(TextUtils.join("、", mCheckedSizes));
	}

	private class NameAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Zero until the first showPopup sets which list is being edited.
			return mPwNames == null ? 0 : mPwNames.size();
		}

		@Override
		public Object getItem(int position) {
			return mPwNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckBox checkBox = (CheckBox) convertView;
			if (checkBox == null) {
				checkBox = (CheckBox) LayoutInflater.from(vThis).inflate(
						R.layout.layout_pw_color_or_size_items, parent, false);
			}
			final String name = mPwNames.get(position);
			// Cleared before setChecked, so binding a recycled box does not fire its previous
			// listener and change mPwChecked for another name.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setText(name);
			checkBox.setChecked(mPwChecked.contains(name));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Removing first keeps at most one copy of the name, whichever way the box
					// changed.
					mPwChecked.remove(name);
					if (isChecked) {
						mPwChecked.add(name);
					}
				}
			});
			return checkBox;
		}
	}
}
