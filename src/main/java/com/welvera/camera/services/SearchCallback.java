package com.welvera.camera.services;

/**
 * Told when a record search has filled its list.
 */
public interface SearchCallback {
	void onFetchFinished();
}
