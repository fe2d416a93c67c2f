/*
 * Vertical, centred, clickable LinearLayout. It inflates its icon and label from a layout and
 * fills them from the src and text XML attributes.
 */
package com.mirevo.bw.library.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevo.bw.b.R;

/**
 * 图标在上、文字在下的按钮（属性 src、text）
 */
public class ImageButtonEx extends LinearLayout {

	public ImageButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);
		// Passing attachToRoot true adds the inflated children straight into this layout, so
		// findViewById below can find them.
		LayoutInflater.from(context).inflate(R.layout.layout_imagebutton, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageButtonEx);
		((ImageView) findViewById(R.id.imagebutton_icon)).setImageDrawable(a
				.getDrawable(R.styleable.ImageButtonEx_src));
		((TextView) findViewById(R.id.imagebutton_text)).setText(a
				.getText(R.styleable.ImageButtonEx_text));
		// The TypedArray must be recycled after use. If an attribute is missing, the icon or text
		// is set to null and stays empty.
		a.recycle();
	}
}
