// Stand-in for the Meizu push SDK, which is not served. Off a Meizu device nothing registers:
// the calls send nothing and getPushId returns null (no push id).
package com.meizu.cloud.pushsdk;

import android.content.Context;

public class PushManager {
    public static void register(Context context, String appId, String appKey) { }

    public static void switchPush(Context context, String appId, String appKey, String pushId, int type, boolean on) { }

    public static String getPushId(Context context) { return null; }

    public static void subScribeTags(Context context, String appId, String appKey, String pushId, String tags) { }
}
