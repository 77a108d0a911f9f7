// Stand-in for the Xiaomi push SDK, which is not served. Off a Xiaomi device nothing registers:
// registerPush and subscribe send nothing and getRegId returns null (not registered).
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) { }

    public static void subscribe(Context context, String topic, String category) { }

    public static String getRegId(Context context) { return null; }
}
