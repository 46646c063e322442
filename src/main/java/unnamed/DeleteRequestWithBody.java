/*
 * An HTTP DELETE request that, unlike HttpDelete, can carry a request entity, so a JSON body can
 * be sent with a delete.
 */
package unnamed;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

class DeleteRequestWithBody extends HttpEntityEnclosingRequestBase {
	
	public DeleteRequestWithBody() {
	}

	public DeleteRequestWithBody(final String uri) {
		super();
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}
}
