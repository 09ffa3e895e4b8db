// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. A request error with its code (a).
package com.mbridge.msdk.foundation.same.net.exception;

public class a extends Exception {
    public int a;

    public a(int code, String message) {
        super(message);
        a = code;
    }
}
