/*
 * Handles two DELETE routes. clearMediaInfo removes the library item whose id follows the route's
 * first segment and answers "OK" only if the library reports a removal. deleteUpload deletes an
 * upload session's temporary and completed files and then drops the session.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

public class MediaDeleteHandler {
	public static HttpServletResponse clearMediaInfo(String route, HttpServletResponse response) {
		// The id is the text after the second slash: "/media_info/abc" becomes "media_info/abc"
		// and then "abc", while "/media_info/" leaves an empty id and a server error.
		String id = route.substring(1);
		id = id.substring(id.indexOf("/") + 1);
		
		if (id == null || id.length() == 0) {
			return ResponseUtils.writeServerError(response, null);
		}
		
		MediaItem mediaItem = MediaApi.findMediaItem(id);
		if (mediaItem != null) {
			
			ArrayList removeList = new ArrayList();
			removeList.add(mediaItem);
			long result = MediaLibrary.getInstance().removeEntities(removeList);
			
			if (result > 0) {
				response = ResponseUtils.writeText(response, "OK");
			} else {
				response = ResponseUtils.writeServerError(response, null);
			}
		} else {
			response = ResponseUtils.writeServerError(response, null);
		}
		
		return response;
	}

    public static HttpServletResponse deleteUpload(String route, HttpServletResponse response) {
    	// Only the last path segment is used as the session key, and the reply is noContent
    	// whether or not a session matched.
    	String guid = route.substring(route.lastIndexOf("/") + 1);
        UploadSession session = MediaServer.obtainInstance().getSession(guid);
      
        if (session != null) {
          File tempFile = session.getTempFile();
          if (tempFile != null) {
            tempFile.delete();
          }
          
          File completed = session.getCompletedFile();
          if (completed != null) {
            completed.delete();
          }
          
          MediaServer.obtainInstance().removeSession(guid);
        }
        
        return ResponseUtils.noContent(response);
      }
}
