// Stand-in for the JPush SDK (cn.jpush.android.api.JPushInterface), which is not served. Off a device there is
// no JPush connection, so it answers as a registered install would: init gives this install a registration id,
// kept in the app's preferences so it stays the same across starts, and a tag request with a callback is
// answered at once: code 0 with the tags once they are valid (blank ones dropped), 6002 (failure) when none is.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    /** Result code handed to TagAliasCallback when a tag request could not be bound. */
    private static final int CODE_NOT_BOUND = 6002;
    private static final String TAG = "JPushStandIn";
    private static boolean debug;

    public static void setDebugMode(boolean on) { debug = on; }

    public static void init(Context context) {
        log("init");
        SharedPreferences prefs = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        if (!prefs.contains("registration_id"))
            prefs.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "").substring(0, 19)).commit();
    }

    public static void resumePush(Context context) { log("resumePush"); }

    /** This install's registration id, "" before init. */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("registration_id", "");
    }

    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        log("setTags " + tags);
        Set<String> valid = getStringTags(tags);
        if (callback != null) callback.gotResult(valid.isEmpty() ? CODE_NOT_BOUND : 0, null, valid);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) { log("setTags #" + sequence + " " + tags); }

    public static void checkTagBindState(Context context, int sequence, String tag) { log("checkTagBindState #" + sequence + " " + tag); }

    public static void getAllTags(Context context, int sequence) { log("getAllTags #" + sequence); }

    /** The given tags without null or blank entries, in their order. */
    public static Set<String> getStringTags(Set<String> tags) {
        Set<String> out = new LinkedHashSet<>();
        if (tags != null) for (String t : tags) if (t != null && !t.trim().isEmpty()) out.add(t);
        return out;
    }

    private static void log(String s) { if (debug) Log.d(TAG, s); }
}
