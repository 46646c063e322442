/*
 * HTTP request built on HttpPut whose getMethod returns a verb chosen by the caller, keeping PUT
 * when that verb is null or empty.
 */
package unnamed;

import org.apache.http.client.methods.HttpPut;

/**
 * An HttpPut whose request method can be changed.
 */
public class HttpPutWithMethod extends HttpPut {
  private String method = "PUT";

  public HttpPutWithMethod( String uri, String method ) { 
    super(uri);
    if ( (method != null) && !method.isEmpty() ) {
      this.method = method;
    }
  }

  @Override
  public String getMethod() {
    return this.method;
  }
}
