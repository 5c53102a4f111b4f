/*
 * Bundles a recording's file path, name, start time and Timer, all fixed at construction, with a
 * recording flag that is the only field changed afterwards, through setRecording.
 */
package com.welvera.camera.models;

import java.util.Timer;

/**
 * A running or finished local recording of one camera.
 */
public class VideoRecord {

	private final String videoPath;
	private final String videoName;
	/**
	 * A boxed Long, so a start of null can be stored.
	 */
	private final Long videoStart;
	private final Timer timer;
	private boolean recording;

	public VideoRecord(String videoPath, String videoName, Long videoStart, Timer timer, boolean recording) {
		this.videoPath = videoPath;
		this.videoName = videoName;
		this.videoStart = videoStart;
		this.timer = timer;
		this.recording = recording;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public String getVideoName() {
		return videoName;
	}

	public Long getVideoStart() {
		return videoStart;
	}

	public Timer getTimer() {
		return timer;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}
}
