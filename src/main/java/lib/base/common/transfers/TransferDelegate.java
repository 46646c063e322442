package lib.base.common.transfers;

import com.altarel.util.URL;

import java.util.HashMap;

/**
 * Told by a transfer's request as it goes: when it starts, when it resumes, and before each HTTP
 * request it sends (name, address and headers, which the delegate may add to).
 */
public interface TransferDelegate
{
	void onStart();

	void onResume();

	void onRequest(String requestName, URL requestUrl, HashMap<String, String> entries);
}
