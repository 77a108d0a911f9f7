// Stand-in for the Huawei HMS push SDK, which is not served: the receiver the app extends.
// onReceive hands the Intent to the app's callbacks as the push service would: extra
// "device_token" (String) goes to onToken; extra "event" (an Event name) to onEvent; extra
// "push_msg" (byte[]) to onPushMsg(Context, byte[], Bundle). The Intent's extras go along as the
// Bundle.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
    public enum Event { NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String token = extras.getString("device_token");
        String event = extras.getString("event");
        byte[] msg = extras.getByteArray("push_msg");
        if (token != null) onToken(context, token, extras);
        else if (event != null) onEvent(context, Event.valueOf(event), extras);
        else if (msg != null) onPushMsg(context, msg, extras);
    }

    public void onToken(Context context, String token, Bundle extras) { }
    public void onEvent(Context context, Event event, Bundle extras) { }
    public void onPushMsg(Context context, byte[] msg, String token) { }
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) { return false; }
}
