/*
 * Base for HTTP requests that a worker thread runs. openRemoteConnection opens a connection
 * through Connector2 and adds Accept, cookie and scheme headers. It lets subclasses adjust the
 * request and inspect the response code, then turns a 200, 304 or 206 reply into a
 * ConnectionResponse that becomes the current connection. An integer status, guarded by the
 * object's lock, drives cancellation: statuses 7 and 8 count as cancelled, and setStatus keeps 8
 * final. While the worker waits for the response it sits in a cancelable section, so
 * interruptWorker can interrupt it; finish then runs once, detaches the listener and reports
 * whether the request ended in status 4.
 */
package unnamed;

import com.altarel.util.URL;

import java.io.IOException;
import java.io.InterruptedIOException;

public abstract class AbstractConnectionRequest implements Runnable
{

    /**
     * Indexed by status code, so statusName(4) gives "STATUS_DONE"; the codes this class tests (0
     * idle, 4 success, 7 and 8 cancelled) line up with these names.
     */
    private static final String STATUS_NAMES[] = {
        "STATUS_CREATED", "STATUS_QUEUED", "STATUS_CONNECTING", "STATUS_PROCESSING", "STATUS_DONE", "STATUS_FAILED", 
        "STATUS_TIMEOUT", "STATUS_CANCELING", "STATUS_CANCELED"
    };
    /**
     * Cleared by finish; setConnection refuses new connections once it is null, so a finished
     * request stops any connection that still arrives.
     */
    protected ConnectionStateListener listener;
    /**
     * The connection currently held; after a successful openRemoteConnection it is the
     * ConnectionResponse, which getTotalLength casts to HttpResponse2.
     */
    protected GenericConnection connection;
    /**
     * Applied to each new connection through handle before the request is prepared.
     */
    protected Headers cookies;
    /**
     * Interrupted by interruptWorker when a cancel arrives while this thread is inside a
     * cancelable section.
     */
    protected Thread workerThread;
    private String currentUrl;
    /**
     * Read and written under the object's lock through getStatus, setStatus and isCancelled.
     */
    protected int status;
    private URL job;
    /**
     * Set when entering a section with a finite timeout and reset to Long.MAX_VALUE on exit.
     */
    private long deadline;
    /**
     * Indexed by the section number given to enterCancelableSection. Long.MAX_VALUE means no
     * deadline. Section 0 (29000 ms) guards the response wait in execute.
     */
    private long timeouts[];
    private final int kind;
    protected final String tag;
    /**
     * Section number the worker is currently in, or -1 outside any; interruptWorker reads it to
     * decide whether to interrupt.
     */
    private volatile int cancelSection;

    /**
     * Starts in status 0 with no deadline and outside any section; timeout slots 1 and 2 are
     * 600000 ms and unbounded.
     */
    protected AbstractConnectionRequest(int i, String s)
    {
        cookies = new Headers();
        status = 0;
        job = null;
        deadline = 0x7fffffffffffffffL;
        timeouts = new long[3];
        kind = i;
        tag = s;
        timeouts[0] = 29000L;
        timeouts[1] = 600000L;
        timeouts[2] = 0x7fffffffffffffffL;
        cancelSection = -1;
    }

