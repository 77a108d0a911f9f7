/*
 * Stores the last count in a static field that getmCount reads back. For type 0 on an EMUI system,
 * it also passes the count to the launcher's badge provider through ContentResolver.call; other
 * types and systems only store it.
 */
package com.garrolia.deyanshop.utils.java;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Keeps the app icon's unread count. type 0 is the Huawei channel, whose launcher is told the new
 * count; type 1 is Xiaomi, whose launcher counts the notifications itself.
 */
public class BadgeUtil {

    private static int mCount = 0;

    public static int getmCount() {
        return mCount;
    }

    public static void setBadgeCount(Context context, int count, int type) {
        // Negative counts clamp to zero, so -3 is stored as 0.
        mCount = Math.max(count, 0);
        if (type == 0 && RomUtil.isEmui()) {
            try {
                // A null launch intent or component throws inside the try and is only logged; the
                // stored count has already changed by then.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                ComponentName component = launch.getComponent();
                Bundle extra = new Bundle();
                extra.putString("package", context.getPackageName());
                extra.putString("class", component.getClassName());
                extra.putInt("badgenumber", mCount);
                context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, extra);
            } catch (Exception e) {
                Log.e("TAG=BadgeUtil", e.toString());
            }
        }
    }

    public static void resetBadgeCount(Context context, int type) {
        setBadgeCount(context, 0, type);
    }
}
