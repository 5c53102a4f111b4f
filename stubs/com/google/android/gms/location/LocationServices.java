// Stand-in for Google Play services' LocationServices (play-services-location), which needs the Play
// services app: hands out a settings client that reads the phone's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
