/*
 * Builds a subtitle command for the receiver as JSON: a LOAD with a URL on the local media server
 * when a file id is given, otherwise a SHOW with only the show flag and the track's language. A
 * static helper takes a language code out of a subtitle file name.
 */
package unnamed;

import com.altarel.util.URL;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SubtitleMessage extends MediaTextCommand {
    private URL subtitleUrl;
    private String language;
    private String format;
    private boolean show;

    public SubtitleMessage(String fileId, SubtitleTrack track, boolean show) {
        // A null fileId means SHOW, and buildSubtitleUrl then returns null, so no url key is
        // written.
        type = fileId != null ? SubtitleAction.LOAD : SubtitleAction.SHOW;
        subtitleUrl = buildSubtitleUrl(fileId);
        language = track != null ? track.getLanguage() : null;
        // Format is always srt when a track is given; with no track, both lang and format are left
        // out of the JSON.
        format = track != null ? "srt" : null;
        this.show = show;
    }

    private final URL buildSubtitleUrl(String fileId) {
        if (fileId == null) return null;

        // Built from the device's Wi-Fi IP, the media server's port, the /subtitles path and
        // fileId as the id parameter.
        return new URL("http", DeviceInfo.getWifiIpAddress(), MediaServer.obtainInstance().getPort(), "/subtitles", "id", fileId);
    }

    public static String getLanguageFromFileName(File file) {
        String lang = null;
        if (file != null) {
            // Splits on dots, hyphens and underscores and tests the second-to-last part, e.g.
            // movie.en.srt gives en; names with fewer than three parts give null.
            String[] components = file.getName().split("[\\.\\-\\_]");
            if (components.length >= 3) {
                String possibleLang = components[components.length - 2];
                // Kept only if AppUtils accepts it as a country code, then lower-cased with
                // Locale.ROOT so the result does not depend on the default locale.
                if (AppUtils.isValidCountryCode(possibleLang)) {
                    lang = possibleLang.toLowerCase(Locale.ROOT);
                }
            }
        }
        return lang;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (type == SubtitleAction.LOAD) {
            jsonObject.put("type", "LOAD");
        } else if (type == SubtitleAction.SHOW) {
            jsonObject.put("type", "SHOW");
        }
        if (subtitleUrl != null) {
            jsonObject.put("url", subtitleUrl.getSpec());
        }
        if (language != null) {
            jsonObject.put("lang", language);
        }
        if (format != null) {
            jsonObject.put("format", format);
        }
        // show is always written, unlike the optional keys above.
        jsonObject.put("show", show);
        return jsonObject;
    }

}
