/*
 * Turns a JSON array of Facebook user records into AccountInfo objects, one per array element,
 * through the private parseUser.
 */
package unnamed;

import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserParser
{
    //
    // Singleton
    //

    private static FacebookUserParser instance = null;

    private FacebookUserParser()
    {
    }

    /**
     * getString throws JSONException when any of the five keys is absent. Nothing here or in
     * parseUsers catches it, so one incomplete record makes parseUsers throw instead of returning
     * a list.
     */
    private AccountInfo parseUser(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject == null)
        {
            return null;
        }

        AccountInfo friend = new AccountInfo();

        // "uid" is stored as Facebook id and "pic_square" as picture URL; the media items read them
        // back from those fields.
        friend.setFacebookId(jsonObject.getString("uid"));
        friend.setHandle(jsonObject.getString("name"));
        friend.setGivenName(jsonObject.getString("first_name"));
        friend.setFamilyName(jsonObject.getString("last_name"));

        String url = jsonObject.getString("pic_square");
        if (url != null)
        {
            friend.setPictureUrl(new URL(url));
        }
        return friend;
    }

    /**
     * Creates the single instance on the first call, without locking; later calls return the same
     * object.
     */
    public static FacebookUserParser getInstance()
    {
        if (instance == null)
        {
            instance = new FacebookUserParser();
        }
        return instance;
    }

    //
    // Methods
    //

    public List<AccountInfo> parseUsers(String json) throws JSONException
    {
        // The JSONArray constructor throws JSONException for text that is not a JSON array; an
        // empty array gives null rather than an empty list.
        JSONArray jsonArray = new JSONArray(json);
        if (jsonArray == null || jsonArray.length() == 0)
        {
            return null;
        }

        List<AccountInfo> friends = new ArrayList<AccountInfo>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject friendJsonObject = jsonArray.getJSONObject(i);
            AccountInfo friend = parseUser(friendJsonObject);
            if (friend != null)
            {
                friends.add(friend);
            }
        }

        return friends;
    }
}
