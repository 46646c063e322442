/*
 * Holds an account's email, numeric type, id and optional delivery type, and turns them into a
 * JSON object in which the type is written as a name rather than a number.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountIdentity
{
	private String email;

	private Integer type;

	private String id;

	/**
	 * Set only by the four-argument constructor; otherwise it stays null and is left out of the
	 * JSON.
	 */
	private String deliveryType;

	public AccountIdentity(String email, Integer type, String id)
	{
		this.email = email;
		this.type = type;
		this.id = id;
	}

	public AccountIdentity(String email, Integer type, String id, String deliveryType)
	{
		this.email = email;
		this.type = type;
		this.id = id;
		this.deliveryType = deliveryType;
	}

	public String getEmail()
	{
		return email;
	}

	public Integer getType()
	{
		return type;
	}

	public String getId()
	{
		return id;
	}
	
	public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("email", email);

		// Only types 2 to 6 have names; any other value, such as 1, adds no type key at all.
		if (type.intValue() == 3)
		{
			json.put("type", "rpcloud");
		}
		else if (type.intValue() == 2)
		{
			json.put("type", "email");
		}
		else if (type.intValue() == 4)
		{
			json.put("type", "facebook");
		}
		else if (type.intValue() == 5)
		{
			json.put("type", "twitter");
		}
		else if (type.intValue() == 6)
		{
			json.put("type", "public");
		}
		
		json.put("id", id);
		
		// only add delivery type if it was set
		if (deliveryType != null) 
		{
			json.put("delivery_type", deliveryType);
		}

		return json;
	}
}
