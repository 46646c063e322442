package unnamed;

import com.altarel.util.URL;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Base for one queued transfer run on a pool thread: holds byte counters, timeout, extra request
 * headers and the last server Date, while subclasses supply run().
 */
public abstract class BaseTransfer implements Runnable
{
    /** The time (elapsed realtime in milliseconds) at which this transfer was queued. */
    protected long queuedTime;

    /** The number of bytes transferred so far. */
    protected long bytes;

    /** The number of bytes already transferred when this transfer was started. */
    protected long startBytes;

    /** The transfer speed in bytes per second. */
    protected float speed;

    /** The file name. */
    protected String fileName;

    /** The status of the transfer. */
    protected volatile int status = -1;

    /** Set by markCompleted. */
    protected volatile boolean completed;

    protected long offset = 0;

    /**
     * The callback to execute when transfer events happen.
     */
    protected TransferListener2 listener = null;

    /**
     * The error code returned by the most recent transfer.
     */
    protected int errorCode;

    /**
     * The timestamp on the Date response header.
     */
    protected String serverDate;

    protected URL backupRequest;

    /**
     * The source file request property.
     */
    protected URL request;

    /** The HTTP URL */
    protected String url;

    /**
     * Additional HTTP request headers to be sent with the transfer.
     */
    protected HashMap<String, String> requestHeaders;

    /**
     * The transfer item associated with this transfer. If the transfer item is set, all methods that query the number of bytes transferred will look
     * to the transfer item instead of the local data members.
     */
    protected TransferTask transferItem;

    /** The current number of milliseconds before the transfer times out. */
    protected int timeoutMs;

    /**
     * The start time (in milliseconds) associated with this transfer. This field is initialized in the onStart() method. The elapsed time is
     * calculated in the getElapsedTime() method.
     */
    protected long startTime;

    /** The log tag that we use to log messages associated with this transfer. */
    protected String logTag;

    // --------------------------------------------------------------------------------------------
    // Construction
    // --------------------------------------------------------------------------------------------

    /**
     * Constructor.
     */
    protected BaseTransfer()
    {
        // set the default timeout
        setTimeoutSeconds(kNominalTimeout);
    }

    // --------------------------------------------------------------------------------------------
    // Transfer Initiation
    // --------------------------------------------------------------------------------------------

    /**
     * Fired when the transfer begins. This allows for any pre-transfer initialization to be performed.
     */
    public void onStart()
    {
        // Elapsed realtime is monotonic, so getElapsedTime() is not thrown off by wall-clock
        // changes; until this runs, startTime is 0 and the elapsed time counts from boot.
        startTime = SystemClock.elapsedRealtime();
        AppLog.verbose(TAG, NetworkMonitor.describeNetwork());
    }

    /**
     * Sets the callback to execute when transfer events happen.
     * @param listener The callback to execute when transfer events happen.
     */
    public void setListener(TransferListener2 listener)
    {
        this.listener = listener;
    }

    /**
     * Sets the transfer item associated with this transfer.
     * @param item The transfer item associated with this transfer.
     */
    public void setTransferItem(TransferTask item)
    {
        this.transferItem = item;
    }

    /**
     * Sets the source file request property.
     * @param request The source file request property.
     */
    public void setRequest(URL request)
    {
        this.request = request;
    }

    /**
     * Sets the HTTP URL.
     * @param url The HTTP URL.
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    // --------------------------------------------------------------------------------------------
    // Request Headers
    // --------------------------------------------------------------------------------------------

    /**
     * Adds a header entry to the transfer request.
     * <p>
     * If the specified name is equal to an existing name, this method replaces the old value with the new one.
     * 
     * @param field The header name.
     * @param newValue The value for the header.
     */
    public void putHeader(String field, String newValue)
    {
        // The map is created on first use; a later setRequestHeaders() replaces it and drops
        // entries added here.
        if (requestHeaders == null)
        {
            requestHeaders = new HashMap<String, String>();
        }

        requestHeaders.put(field, newValue);
    }

    /**
     * Saves away the date on the first Date header.
     * @param conn URLConnection instance to query for the Date header.
     */
    protected void captureDate(URLConnection conn)
    {
        // We care about saving away the server Date header locally only.
        String date = conn.getHeaderField(HEADER_DATE);

        // A response without a Date header keeps the earlier value, so serverDate reflects the
        // last response that carried one.
        if (date != null)
        {
            serverDate = date;
        }
    }

    /**
     * Sets the additional HTTP request headers for the transfer request.
     * 
     * @param headers Additional HTTP request headers.
     */
    public void setRequestHeaders(HashMap<String, String> headers)
    {
        // Stores the caller's map itself, so later putHeader() calls write into it; null clears
        // all headers until the next putHeader().
        requestHeaders = headers;
    }

