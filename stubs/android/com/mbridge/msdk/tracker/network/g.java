// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. One entry of a reply's domain list.
package com.mbridge.msdk.tracker.network;

public class g {
}
