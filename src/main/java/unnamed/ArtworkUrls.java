/*
 * Builds artwork URLs and picks a sized image from them. fromJson, fromImageUrl and fromUrl turn
 * server JSON or a plain string into a URL whose query parameters carry image paths: either a
 * single default entry, or one entry per numeric size folder plus base. resolveForType later picks
 * a concrete image. For types 4, 16 and 32 it rebuilds the URL from the default path and rounds
 * the requested size to 128-pixel steps; for type 8 it chooses the listed size nearest the
 * request.
 */
package unnamed;

import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtworkUrls
{
	/**
	 * Except for type 1001, the image comes from baseUrl joined with the default query parameter
	 * of url.
	 */
	private static URL applySize(URL url, int w, int h, String baseUrl, int type)
	{
		URL sizedUrl;
		
		if (type != 1001)
		{
			sizedUrl = new URL(baseUrl + url.getQueryParams().get("default"));
		}
		else
		{
			// type 1001 uses the url as it is
			sizedUrl = url;
		}

		// Sizes are added only when both are positive and the scheme of the incoming url, not the
		// rebuilt one, is not nimbus.
		if (!url.getScheme().equals("nimbus") && (w > 0) && (h > 0))
		{
			int newWidth;
			int newHeight;

			// Rounds to the nearest multiple of 128, with ties going up: w=200 lies 72 above 128
			// and 56 below 256, so it gives 256; w=192 is a tie and also gives 256.
			int thismult = w / 128;
			int lowermult = thismult * 128;
			int uppermult = lowermult + 128;

			if ((w - lowermult) >= (uppermult - w))
							newWidth = uppermult;
			else
							newWidth = lowermult;

			thismult = h / 128;
			lowermult = thismult * 128;
			uppermult = lowermult + 128;

			if ((h - lowermult) >= (uppermult - h))
							newHeight = uppermult;
			else
							newHeight = lowermult;

			Map<String, String> queryParams = sizedUrl.getQueryParams();

			queryParams.put("width", Integer.toString(newWidth));
			queryParams.put("height", Integer.toString(newHeight));

			sizedUrl = new URL(sizedUrl.getScheme(), sizedUrl.getHost(), sizedUrl.getPort(), sizedUrl.getPath(),
				queryParams, sizedUrl.getFragment());
		}

		return sizedUrl;
	}

	public static URL resolveForType(URL url, int w, int h, String baseUrl, int type, int compType)
	{
		URL result;
		
		// compType is passed on as the helpers' type argument; any type other than 4, 8, 16 or 32
		// throws IllegalArgumentException.
		switch (type)
		{
			case 4 :
			case 16 :
			case 32 :
			{
				result = applySize(url, w, h, baseUrl, compType);
				break;
			}

			case 8 :
			{
				result = pickClosestSize(url, w, h, baseUrl, compType);
				break;
			}

			default :
				throw new IllegalArgumentException();
		}
		
		return result;
	}
	
	/**
	 * Returns null on any failure to build the URL.
	 */
	private static URL createSafe(String baseStr, String urlStr)
	{
		URL url = null;
		try
		{
			url = new URL(baseStr + urlStr);
		}
		catch (Exception e)
		{
		}
		
		return url;
	}

	/**
	 * Convenience method for converting plain URL properties to ArtworkUrl
	 * for older non-cloud devices. 
	 * @param artworkurl URL string.
	 * @param relatorid Relator ID of target record.
	 * @param scheme Scheme to use
	 * @return The ArtworkUrl
	 */
	public static URL fromUrl(String artworkurl, String relatorid, String scheme)
	{
		return new URL(scheme, relatorid, -1, "artwork", "default", artworkurl);
	}
	
	/**
	 * Returns null when json is null, when image_url is absent or JSON null, or when reading it
	 * throws; otherwise the string is wrapped under the pchub scheme.
	 */
	public static URL fromImageUrl(JSONObject json, String artworkid)
	{
		URL url = null;
		
		String imageurl = null;
        if (json != null && !json.isNull("image_url")) 
        {
			try
			{
				imageurl = json.getString("image_url");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
        
        if (imageurl != null)
        {
        	url = fromUrl(imageurl, artworkid, "pchub");
        }
        
        return url;
	}

	/**
	 * Returns the path segment just before the last slash: "a/256/x.jpg" and "256/x.jpg" both give
	 * "256", and a string with no slash, or only a leading one, gives null.
	 */
	private static String extractFolder(String urlStr)
	{
		String folderName = null;
		
		int slashPos = urlStr.lastIndexOf('/');
		if (slashPos > 0)
		{
			int parentslashPos = urlStr.lastIndexOf('/', slashPos - 1);
			if (parentslashPos != -1)
			{
				folderName = urlStr.substring(parentslashPos + 1, slashPos);
			}
			else
			{
				folderName = urlStr.substring(0, slashPos);
			}
		}
		
		return folderName;
	}
	
	/**
	 * Keeps only entries whose key parses as an int, so keys such as base, src and default are
	 * dropped; the list follows the map's iteration order.
	 */
	private static ArrayList<ImageVariant> parseSizes(Map<String, String> sizes)
	{
		ArrayList<ImageVariant> names = new ArrayList<ImageVariant>(sizes.size());
		
		for (Map.Entry<String, String> entry : sizes.entrySet())
		{
			String folderName = entry.getKey();
			String urlStr = entry.getValue();
			
			int sizeValue = -1;
			try 
			{
				sizeValue = Integer.valueOf(folderName);
			} 
			catch (NumberFormatException nfe) {}
			
			if (sizeValue != -1)
				names.add(new ImageVariant(sizeValue, urlStr));
		}
		
		return names;
	}
	
	private static URL pickClosestSize(URL url, int w, int h, String baseUrl, int type)
	{
		URL sizedUrl = null;
		
		Map<String, String> sizes = url.getQueryParams();

		int reqsize = Math.max(w, h);
		ArrayList<ImageVariant> parsedPathNames = parseSizes(sizes);
		int sizeCount = parsedPathNames.size();
		String bestPath = null;
		String src = sizes.get("src");
		String base = sizes.get("base");
		String imagePath = sizes.get("default");
		
		// A default path wins outright and is used as it is, without the base prefix.
		if (imagePath != null)
		{
			sizedUrl = new URL(imagePath);
		}
		else
		{
			if (w > 0 && h > 0)
			{
				// Picks the variant whose size is nearest the larger side, and ties keep the
				// earlier one. Sizes 128 and 512 with a 300x200 request give reqsize 300 and
				// distances 172 and 212, so 128 is chosen.
				int sizeDiff = Integer.MAX_VALUE;
				for (int i = 0; i < sizeCount; i++)
				{
					ImageVariant pathName = parsedPathNames.get(i);
					int thisDiff = Math.abs(pathName.size - reqsize);
					if (thisDiff < sizeDiff)
					{
						bestPath = pathName.url;
						sizeDiff = thisDiff;
					}
				}
				// With no variants, src is used; if src is also missing the result is null.
				bestPath = bestPath != null ? bestPath : src;
				sizedUrl = bestPath != null ? createSafe(base, bestPath) : null;
			}
			else
			{
				if (src != null)
				{
					sizedUrl = createSafe(base, src);
				}
				else if (sizeCount > 0)
				{
					// Without a usable request size and without src, the last variant in the map's
					// iteration order is taken.
					String smallImageUrl = parsedPathNames.get(sizeCount - 1).url;
					sizedUrl = createSafe(base, smallImageUrl);
				}
			}
		}
		
		return sizedUrl;
	}

	public static URL fromJson(JSONObject json, String artworkid)
	{
		URL url = null;
		
		if (json != null)
		{
			String baseurl = null;
			String files[] = null;
			
			// A JSONException stops reading but keeps whatever was read before it, so files may be
			// only partly filled.
			try
			{
				if (!json.isNull("image_base_path"))
					baseurl = json.getString("image_base_path");
				
				if (!json.isNull("image_files"))
				{
					JSONArray jsonFiles = json.getJSONArray("image_files");
					files = new String[jsonFiles.length()];
					for (int i = 0; i < files.length; ++i)
					{
						if (!jsonFiles.isNull(i))
						{
							files[i] = jsonFiles.getString(i);
						}
					}
				}	
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			if (baseurl != null && files != null && files.length > 0)
			{
				Map<String, String> filesMap = new HashMap<String, String>(files.length);
				
				for (int i = 0; i < files.length; ++i)
				{
					if (files[i] != null)
					{
						// Files are keyed by folder name: a later file in the same folder replaces
						// an earlier one, and files without a folder are dropped.
						String folderName = extractFolder(files[i]);
						if (folderName != null)
						{
							filesMap.put(folderName, files[i]);
						}
					}
				}
				
				if (filesMap.size() > 0)
				{
					// Added after the loop, so base replaces any file whose folder is named base.
					filesMap.put("base", baseurl);
					
					try
					{
						return new URL("cloud", artworkid, -1, "artwork", filesMap, null);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			
			// Reached when files or base are missing, no folder was found, or building the URL
			// failed; falls back to image_url.
			String imageurl = null;
			// full size image
	        try
	        {
	        	if (!json.isNull("image_url"))
	        		imageurl = json.getString("image_url");
	        }
	        catch (JSONException e)
	        {
				e.printStackTrace();
	        }
	        
	        if (imageurl != null)
	        {
	        	// The fallback stores the full-size image under default, which pickClosestSize
	        	// then uses directly.
	        	url = new URL("cloud", artworkid, -1, "artwork", "default", imageurl);
	        }
		}
		
		return url;
	}

}
