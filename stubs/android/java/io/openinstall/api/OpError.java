// Stand-in for the OpenInstall SDK's OpError: an error code and message.
package io.openinstall.api;

public final class OpError {

    private final int errorCode;
    private final String errorMsg;

    public OpError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "OpError{errorCode=" + errorCode + ", errorMsg='" + errorMsg + "'}";
    }
}
