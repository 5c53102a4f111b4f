/*
 * Turns press-and-hold on a PTZ button into a pair of camera moves for one device and one
 * direction. Touch down starts the move, and release or cancel stops it; each phase runs as its
 * own PtzControlTask.
 */
package com.welvera.camera.services;

import android.view.MotionEvent;
import android.view.View;

import com.welvera.camera.models.HikDevice;
import com.welvera.camera.models.Ptz;
import com.welvera.camera.tasks.PtzControlTask;
import com.videogo.openapi.EZConstants;

public class PtzButtonTouchListener implements View.OnTouchListener {

	private HikDevice deviceInfo;
	private EZConstants.EZPTZCommand command;

	public PtzButtonTouchListener(HikDevice deviceInfo, EZConstants.EZPTZCommand command) {
		this.deviceInfo = deviceInfo;
		this.command = command;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.startPtzTask(EZConstants.EZPTZAction.EZPTZActionSTART);
				return true;
			case MotionEvent.ACTION_UP:
				this.startPtzTask(EZConstants.EZPTZAction.EZPTZActionSTOP);
				// Reports the click so the button still counts as clicked, for example for
				// accessibility, even though the touch was consumed.
				v.performClick();
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled touch never gets its ACTION_UP, so the move is stopped here.
				this.startPtzTask(EZConstants.EZPTZAction.EZPTZActionSTOP);
				return true;
		}
		// Other actions such as ACTION_MOVE are not consumed.
		return false;
	}

	/**
	 * Up and Down use the two-argument Ptz; every other command also passes 2 as a third argument.
	 */
	private void startPtzTask(EZConstants.EZPTZAction action) {
		if (command == EZConstants.EZPTZCommand.EZPTZCommandDown || command == EZConstants.EZPTZCommand.EZPTZCommandUp) {
			new PtzControlTask(deviceInfo).execute(new Ptz(command, action));
		} else {
			new PtzControlTask(deviceInfo).execute(new Ptz(command, action, 2));
		}
	}
}
