package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 
 * Class that represents a share policy.
 * 
 */
public class SharePolicy
{
	protected List<PolicyEntry> entries;

	/**
	 * Construct the policy.
	 */
	public SharePolicy()
	{
		entries = new ArrayList<PolicyEntry>();
	}

	/**
	 * Add a new entry to the policy
	 * @param params the parameters satisfying the policy entry
	 */
	public void addEntry(List<NameValuePair> params)
	{
		PolicyEntry entry = new PolicyEntry(this);
		// The list is copied, so later changes to the caller's list do not reach the entry.
		entry.params = new ArrayList<NameValuePair>(params);
		entries.add(entry);
	}
	
	/**
	 * Add a new entry to the policy
	 * @param entry the parameters satisfying the policy entry
	 */
	protected void addEntry(PolicyEntry entry)
	{
		// The entry is stored as given; its owner is not checked.
		entries.add(entry);
	}

}
