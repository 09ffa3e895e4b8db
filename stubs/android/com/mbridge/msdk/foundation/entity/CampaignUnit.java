// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. A parsed reply: its frames and message.
package com.mbridge.msdk.foundation.entity;

import com.mbridge.msdk.out.Frame;

import java.util.List;

public class CampaignUnit {
    protected List<Frame> frames;
    protected String msg;

    public List<Frame> getListFrames() {
        return frames;
    }

    public String getMsg() {
        return msg;
    }
}
