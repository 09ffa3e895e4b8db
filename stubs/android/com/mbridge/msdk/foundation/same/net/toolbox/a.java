// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. Response headers: the domain list (b) the reply named.
package com.mbridge.msdk.foundation.same.net.toolbox;

import com.mbridge.msdk.tracker.network.g;

import java.util.List;

public class a {
    public List<g> b;

    public a(List<g> domains) {
        b = domains;
    }
}
