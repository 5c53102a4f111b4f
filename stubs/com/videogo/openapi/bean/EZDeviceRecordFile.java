// Stand-in for the EZVIZ SDK's EZDeviceRecordFile: one SD-card record of a stand-in camera.
package com.videogo.openapi.bean;

import java.util.Calendar;

public class EZDeviceRecordFile {
    private final Calendar startTime, stopTime;

    public EZDeviceRecordFile(long start, long stop) {
        startTime = Calendar.getInstance();
        startTime.setTimeInMillis(start);
        stopTime = Calendar.getInstance();
        stopTime.setTimeInMillis(stop);
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getStopTime() {
        return stopTime;
    }
}
