/*
 * Searches a camera's stored recordings for a time range and returns them to a Cordova callback as
 * JSON. The search runs on a new thread after the SDK is initialized with the caller's app key.
 * Results and the callback context are stored on the shared instance and read back by
 * onFetchFinished, which maps each file to its start and stop times in milliseconds.
 */
package com.welvera.camera.services;

import android.app.Application;
import android.util.Log;

import com.google.gson.Gson;
import com.welvera.camera.HikCamera;
import com.welvera.camera.models.Record;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchRecordService implements SearchCallback{

	public static final String TAG = "HIK_P_SearchRecService";
	private List<EZDeviceRecordFile> list;
	CallbackContext callbackContext;
	SearchCallback callback;
	private static SearchRecordService instance;
	/**
	 * Lazily created shared instance; each search sets its list and callback context just before
	 * reporting, under the instance's lock.
	 */
	public static SearchRecordService Instance(){
		if(instance == null)
			instance = new SearchRecordService();
		return instance;
	}

	/**
	 * args holds the camera serial at 0, start and end times at 1 and 2, and the app key at 3; a
	 * missing index throws JSONException to the caller.
	 */
	public void getVideoList(CallbackContext callbackContext, Application application, JSONArray args) throws JSONException {
		String cameraSerial =  args.getString(0);
		String appKey = args.getString(3);
		Date startDate;
		Date endDate;
		Calendar startTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();
		callback = this;
		EZGlobalSDK.showSDKLog(true);
		EZGlobalSDK.enableP2P(true);
		Log.v(TAG, "EZGlobalSDK initialize");
		// The SDK is initialized and pointed at the HikCamera server URLs on every call, before
		// any search starts.
		EZGlobalSDK.initLib(application,appKey);
		EzvizAPI.getInstance().setServerUrl(HikCamera.HIK_SDK_API_URL, HikCamera.HIK_SDK_WEB_URL);

		try {
			// Both times must match this pattern and are read as UTC; a parse failure sends an
			// ERROR result and no search starts.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			startDate = dateFormat.parse(args.getString(1));
			endDate = dateFormat.parse(args.getString(2));
			startTime.setTime(startDate);
			endTime.setTime(endDate);
		} catch (ParseException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
			return;
		}

		// Search the device records on a background thread
		if(startTime != null && endTime != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Blocks this worker thread until the device answers.
						List<EZDeviceRecordFile> found = EZGlobalSDK.getInstance().searchRecordFileFromDevice(cameraSerial, 1, startTime, endTime);
						// Storing the results and reporting them under one lock keeps a concurrent
						// search from replacing the list or callback before this one is sent.
						synchronized (SearchRecordService.this) {
							SearchRecordService.this.callbackContext = callbackContext;
							list = found;
							callback.onFetchFinished();
						}
					} catch (BaseException e) {
						e.printStackTrace();
						// This error path sends its result directly and does not take the lock.
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
					}
				}
			}).start();
		}
	}

	@Override
	public void onFetchFinished() {
		// A null or empty result list is reported as OK with an empty JSON array, not as an error.
		if(list != null && list.size() > 0){
			List<Record> recordList = new ArrayList<Record>();
			for (EZDeviceRecordFile recordFile : list){
				recordList.add(new Record(recordFile.getStartTime().getTimeInMillis(), recordFile.getStopTime().getTimeInMillis()));
			}
			Gson gson = new Gson();
			String json = gson.toJson(recordList);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
		} else {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "[]"));
		}
	}
}
