/*
 * Holds one transfer's saved fields in a single JSON object. set() writes a field and returns the
 * record so calls can chain. toJson() returns that same object, not a copy, and the getters read
 * fields back by fixed key names. Numeric getters give 0 for a missing key; text and URL getters
 * give null.
 */
package lib.base.common.transfers.store.records;

import com.altarel.util.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved state of one transfer (what Transfer.restore needs to rebuild it after a restart), kept
 * as a JSON object so the queue can store it as text.
 */
public class TransferRecord
{
	private final JSONObject data;

	public TransferRecord()
	{
		this(new JSONObject());
	}

	public TransferRecord(JSONObject data)
	{
		this.data = data;
	}

	public TransferRecord set(String key, Object value)
	{
		try
		{
			// A null value is stored as JSON null so the key stays present, and a URL is stored as
			// its text so the URL getters can rebuild it with new URL(s).
			data.put(key, value == null ? JSONObject.NULL : value instanceof URL ? value.toString() : value);
		}
		catch (JSONException e)
		{
			// org.json refuses values such as NaN or infinite numbers; that failure is rethrown
			// unchecked, naming the key.
			throw new IllegalArgumentException(key, e);
		}
		return this;
	}

	public JSONObject toJson()
	{
		return data;
	}

	private URL url(String key)
	{
		String s = data.optString(key, null);
		// A missing key, an empty string or the text "null" all read as no URL.
		return (s == null || s.isEmpty() || "null".equals(s)) ? null : new URL(s);
	}

	private String string(String key)
	{
		// The isNull check makes a stored JSON null, or a missing key, read as null rather than as
		// text.
		return data.isNull(key) ? null : data.optString(key, null);
	}

	public String getItemUrl() { return string("itemUrl"); }
	public String getItemId() { return string("itemId"); }
	public int getKind() { return data.optInt("kind"); }
	public int getRemoteDeviceType() { return data.optInt("remoteDeviceType"); }
	public int getLocalDeviceType() { return data.optInt("localDeviceType"); }
	public String getDeviceId() { return string("deviceId"); }
	public String getLocalDeviceName() { return string("localDeviceName"); }
	public String getRemoteDeviceName() { return string("remoteDeviceName"); }
	public String getTitle() { return string("title"); }
	public int getState() { return data.optInt("state"); }
	public int getSubState() { return data.optInt("subState"); }
	public int getFlags() { return data.optInt("flags"); }
	public long getStartOffset() { return data.optLong("startOffset"); }
	/**
	 * With no stored priority a record reads as 2, which TransferQueue.enqueue places behind the
	 * transfers of priority below 2.
	 */
	public int getPriority() { return data.optInt("priority", 2); }
	public URL getDestinationUrl() { return url("destinationUrl"); }
	public URL getSourceUrl() { return url("sourceUrl"); }
	public URL getFileUrl() { return url("fileUrl"); }
	public URL getRemoteUrl() { return url("remoteUrl"); }
	public String getExtra() { return string("extra"); }
	public int getTransferType() { return data.optInt("transferType"); }
	public int getProfileOrdinal() { return data.optInt("profileOrdinal"); }
	public long getRangeStart() { return data.optLong("rangeStart"); }
	public long getRangeEnd() { return data.optLong("rangeEnd"); }
	public long getRangeSource() { return data.optLong("rangeSource"); }
	public long getRangeLength() { return data.optLong("rangeLength"); }
	public long getLimiterBytes() { return data.optLong("limiterBytes"); }
	public long getLimiterTime() { return data.optLong("limiterTime"); }
}
