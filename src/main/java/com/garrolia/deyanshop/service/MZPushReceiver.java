/*
 * Receives Meizu push SDK callbacks and logs each one under a single tag. Most callbacks only log
 * the value passed in. onUpdateNotificationBuilder also changes what the SDK builds: after logging
 * the builder's current sound, icons, defaults, flags and vibrate pattern, it sets the status-bar
 * icon to the app launcher icon.
 */
package com.garrolia.deyanshop.service;

import android.content.Context;
import android.util.Log;

import com.garrolia.deyanshop.ui.activity.R;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import java.util.Arrays;

public class MZPushReceiver extends MzPushMessageReceiver {
    /**
     * The pass-through payload arrives already as a String and is logged as is.
     */
    @Override
    public void onMessage(Context context, String s) {
        //接收服务器推送的透传消息
        Log.e("TAG=meizu",s);
    }

    @Override
    public void onRegister(Context context, String s) {
        //返回注册结果
        Log.e("TAG=meizu",s);
    }

    /**
     * The boolean result is logged after a colon prefix.
     */
    @Override
    public void onUnRegister(Context context, boolean b) {
        //返回取消注册结果
        Log.e("TAG=meizu",":"+b);
    }

    /**
     * The SDK calls this hook before it shows a notification, so any setter used here affects how
     * that notification is built.
     */
    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        //在此修改通知栏图标
        Log.e("TAG=meizu",":"+pushNotificationBuilder.getmNotificationsound()+"  "
                +pushNotificationBuilder.getmLargIcon()+"  "+
                pushNotificationBuilder.getmNotificationDefaults()+"  "+
                pushNotificationBuilder.getmNotificationFlags()+"  "+
                pushNotificationBuilder.getmStatusbarIcon()+"  "+
                 Arrays.toString(pushNotificationBuilder.getmVibratePattern()));
        // Every notification built through this hook shows the launcher mipmap in the status bar.
        pushNotificationBuilder.setmStatusbarIcon(R.mipmap.ic_launcher);
    }

    /**
     * The status objects in this and the following callbacks are logged through their toString.
     */
    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        //返回推送开关状态
        Log.e("TAG=meizu",":"+pushSwitchStatus.toString());
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        //返回注册状态
        Log.e("TAG=meizu",":"+registerStatus.toString());
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        //返回应用取消推送服务的结果
        Log.e("TAG=meizu",":"+unRegisterStatus.toString());
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
        //返回应用设置标签的结果
        Log.e("TAG=meizu",":"+subTagsStatus.toString());
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
    //返回应用设置别名的结果
        Log.e("TAG=meizu",":"+subAliasStatus.toString());
    }
    /**
     * Arrivals log at info level, while the other callbacks log at error level.
     */
    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
    //通知栏消息送达
        Log.i("TAG=meizu",":"+mzPushMessage.toString());
    }


    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        //当通知栏消息被点击时
        Log.e("TAG=meizu",":"+mzPushMessage.toString());
    }

    @Override
    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {
        //当通知栏消息被删除时
        Log.e("TAG=meizu",":"+mzPushMessage.toString());
    }
}
