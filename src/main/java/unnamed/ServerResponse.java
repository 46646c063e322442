/*
 * Parses a server reply as a JSON object. An empty or malformed reply leaves json null, after
 * which isValid and hasOffset are false, getOffset returns -1 and isSizeError is false.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
  private JSONObject json = null;

  public ServerResponse(String response) {
    if (MiscUtils.isNotEmpty(response)) {
      try {
        json = new JSONObject(response);
      } catch (JSONException e) {
        AppLog.error("RP-Transfer", "bad response from server");
      }
    }
  }

  public boolean isValid() {
    return json != null;
  }

  public long getOffset() {
    // getOffset also returns -1 when offset is missing or not a number.
    return json != null ? json.optLong("offset", -1) : -1;
  }

  public boolean hasOffset() {
    return json != null ? json.has("offset") : false;
  }

  public boolean isSizeError() {
    boolean result = false;
    if (json != null) {
      try {
        // A missing subcode throws and counts as no size error. Only too_small, too_short and
        // too_large match.
        String errorCode = json.getString("subcode");
        result = errorCode.equals("too_small") || errorCode.equals("too_short") || errorCode.equals("too_large");
      } catch (JSONException e) {}
    }
    return result;
  }
}
