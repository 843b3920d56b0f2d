/* Part of the stand-in for a video service (see Session): an error that a listener receives. */
package com.opentok.android;

public class OpentokError {
    public enum ErrorCode { ConnectionFailed }

    private final ErrorCode errorCode;
    private final String message;

    OpentokError(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
