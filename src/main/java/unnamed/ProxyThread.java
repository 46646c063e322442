/*
 * Lets ProxyServer find, stop and join session threads by proxy URL.
 */
package unnamed;

public interface ProxyThread
{
  public abstract void join() throws InterruptedException;

  public abstract String getProxyUrl();

  public abstract void shutdown();
}
