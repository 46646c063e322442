package lib.base.common.transfers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * The running request of one transfer: perform() moves the bytes on its own thread, and exactly
 * one of onComplete, onError or onCancelled follows. cancel() stops it at once by closing the
 * connection it has open.
 */
public abstract class TransferRequest implements Runnable
{
	private final String name;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;
	private Thread thread;

	protected TransferRequest(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public synchronized void start()
	{
		thread = new Thread(this, "TR-" + name);
		thread.start();
	}

	public void cancel()
	{
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null)
		{
			c.disconnect();
		}
		Thread t = thread;
		if (t != null)
		{
			t.interrupt();
		}
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	/** Waits until the request thread has ended (used when a transfer must not overlap itself). */
	public void join(long timeoutMs) throws InterruptedException
	{
		Thread t = thread;
		if (t != null && t != Thread.currentThread())
		{
			t.join(timeoutMs);
		}
	}

	/** Opens an HTTP connection that cancel() can close. */
	public HttpURLConnection open(String method, String url, Map<String, String> headers) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(15000);
		c.setReadTimeout(60000);
		if (headers != null)
		{
			for (Map.Entry<String, String> e : headers.entrySet())
			{
				c.setRequestProperty(e.getKey(), e.getValue());
			}
		}
		connection = c;
		if (cancelled)
		{
			c.disconnect();
			throw new IOException("cancelled");
		}
		return c;
	}

	@Override
	public final void run()
	{
		try
		{
			perform();
			if (cancelled)
			{
				onCancelled();
			}
			else
			{
				onComplete();
			}
		}
		catch (Exception e)
		{
			if (cancelled)
			{
				onCancelled();
			}
			else
			{
				onError(e);
			}
		}
		finally
		{
			connection = null;
		}
	}

	protected abstract void perform() throws Exception;

	protected abstract void onComplete();

	protected abstract void onError(Exception e);

	protected void onCancelled()
	{
	}
}
