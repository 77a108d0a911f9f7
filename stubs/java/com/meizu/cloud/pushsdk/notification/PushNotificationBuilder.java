// Stand-in for the Meizu push SDK, which is not served: the settings a notification is built with.
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {
    private String mNotificationsound;
    private int mLargIcon, mNotificationDefaults, mNotificationFlags, mStatusbarIcon;
    private long[] mVibratePattern;

    public String getmNotificationsound() { return mNotificationsound; }
    public int getmLargIcon() { return mLargIcon; }
    public int getmNotificationDefaults() { return mNotificationDefaults; }
    public int getmNotificationFlags() { return mNotificationFlags; }
    public int getmStatusbarIcon() { return mStatusbarIcon; }
    public long[] getmVibratePattern() { return mVibratePattern; }
    public void setmStatusbarIcon(int icon) { mStatusbarIcon = icon; }
}
