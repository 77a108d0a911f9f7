// Stand-in for the OPPO push SDK, which is not served. Off an OPPO device push is not supported:
// isSupportPush is false, and register / setTags report a failure code with no id or results.
package com.coloros.mcssdk;

import android.content.Context;

import com.coloros.mcssdk.callback.PushCallback;

import java.util.List;

public class PushManager {
    /** Code handed to PushCallback: there is no OPPO push service. */
    private static final int NOT_SUPPORTED = -1;
    private static final PushManager INSTANCE = new PushManager();
    private PushCallback callback;

    public static boolean isSupportPush(Context context) { return false; }

    public static PushManager getInstance() { return INSTANCE; }

    public void register(Context context, String appKey, String appSecret, PushCallback cb) {
        callback = cb;
        if (cb != null) cb.onRegister(NOT_SUPPORTED, null);
    }

    public void setTags(List<String> tags) {
        if (callback != null) callback.onSetTags(NOT_SUPPORTED, null);
    }
}
