package com.garrolia.deyanshop.utils.java;

import android.os.Build;
import android.text.TextUtils;

/**
 * Tells the phone maker's system from its build properties, to pick the matching push service.
 */
public class RomUtil {

    public static boolean isEmui() {
        return !TextUtils.isEmpty(getProp("ro.build.version.emui"));
    }

    public static boolean isMiui() {
        return !TextUtils.isEmpty(getProp("ro.miui.ui.version.name"));
    }

    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    public static boolean isOppo() {
        return !TextUtils.isEmpty(getProp("ro.build.version.opporom"));
    }

    /**
     * Reads a system property through the hidden SystemProperties; "" when it is unset or
     * unreadable.
     */
    private static String getProp(String name) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, name, "");
        } catch (Exception e) {
            return "";
        }
    }
}
