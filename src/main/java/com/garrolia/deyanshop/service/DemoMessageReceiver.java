/*
 * Receives MiPush SDK callbacks for pass-through messages, notification arrivals and clicks,
 * command results, registration results and permission requests. Message callbacks copy the topic,
 * or the alias when there is no topic, into instance fields. Command results copy their arguments
 * into the matching fields, but only when the result code is 0. A notification arrival raises the
 * app badge by one over the count BadgeUtil holds, and a click opens MainActivity. A permission
 * request on Android 6.0+ is passed to MainActivity as an intent extra.
 */
package com.garrolia.deyanshop.service;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garrolia.deyanshop.ui.activity.MainActivity;
import com.garrolia.deyanshop.utils.java.BadgeUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DemoMessageReceiver extends PushMessageReceiver {
    /**
     * These fields hold the last values reported to this receiver instance; a failed command
     * leaves them unchanged.
     */
    private String mRegId;
    private String mAlias;
    private String mAccount;
    /**
     * Start and end of the accepted push time window, taken from the first and second arguments of
     * a successful accept-time command.
     */
    private String mStartTime;
    private String mEndTime;
    private String mTopic;

    /**
     * Formats the current moment with the pattern MM-dd hh:mm:ss in the default time zone and
     * locale.
     */
    private static String getSimpleDate() {
        // The lint warning is suppressed because no Locale is passed, so the default locale
        // applies.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat(
                "MM-dd hh:mm:ss");
        return format.format(new Date());
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.e("TAG=", "on ReceivePassThroughMessage" + message.toString());
        // The topic wins over the alias; when both are empty, neither field changes.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        Message msg = Message.obtain();
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.e("TAG=", "onNotificationMessageClicked" + message.toString());
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the context here is not an Activity; CLEAR_TOP reuses an
        // existing MainActivity and drops the activities above it in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        Message msg = Message.obtain();
        message.isNotified();
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.e("TAG=", "onNotificationMessageArrived" + message.toString());
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        Log.e("TAG=","badgeCount");
        // The badge becomes the stored count plus one, so a stored count of 3 shows 4.
        int badgeCount=BadgeUtil.getmCount();
        Log.e("TAG=",":"+badgeCount);
        BadgeUtil.setBadgeCount(context,badgeCount + 1,1);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.e("TAG=", "onCommandResult" + message.toString());
        String command = message.getCommand();
        Log.e("TAG=", "command" + command.toString());
        List<String> arguments = message.getCommandArguments();
        // Guards against a null or short argument list: an empty list gives null for both, and a
        // one-element list gives a null cmdArg2.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Only a result code of 0 stores anything. The set and unset forms of a command both store
        // their first argument into the same field.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                Log.e("TAG=="+"mRegId",mRegId);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
                Log.e("TAG=="+"mAlias1",mAlias);
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
                Log.e("TAG=="+"mAlias2",mAlias);
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0) {
                mAccount = cmdArg1;
                Log.e("TAG=="+"mAccount",mAccount);
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0) {
                mAccount = cmdArg1;
                Log.e("TAG=="+"mAccount2",mAccount);
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // accept-time carries two arguments, the start time first and the end time second.
            if (message.getResultCode() == 0) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
        else {
            // Any other command, or one not matched above, changes no field.
            message.getReason();
        }
        Message msg = Message.obtain();
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.e("TAG=", "onReceiveRegisterResult" + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // This repeats the register branch of onCommandResult, so either callback can set mRegId.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                Log.e("TAG="+"mRegId",mRegId);
            }
        }
        else {
            message.getReason();
        }
        Message msg = Message.obtain();
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        // The SDK's own handling runs first, then the names are logged and forwarded.
        super.onRequirePermissions(context, permissions);
       // 只有 Android Level >=23（ Android 6.0）并且 targetSdkVersion 23+才会检查
        Log.e("TAG=","onRequirePermissions"+arrayToString(permissions));
        for (String s:permissions){
            Log.e("TAG="+"permissions",s);
        }
        // Runtime permissions exist only when both the device API level and the app's
        // targetSdkVersion are 23 or above; otherwise nothing is launched.
        if ( android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion  >=  android.os.Build. VERSION_CODES.M) {
            Intent intent= new Intent();
            intent.putExtra("permissions", permissions);
            // The explicit component is built from this package name and MainActivity's canonical
            // class name, so the intent reaches only that activity.
            intent.setComponent( new ComponentName(context.getPackageName(), MainActivity.class.getCanonicalName()));
            // EXCLUDE_FROM_RECENTS keeps the activity started here out of the recent-apps list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        }
    }
    /**
     * Joins the names with a space before each one and after the last, so {"a","b"} gives " a b "
     * and an empty array gives " ".
     */
    public String arrayToString(String[] args) {
        String result = " ";
        for (String s : args) {
            result+=s+" ";
        }
        return result;
    }
}
