/*
 * Describes one proxied stream, with its local proxy URL, upstream target URL, resource id and
 * host key, plus helpers that build keys and URLs.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.Random;

public class ProxyResource
{
   private static int                counter = 1;
   private static final Random random  = new SecureRandom();

   public String proxyUrl;
   public String targetUrl;
   public int    resourceId;
   public String key;


   ProxyResource(String proxyUrl, String targetUrl, int resourceId, String key)
   {
      this.proxyUrl = proxyUrl;
      this.targetUrl = targetUrl;
      this.resourceId = resourceId;
      this.key = key;
   }

   static String buildProxyUrl(String scheme, String host, int port, String resourceKey, String suffix)
   {
      return scheme + host + ":" + port + "/" + resourceKey + suffix;
   }

   /**
    * Keys combine a running counter, the prefix and a random number; for example, the first call
    * with prefix LIVE- gives "1-LIVE-" followed by digits.
    */
   static String createResourceKey(String prefix)
   {
      return Integer.toString(counter++) + "-" + prefix + Math.abs(random.nextLong());
   }

   /**
    * Returns the text after the last slash, or the whole string when there is none; "a/b" gives
    * "b".
    */
   static String lastPathSegment(String url)
   {
      int i = url.lastIndexOf("/");

      if (i >= 0)
         url = url.substring(i + 1);

      return url;
   }
}
