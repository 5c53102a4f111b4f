package com.welvera.camera.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that can be locked: while locked, a swipe does not move the pages and is reported
 * to the lock listener with the position it was heading to.
 */
public class ExtendedViewPager extends ViewPager {

	public interface LockListener {
		void onSwipeLockedListener(int position);
	}

	private boolean locked;
	private LockListener lockListener;
	private float downX;
	private boolean reported;

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void lock() {
		locked = true;
	}

	public void unlock() {
		locked = false;
	}

	public void setLockListener(LockListener lockListener) {
		this.lockListener = lockListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (locked) {
			lockedTouch(event);
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (locked) {
			lockedTouch(event);
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Reports one locked swipe per gesture, once it goes beyond the touch slop. */
	private void lockedTouch(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			reported = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !reported) {
			float dx = event.getX() - downX;
			if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				int target = getCurrentItem() + (dx < 0 ? 1 : -1);
				reported = true;
				if (lockListener != null && getAdapter() != null && target >= 0 && target < getAdapter().getCount()) {
					lockListener.onSwipeLockedListener(target);
				}
			}
		}
	}
}