    /**
     * Picks the Accept and Accept-Encoding values from getAcceptType: types 1 (images) and 4
     * (audio/video) ask for identity encoding, types 2, 3 and 5 ask for gzip, and any other type
     * returns before setting any header. A failure to set a header is logged and the request goes
     * on without it.
     */
    private void addAcceptHeaders(HttpRequestConnection httprequestconnection)
    {
        String accept;
        String encoding;
        encoding = "gzip";
        accept = null;
        switch(getAcceptType())
        {
        
	        case 2: // '\002'
	            accept = "application/vnd.wap.wbxml";
	            break;
	
	        case 3: // '\003'
	            accept = "application/json";
	            break;
	
	        case 1: // '\001'
	            accept = "image/png, image/jpg, image/*;q=0.5";
	            encoding = "identity";
	            break;
	            
	        case 4: // '\004'
	            accept = "audio/*, video/*, application/vnd.wap.wbxml;q=0.1";
	            encoding = "identity";
	            break;
	
	            case 5:
	
	            accept = "audio/x-mpegurl, application/vnd.wap.wbxml;q=0.3, */*;q=0.1";
	            break;
	
	        default:
	            return;
        }

        try {
           httprequestconnection.setRequestProperty("Accept", accept);
           if (encoding != null)
                httprequestconnection.setRequestProperty("Accept-Encoding", encoding);
        } catch (IOException ioexception) {
           AppLog.error("RP-AbstractConnectionRequest", "addAcceptHeader()", ioexception);
        }
        
        return;
    }

    /**
     * Makes the connection current first, so a request cancelled or finished beforehand stops here
     * with InterruptedIOException. The blocking getResponseCode call runs in section 0, and the
     * finally clears the section even when the call throws, so a later interruptWorker leaves the
     * thread alone once the wait is over.
     */
    private int execute(HttpRequestConnection httprequestconnection) throws IOException
    {
        int responseCode;
        setConnection(httprequestconnection);
        enterCancelableSection(0);
        
        try {
  		    responseCode = httprequestconnection.getResponseCode();
        } finally {
  		    exitCancelableSection(0);
        }
  		
        return responseCode;
    }

    /**
     * Out-of-range codes give a readable label instead of throwing, e.g. 12 yields
     * "<STATUS_UNKNOWN> 12".
     */
    public static String statusName(int status)
    {
        if(status >= 0 && status < STATUS_NAMES.length)
            return STATUS_NAMES[status];
        else
            return (new StringBuilder()).append("<STATUS_UNKNOWN> ").append(status).toString();
    }

    /**
     * Checks for cancellation before opening and again after the response wait. prepareConnection
     * runs after the standard headers, so a subclass can override them, and handleResponse sees
     * every response code before the switch decides whether it is accepted. Each pass of the loop
     * either builds a response or throws, so the loop ends after its first pass.
     */
    protected final HttpResponse2 openRemoteConnection(String url) throws IOException
    {
        ConnectionResponse connectionresponse = null;
        String requestUrl = url;
        int i = 0;
        
        while(connectionresponse == null) {
        	HttpRequestConnection httprequestconnection = null;
            try
            {
                AppLog.info("RP-AbstractConnectionRequest", (new StringBuilder()).append(getTag()).append(".openRemoteConnection(): currURL = ").append(requestUrl).toString());
                if(i != 0)
                	MiscUtils.stopQuietly(null);
                throwIfCancelled();
                if(!url.equals(requestUrl))
                    AppLog.debug("RP-AbstractConnectionRequest", (new StringBuilder()).append(getTag()).append(".openRemoteConnection(): finalURL = ").append(requestUrl).toString());
                httprequestconnection = (HttpRequestConnection)Connector2.open(requestUrl, 3, true);
                AppLog.verbose("RP-AbstractConnectionRequest", (new StringBuilder()).append(getTag()).append(".openRemoteConnection(): Connection created").toString());
                addAcceptHeaders(httprequestconnection);
                cookies.handle(httprequestconnection);
                if(requestUrl.startsWith("https:"))
                    httprequestconnection.setRequestProperty("X-Scheme", "https");
                prepareConnection(httprequestconnection, requestUrl);
                AppLog.debug("RP-AbstractConnectionRequest", (new StringBuilder()).append(getTag()).append(".openRemoteConnection(): request prepared").toString());
                currentUrl = requestUrl;
                int responseCode = execute(httprequestconnection);
                // A cancel during the wait can still leave a valid code; this check keeps such a
                // request from being handed a response.
                throwIfCancelled();
                AppLog.info("RP-AbstractConnectionRequest", (new StringBuilder()).append(getTag()).append(".openRemoteConnection(): HTTP connection established: ").append(responseCode).append(" ").append(httprequestconnection.getResponseMessage()).toString());
                handleResponse(responseCode, httprequestconnection);
                // Only 200, 304 and 206 yield a response; any other code throws IOException, e.g.
                // 404 gives "Failed to connect + 404 on <url>".
                switch(responseCode)
                {
                default:
                    throw new IOException(new StringBuilder("Failed to connect + ").append(responseCode).append(" on ").append(requestUrl).toString());

                case 200:
                case 304:
                    // The response is built with the URL as passed in, not requestUrl.
                    connectionresponse = new ConnectionResponse(url, httprequestconnection);
                    // the response now owns the connection
                    httprequestconnection = null;
                    break;

                // Partial content is accepted the same way; getTotalLength later reads its full
                // size from Content-Range.
                case 206:
                    connectionresponse = new ConnectionResponse(url, httprequestconnection);
                    httprequestconnection = null;
                    break;
                }
            }
            finally
            {
            	// Stops the connection on every failure path; on success the variable is already
            	// null, so the response keeps it open.
            	MiscUtils.stopQuietly(httprequestconnection);
            	// setConnection can still throw InterruptedIOException here if the request was
            	// cancelled meanwhile, and it then stops the response.
            	if(connectionresponse != null)
                    setConnection(connectionresponse);
            }
        }
        
        return connectionresponse;
    }

