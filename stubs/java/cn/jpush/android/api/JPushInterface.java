// Stand-in for the JPush SDK, which is not served. Off a device there is no JPush connection:
// no registration id is issued ("" is returned), and tag requests are not bound, so a
// TagAliasCallback is told code 6002 (failure) at once.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
    /** Result code handed to TagAliasCallback when a tag request could not be bound. */
    private static final int CODE_NOT_BOUND = 6002;
    private static final String TAG = "JPushStandIn";
    private static boolean debug;

    public static void setDebugMode(boolean on) { debug = on; }

    public static void init(Context context) { log("init"); }

    public static void resumePush(Context context) { log("resumePush"); }

    public static String getRegistrationID(Context context) { return ""; }

    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        log("setTags " + tags);
        if (callback != null) callback.gotResult(CODE_NOT_BOUND, null, tags);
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
