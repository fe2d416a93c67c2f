package com.mirevo.bw.b;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevo.bw.library.controls.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J14 opens a row by swiping it left, J16 refreshes by pulling the list down. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void swipeOpensRowAndPullRefreshes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final PullToRefreshListView list = new PullToRefreshListView(activity, null);
		final int right = list.getRightViewWidth();
		list.setAdapter(new ArrayAdapter<String>(activity, 0, new String[] { "a", "b" }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout row = new LinearLayout(getContext());
				row.addView(new TextView(getContext()), new LinearLayout.LayoutParams(-1, 100));
				row.addView(new TextView(getContext()), new LinearLayout.LayoutParams(right, 100));
				return row;
			}
		});
		final int[] refreshed = { 0 };
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshed[0]++;
			}
		});
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		View row = list.getChildAt(1); // after the header
		drag(list, 200, row.getTop() + 50, 20, row.getTop() + 50);
		assertEquals(row, list.getCurrentItemView());
		assertEquals(right, row.getScrollX());
		list.hiddenRight(list.getCurrentItemView());
		assertEquals(0, row.getScrollX());

		drag(list, 100, 10, 100, 400);
		assertEquals(1, refreshed[0]);
		list.onRefreshComplete();
	}
}
