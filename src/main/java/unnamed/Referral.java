/*
 * Holds a referral's type, id and optional names, serializes them to JSON and builds a name to
 * show for the referral.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class Referral
{
    private String type;
    private String id;
    private String firstName;
    private String lastName;

    public Referral(String type, String id, String firstName, String lastName)
    {
        this.type = type;
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Type and id are always written; first_name and last_name are written only when non-null,
     * matching how the parser treats them as optional.
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("id", id);

        if (firstName != null) {
            json.put("first_name", firstName);
        }
        if (lastName != null) {
            json.put("last_name", lastName);
        }

        return json;
    }

    /**
     * The facebook and twitter types get a fixed label. Other types use the first name plus the
     * last name when present, e.g. Ann and Lee give "Ann Lee"; when the first name is null, the id
     * is used.
     */
    public String getDisplayName()
    {
        String name;
        if ("facebook".equals(type)) {
            name = "Facebook";
        } else if ("twitter".equals(type)) {
            name = "Twitter";
        } else {
            if (firstName != null) {
                name = firstName;
                if (lastName != null) {
                    name += " " + lastName;
                }
            } else {
                name = id;
            }
        }

        return name;
    }

}
