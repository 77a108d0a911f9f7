// Stand-in for the Huawei HMS push agent, which is not served. Off a Huawei device there is no
// HMS service: init does nothing and getToken reports a failure code (no token is issued).
package com.huawei.android.hms.agent;

import android.app.Application;

public class HMSAgent {
    /** rtnCode handed to GetTokenHandler: no HMS service to ask. */
    private static final int NO_SERVICE = -1;

    public static boolean init(Application app) { return true; }

    public static class Push {
        public interface GetTokenHandler { void onResult(int rtnCode); }

        public static void getToken(GetTokenHandler handler) {
            if (handler != null) handler.onResult(NO_SERVICE);
        }
    }
}
