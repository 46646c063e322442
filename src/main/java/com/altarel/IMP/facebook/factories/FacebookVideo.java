package com.altarel.IMP.facebook.factories;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

/** One Facebook video; listed in the videos album beside photos, with its length. */
public class FacebookVideo extends FacebookPhoto {
    private final double length;

    public FacebookVideo(JSONObject data) throws ParseException, JSONException {
        super(data);
        length = data.optDouble("length", 0);
    }

    /** Length in seconds. */
    public double getLength() {
        return length;
    }
}
