// Stand-in for the EZVIZ SDK's EZHCNetDeviceSDK: LAN search and activation of the cameras registered
// in StandInCamera. A search reports each camera once, at once, from its own thread as the SDK does.
package com.videogo.openapi;

import com.ezviz.hcnetsdk.EZSADPDeviceInfo;

import java.util.concurrent.atomic.AtomicInteger;

public class EZHCNetDeviceSDK {
    /** activeDeviceWithSerial results: 1 done; this stand-in's codes otherwise. */
    public static final int ACTIVATE_OK = 1, ACTIVATE_WEAK_PASSWORD = 2020, ACTIVATE_NOT_FOUND = 2005,
            ACTIVATE_ALREADY_ACTIVE = 2011;

    private static final EZHCNetDeviceSDK INSTANCE = new EZHCNetDeviceSDK();
    /** Bumped by stopLocalSearch, so a search reports nothing once stopped. */
    private final AtomicInteger searchGeneration = new AtomicInteger();

    public interface SadpDeviceFoundListener {
        void onDeviceFound(EZSADPDeviceInfo deviceInfo);
    }

    public static EZHCNetDeviceSDK getInstance() {
        return INSTANCE;
    }

    public boolean startLocalSearch(final SadpDeviceFoundListener listener) {
        final int generation = searchGeneration.get();
        new Thread(() -> {
            for (StandInCamera camera : StandInCamera.all()) {
                if (searchGeneration.get() != generation) {
                    return;
                }
                listener.onDeviceFound(new EZSADPDeviceInfo(camera.serial, camera.deviceType, camera.activated));
            }
        }, "EZLocalSearch").start();
        return true;
    }

    public boolean stopLocalSearch() {
        searchGeneration.incrementAndGet();
        return true;
    }

    /** Activates an inactive camera with its first password, refused when weak (see StandInCamera). */
    public int activeDeviceWithSerial(String deviceSerial, String password) {
        StandInCamera camera = StandInCamera.get(deviceSerial);
        if (camera == null) {
            return ACTIVATE_NOT_FOUND;
        }
        synchronized (camera) {
            if (camera.activated) {
                return ACTIVATE_ALREADY_ACTIVE;
            }
            if (StandInCamera.isWeakPassword(password)) {
                return ACTIVATE_WEAK_PASSWORD;
            }
            camera.password = password;
            camera.activated = true;
        }
        return ACTIVATE_OK;
    }
}
