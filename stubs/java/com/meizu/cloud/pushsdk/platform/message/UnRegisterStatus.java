// Stand-in for the Meizu push SDK, which is not served: a status report (code and message).
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
    private final String code, message;

    public UnRegisterStatus(String code, String message) { this.code = code; this.message = message; }

    @Override
    public String toString() { return "UnRegisterStatus{code=" + code + ", message=" + message + "}"; }
}
