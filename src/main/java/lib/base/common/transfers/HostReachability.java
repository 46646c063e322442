package lib.base.common.transfers;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Probes whether the host of an address answers: a TCP connection to its host and port (80, or
 * 443 for https, when the address names none) within the timeout.
 */
public class HostReachability
{
	public static boolean isReachable(String url, int timeoutMs)
	{
		if (url == null || url.isEmpty())
		{
			return false;
		}
		try
		{
			java.net.URI uri = java.net.URI.create(url.contains("://") ? url : "http://" + url);
			int port = uri.getPort();
			if (port == -1)
			{
				port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
			}
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress(uri.getHost(), port), timeoutMs);
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
