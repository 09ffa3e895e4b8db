// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. Turns a request error into its message.
package com.mbridge.msdk.foundation.same.net.utils;

public class a {
    public static String a(com.mbridge.msdk.foundation.same.net.exception.a error) {
        String msg = error.getMessage();
        return msg != null && !msg.isEmpty() ? msg : "request failed (" + error.a + ")";
    }
}
