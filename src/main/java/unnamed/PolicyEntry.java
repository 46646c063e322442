/*
 * Holds one share-policy entry as an ordered list of name/value pairs, with a link back to its
 * owning policy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

class PolicyEntry
{
	public List<NameValuePair> params;

	final SharePolicy owner;

	PolicyEntry(SharePolicy owner)
	{
		this.owner = owner;
		params = new ArrayList<NameValuePair>();
	}

	/**
	 * Names match without regard to case and the first match wins; null means no pair has that
	 * name.
	 */
	public String getParam(String param)
	{
		for (NameValuePair pair : params)
		{
			if (pair.getName().equalsIgnoreCase(param))
				return pair.getValue();
		}

		return null;
	}

}
