/*
 * Parses a JSON ad response and reports the result through the three abstract callbacks. onSuccess
 * checks the reply and, by the mode held in field a, takes one of two paths. Mode 0 hands parsing
 * to a task on a thread pool. Mode 1 parses inline into a campaign unit and delivers its frames. A
 * status other than 1, an empty parse or a network failure ends in the error callback with a code
 * and message. The unit id must be set with a(String) before a response arrives, because both
 * parsers read it.
 */
package com.mbridge.msdk.splash.request;

import android.text.TextUtils;

import com.mbridge.msdk.foundation.entity.CampaignUnit;
import com.mbridge.msdk.foundation.tools.q0;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.tracker.network.g;

import java.util.List;

import org.json.JSONObject;

public abstract class d extends com.mbridge.msdk.foundation.same.net.c<JSONObject> {
    /**
     * Unit id passed to both campaign parsers; stays null until a(String) is called.
     */
    private String b;
    /**
     * Log tag used by onError.
     */
    private static final String c = "d";
    /**
     * Selects the success path in onSuccess: 0 parses on the pool, 1 parses inline, and any other
     * value makes a successful response fire no callback.
     */
    private int a;

    /**
     * Sets unit id.
     *
     * @param unitId the unit id
     */
    public void a(String unitId) {
        this.b = unitId;
    }


    /**
     * Inline path: parses with the v5 parser when "version" is "v5", else the older one. A unit
     * with at least one frame goes to a(List<Frame>), and the frame count is saved. Otherwise the
     * error callback gets status 1 with the unit's message, or the response's "msg" when that is
     * empty.
     */
    private void a(List<g> allDomainList,JSONObject response) {

        int status = response.optInt("status");
        if (1 == status) {
            com.mbridge.msdk.foundation.entity.b unit;
            calcRequestTime(System.currentTimeMillis());
            if ("v5".equals(response.optString("version"))) {
                unit = com.mbridge.msdk.foundation.entity.b.parseV5CampaignUnit(response.optJSONObject("data"), b);
            } else {
                unit = com.mbridge.msdk.foundation.entity.b.parseCampaignUnit(response.optJSONObject("data"), b);
            }
            if (unit != null && unit.getListFrames() != null && unit.getListFrames().size() > 0) {
                List<Frame> frameList = unit.getListFrames();
                a(frameList);
                int len = frameList.size();
                saveRequestTime(len);
            } else {
                String msg = null;
                if (unit != null) {
                    msg = unit.getMsg();
                }
                if (TextUtils.isEmpty(msg)) {
                    msg = response.optString("msg");
                }
                a(status, msg);
            }
        } else {
            a(status, response.optString("msg"));
        }
    }

    /**
     * Deferred path: on status 1 it records the time and passes the response, version, domain list
     * and status to a task run on the shared pool rather than on the calling thread.
     */
    private void b(List<g> allDomainList,JSONObject response) {
        int status = response.optInt("status");
        if (1 == status) {
            calcRequestTime(System.currentTimeMillis());
            String version = response.optString("version");
            Runnable runnable = new d$a(this, response, version, allDomainList, status);
            com.mbridge.msdk.foundation.same.threadpool.a.b().execute(runnable);
        } else {
            a(status, response.optString("msg"));
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onSuccess(com.mbridge.msdk.foundation.same.net.e<JSONObject> ret) {
        super.onSuccess(ret);
        // A missing result or header object returns quietly, so no callback fires for this
        // request.
        if (null == ret || null == ret.b) {
            return;
        }

        com.mbridge.msdk.foundation.same.net.toolbox.a headers = ret.b;
        if (this.a == 0) {
            b(headers.b,ret.c);
        } else if (this.a == 1) {
            a(headers.b,ret.c);
        }
    }

    @Override
    public void onError(com.mbridge.msdk.foundation.same.net.exception.a error) {
        // The error code is both logged and passed on, with a message derived from the exception.
        q0.b(c, "errorCode = " + error.a);
        String errorMsg = com.mbridge.msdk.foundation.same.net.utils.a.a(error);
        a(error.a, errorMsg);
    }

    /**
     * Notify error.
     *
     * @param errorCode the error code
     * @param errorMsg  the error msg
     */
    public abstract void a(int errorCode,String errorMsg);


    /**
     * Notify campaign unit loaded.
     *
     * @param allDomainList the list taken from the response
     * @param campaignUnit  the campaign unit
     */
    public abstract void a(List<g> allDomainList,CampaignUnit campaignUnit);

    /**
     * Notify frames loaded.
     *
     * @param frameList the frame list
     */
    public abstract void a(List<Frame> frameList);

}
