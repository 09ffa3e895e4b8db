// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. The SDK's worker pool.
package com.mbridge.msdk.foundation.same.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class a {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static ExecutorService b() {
        return POOL;
    }
}
