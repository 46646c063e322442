/*
 * Carries the values of one media update: the media URL, status, rating, position, three counts
 * and flags. The callback sets them one at a time, and they are read back through getters.
 */
package unnamed;

import com.altarel.util.URL;

public class MediaUpdateResult
{

    private URL media;
    private double position;
    private int status;

    /**
     * Every field starts at zero or null; the three counts not set here take Java's default of 0.
     */
    public MediaUpdateResult()
    {
        media = null;
        status = 0;
        rating = 0.0D;
        position = 0.0D;
        flags = 0;
    }
    private int playCount;
    private double rating;
    private int skipCount;
    private int watchCount;
    private int flags;

    public URL getMedia()
    {
        return media;
    }

    public void setRating(double d)
    {
        rating = d;
    }

    public void setStatus(int i)
    {
        status = i;
    }

    public void setMedia(URL url)
    {
        media = url;
    }

    public int getStatus()
    {
        return status;
    }

    public void setPosition(double d)
    {
        position = d;
    }

    public void setPlayCount(int i)
    {
        playCount = i;
    }

    public double getRating()
    {
        return rating;
    }

    public void setSkipCount(int i)
    {
        skipCount = i;
    }

    public double getPosition()
    {
        return position;
    }

    public void setWatchCount(int i)
    {
        watchCount = i;
    }

    public int getPlayCount()
    {
        return playCount;
    }

    /**
     * The flags are stored as given, and no meaning is given to their bits here.
     */
    public void setFlags(int i)
    {
        flags = i;
    }

    public int getSkipCount()
    {
        return skipCount;
    }

    public int getWatchCount()
    {
        return watchCount;
    }

    public int getFlags()
    {
        return flags;
    }
}
