package com.altarel.IMP.device.cloud;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud's analysis of a photo: its image metrics (exposure, sharpness and the like) and the
 * faces found in it, as the media listing reports them under image_analysis, metrics and
 * faces_info.
 */
public class ImageAnalysis {

    private JSONObject metrics = new JSONObject();
    private JSONArray faces = new JSONArray();

    public ImageAnalysis() {
    }

    /** Reads the members of an image_analysis object; the caller has opened and will close it. */
    public ImageAnalysis(JsonReader reader) throws IOException {
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("metrics".equals(name)) {
                parseMetrics(reader);
            } else if ("faces_info".equals(name)) {
                parseFacesInfo(reader);
            } else {
                reader.skipValue();
            }
        }
    }

    /** Reads a metrics value (an object of named numbers). */
    public void parseMetrics(JsonReader reader) throws IOException {
        Object value = readValue(reader);
        if (value instanceof JSONObject) {
            metrics = (JSONObject) value;
        }
    }

    /** Reads a faces_info value (a list of faces, or an object holding one under "faces"). */
    public void parseFacesInfo(JsonReader reader) throws IOException {
        Object value = readValue(reader);
        if (value instanceof JSONArray) {
            faces = (JSONArray) value;
        } else if (value instanceof JSONObject && ((JSONObject) value).optJSONArray("faces") != null) {
            faces = ((JSONObject) value).optJSONArray("faces");
        }
    }

    public JSONObject getMetrics() {
        return metrics;
    }

    public double getMetric(String name) {
        return metrics.optDouble(name, 0.0);
    }

    public int getFaceCount() {
        return faces.length();
    }

    public JSONArray getFaces() {
        return faces;
    }

    private static Object readValue(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        try {
            switch (token) {
                case BEGIN_OBJECT: {
                    JSONObject o = new JSONObject();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        o.put(name, readValue(reader));
                    }
                    reader.endObject();
                    return o;
                }
                case BEGIN_ARRAY: {
                    JSONArray a = new JSONArray();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        a.put(readValue(reader));
                    }
                    reader.endArray();
                    return a;
                }
                case NUMBER:
                    return reader.nextDouble();
                case BOOLEAN:
                    return reader.nextBoolean();
                case NULL:
                    reader.nextNull();
                    return JSONObject.NULL;
                default:
                    return reader.nextString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
