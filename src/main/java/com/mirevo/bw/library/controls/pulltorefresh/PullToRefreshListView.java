/*
 * ListView that handles two gestures in dispatchTouchEvent before its children see them.
 * ACTION_DOWN records the start point and the touched row. The first move beyond the touch slop
 * then picks either a horizontal swipe of that row or a vertical pull of the header. The chosen
 * gesture keeps all later moves until the finger is lifted. Releasing a pull far enough sets
 * REFRESHING and calls the listener, and the header stays open until onRefreshComplete is called.
 * Releasing a swipe snaps the row fully open or fully closed.
 */
package com.mirevo.bw.library.controls.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirevo.bw.b.R;
import com.mirevo.bw.library.helper.FunctionHelper;

import java.util.Date;

/**
 * 列表：在顶部下拉松开后刷新（头部提示），行向左滑出右侧部分（宽度 right_width，isCanSwipe 为 false 时不滑动）。
 * 行布局的右侧部分放在行的可见宽度之外，滑动即是把行的内容向左滚动。
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * Header states. setState keeps the arrow, progress bar, tip text and header padding matched
	 * to the current state.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** 头部露出的距离是手指移动距离的一半 */
	private static final int RATIO = 2;

	private View headView;
	private ImageView imgArrow;
	private ProgressBar progressBar;
	private TextView tvTips;
	private TextView tvLastUpdated;
	/**
	 * Measured height of the header. A top padding of -headHeight hides the header fully above the
	 * list.
	 */
	private int headHeight;
	private int state = DONE;
	private OnRefreshListener refreshListener;

	private boolean canSwipe;
	private int rightViewWidth;
	private View currentItemView;
	/**
	 * Row scroll offset at ACTION_DOWN, so a swipe can start from an open row and close it.
	 */
	private int startScrollX;

	private int touchSlop;
	private float downX;
	private float downY;
	/**
	 * At most one of these becomes true per gesture, and both reset on each ACTION_DOWN.
	 */
	private boolean pulling;
	private boolean swiping;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.swipelistviewstyle);
		canSwipe = a.getBoolean(R.styleable.swipelistviewstyle_isCanSwipe, true);
		rightViewWidth = a.getDimensionPixelSize(
				R.styleable.swipelistviewstyle_right_width,
				FunctionHelper.dip2px(getResources(), 80));
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headView = LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_header, this, false);
		imgArrow = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tvTips = (TextView) headView.findViewById(R.id.head_tipsTextView);
		tvLastUpdated = (TextView) headView
				.findViewById(R.id.head_lastUpdatedTextView);
		// The header is measured with unspecified sizes before layout so that its natural height
		// is known here.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		// The header is added as not selectable, so it can never be clicked or chosen.
		addHeaderView(headView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** 刷新完成：收起头部，记下更新时间 */
	public void onRefreshComplete() {
		tvLastUpdated.setText(getContext().getString(
				R.string.pull_to_refresh_lasttime,
				FunctionHelper.DateToString("MM-dd HH:mm", new Date())));
		setState(DONE);
	}

	public int getRightViewWidth() {
		return rightViewWidth;
	}

	/** 最近一次按下的行 */
	public View getCurrentItemView() {
		return currentItemView;
	}

	/**
	 * Scrolling back to x 0 hides the right part again. A null view is ignored.
	 */
	public void hiddenRight(View view) {
		if (view != null) {
			view.scrollTo(0, 0);
		}
	}

	private void showRight(View view) {
		view.scrollTo(rightViewWidth, 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = x;
			downY = y;
			pulling = false;
			swiping = false;
			int position = pointToPosition((int) x, (int) y);
			// pointToPosition returns -1 off any row, and the added header has position 0. Both
			// cases are below the header count and give a null item, so neither can be swiped.
			View item = position < getHeaderViewsCount() ? null
					: getChildAt(position - getFirstVisiblePosition());
			// 按在别的行上时收起已滑开的行
			if (currentItemView != null && currentItemView != item) {
				hiddenRight(currentItemView);
			}
			currentItemView = item;
			// Stores the row's current offset: 0 for a closed row, or rightViewWidth for an open
			// one.
			startScrollX = item == null ? 0 : item.getScrollX();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			float dx = x - downX;
			float dy = y - downY;
			// The gesture is decided only once per touch. Horizontal movement wins over a pull,
			// and a pull needs a listener, no refresh in progress and the list scrolled to the
			// top.
			if (!pulling && !swiping) {
				if (canSwipe && currentItemView != null
						&& Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					swiping = true;
					// Sends a cancel down to the children so that the row does not also fire a
					// click or long press.
					cancelChildTouch(ev);
				} else if (refreshListener != null && state != REFRESHING
						&& dy > touchSlop && dy > Math.abs(dx)
						&& getFirstVisiblePosition() == 0) {
					pulling = true;
					cancelChildTouch(ev);
				}
			}
			if (swiping) {
				// The offset is clamped to 0..rightViewWidth. For example, with a width of 160, a
				// start of 0 and a leftward dx of -100, scrollX is 100.
				int scrollX = Math.max(0,
						Math.min(rightViewWidth, startScrollX - (int) dx));
				currentItemView.scrollTo(scrollX, 0);
				return true;
			}
			if (pulling) {
				// The cast applies before the division. With headHeight 120, a dy of 300 gives 150
				// - 120 = 30, which is RELEASE_TO_REFRESH, and a dy of 200 gives -20, which stays
				// PULL_TO_REFRESH.
				int top = (int) Math.max(0, dy) / RATIO - headHeight;
				headView.setPadding(0, top, 0, 0);
				setState(top >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (swiping) {
				swiping = false;
				// Snaps at the halfway point. With a width of 160, an offset of 100 opens the row
				// and an offset of 70 closes it.
				if (currentItemView.getScrollX() > rightViewWidth / 2) {
					showRight(currentItemView);
				} else {
					hiddenRight(currentItemView);
				}
				return true;
			}
			if (pulling) {
				pulling = false;
				// The refresh state is set before the listener is called, so the header is already
				// open and a new pull is blocked while the refresh runs.
				if (state == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					refreshListener.onRefresh();
				} else {
					setState(DONE);
				}
				return true;
			}
			break;
		}
		// Taps, ordinary scrolls and any gesture not yet decided reach the normal ListView
		// handling.
		return super.dispatchTouchEvent(ev);
	}

	/** 开始滑动或下拉后，行不再收到点击和长按 */
	private void cancelChildTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	private void setState(int newState) {
		state = newState;
		// The arrow and the progress bar are mutually exclusive: only REFRESHING shows the
		// progress bar.
		imgArrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_TO_REFRESH:
			imgArrow.setRotation(180);
			tvTips.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_TO_REFRESH:
			imgArrow.setRotation(0);
			tvTips.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			// A padding of zero shows the whole header for as long as the refresh lasts.
			headView.setPadding(0, 0, 0, 0);
			tvTips.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		default:
			imgArrow.setRotation(0);
			tvTips.setText(R.string.pull_to_refresh_pull_label);
			headView.setPadding(0, -headHeight, 0, 0);
			break;
		}
	}
}
