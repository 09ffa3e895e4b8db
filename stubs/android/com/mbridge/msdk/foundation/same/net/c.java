// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. Base of a network request listener: times the request and logs it.
package com.mbridge.msdk.foundation.same.net;

import com.mbridge.msdk.foundation.same.net.exception.a;
import com.mbridge.msdk.foundation.tools.q0;

public abstract class c<T> {
    private long startMs;
    private long requestMs;

    public void onPreExecute() {
        startMs = System.currentTimeMillis();
    }

    public void onSuccess(e<T> result) {
    }

    public abstract void onError(a error);

    public void calcRequestTime(long nowMs) {
        requestMs = startMs > 0 ? nowMs - startMs : 0;
    }

    public void saveRequestTime(int count) {
        q0.b("request", "took " + requestMs + " ms for " + count);
    }
}
