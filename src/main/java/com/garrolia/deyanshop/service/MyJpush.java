/*
 * Starts JPush and registers the device under one tag. pushInit turns on debug logging,
 * initialises the SDK, resumes push if it had been stopped, then sets a one-element tag set. The
 * callback only logs the outcome: 0 as success, 6002 as failure, and any other code with its
 * number.
 */
package com.garrolia.deyanshop.service;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.LinkedHashSet;
import java.util.Set;

public class MyJpush {
    /**
     * The callback is shared by every pushInit call on this instance and is only used to log the
     * tag result.
     */
    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
            switch (code) {
                case 0:
                    logs = "推送注册成功";
                    break;
                case 6002:
                    logs = "推送注册失败";
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
            }
            Log.e("TAG=MyJ",logs);
        }
    };
    public void pushInit (Context context,String tag){
        JPushInterface.setDebugMode(true);
        JPushInterface.init(context);
        JPushInterface.resumePush(context);
        // setTags takes a set, so the single tag is wrapped in a one-element set.
        Set<String> stringSet = new LinkedHashSet<>();
        stringSet.add(tag);
        JPushInterface.setTags(context,stringSet,mTagsCallback );
    }
}
