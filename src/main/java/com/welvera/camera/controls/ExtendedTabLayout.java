/*
 * Keeps a lock flag that the selectTab override checks on each selection reaching that overload;
 * lock and unlock only flip the flag, and the listener set through setLockListener is told of
 * every refused change.
 */
package com.welvera.camera.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;

/**
 * A TabLayout that can be locked: while locked, selecting another tab is refused and reported to
 * the lock listener with the tab's position.
 */
public class ExtendedTabLayout extends TabLayout {

	public interface LockListener {
		void onTabChangedLocked(int tabPosition);
	}

	private boolean locked;
	private LockListener lockListener;

	public ExtendedTabLayout(Context context) {
		super(context);
	}

	public ExtendedTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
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
	public void selectTab(@Nullable Tab tab, boolean updateIndicator) {
		// Reselecting the current tab and a null selection still pass through, so only a move to
		// another position is blocked; the listener is optional and may be null, in which case the
		// refusal is silent.
		if (locked && tab != null && tab.getPosition() != getSelectedTabPosition()) {
			if (lockListener != null) {
				lockListener.onTabChangedLocked(tab.getPosition());
			}
			return;
		}
		super.selectTab(tab, updateIndicator);
	}
}
