// Stand-in for the Meizu push SDK, which is not served: its debug log switch (nothing to set up).
package com.meizu.cloud.pushinternal;

import android.content.Context;

public class DebugLogger {
    public static void initDebugLogger(Context context) { }
}