    /**
     * Adds the additional request headers to the specified HTTP request.
     * 
     * @param headers The request headers being applied.
     * @param request The request that will apply the headers.
     */
    protected void applyHeaders(HashMap<String, String> headers, URLConnection request)
    {
        if (headers != null)
        {
            for (HashMap.Entry<String, String> entry : headers.entrySet())
            {
                // addRequestProperty appends rather than replaces, so a name already set on the
                // connection ends up with both values.
                request.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Adds the additional request headers to the specified HTTP request.
     * 
     * @param headers The request headers being applied.
     * @param request The request that will apply the headers.
     */
    protected void applyHeaders(HashMap<String, String> headers, HttpRequestBase request)
    {
        if (headers != null)
        {
            for (HashMap.Entry<String, String> entry : headers.entrySet())
            {
                // addHeader appends too, so a header already on the request is sent twice rather
                // than overwritten.
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Saves away the date on the first Date header.
     * @param response HttpResponse instance to query for the Date header.
     */
    protected void captureDate(HttpResponse response)
    {
        // We care about saving away the server Date header locally only.
        Header date = response.getFirstHeader(HEADER_DATE);
        String dateValue = null;

        // A missing header and a header with a null value both leave serverDate unchanged.
        if (date != null && (dateValue = date.getValue()) != null)
        {
            serverDate = dateValue;
        }
    }

    // --------------------------------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------------------------------

    protected String readStream(InputStream is)
    {
        // "\\A" matches only at the start of input, so the single token is the whole stream; an
        // empty stream yields "".
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");

        return s.hasNext() ? s.next() : "";
    }

    /**
     * Returns the body of either a success or an error response, and null when conn is null or
     * reading throws IOException.
     */
    protected String readResponseBody(HttpURLConnection conn)
    {
        String ret = null;

        try
        {
            if (conn != null)
            {
                InputStream is;
                int code = conn.getResponseCode();

                // Only 200 reads the normal stream; every other code, including other 2xx codes,
                // reads the error stream.
                if (code == 200)
                {
                    is = conn.getInputStream();
                }
                else
                {
                    is = conn.getErrorStream();
                }

                if (is == null)
                {
                    return "";
                }

                ret = readStream(is);
                is.close();
            }
        }
        catch (IOException e)
        {
        }

        return ret;
    }

    /**
     * Logs response headers from HTTP response
     * @param connection open HttpUrlConnection
     */
    protected void logResponseHeaders(URLConnection connection)
    {
        AppLog.verbose(TAG, prefixTag("response headers from " + connection.getURL().toString()));

        // HttpURLConnection reports the status line under a null key, which is logged as "null".
        Map<String, List<String>> map = connection.getHeaderFields();
        if (map != null)
        {
            for (Map.Entry<String, List<String>> entry : map.entrySet())
            {
                StringBuilder builder = new StringBuilder("\t" + entry.getKey() + ": ");
                List<String> list = entry.getValue();
                // Joins repeated values without a trailing separator, e.g. ["a", "b"] logs as "a,
                // b".
                for (Iterator<String> iter = list.iterator();iter.hasNext();)
                {
                    builder.append(iter.next());
                    if (iter.hasNext())
                    {
                        builder.append(", ");
                    }
                }
                AppLog.verbose(TAG, builder.toString());
            }
        }
    }

    /**
     * Logs response headers from HTTP response
     * @param response  HTTP response
     */
    protected void logResponseHeaders(HttpResponse response)
    {
        AppLog.verbose(TAG, prefixTag("response headers from " + response.toString()));

        HeaderIterator iter = response.headerIterator();
        Header header;
        while (iter.hasNext())
        {
            header = iter.nextHeader();
            AppLog.verbose(TAG, "\t" + header.getName() + ": " + header.getValue());
        }
    }

    /**
     * Logs request headers from HTTP request
     * @param request
     */
    protected void logRequestHeaders(HttpRequestBase request)
    {
        AppLog.verbose(TAG, prefixTag("request headers from " + request.getURI().toString()));

        HeaderIterator iter = request.headerIterator();
        Header header;
        while (iter.hasNext())
        {
            header = iter.nextHeader();
            AppLog.verbose(TAG, "\t" + header.getName());
        }
    }

    /**
     * Prepends the log tag for this service to the specified string.
     * 
     * @param s The string to append.
     * @return The string, appended to the log tag.
     */
    protected String prefixTag(String s)
    {
        // With logTag never set, the prefix is the text "null".
        return getLogTag() + ": " + s;
    }

    /** Marks the transfer as cancelled. */
    public void cancel()
    {
        // This only records the request; the running transfer stops only where it polls
        // isCancelled(), which tests the same code 5.
        this.status = 5;
    }

    /**
     * Sets current timeout in seconds. The sensible range is enforced.
     * 
     */
    protected void setTimeoutSeconds(int seconds)
    {
        // Accepts 5 to 18000 seconds (300 minutes) inclusive; anything outside falls back to
        // kNominalTimeout. For example, 3 gives 10000 ms and 60 gives 60000 ms, and the top value,
        // 18000000 ms, still fits in an int.
        if (seconds < 5 || seconds > 300 * 60)
        {
            this.timeoutMs = kNominalTimeout * 1000;
        }
        else
        {
            this.timeoutMs = seconds * 1000;
        }
    }

    /**
     * Sets the number of bytes that have already been transferred.
     * @param bytes The number of bytes that have already been transferred.
     */
    public void setStartBytes(long bytes)
    {
        this.startBytes = bytes;
    }

    /**
     * Sets the backup request property.
     * @param request The backup request property.
     */
    public void setBackupRequest(URL request)
    {
        this.backupRequest = request;
    }

    /**
     * Sets the number of bytes transfered so far by this transfer.
     * @param bytes The number of bytes transfered so far by this transfer.
     */
    public void setBytes(long bytes)
    {
        // The value is mirrored into transferItem because getBytesTransferred() reads it from
        // there whenever one is set.
        this.bytes = bytes;

        if (transferItem != null)
        {
            transferItem.setTotalBytes(bytes);
        }
    }

    /**
     * Log information about the timing of this transfer
     */
    public void logTiming()
    {
        AppLog.verbose(TAG, NetworkMonitor.describeNetwork());
    }

    /**
     * Sets the time at which this transfer was queued.
     * @param queuedTime The time at which this transfer was queued.
     */
    public void setQueuedTime(long queuedTime)
    {
        this.queuedTime = queuedTime;
    }

    /**
     * Fired when the transfer is finished. This allows for any post-transfer processing to be performed.
     */
    public void onFinished()
    {
    }

    /**
     * Returns the file name.
     * @return The file name.
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * Returns the error code returned by the most recent transfer.
     * @return The error code.
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Returns the current number of milliseconds before the transfer times out.
     * @return The current number of milliseconds before the transfer times out.
     */
    public int getTimeoutMs()
    {
        return timeoutMs;
    }

    // --------------------------------------------------------------------------------------------
    // Properties
    // --------------------------------------------------------------------------------------------

    /**
     * Marks the transfer as done from outside (its owner has what it needs, or stops it): a running
     * request ends its loop at the next chunk and reports completion rather than an error.
     */
    public void markCompleted()
    {
        this.completed = true;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    /**
     * Returns a flag that indicates whether this transfer has been cancelled.
     * @return A flag that indicates whether this transfer has been cancelled.
     */
    public boolean isCancelled()
    {
        return (status == 5);
    }

    /**
     * Returns a flag that indicates whether this transfer is paused.
     * @return A flag that indicates whether this transfer is paused.
     */
    public boolean isPaused()
    {
        // Status codes are compared as literals and must match the values written by cancel() and
        // elsewhere.
        return (status == 2);
    }

    /**
     * Returns the number of bytes that have already been transferred.
     * @return The number of bytes that have already been transferred.
     */
    public long getStartBytes()
    {
        return startBytes;
    }

    /**
     * Returns the number of bytes transferred so far. NOTE: If the transfer item is set, the number of bytes sent is retrived from that object. This
     * allows the entity performing the transfer to be decoupled from the indication of transfer progress. If the transfer item is not set, the number
     * of bytes sent is saved locally.
     * @return The number of bytes transferred so far.
     */
    public long getBytesTransferred()
    {
        // When a transfer item is set, the local bytes field is ignored.
        if (transferItem != null)
        {
            return transferItem.getTotalBytes();
        }
        else
        {
            return bytes;
        }
    }

    /**
     * Returns the number of bytes transferred so far since the start of this transfer excluding the start bytes.
     * @return The number of bytes transferred so far since the start of this transfer excluding the start bytes.
     */
    public long getBytesSinceStart()
    {
        // Example: resumed with startBytes 4000 and now at 10000 gives 6000.
        return getBytesTransferred() - startBytes;
    }

    /**
     * Returns the duration (in milliseconds) of this transfer so far.
     * @return The duration (in milliseconds) of this transfer so far.
     */
    public long getElapsedTime()
    {
        return (SystemClock.elapsedRealtime() - startTime);
    }

    /**
     * Returns the log tag that we use to log messages associated with this transfer.
     * @return The log tag that we use to log messages associated with this transfer.
     */
    public String getLogTag()
    {
        return logTag;
    }

    /**
     * Returns the time at which this transfer was queued.
     * @return The time at which this transfer was queued.
     */
    public long getQueuedTime()
    {
        return queuedTime;
    }

    /**
     * Gets the raw value of the Date header.
     * @return String The value of the Date header from the last query or null
     */
    public String getServerDate()
    {
        // Logs on every read, including when the value is still null.
        AppLog.verbose(TAG, "Date from Header: " + serverDate);
        return serverDate;
    }

    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------

    /** The default timeout used by most transfers. */
    public static final int kNominalTimeout = 10;

    /** Log tag used by this class and its derivatives. */
    public static final String TAG = "RP-Transfer";

    /** The Date special header name. */
    public static final String HEADER_DATE = "Date";
}
