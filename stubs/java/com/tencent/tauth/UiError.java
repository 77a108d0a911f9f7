// Stand-in for the QQ open SDK, which is not served: an error handed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
    private final int code;
    private final String message, detail;

    public UiError(int code, String message, String detail) { this.code = code; this.message = message; this.detail = detail; }

    @Override
    public String toString() { return "code:" + code + ", msg:" + message + ", detail:" + detail; }
}
