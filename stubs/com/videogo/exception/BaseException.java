// Stand-in for the EZVIZ SDK's BaseException: the error the stand-in SDK calls throw, with its code.
package com.videogo.exception;

public class BaseException extends Exception {
    public BaseException(String message, int errorCode) {
        super(message + " (errorCode=" + errorCode + ")");
    }
}
