/*
 * Wraps an InputStream with a 4096-byte buffer: pos marks the next unread byte and count how many
 * remain, and every read or skip serves buffered bytes before touching the source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedInput extends InputStream
{

    public BufferedInput(InputStream source)
    {
        count = 0;
        pos = 0;
        buffer = new byte[4096];
        this.source = source;
    }

    /**
     * Refills the buffer from its start; returns true, not false, when the source yields no bytes,
     * and in that case leaves pos and count unchanged.
     */
    private boolean fill() throws IOException
    {
    	
        boolean atEnd;
        int read;
        read = source.read(buffer, 0, buffer.length);
        if(read > 0)
        {
            pos = 0;
            count = read;
            atEnd = false;
        } else
        {
            atEnd = true;
        }
        return atEnd;
    }

    @Override
    public int available() throws IOException
    {
        int i;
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

    /**
     * Refills only once the buffer is empty; returns -1 when the refill reports that the source
     * gave nothing.
     */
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
    public int read(byte dest[], int offset, int length) throws IOException
    {
    	int read;
       
        // A negative offset, length or remaining space sets the sign bit of the OR, so one test
        // rejects all three cases.
        if((offset | length | dest.length - offset - length) < 0)
            throw new IndexOutOfBoundsException("BufferedInputStream.read()");
        if(length == 0)
            read = 0;
        else
        if(count != 0) {
        	// Serves only what the buffer holds, so a call can return fewer than length bytes even
        	// when the source has more; e.g. 10 buffered bytes and length 100 return 10.
        	read = Math.min(length, count);
        	System.arraycopy(buffer, pos, dest, offset, read);
            pos = read + pos;
            count = count - read;
        } else
        if(length >= buffer.length) {
        	// With the buffer empty, a request of at least the buffer size goes straight to the
        	// source without copying.
        	read = source.read(dest, offset, length);
        }
        else if(!fill()){
            read = Math.min(length, count);
            System.arraycopy(buffer, pos, dest, offset, read);
            pos = read + pos;
            count = count - read;
        }
        else
        {
            read = -1;
        }
                   
        return read;
    }

    /**
     * Skips inside the buffer when possible; otherwise drops the buffered bytes and asks the
     * source for the rest, e.g. count 10 and l 50 call source.skip(40) and return 10 plus what it
     * skipped.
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
