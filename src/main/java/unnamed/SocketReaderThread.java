/*
 * Reads text from a socket input stream on its own thread and queues each chunk as one message. It
 * notifies the shared SignalLock after every message and once more on exit, so the waiting session
 * notices. It stops at end of stream, on an error, or when it sees shutdown's flag between reads.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class SocketReaderThread extends Thread 
{
	private InputStream input;
	private CircularBuffer queue;
	private SignalLock signal;
	private String name;
	private volatile boolean stopped = false;

	
    public SocketReaderThread(InputStream inputStream, CircularBuffer messageQueue, 
    		SignalLock aSignal, String readerName) 
    {
    	super("SocketReaderThread: " + readerName);

        input = inputStream;
        queue = messageQueue;
        signal = aSignal;
        name = readerName;
    }

    
    /**
     * Message boundaries follow read calls, not HTTP framing. A read shorter than the 8192-char
     * buffer ends the message, so a 300-char request is returned whole, while a full buffer
     * continues only while the reader reports more data ready. End of stream returns null.
     */
    private String readMessage(InputStream inputStream) throws IOException 
    {
    	InputStreamReader reader = new InputStreamReader(inputStream);
    	StringBuilder builder = new StringBuilder();
    	char[] buffer = new char[8192];
    	int read = reader.read(buffer);
    	
    	String message;
    	while (read != -1) 
    	{
    		builder = builder.append(buffer, 0, read);
    		
    		// A full buffer with more data pending means the message continues
    		if ((read != 8192) || ((read == 8192) && (!reader.ready()))) 
    		{
    			message = builder.toString();
    			
    			AppLog.verbose("RP-Proxy", "******************");
    			AppLog.verbose("RP-Proxy", "message read:");
    			AppLog.verbose("RP-Proxy", message);
    			AppLog.verbose("RP-Proxy", "******************");
    			
    			return message;
    		}
    		read = reader.read(buffer);
    	}
    	
		return null;
	}

    
    public boolean isStopped() 
    {
		return stopped;
	}

    
    /**
     * The flag is checked only between reads, so a thread blocked in read stays there until the
     * stream yields data or closes.
     */
    public synchronized void shutdown() 
    {
		stopped = true;
	}

    
    @Override
    public void run() 
    {
    	AppLog.debug("RP-Proxy", "Starting thread=[" + this + "]");
    	
    	try {
    		while (!stopped) 
    		{
    			AppLog.verbose("RP-Proxy", "Reading request start (blocked at [" + this + "]).");
    			
    			String message = readMessage(input);
	    		
	    		AppLog.verbose("RP-Proxy", "Reading request done (un-blocked at [" + this + "])");
	    		AppLog.verbose("RP-Proxy", "******************");
	    		AppLog.verbose("RP-Proxy", message);
	    		AppLog.verbose("RP-Proxy", "******************");

    			if (message == null) {
    				break;
    			}

    			queue.offer(message);
	    		if (signal != null)
	    			signal.notifyWaiters();
    		}
    	}
    	catch (Exception e) {
    		AppLog.error("RP-Proxy", "Error receiving packet from " + name, e);
    	}
    	finally {
    		// Setting stopped in finally lets the session's loop see isStopped after any exit.
    		stopped = true;
    		
    		if (signal != null) {
    			signal.notifyWaiters();
    		}
    	}
    	
    	AppLog.debug("RP-Proxy", "Exiting thread=[" + this + "]");
    }
}
