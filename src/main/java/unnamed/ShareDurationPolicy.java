package unnamed;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * Class that represents the share policy for the maximum duration.
 * 
 */
public class ShareDurationPolicy extends SharePolicy
{

	public static String DURATION_KEY = "share_duration";
	
	/**
	 * 15 * 60 * 1000 = 900000 ms, fifteen minutes.
	 */
	private static long DEFAULT_DURATION = 15 * 60 * 1000; // milliseconds

	public ShareDurationPolicy()
	{
		this(false);
	}

	public ShareDurationPolicy(boolean deflt)
	{
		super();
		
		// Default entries carry a source but no max_duration, so these three sources resolve to
		// Long.MIN_VALUE and others to the 15-minute default.
		if(deflt)
		{
			PolicyEntry entryIOS = new PolicyEntry(this);
			entryIOS.params.add(new BasicNameValuePair("source", "ios_camera"));
			addEntry(entryIOS);
			
			PolicyEntry entryAndroid = new PolicyEntry(this);
			entryAndroid.params.add(new BasicNameValuePair("source", "android_camera"));
			addEntry(entryAndroid);
			
			PolicyEntry entryRoll = new PolicyEntry(this);
			entryRoll.params.add(new BasicNameValuePair("source", "camera_roll"));
			addEntry(entryRoll);
		}
	}

	/**
	 * The first entry with a max_duration and no source, or source "other", wins; entries naming
	 * another source are skipped. A non-numeric value throws NumberFormatException.
	 */
	private long findMaxDuration()
	{
		long duration = DEFAULT_DURATION;

		for (PolicyEntry entry : entries)
		{
			for (NameValuePair pair : entry.params)
			{
				if (pair.getName().equalsIgnoreCase("max_duration"))
				{
					String durString = pair.getValue();
					String s = entry.getParam("source");
					if (s == null || "other".equalsIgnoreCase(s))
					{
						if(durString != null)
								return Long.parseLong(durString);
					}
				}
			}
		}

		return duration;
	}

	public long getDurationForSource(String source)
	{
		if (source != null)
		{
			// The first entry whose source matches decides the result: its
			// max_duration, or Long.MIN_VALUE if it has none.
			boolean foundSource = false;
			for (PolicyEntry entry : entries)
			{
				long duration = Long.MIN_VALUE;
				for (NameValuePair pair : entry.params)
				{
					// Source names compare case-insensitively.
					if (pair.getName().equalsIgnoreCase("source") && pair.getValue().equalsIgnoreCase(source))
					{
						foundSource = true;
						String durString = entry.getParam("max_duration");
						if (durString != null)
								duration = Long.parseLong(durString);
					}
				}

				if (foundSource)
				{
					return duration;
				}
			}

			// No entry matched, so fall back to the entry without a source
			// or with the source "other"
			return findMaxDuration();
		}
		else
		{
			return findMaxDuration();
		}
	}

}
