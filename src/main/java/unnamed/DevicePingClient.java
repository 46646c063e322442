/*
 * Sends POST requests to a base URL taken from a ServerObject, with an optional path appended, and
 * returns the response body for status 200 or 201. post builds the URL and hands it to
 * executePost. executePost stores the request in currentRequest under the object's lock before
 * executing it, so abort on another thread can cancel it while it runs, and it clears the request
 * in a finally block. The result of the last call is kept in lastStatus: the HTTP code on success,
 * otherwise -1.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/*
* A simple http client that pings the devices
*/
public class DevicePingClient extends DefaultHttpClient
{
    /**
     * Request in flight, or null between calls; every access to it holds this object's lock.
     */
    private HttpRequestBase currentRequest = null;
    ServerObject urlProvider = null;
    /**
     * 200 or 201 after a successful post, -1 after any other status or an exception, and 0 until
     * the first post.
     */
    private int lastStatus = 0;

    public DevicePingClient(String url, String server_version, int device_state)
    {
        super();
        urlProvider = new ServerObject(url, server_version, device_state);
        CloudApi.configureTimeouts(this, 2000);
    }

    private synchronized void setLastStatus(int status)
    {
        lastStatus = status;
    }

    private String executePost(String url, String message) throws IOException
    {
        AppLog.debug( "RPgenericDevicePinger", "getResponseFromURL ++ url :" + url + "\n message : " + message);
        String httpAnswer = null;

        HttpEntity entity = null;

        synchronized( this ) 
        {
            prepareRequest( url, message );
        }

        try
        {
            HttpResponse response = super.execute(getCurrentRequest());
            entity = response.getEntity();

            int statusCode = response.getStatusLine().getStatusCode();
            AppLog.debug("RPgenericDevicePinger", "getResponseFromURL statusCode :" + statusCode);

            switch (statusCode)
            {
                case HttpStatus.SC_CREATED:
                case HttpStatus.SC_OK:
                {
                    // A 200 or 201 response without a body leaves the answer null, while the
                    // status still records success.
                    if (entity != null)
                    {
                        httpAnswer = EntityUtils.toString( entity, "UTF-8");
                    }

                    setLastStatus(statusCode);
                }
                break;

                default:
                {
                    setLastStatus(-1);
                }
            }
        }
        finally
        {
            // Consuming the entity releases the connection even when reading the body failed or
            // the status was not accepted.
            if( entity != null )
            {
                entity.consumeContent();
            }

            synchronized( this )
            {
                currentRequest = null;
            }
        }
        
        AppLog.debug( "RPgenericDevicePinger", "getResponseFromURL -- url :" + url + "\n httpAnswer : " + httpAnswer );
        
        return httpAnswer;
    }

    private synchronized HttpRequestBase getCurrentRequest()
    {
        return currentRequest;
    }

    public String post(String path, String payload)
    {
        String httpAnswer = null;
        String resolved_url = urlProvider.getUrl();
        String url = resolved_url;
        
        // A null or empty path posts to the base URL itself; otherwise the path is appended
        // exactly as given, so a base ending in /api with path /ping gives /api/ping.
        if (path != null && !path.isEmpty())
        {
            url = resolved_url + path;
        }

        try
        {
            httpAnswer = executePost(url, payload);
        }
        catch (Exception e)
        {
            // Any failure, including I/O errors and an abort from another thread, is logged and
            // reported as a null answer with status -1.
            AppLog.error("RPgenericDevicePinger", "executeReqPost Exception " + e.getMessage());
            setLastStatus(-1);
        }

        return httpAnswer;
    }

    /**
     * Aborting a running request makes its execute call in executePost throw, which post turns
     * into a null answer with status -1.
     */
    public synchronized void abort()
    {
        if( this.currentRequest != null )
        {
            this.currentRequest.abort();
        }
    }

    public synchronized void reset()
    {
        this.abort();
        urlProvider = null;
        this.currentRequest = null;
    }

    protected synchronized void prepareRequest(String url, String message)
    {
        this.currentRequest = new HttpPost( url );

        // A null or empty message sends the POST with no body.
        if (message != null && !message.isEmpty())
        {
            try
            {
                StringEntity body = new StringEntity(message, "UTF-8");
                ((HttpPost)currentRequest).setEntity(body);
            }
            catch (java.nio.charset.UnsupportedCharsetException e)
            {
                e.printStackTrace();
            }
        }

    }

    public synchronized int getLastStatus()
    {
        return lastStatus;
    }
}
