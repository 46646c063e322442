/*
 * Converts between referrals and JSON. It builds the upload payload from a referral list and a
 * note, and parses the response's referrals array back into contact referrals carrying notes and
 * URLs. The methods marked SneakyThrows let JSONException escape without declaring it.
 */
package unnamed;

import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralJsonParser
{
    /**
     * type, id, note and referral_url are required and make getString throw JSONException when
     * absent; missing names become null instead.
     */
    public ContactReferral parseReferral(
        JSONObject payloadObj)
        throws JSONException
    {
        String type = payloadObj.getString("type");
        String id = payloadObj.getString("id");

        String firstName = payloadObj.has("first_name") ?
            payloadObj.getString("first_name") : null;

        String lastName = payloadObj.has("last_name") ?
            payloadObj.getString("last_name") : null;

        String note = payloadObj.getString("note");

        URL url = new URL(payloadObj.getString("referral_url"));

        return new ContactReferral(
            type, id, firstName, lastName, note, url);
    }

    @SneakyThrows
    public String toJsonPayload(List<Referral> referralList, String note)
    {
        JSONObject jsonPayload = new JSONObject();
        // Builds a payload shaped like {"referrals":[...],"note":...}; an empty list gives an
        // empty array.
        jsonPayload.put("referrals", toJsonArray(referralList));
        jsonPayload.put("note", note);
        return jsonPayload.toString();
    }

    @SneakyThrows
    public List<ContactReferral> parseReferrals(String responseString)
    {
        List<ContactReferral> referrals = new ArrayList<ContactReferral>();
        JSONObject json = new JSONObject(responseString);
        JSONArray referralsArray = json.getJSONArray("referrals");

        // Each element goes through parseReferral, so one malformed entry aborts the whole parse.
        for (int i = 0; i < referralsArray.length(); i++) {
            JSONObject refJson = referralsArray.getJSONObject(i);
            referrals.add(parseReferral(refJson));
        }

        return referrals;
    }

    public JSONArray toJsonArray(List<Referral> list)
        throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Referral referral : list) {
            array.put(referral.toJson());
        }
        return array;
    }
}
