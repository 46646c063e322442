/*
 * Reads an image's bytes from a file on the device or over an HTTP connection, then decodes them
 * into an Image sampled toward the requested size. forUrl picks the subclass by whether the URL is
 * a file. loadImage reads all bytes through the subclass's open, decodes the size first and then
 * the pixels, and takes the orientation from readOrientation. cancel sets a flag that both the
 * read loop and loadImage check. For HTTP it also disconnects the connection that open stored, so
 * a blocked network call ends.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.altarel.util.URL;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads an image from where its URL points: a file on this device, or a web address. The fetcher
 * for a URL comes from forUrl.
 */
public abstract class ImageFetcher
{
    /**
     * Volatile because cancel runs on a different thread than the fetch; nothing here clears it
     * once set.
     */
    private volatile boolean canceled;
    /**
     * Set by HttpFetcher.open; cancel copies it to a local first, so the null check and the
     * disconnect see the same connection.
     */
    private volatile HttpURLConnection connection;

    public static ImageFetcher forUrl(URL url)
    {
        // Only file URLs get FileFetcher; every other URL goes to HttpFetcher.
        if (url.isFile())
        {
            return new FileFetcher();
        }
        return new HttpFetcher();
    }

    /**
     * Where the image for the URL is and which version it is; null when there is none.
     */
    public abstract ImageRequest2 getSourceInfo(URL url, int width, int height) throws IOException;

    /**
     * True for fetchers that serve from a cache rather than the image's source.
     */
    public boolean readsFromCache()
    {
        return false;
    }

    /**
     * Stops a running fetch; loadImage then returns null.
     */
    public void cancel()
    {
        canceled = true;
        HttpURLConnection c = connection;
        if (c != null)
        {
            c.disconnect();
        }
    }

    protected boolean isCanceled()
    {
        return canceled;
    }

    /**
     * Reads and decodes the image, sampled down to about the request's size, with the EXIF
     * orientation of the source.
     */
    public Image loadImage(ImageRequest request, ImageRequest2 source, Context context) throws IOException
    {
        byte[] data = read(source.getUrl());
        // read returns null only when canceled; checking the flag again also catches a cancel that
        // arrives after the last chunk was read.
        if (data == null || canceled)
        {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads just the header for the dimensions, without allocating
        // pixels; a zero or negative size means the bytes are not a decodable image.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
        {
            throw new ImageLoadingException("Not an image: " + source.getUrl());
        }
        BitmapFactory.Options options = request.getDecodeOptions();
        // For example, a 4000x3000 source with a 1000x700 request gives sample 4, that is
        // 1000x750, because sample 8 would give 500, below the requested width.
        options.inSampleSize = ImageProcessor.sampleSize(bounds.outWidth, bounds.outHeight,
                request.getRequestedWidth(), request.getRequestedHeight());
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null)
        {
            throw new ImageLoadingException("Cannot decode " + source.getUrl());
        }
        // The third argument is true only when the image was decoded at full size (sample 1).
        return new Image(bitmap, readOrientation(source.getUrl()), options.inSampleSize == 1, source.getBitmapId());
    }

    protected abstract InputStream open(URL url) throws IOException;

    /**
     * Returns 1, the EXIF value for upright. Only FileFetcher overrides this, so HTTP images
     * always get 1.
     */
    protected int readOrientation(URL url)
    {
        return 1;
    }

    private byte[] read(URL url) throws IOException
    {
        // The whole stream is buffered in memory so the same bytes can be decoded twice. The flag
        // is checked before each 16 KB read, so a cancel takes effect within one chunk, and
        // finally closes the stream on every path.
        InputStream in = new BufferedInputStream(open(url));
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while (!canceled && (n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            return canceled ? null : out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    /** Files on this device. */
    static final class FileFetcher extends ImageFetcher
    {
        @Override
        public ImageRequest2 getSourceInfo(URL url, int width, int height)
        {
            File file = url.toFile();
            if (file == null || !file.isFile())
            {
                return null;
            }
            // The version is the file's size and modification time.
            int bitmapId = (int) (file.lastModified() ^ (file.lastModified() >>> 32) ^ file.length());
            return new ImageRequest2(url, bitmapId, true);
        }

        @Override
        protected InputStream open(URL url) throws IOException
        {
            return new java.io.FileInputStream(url.toFile());
        }

        @Override
        protected int readOrientation(URL url)
        {
            try
            {
                // Any failure while reading EXIF falls back to 1, so missing metadata never fails
                // the load.
                ExifInterface exif = new ExifInterface(url.toFile().getAbsolutePath());
                return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            }
            catch (Exception e)
            {
                return 1;
            }
        }
    }

    /** Web addresses. */
    static final class HttpFetcher extends ImageFetcher
    {
        @Override
        public ImageRequest2 getSourceInfo(URL url, int width, int height)
        {
            // HTTP sources have no version here: the bitmap id is always 0.
            return new ImageRequest2(url, 0, true);
        }

        @Override
        protected InputStream open(URL url) throws IOException
        {
            HttpURLConnection c = (HttpURLConnection) new java.net.URL(url.toString()).openConnection();
            // Allows 15 s to connect and 30 s between reads.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            ((ImageFetcher) this).connection = c;
            int code = c.getResponseCode();
            // On an error status the error body is closed (close failures ignored) and the
            // connection released before the exception below.
            if (code >= 400)
            {
                InputStream err = c.getErrorStream();
                try
                {
                    if (err != null)
                    {
                        err.close();
                    }
                }
                catch (IOException ignored)
                {
                }
                c.disconnect();
            }
            // 404 and 410 become FileNotFoundException and other codes of 400 or more a plain
            // IOException; codes below 400 return the body stream.
            if (code == 404 || code == 410)
            {
                throw new FileNotFoundException(url.toString());
            }
            if (code >= 400)
            {
                throw new IOException("HTTP " + code + " for " + url);
            }
            return c.getInputStream();
        }
    }
}
