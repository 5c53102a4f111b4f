// Stand-in for the EZVIZ SDK's ErrorInfo: the object a failed play message (103) carries.
package com.videogo.errorlayer;

public class ErrorInfo {
    public final int errorCode;
    public final String description;

    public ErrorInfo(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    @Override
    public String toString() {
        return description + " (errorCode=" + errorCode + ")";
    }
}