    public final String getTag()
    {
        return tag;
    }

    protected abstract void handleResponse(int i, HttpRequestConnection httprequestconnection);

    /**
     * Synchronized with finish and the status methods, so a cancel or finish cannot slip between
     * the check and the assignment; a rejected connection is stopped before the exception is
     * thrown.
     */
    protected final synchronized void setConnection(GenericConnection genericconnection) throws InterruptedIOException
    {
        if(isCancelled() || listener == null) {
            MiscUtils.stopQuietly(genericconnection);
            throw new InterruptedIOException();
        }
        connection = genericconnection;
        return;
    }

    /**
     * Hook called after the Accept, cookie and scheme headers are set and before the response is
     * awaited; the default adds nothing.
     */
    protected void prepareConnection(HttpRequestConnection httprequestconnection, String s)
        throws IOException
    {
    }

    /**
     * Once the status is 8 it never changes, and from 7 only 8 is accepted. Returns true when the
     * status equals newStatus afterwards, even if it was already newStatus, and false if the change was refused.
     * onStatusChange runs while holding the lock.
     */
    protected final synchronized boolean setStatus(int newStatus)
    {
        boolean accepted;
        accepted = false;
        
        int oldStatus;
        oldStatus = status;
        
        // Example: from status 7, setStatus(4) is refused and returns false while setStatus(8)
        // succeeds; from 8 every call returns false, setStatus(8) included.
        if(oldStatus != 8 && (oldStatus != 7 || newStatus == 8))
            if(newStatus == oldStatus)
                accepted = true;
            else
            {
                AppLog.debug("RP-AbstractConnectionRequest", (new StringBuilder()).append(getTag()).append(".setStatus(").append(statusName(newStatus)).append(")").toString());
                status = newStatus;
                onStatusChange();
                accepted = true;
            }
        
        return accepted;
    }

    public abstract String getUrl();

    /**
     * The listener is taken and cleared under the lock, so only the first call reports and later
     * calls return at once. A cancelled request is recorded as 8 whatever code was passed.
     * onFinish and the listener run outside the lock, and the listener is told success only when
     * the final code is 4.
     */
    public final void finish(int i)
    {
        ConnectionStateListener connectionstatelistener;
        synchronized(this)
        {
            connectionstatelistener = listener;
            if (connectionstatelistener == null)
            	return;
	        listener = null;
	    
	        if(isCancelled())
	            i = 8;
	        setStatus(i);
        }
	            
        onFinish(i);
        connectionstatelistener.onStateChanged(this, i == 4);
        
        return;
    }

