package com.welvera.camera.models;

/**
 * One SD-card record of a camera, its start and stop in epoch milliseconds, sent as JSON by Gson.
 */
public class Record {

	private long start;
	private long stop;

	public Record(long start, long stop) {
		this.start = start;
		this.stop = stop;
	}
}
