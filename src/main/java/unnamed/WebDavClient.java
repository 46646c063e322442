/*
 * Sends one HTTP request with an optional XML body through the inherited execute and returns the
 * response text. The method string picks POST, MKCOL sent through HttpPutWithMethod, or PROPFIND
 * with Depth 1. The status code starts at -1 and is replaced only on 200, 201, 207 or 404, while
 * other failures are recorded through setLastError.
 */
package unnamed;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class WebDavClient extends CloudClient 
{

	public WebDavClient(String baseUrl, String basicAuth, int managerStatus)
	{
		super(baseUrl, basicAuth, managerStatus);
	}


	
	
	
     /** Send a POST, MKCOL or PROPFIND request to the server and return the response
     * @param xmlMessageBody    - Request body
     * @param baseUrl           - url of request
     * @param post              - HTTP method ("POST", "MKCOL", anything else means PROPFIND)
     * @return String - request's answer or "null" 
     */
    public String sendRequest(String xmlMessageBody, String baseUrl, final String post)
    {
    	String response = null;
        HttpResponse res = null;
        HttpEntity resEntity = null;
		HttpRequestBase httprequest = null;

    	Log.d("RP-NimbusDevice", "RP_ANDROID_HTTP: propfindRequest ++ HttpRequest : " + baseUrl + " xmlMessageBody : " + xmlMessageBody);

    	
    	// Request error enable flag
		this.setStatusCode(-1);
		
        try 
        {
        	if ( "POST".equals(post) )
        	{
                httprequest = new HttpPost(baseUrl);
        	}
        	else if ( "MKCOL".equals(post) )
        	{
                httprequest = new HttpPutWithMethod(baseUrl, post);
        	}
        	else
        	{
        		final PropFindRequest propFind = new PropFindRequest(baseUrl);
        		propFind.setHeader("Depth", "1");
        		
        		httprequest = propFind;
        	}
        	
            
            
            httprequest.setHeader("Connection", "Keep-Alive");
            httprequest.setHeader("Accept", "application/xml-dtd");
            httprequest.setHeader("Content-Type", "application/xml; charset=UTF-8");// expected HTTP header         
            // A non-null body needs an entity-enclosing request; otherwise the cast throws
            // ClassCastException, which the catch below records like any send failure.
            if (xmlMessageBody != null)
            {
            	StringEntity sEntity = new StringEntity(xmlMessageBody, "UTF-8");
            	sEntity.setContentType("text/xml-dtd");
		        ((HttpEntityEnclosingRequestBase)httprequest).setEntity(sEntity);
            }
            res = execute(httprequest);
        } 
        catch (Exception e) 
        {
			this.setLastError(e);
			e.printStackTrace();
        }
        try 
        {
            // If building or executing the request threw, res is null and the method returns null
            // with status -1.
            if ( res != null ) 
            {
                resEntity = res.getEntity();
                if ( resEntity != null ) // response recieved from server
                {
                	int statusCode = res.getStatusLine().getStatusCode();
            		Log.d("RP-NimbusDevice", "postRequest status " + statusCode);
                    
                    // 201, 200 and 207 count as success: the body is read as UTF-8 and the status
                    // stored. 404 stores its status but returns null, and any other status keeps
                    // -1 and records an error.
                    if ( statusCode != 201 && statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_MULTI_STATUS )
                    {
                    	if( statusCode == HttpStatus.SC_NOT_FOUND )
                    	{
                    		this.setStatusCode(statusCode);
                    	}
                    	else
                    	{
            				this.setLastError(new Exception("Could not access nimbus properly"));
                    	}
                    }
                    else
                    {
                        response = EntityUtils.toString(resEntity, "UTF-8");

                		Log.d("RP-NimbusDevice", "postRequest response" + response);
            			this.setStatusCode(statusCode);
                    }
                } 
                else 
                {
            		Log.d("RP-NimbusDevice", "postRequest resEntity == null");
            		response = null;
                }
            } 
            else 
            {
        		Log.d("RP-NimbusDevice", "postRequest Empty response received");
            }
        } 
        catch (Exception e) 
        {
			Log.e("RP-NimbusDevice", "Exception:" + e);
			this.setLastError(e);
        }
        finally 
        {
			// The entity is consumed even after a read failure, and errors there are ignored, so
			// they never change the returned result.
			if ( resEntity != null ) 
            {
                try 
                {
                    resEntity.consumeContent();
                } 
                catch (Exception ee) 
                {
                    // ignored
                } 
            }
        }
        
		Log.d("RP-NimbusDevice", "postRequest -- ");
        
        return response;
    }



	
}
