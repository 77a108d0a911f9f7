/*
 * Handles HMS push callbacks. A new token is posted to the server as JSON together with a phone
 * brand field, and the request callbacks only log the result. When a notification is opened or its
 * button is clicked, the notification is cancelled by the id carried in the extras. Pass-through
 * payloads are decoded as UTF-8 and logged. The Bundle variant of onPushMsg also raises the app
 * badge by one.
 */
package com.garrolia.deyanshop.service;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.garrolia.deyanshop.base.BaseContract;
import com.garrolia.deyanshop.model.ResultModel;
import com.garrolia.deyanshop.model.bean.ResultBean;
import com.garrolia.deyanshop.utils.HttpUtils;
import com.garrolia.deyanshop.utils.java.BadgeUtil;
import com.huawei.hms.support.api.push.PushReceiver;

import org.jetbrains.annotations.NotNull;

public class HWReciver extends PushReceiver {

    private static final String TAG = "TAG=";

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Log.e(TAG+"token2",token);
        // The body is a JSON object with two keys, phone_brand and mark_token.
        JSONObject map = new JSONObject();
        map.put("phone_brand", "HuaWei");
        map.put("mark_token", token);
        Log.e(TAG+"token", map.toString());
        // The URL is built as base URL, slash, version segment, then /token/add. With base B and
        // version V this gives B/V/token/add.
        ResultModel.INSTANCE.getResultBeanByPost(HttpUtils.INSTANCE.getBASE_URL() + "/" + HttpUtils.INSTANCE.getBASE_URL_VER_V1() + "/token/add", map.toString(),
                new BaseContract<ResultBean>() {
                    @Override
                    public void onSuccess(ResultBean value) {
                        Log.e(TAG+"token", "onSuccess");
                    }

                    @Override
                    public void onFailure(@NotNull String msg) {
                        Log.e(TAG+"token", msg);
                    }

                    @Override
                    public void onError() {
                        Log.e(TAG+"token", "onError");
                    }

                    @Override
                    public void onComplete() {
                        Log.e(TAG+"token", "onComplete");
                    }
                });
}
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        Log.e(TAG,extras.toString());
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // A missing key yields 0, which is treated as "no notification to cancel".
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            Log.e(TAG,"收到通知附加消息： " +extras.getString("pushMsg"));
        }
        // The superclass handler runs after the cancel, so the SDK's default event handling still
        // happens.
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, String token) {
        Log.e(TAG,"onPushMsg1");
        try{
            // A decoding failure is caught and logged, and the superclass handler still runs
            // afterwards.
            String content = new String(msg, "UTF-8");
            Log.e(TAG,content);
        }catch (Exception e){
            Log.e(TAG,e.toString());
        }
        super.onPushMsg(context, msg, token);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        Log.e(TAG,"onPushMsg2");
        try {
            String content = new String(msg, "UTF-8");
            Log.e(TAG+"Push穿透消息为",content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG,"badgeCount");
        int badgeCount=BadgeUtil.getmCount();
        Log.e(TAG,":"+badgeCount);
        // The new badge value is the stored count plus one; the third argument is 0 here, whereas
        // the MiPush receiver passes 1.
        BadgeUtil.setBadgeCount(context,badgeCount + 1,0);
        return false;
    }

}
