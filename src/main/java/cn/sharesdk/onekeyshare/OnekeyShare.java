package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.mirevo.bw.b.ItemReviewActivity;
import com.mirevo.bw.b.OneKeyShareCallback;
import com.mirevo.bw.b.R;
import com.mirevo.bw.b.model.ShopItemListModel;

import java.util.HashMap;

/**
 * 分享面板：列出可分享的平台，选中的平台分享设置的内容，结果交给 OneKeyShareCallback。
 * 以 showItemActions 为 true 构造时，面板还提供 entity 的查看、编辑和删除。
 */
public class OnekeyShare {

	/** 面板上编辑、删除按钮的处理者，收到的 View 以 entity 为 tag */
	public ShopItemListModel entity;
	public View.OnClickListener editClickListener;
	public View.OnClickListener deleteClickListener;

	private boolean showItemActions;
	private HashMap<String, Object> shareParams = new HashMap<String, Object>();

	public OnekeyShare(boolean showItemActions) {
		this.showItemActions = showItemActions;
	}

	/** 分享时通知栏的图标和文字；平台即时报告结果，不显示通知 */
	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		shareParams.put("title", title);
	}

	public void setText(String text) {
		shareParams.put("text", text);
	}

	public void setImageUrl(String imageUrl) {
		shareParams.put("imageUrl", imageUrl);
	}

	public void setImageData(Bitmap imageData) {
		shareParams.put("imageData", imageData);
	}

	public void setUrl(String url) {
		shareParams.put("url", url);
	}

	public void setComment(String comment) {
		shareParams.put("comment", comment);
	}

	public void setSite(String site) {
		shareParams.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		shareParams.put("siteUrl", siteUrl);
	}

	/** 是否不经编辑直接分享；本面板没有编辑页，总是直接分享 */
	public void setSilent(boolean silent) {
	}

	public void show(final Context context) {
		final Platform[] platforms = ShareSDK.getPlatformList(context);
		String[] names = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			names[i] = context.getString(cn.sharesdk.framework.utils.R
					.getStringRes(context, platforms[i].getName().toLowerCase()));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setCompoundDrawablesWithIntrinsicBounds(cn.sharesdk.framework.utils.R
						.getBitmapRes(context, "logo_"
								+ platforms[position].getName().toLowerCase()), 0, 0, 0);
				tv.setCompoundDrawablePadding(16);
				return tv;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.share_to)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Platform platform = platforms[which];
						platform.setPlatformActionListener(new OneKeyShareCallback(context));
						platform.share(shareParams);
					}
				});
		if (!showItemActions) {
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
			return;
		}

		builder.setPositiveButton(R.string.view_item, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(context, ItemReviewActivity.class);
				intent.putExtra("com.mirevo.bw.b.ItemsListItemAdapter.reviewItem.itemUrl", entity.getItemUrl());
				intent.putExtra("com.mirevo.bw.b.ItemsListItemAdapter.reviewItem.itemName", entity.getName());
				context.startActivity(intent);
			}
		});
		builder.setNeutralButton(R.string.edit, null);
		builder.setNegativeButton(R.string.delete, null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		handOn(dialog, AlertDialog.BUTTON_NEUTRAL, editClickListener);
		handOn(dialog, AlertDialog.BUTTON_NEGATIVE, deleteClickListener);
	}

	/** 按钮带上 entity 交给 listener，然后关闭面板 */
	private void handOn(final AlertDialog dialog, int whichButton,
			final View.OnClickListener listener) {
		View button = dialog.getButton(whichButton);
		button.setTag(entity);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
}
