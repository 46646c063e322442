/*
 * Pairs request text with its ProxyResource; HlsClientThread reads only the resource.
 */
package unnamed;

class ProxyRequest 
{
	ProxyResource resource;
    private String request;

    
    public ProxyRequest(String request, ProxyResource resource) {
        this.request = request;
        this.resource = resource;
    }
}
