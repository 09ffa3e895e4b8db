// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. The pool task of d: parses a status-1 reply (v5 or default by version) and hands the unit to
// d's campaign-unit callback, or d's error callback the unit's or the reply's msg when it holds
// no frames.
package com.mbridge.msdk.splash.request;

import android.text.TextUtils;

import com.mbridge.msdk.foundation.entity.b;
import com.mbridge.msdk.tracker.network.g;

import java.util.List;

import org.json.JSONObject;

public class d$a implements Runnable {
    private final d listener;
    private final JSONObject response;
    private final String version;
    private final List<g> domains;
    private final int status;

    public d$a(d listener, JSONObject response, String version, List<g> domains, int status) {
        this.listener = listener;
        this.response = response;
        this.version = version;
        this.domains = domains;
        this.status = status;
    }

    @Override
    public void run() {
        JSONObject data = response.optJSONObject("data");
        b unit = "v5".equals(version) ? b.parseV5CampaignUnit(data, null) : b.parseCampaignUnit(data, null);
        if (unit != null && unit.getListFrames() != null && !unit.getListFrames().isEmpty()) {
            listener.saveRequestTime(unit.getListFrames().size());
            listener.a(domains, unit);
            return;
        }
        String msg = unit != null ? unit.getMsg() : null;
        if (TextUtils.isEmpty(msg)) {
            msg = response.optString("msg");
        }
        listener.a(status, msg);
    }
}
