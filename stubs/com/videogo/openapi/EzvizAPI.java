// Stand-in for the EZVIZ SDK's EzvizAPI: takes the regional server URLs (no cloud is reached).
package com.videogo.openapi;

public class EzvizAPI {
    private static final EzvizAPI INSTANCE = new EzvizAPI();

    public static EzvizAPI getInstance() {
        return INSTANCE;
    }

    public void setServerUrl(String apiUrl, String authUrl) {
        // No cloud is reached, so the URLs are not kept.
    }
}
