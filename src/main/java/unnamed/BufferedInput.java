package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * pos is the next unread buffer byte and count is how many remain.
 */
public final class BufferedInput extends InputStream
{

    public BufferedInput(InputStream inputstream)
    {
        count = 0;
        pos = 0;
        buffer = new byte[4096];
        source = inputstream;
    }

    /**
     * Returns true at end of stream, and a read of 0 counts as end. pos and count are left
     * unchanged then.
     */
    private boolean fill() throws IOException
    {
    	
        boolean flag;
        int i;
        i = source.read(buffer, 0, buffer.length);
        if(i > 0)
        {
            pos = 0;
            count = i;
            flag = false;
        } else
        {
            flag = true;
        }
        return flag;
    }

    @Override
    public int available() throws IOException
    {
        int i;
        // Reports only buffered bytes while any remain, not buffered plus source.
        if(count > 0)
            i = count;
        else
            i = source.available();
        return i;
    }

    @Override
    public void close() throws IOException
    {
    	source.close();
    }

    @Override
    public int read() throws IOException
    {
        int i;
        if(count != 0 || !fill())
        {
            count = -1 + count;
            i = 0xff & buffer[pos++];
        } else
        {
            i = -1;
        }
        return i;
    }

    @Override
    public int read(byte abyte0[], int i, int j) throws IOException
    {
    	int k;
       
        // A negative offset, length or remaining space sets the sign bit of the OR.
        if((i | j | abyte0.length - i - j) < 0)
            throw new IndexOutOfBoundsException("BufferedInputStream.read()");
        if(j == 0)
            k = 0;
        else
        if(count != 0) {
        	// Returns only what is buffered, without topping up from the source.
        	k = Math.min(j, count);
        	System.arraycopy(buffer, pos, abyte0, i, k);
            pos = k + pos;
            count = count - k;
        } else
        if(j >= buffer.length) {
        	// Large reads on an empty buffer go straight to the source.
        	k = source.read(abyte0, i, j);
        }
        else if(!fill()){
            k = Math.min(j, count);
            System.arraycopy(buffer, pos, abyte0, i, k);
            pos = k + pos;
            count = count - k;
        }
        else
        {
            k = -1;
        }
                   
        return k;
    }

    /**
     * Uses buffered bytes first and then the source. Returns the total skipped.
     */
    @Override
    public long skip(long l) throws IOException
    {
        if(l <= 0L)
            l = 0L;
        else
        if(l <= (long)count)
        {
        	int i = (int)l;
            count = count - i;
            pos = i + pos;
        } else
        {
            int k = count;
            count = 0;
        	long i = source.skip(l - (long)k);
            l = (long)k + i;
        }
        
        return l;
    }

    private int count;
    private final InputStream source;
    private final byte buffer[];
    private int pos;
}
