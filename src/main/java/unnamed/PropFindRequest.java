/*
 * Request for a URI that reports PROPFIND as its HTTP method.
 */
package unnamed;

public class PropFindRequest extends HttpPutWithMethod {
  public PropFindRequest(String uri) {
    super(uri, "PROPFIND");
  }
}
