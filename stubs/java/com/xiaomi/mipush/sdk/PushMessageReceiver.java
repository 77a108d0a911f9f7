// Stand-in for the Xiaomi push SDK, which is not served: the receiver the app extends. onReceive
// hands the Intent to the app's callbacks as the push service would:
//   extra "command" (String) with "command_arguments" (String list), "result_code" (long) and
//     "reason": a command result, to onReceiveRegisterResult for "register", else onCommandResult;
//   otherwise a message from "content", "topic", "alias", "notified" (boolean) and "clicked"
//     (boolean): onNotificationMessageClicked when clicked, onNotificationMessageArrived when
//     notified, else onReceivePassThroughMessage.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        if (command != null) {
            MiPushCommandMessage m = new MiPushCommandMessage(command, intent.getStringArrayListExtra("command_arguments"),
                    intent.getLongExtra("result_code", 0L), intent.getStringExtra("reason"));
            if ("register".equals(command)) onReceiveRegisterResult(context, m); else onCommandResult(context, m);
            return;
        }
        boolean notified = intent.getBooleanExtra("notified", false);
        MiPushMessage m = new MiPushMessage(intent.getStringExtra("content"), intent.getStringExtra("topic"),
                intent.getStringExtra("alias"), notified);
        if (intent.getBooleanExtra("clicked", false)) onNotificationMessageClicked(context, m);
        else if (notified) onNotificationMessageArrived(context, m);
        else onReceivePassThroughMessage(context, m);
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) { }
    public void onNotificationMessageClicked(Context context, MiPushMessage message) { }
    public void onNotificationMessageArrived(Context context, MiPushMessage message) { }
    public void onCommandResult(Context context, MiPushCommandMessage message) { }
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) { }
    public void onRequirePermissions(Context context, String[] permissions) { }
}
