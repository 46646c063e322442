/*
 * Dispatches each request by HTTP method and path info to the MediaApi, UploadApi and
 * MediaDeleteHandler helpers, which write the response themselves. An unknown path throws
 * UnsupportedOperationException, and the catch turns that into a 404 "Not found"; any other
 * exception becomes a server error. Methods other than GET, DELETE and POST fall through with
 * nothing written.
 */
package unnamed;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class MediaRequestRouter implements RequestHandler {

	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) {
	    try {
	    	QueryParams params = new QueryParams(request);
	    	String method = request.getMethod();
	    	// A null path info makes the first startsWith call throw, and that ends as a server
	    	// error.
	    	String route = request.getPathInfo();
	    	
	    	if ("GET".equals(method)) {
	    		if ("/status".equals(route)) {
	    			MediaApi.getDeviceInfo(params, response);
	    		} else if ("/media_info/status".equals(route)) {
	    			MediaApi.getLibraryModDate(params, response);
	    		} else if ("/media_info".equals(route)) {
	    			MediaApi.getMediaList(params, response);
	    		} else if (route.startsWith("/media_info") && route.endsWith("/url")) {
	    			MediaApi.getMediaInfo(params, route, response);
	    		} else if ("/media_files/upload_status".equals(route)) {
	    			MediaApi.getUploadOffset(request, response);
	    		} else {
	    			throw new UnsupportedOperationException();
	    		}
	    		
	    	} else if ("DELETE".equals(method)) {
	    		// The uploads prefix must be tested before the broader /media_files check below,
	    		// or upload deletions would go to clearMediaInfo.
	    		if (route.startsWith("/media_files/uploads")) {
	    			MediaDeleteHandler.deleteUpload(route, response);
	    		} else {
	    			if (route.startsWith("/media_info") || route.startsWith("/media_files")) {
	    				MediaDeleteHandler.clearMediaInfo(route, response);
	    			} else {
	    				throw new UnsupportedOperationException();
	    			}
	    		}
	    	} else if ("POST".equals(method)) {
	    		if (route.startsWith("/media_info")) {
	    			UploadApi.updateMediaInfo(params, route, request, response);
	    		} else if (route.equals("/media_files/init")) {
	    			UploadApi.startUpload(request, response);
	    		} else if (route.equals("/media_files")) {
	    			UploadApi.uploadChunk(request, response);
	    		} else if (route.equals("/media_files/images")) {
	    			UploadApi.uploadImage(request, response);
	    		} else if (route.equals("/media_files/commit")) {
	    			UploadApi.finishUpload(request, response);
	    		} else {
	    			throw new UnsupportedOperationException();
	    		}
	    	}
	    	
		} catch (UnsupportedOperationException e) {
			ResponseUtils.writeTextWithStatus(response, HttpServletResponse.SC_NOT_FOUND, "Not found");
		} catch (Exception e) {
			ResponseUtils.writeServerError(response, null);
		}
	}

}
