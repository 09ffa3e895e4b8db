// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. One frame: the ads shown together.
package com.mbridge.msdk.out;

import org.json.JSONObject;

import java.util.List;

public class Frame {
    private final List<JSONObject> ads;

    public Frame(List<JSONObject> ads) {
        this.ads = ads;
    }
}
