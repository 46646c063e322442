/*
 * Turns JSON text from the server into database-ready records. parseJsonArray parses an array and
 * orders its objects by mod_date, newest first. parseArrayItem then takes one element and hands it
 * to parseValues, which subclasses override to build one or more ContentValues records. Subclasses
 * use copyJsonField to move string fields across under new column names.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonDbParser {
    protected Context context = null;

    public JsonDbParser(Context aContext) {
        context = aContext;
    }

    /// Copy field from JSON object to DB record
    public static void copyJsonField(JSONObject jsonObj, ContentValues item, String key, String destKey) {
        try {
            // Null inputs and missing keys leave item unchanged; values are stored as strings.
            if((jsonObj != null) && (item != null)) {
                if(jsonObj.has(key)) {
                    item.put(destKey, jsonObj.getString(key));
                }
            }
        } catch (JSONException e) {
            AppLog.error("RP-JsonArrayToDb", "JSON exception: " + e.getMessage());
        }
    }

    /// Parse JSON object of JSON array
    public List<ContentValues> parseArrayItem(int aArrayIndex, JSONArray aJsonArray) {
        List<ContentValues> list = null;
        JSONObject jsonObj = null;

        if (aJsonArray != null) {
            try {
                // An index outside the array, or an element that is not an object, throws
                // JSONException; it is logged and null is returned.
                jsonObj = aJsonArray.getJSONObject(aArrayIndex);
                if(jsonObj != null) {
                    list = parseValues(jsonObj, null);
                }
            } catch (SQLiteDiskIOException e) {
                AppLog.error("RP-JsonArrayToDb", "parseJSONListForValuesArray SQLiteDiskIOException: "
                        + e.getMessage());
            } catch (SQLiteFullException e) {
                AppLog.error("RP-JsonArrayToDb", "parseJSONListForValuesArray SQLiteFullException: "
                        + e.getMessage());
            } catch (JSONException e) {
                AppLog.error("RP-JsonArrayToDb", "parseJSONListForValuesArray exception: " + e.getMessage());
            }
        }

        return list;
    }

    /// This method parses JSON object
    /// Subclasses must provide implementation, parse result contains value for each field
    protected List<ContentValues> parseValues(JSONObject obj, String[] inValues) {
        // The base version returns null, so parseArrayItem returns null unless a subclass
        // overrides this method.
        return null;
    }
    
    public JSONArray parseJsonArray(String jsonStr) {
        JSONArray jsonArray = null;
        if(jsonStr != null) {
            try {
                // build up JSON Array
                jsonArray = new JSONArray(jsonStr);
                // sort by mod_date, newest first
                if (jsonArray != null)
                    jsonArray = sortByModDate(jsonArray);
            } catch (JSONException e) {
                // Text that is not a JSON array is logged, and null is returned.
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    // Very simple bubble sort function.
    public  JSONArray sortByModDate(JSONArray array) {
        long leftLong, rightLong;
        JSONObject left, right;

        // Bubble sort in place, newest mod_date first: n passes run over every adjacent pair,
        // swapping when the left one is older. With mod_dates 1, 3, 2, the first pass gives 3, 1,
        // 2 and then 3, 2, 1.
        for (int i = 0; i < array.length(); i++) {
            for (int j = 0; j < array.length() - 1; j++) {
                try {
                    left = array.getJSONObject(j);
                    right = array.getJSONObject(j+1);
                    leftLong = left.getLong("mod_date");
                    rightLong = right.getLong("mod_date");
                    if (leftLong < rightLong) {
                        array.put(j, right);
                        array.put(j + 1, left);
                    }
                } catch (JSONException e) {
                    // A pair where either element is not an object or lacks a numeric mod_date is
                    // left as it is, and the pass goes on.
                    e.printStackTrace();
                }
            }
        }
        // Returns the same array that was passed in, now reordered.
        return array;
   }
}
