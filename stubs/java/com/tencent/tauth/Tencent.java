// Stand-in for the QQ open SDK, which is not served. There is no QQ app here, so login and share
// start nothing. onActivityResultData hands the listener what the QQ app would return: with
// RESULT_OK and an Intent carrying extras, onComplete(a JSONObject of those extras, e.g. extra
// "openid" gives {"openid":...}); otherwise onCancel().
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final String appId;

    private Tencent(String appId) { this.appId = appId; }

    public static Tencent createInstance(String appId, Context context) { return new Tencent(appId); }

    public void login(Activity activity, String scope, IUiListener listener) {
        Log.w("TencentStandIn", "no QQ app: login for " + appId + " starts nothing");
    }

    /** ShareUtils' QQ share (params under the SDK's keys: req_type, title, summary, targetUrl, imageUrl). */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Log.w("TencentStandIn", "no QQ app: share of " + params.getString("targetUrl") + " starts nothing");
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) return false;
        Bundle extras = data == null ? null : data.getExtras();
        if (resultCode != Activity.RESULT_OK || extras == null || extras.isEmpty()) {
            listener.onCancel();
            return true;
        }
        JSONObject json = new JSONObject();
        try {
            for (String key : extras.keySet()) json.put(key, JSONObject.wrap(extras.get(key)));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
            return true;
        }
        listener.onComplete(json);
        return true;
    }
}
