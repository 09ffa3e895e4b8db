// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. The SDK's logger.
package com.mbridge.msdk.foundation.tools;

import android.util.Log;

public class q0 {
    public static void b(String tag, String msg) {
        Log.d(tag, msg);
    }
}
