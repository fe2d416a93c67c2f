/*
 * List adapter that shows one row per ItemCatModel, with its name and a delete area on the right
 * whose width the caller sets. Rows are recycled through a ViewHolder kept in the view's tag. The
 * delete area's tag holds the row's current position, so one click listener, attached when the row
 * is first inflated, can report the right position to the registered OnRightItemClickListener.
 */
package com.mirevo.bw.b.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevo.bw.b.R;
import com.mirevo.bw.b.event.OnRightItemClickListener;
import com.mirevo.bw.b.model.ItemCatModel;

import java.util.List;

//BaseAdapter的作用是用来装载数据的一个集合
public class ItemCatItemListAdapter extends BaseAdapter {

	private Context mContext;
	private List<ItemCatModel> mItemList;
	/**
	 * This width, in pixels, is applied to the delete area on every getView call.
	 */
	private int mRightWidth = 0;
	private OnRightItemClickListener mListener = null;

	public ItemCatItemListAdapter(Context context,
			List<ItemCatModel> itemList, int rightWidth) {
		mContext = context;
		mItemList = itemList;
		mRightWidth = rightWidth;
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
		// With an empty list, the passed-in view is returned unchanged, which is null when no view
		// was recycled.
		if (mItemList.size() > 0) {

			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.layout_itemcat_items, parent, false);
				holder = new ViewHolder();

				holder.item_left = view.findViewById(R.id.itemcat_items_view_left);
				holder.tvName = (TextView) view.findViewById(R.id.itemcat_items_tvName);
				holder.item_delete = view
						.findViewById(R.id.itemcat_items_view_delete);
				// Stores the position for the click listener below, which reads it back from the
				// clicked view's tag.
				holder.item_delete.setTag(position);
				holder.item_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicks that arrive before a listener is set are dropped.
						if (mListener != null) {
							int position = (Integer) v.getTag();
							mListener.onRightItemClick(v, position);
						}
					}
				});
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
				// A recycled row may have shown another position, so the tag is refreshed. Without
				// this, a delete click would report the old position.
				holder.item_delete.setTag(position);
			}

			// FILL_PARENT height makes the delete area as tall as the row.
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					mRightWidth, LinearLayout.LayoutParams.FILL_PARENT);
			holder.item_delete.setLayoutParams(lp2);

			final ItemCatModel entity = mItemList.get(position);
			
			holder.tvName.setText(entity.getName());
		}
		return view;
	}

	public void setOnRightItemClickListener(OnRightItemClickListener listener) {
		mListener = listener;
	}

	private class ViewHolder {
		View item_left;
		TextView tvName;
		View item_delete;
	}

}
