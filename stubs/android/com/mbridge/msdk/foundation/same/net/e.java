// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. A response: its headers (b) and parsed body (c).
package com.mbridge.msdk.foundation.same.net;

public class e<T> {
    public com.mbridge.msdk.foundation.same.net.toolbox.a b;
    public T c;

    public e(com.mbridge.msdk.foundation.same.net.toolbox.a headers, T body) {
        b = headers;
        c = body;
    }
}
