// Stand-in for Google Play services' LocationRequest (play-services-location), not on Maven Central.
package com.google.android.gms.location;

public class LocationRequest {
    public static LocationRequest create() {
        return new LocationRequest();
    }
}
