/*
 * Subtitle command whose JSON is always just type UNLOAD; the SubtitleAction passed in is stored
 * but does not change the output.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class UnloadSubtitlesMessage extends MediaTextCommand {

    public UnloadSubtitlesMessage(SubtitleAction type) {
        this.type = type;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "UNLOAD");
        return jsonObject;
    }
}
