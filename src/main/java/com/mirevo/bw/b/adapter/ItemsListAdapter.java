/*
 * List adapter for groups of shop items, one row per ShopItemListGroupModel. Each row has a day
 * label, a left frame image and a GridView of the group's items driven by a nested
 * ItemsListItemAdapter. A recycled row keeps its grid adapter and only swaps in the new group's
 * items. The left frame's height is recomputed for each row from the item count, so it grows with
 * the number of grid rows.
 */
package com.mirevo.bw.b.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirevo.bw.b.ItemsActivity;
import com.mirevo.bw.b.R;
import com.mirevo.bw.b.event.OnRightItemClickListener;
import com.mirevo.bw.b.model.ShopItemListGroupModel;

import java.util.List;

public class ItemsListAdapter extends BaseAdapter {

	public List<ShopItemListGroupModel> mItemList;
	private OnRightItemClickListener mListener = null;
	private int mRightWidth = 0;
	/**
	 * The activity serves as the Context for inflation and is passed to each grid adapter.
	 */
	private ItemsActivity vParentActivity;

	public ItemsListAdapter(ItemsActivity act,
			List<ShopItemListGroupModel> itemList, int rightWidth) {
		mItemList = itemList;
		mRightWidth = rightWidth;
		vParentActivity = act;
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		if (mItemList.size() > 0) {

			final ShopItemListGroupModel entity = mItemList.get(position);
			ItemsListItemAdapter itemAdapter;
			if (view == null) {
				view = LayoutInflater.from(vParentActivity).inflate(
						R.layout.layout_items_items, parent, false);
				holder = new ViewHolder();
				holder.createDay = (TextView) view
						.findViewById(R.id.items_items_createDay);
				holder.leftImg = (ImageView) view
						.findViewById(R.id.items_items_leftImg);
				holder.itemList = (GridView) view
						.findViewById(R.id.items_items_item);
				// A grid adapter is created only when a row is first inflated. Later calls reuse
				// it through the GridView.
				itemAdapter = new ItemsListItemAdapter(
						vParentActivity, entity.getItemLists());
				holder.itemList.setAdapter(itemAdapter);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
				itemAdapter = (ItemsListItemAdapter) holder.itemList
						.getAdapter();
				// Swapping the data list and calling notifyDataSetChanged makes the grid show this
				// row's group instead of the group it showed before.
				itemAdapter.mDataList = entity.getItemLists();
				itemAdapter.notifyDataSetChanged();
			}

			holder.createDay.setText(entity.getCreateDay());
			// Only the first row gets the top frame drawable, and every other row gets the middle
			// one.
			if (position == 0) {
				holder.leftImg
						.setBackgroundResource(R.drawable.itemlist_lefttopframe);
			} else {
				holder.leftImg
						.setBackgroundResource(R.drawable.itemlist_leftmiddleframe);
			}

			// The height is 60 plus, for each grid row of four items, the grid item height plus 5.
			// For example, 6 items give ceil(6/4.0) = 2 rows, so with mGridItem_height 100 the
			// height is 60 + 2 × 105 = 270. The width is kept from the current params.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.leftImg
					.getLayoutParams();
			// 动态设置控件参数
			RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
					params.width, (int) (60.0 + Math.ceil(entity.getItemLists().size() / 4.0) * (itemAdapter.mGridItem_height+5)));
			holder.leftImg.setLayoutParams(newParams);
		}
		return view;
	}

	public void setOnRightItemClickListener(OnRightItemClickListener listener) {
		mListener = listener;
	}

	public class ViewHolder {
		TextView createDay;
		ImageView leftImg;
		GridView itemList;
	}

}
