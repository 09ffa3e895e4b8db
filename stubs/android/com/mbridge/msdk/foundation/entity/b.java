// Stand-in for the ad network SDK (com.mbridge.msdk), which no registry serves: only what
// com.mbridge.msdk.splash.request.d uses. Parses a reply's data: by default "frames" is a list of {"ads": [...]}; v5 gives a flat "ads"
// list cut into frames of "frame_size" ads. Both read "msg".
package com.mbridge.msdk.foundation.entity;

import com.mbridge.msdk.out.Frame;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class b extends CampaignUnit {
    public static b parseCampaignUnit(JSONObject data, String unitId) {
        if (data == null) return null;
        b unit = empty(data);
        JSONArray frames = data.optJSONArray("frames");
        for (int i = 0; frames != null && i < frames.length(); i++) {
            JSONObject frame = frames.optJSONObject(i);
            List<JSONObject> ads = ads(frame != null ? frame.optJSONArray("ads") : null, 0, Integer.MAX_VALUE);
            if (!ads.isEmpty()) unit.frames.add(new Frame(ads));
        }
        return unit;
    }

    public static b parseV5CampaignUnit(JSONObject data, String unitId) {
        if (data == null) return null;
        b unit = empty(data);
        JSONArray ads = data.optJSONArray("ads");
        int size = Math.max(1, data.optInt("frame_size", 1));
        for (int i = 0; ads != null && i < ads.length(); i += size) {
            unit.frames.add(new Frame(ads(ads, i, i + size)));
        }
        return unit;
    }

    private static b empty(JSONObject data) {
        b unit = new b();
        unit.msg = data.optString("msg");
        unit.frames = new ArrayList<>();
        return unit;
    }

    private static List<JSONObject> ads(JSONArray array, int from, int to) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = from; array != null && i < array.length() && i < to; i++) {
            JSONObject ad = array.optJSONObject(i);
            if (ad != null) list.add(ad);
        }
        return list;
    }
}
