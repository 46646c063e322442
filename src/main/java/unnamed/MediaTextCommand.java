/*
 * Base for commands that serialise to JSON, each tagged with a SubtitleAction.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaTextCommand {
    protected SubtitleAction type;

    public abstract JSONObject toJson() throws JSONException;
}
