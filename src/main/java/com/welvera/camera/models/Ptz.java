/*
 * Holds one immutable PTZ order for PtzControlTask to send: an EZ SDK command and action, with the
 * speed set to DEFAULT_SPEED when the two-argument constructor is used.
 */
package com.welvera.camera.models;

import com.videogo.openapi.EZConstants;

/**
 * One PTZ order: a direction, start or stop, and a speed.
 */
public class Ptz {

	private static final int DEFAULT_SPEED = 1;

	private final EZConstants.EZPTZCommand command;
	private final EZConstants.EZPTZAction action;
	private final int speed;

	public Ptz(EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action) {
		this(command, action, DEFAULT_SPEED);
	}

	/**
	 * The speed is stored as given, with no range check.
	 */
	public Ptz(EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action, int speed) {
		this.command = command;
		this.action = action;
		this.speed = speed;
	}

	public EZConstants.EZPTZCommand getCommand() {
		return command;
	}

	public EZConstants.EZPTZAction getAction() {
		return action;
	}

	public int getSpeed() {
		return speed;
	}
}
