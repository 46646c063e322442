/*
 * Builds a URL from an ampersand-separated key=value string: its url value plus a signature
 * parameter taken from sig.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class SignedUrl
{
	public SignedUrl(String signedUrl)
	{
		String[] params = signedUrl.split("&");
		Map<String, String> paramMap = new HashMap<String, String>();

		for (int i = 0; i < params.length; i++)
		{
			String[] p = params[i].split("=");
			// Pairs without '=' are skipped, text after a second '=' is dropped, and later
			// duplicate keys win.
			if (p != null && p.length >= 2) paramMap.put(p[0], p[1]);
		}

		// "url=U&sig=S" gives "U&signature=S"; a missing key appears as the text "null".
		url = paramMap.get("url") + "&signature=" + paramMap.get("sig");
	}

	public String getUrl()
	{
		return url;
	}

	protected String url;
}
