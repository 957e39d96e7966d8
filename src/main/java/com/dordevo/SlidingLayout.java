/*
 * Shows or hides one child view by id so it acts as a keypad drawer, and raises the SlidingDrawer
 * open and close callbacks. setContentID must be called before animateToggle, because it records
 * the id and hides the view to match the initial closed state.
 */
package com.dordevo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

/**
 * 拨号键盘抽屉：上面是把手一行（把手和同一行的其他控件），下面是键盘内容。开始时键盘收起。
 */
public class SlidingLayout extends LinearLayout {
	private int contentId;
	private boolean opened = false;
	private SlidingDrawer.OnDrawerOpenListener openListener;
	private SlidingDrawer.OnDrawerCloseListener closeListener;

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 把手一行始终显示，不随键盘收起，所以它的控件不必记下 */
	public void setHandleid(int id) {
	}

	public void setOtherID(int[] ids) {
	}

	public void setContentID(int id) {
		contentId = id;
		findViewById(contentId).setVisibility(GONE);
	}

	public void setOnDrawerOpenListener(SlidingDrawer.OnDrawerOpenListener listener) {
		openListener = listener;
	}

	public void setOnDrawerCloseListener(SlidingDrawer.OnDrawerCloseListener listener) {
		closeListener = listener;
	}

	/** 键盘收起时展开，展开时收起 */
	public void animateToggle() {
		opened = !opened;
		// GONE is used rather than INVISIBLE, so the hidden keypad gives its space back to the
		// rest of the layout.
		findViewById(contentId).setVisibility(opened ? VISIBLE : GONE);
		if (opened && openListener != null) {
			openListener.onDrawerOpened();
		} else if (!opened && closeListener != null) {
			closeListener.onDrawerClosed();
		}
	}
}
