package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * HTTP bitmap loader class that can decode a bitmap from an HTTP URL.
 * 
 * 
 * @see ImageProvider
 */
public class HttpBitmapLoader extends ImageProvider
{
    // HTTP connection
    private volatile HttpURLConnection connection;

    // connect and read timeout in milliseconds (defaults to 2 seconds)
    private int timeoutMillis = 2000;

    // HTTP data stream
    private volatile InputStream stream;

    // synchronization object
    private final Object lock = new Object();

    // cancellation support
    private volatile boolean cancelled;

    // HTTP error support
    private int responseCode;

    HttpBitmapLoader()
    {}

    /**
     * Returns null on cancellation or any failure; the exception is only printed. Once cancelled,
     * every later call returns null, because the flag is never reset.
     */
    @Override
    public Bitmap decode(URL url, BitmapFactory.Options options, DiskCache sink, String fileName, boolean storeInSink)
    {
        try
        {
            Bitmap bitmap = null;
            // Checking the flag and opening the connection under the lock means cancel() either
            // sees this connection or stops it from being opened.
            synchronized (lock)
            {
                if (cancelled)
                {
                    return null;
                }
                // Open the HTTP connection
                connection = (HttpURLConnection) url.openConnection2();
            }
            // Both timeouts use the value last given to onRetry, 2000 ms by default.
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // We perform GET requests, we don't upload any data to the
            // server
            connection.setDoOutput(false);
            // No user interaction (such as authentication dialogs)
            connection.setAllowUserInteraction(false);
            // Don't use the cache
            connection.setUseCaches(false);
            connection.connect();

            // The first status read may throw IOException. It is tried once more, and a second
            // failure goes to the outer catch.
            try
            {
                responseCode = connection.getResponseCode();
            }
            catch (IOException e)
            {
                // ask a second time
                responseCode = connection.getResponseCode();
            }

            // Any status other than 200 fails. responseCode is kept so shouldRetry can inspect it.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP status: " + responseCode);
            }

            InputStream stream = connection.getInputStream();
            // The stream is published under the lock so cancel() can close it and unblock a
            // pending read.
            synchronized (lock)
            {
                this.stream = stream;
            }

            // read the mime type so we can store the file in the cache with the appropriate extension
            // fall back on the url extension if the connection is not providing a mime type
            if (storeInSink)
            {
                // The cached file's extension comes from Content-Type, falling back to the URL's
                // extension.
                String mime = connection.getHeaderField("Content-Type");
                String extension = MediaFormats.getImageExtensionForMime(mime);
                if(extension == null)
                   extension = url.getExtension();

                sink.putStream(fileName, stream, extension);
                // The bitmap is decoded back from the sink, so it matches what was stored.
                bitmap = sink.get(fileName, options);
            }
            else
            {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            }

            return bitmap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // This block refers to the fields. Clearing them under the lock keeps a later cancel()
            // from touching a finished connection.
            synchronized (lock)
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException e)
                    {
                        // Ignore this exception
                    }
                }
                if (connection != null)
                {
                    connection.disconnect();
                }
                stream = null;
                connection = null;
            }
        }
    }

    @Override
    public URL resolveUrl(URL url, int orientation, int width)
    {
        // the url we provide is the same one given us
        return url;
    }

    /**
     * Safe to call from another thread while decode blocks. Closing the stream or disconnecting
     * ends the pending I/O.
     */
    @Override
    public void cancel()
    {
        synchronized (lock)
        {
            cancelled = true;
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    // Ignore this exception
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Applies to the next decode on this instance.
     */
    @Override
    public void onRetry(int timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Only a 404 stops retries. responseCode is 0 before any response is read, so that case
     * retries.
     */
    @Override
    public boolean shouldRetry()
    {
        // Don't retry when the resource was not found
        return responseCode != HttpURLConnection.HTTP_NOT_FOUND;
    }
}