    /**
     * Throws IllegalStateException unless the request is still in status 0.
     */
    protected final void requireIdle()
    {
        if(getStatus() != 0)
            throw new IllegalStateException();
        else
            return;
    }

    protected abstract void onFinish(int i);

    public abstract int getAcceptType();

    /**
     * Records the section for interruptWorker and, for a finite timeout, sets the deadline to now
     * plus that timeout; e.g. section 0 entered at time T gives T + 29000. An unbounded section
     * leaves the deadline as it was.
     */
    protected final synchronized void enterCancelableSection(int section)
    {
        AppLog.debug("RP-AbstractConnectionRequest", (new StringBuilder()).append(getTag()).append(".enterCancelableSection(): section: ").append(section).append(", timeout ").append(timeouts[section]).toString());
        cancelSection = section;
        long timeout = timeouts[section];
        if(timeout < 0x7fffffffffffffffL)
            deadline = timeout + System.currentTimeMillis();
        else
            return ;
    }

    /**
     * Resets both the section and the deadline whatever section number is passed; the number is
     * only logged.
     */
    protected final synchronized void exitCancelableSection(int section)
    {
        AppLog.debug("RP-AbstractConnectionRequest", (new StringBuilder()).append(getTag()).append(".exitCancelableSection(): section: ").append(section).append(", timeout ").append(timeouts[section]).toString());
        cancelSection = -1;
        deadline = 0x7fffffffffffffffL;
    }

    /**
     * True for status 7 and 8, false for every other code.
     */
    public final synchronized boolean isCancelled()
    {
        boolean flag;
        flag = true;
        int i = status;
        switch(i) {
	        case 7:
	        	break;
	            
	        case 8:
	            break;
	
	        default:
	        	flag = false;
	        	break;
        }
        return flag;
    }

    protected void onStatusChange()
    {
    }

    public final synchronized int getStatus()
    {
        return status;
    }

    /**
     * Does nothing outside a cancelable section, when no worker is set, when called from the
     * worker itself, or when the worker has ended.
     */
    protected final synchronized void interruptWorker()
    {
        if(cancelSection == -1)
            return;
        
        Thread thread;
        thread = workerThread;
        if(thread != null && thread != Thread.currentThread() && thread.isAlive())
        {
            AppLog.debug("RP-AbstractConnectionRequest", (new StringBuilder()).append(getTag()).append(".interruptThreadIfInsideCancelableSection(): interrupting worker thread").toString());
            thread.interrupt();
        }

        return;
    }

    protected final void throwIfCancelled() throws InterruptedIOException
    {
        if(isCancelled())
            throw new InterruptedIOException((new StringBuilder()).append(tag).append(": Request to URL ").append(getUrl()).append(" is already cancelled").toString());
        else
            return;
    }

    /**
     * Reads the total after the last slash in Content-Range, e.g. "bytes 0-99/1234" gives 1234; a
     * missing header, no slash or a "*" total give -1, and a non-numeric total throws
     * NumberFormatException from Long.parseLong. The current connection must be an HttpResponse2,
     * as openRemoteConnection leaves it.
     */
    protected final long getTotalLength() throws IOException
    {
        long total;
        HttpResponse2 httpresponse;
        int slash;
    	String range ;
        httpresponse = (HttpResponse2)connection;
        range = httpresponse.getHeaderField("Content-Range");
        
        if(range == null)
        {
            total = -1L;
            return total;
        }
        slash = range.lastIndexOf('/');
        
        if(slash == -1)
        {
            total = -1L;
            return total;
        }
        range = range.substring(slash + 1).trim();
        if(range.equals("*"))
        {
            total = -1L;
            return total;
        }
        total = Long.parseLong(range);
        
        return total;
    }
}
