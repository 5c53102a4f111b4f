// Stand-in for Google Play services' LocationSettingsResponse (play-services-location), not on Maven Central.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
