// Stand-in for the Meizu push SDK, which is not served: the receiver the app extends. onReceive
// hands the Intent to the app's callbacks as the push service would: extra "message" is a
// pass-through message for onMessage; extra "notification" ("arrived", "clicked" or "deleted")
// with "title" and "content" goes to onNotificationArrived / Clicked / Deleted. An arrived one is
// first shown in the status bar, built with what onUpdateNotificationBuilder set.
package com.meizu.cloud.pushsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        if (message != null) { onMessage(context, message); return; }
        String kind = intent.getStringExtra("notification");
        if (kind == null) return;
        MzPushMessage m = new MzPushMessage(intent.getStringExtra("title"), intent.getStringExtra("content"));
        if ("arrived".equals(kind)) {
            PushNotificationBuilder builder = new PushNotificationBuilder();
            onUpdateNotificationBuilder(builder);
            Notification n = new Notification.Builder(context).setSmallIcon(builder.getmStatusbarIcon())
                    .setContentTitle(intent.getStringExtra("title")).setContentText(intent.getStringExtra("content")).build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(kind.hashCode(), n);
            onNotificationArrived(context, m);
        }
        else if ("clicked".equals(kind)) onNotificationClicked(context, m);
        else if ("deleted".equals(kind)) onNotificationDeleted(context, m);
    }

    public void onMessage(Context context, String message) { }
    public void onRegister(Context context, String pushId) { }
    public void onUnRegister(Context context, boolean success) { }
    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) { }
    public void onPushStatus(Context context, PushSwitchStatus status) { }
    public void onRegisterStatus(Context context, RegisterStatus status) { }
    public void onUnRegisterStatus(Context context, UnRegisterStatus status) { }
    public void onSubTagsStatus(Context context, SubTagsStatus status) { }
    public void onSubAliasStatus(Context context, SubAliasStatus status) { }
    public void onNotificationArrived(Context context, MzPushMessage message) { }
    public void onNotificationClicked(Context context, MzPushMessage message) { }
    public void onNotificationDeleted(Context context, MzPushMessage message) { }
}
