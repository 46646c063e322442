/*
 * Serves a library item's artwork as a PNG, resized when both width and height parameters are
 * given. handle posts a ThumbnailRequest to the activity thread and waits on the request's
 * monitor. The request hands the bitmap back through this handler's thumbnail field and notifies,
 * and writeThumbnail then sends it. A missing item, a missing bitmap or any exception gives a 404
 * with a JSON cause.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class ThumbnailHandler implements RequestHandler {
	
	Bitmap thumbnail;
	
	private void writeThumbnail(HttpServletResponse response, Bitmap bitmap) {
		OutputStream oos = null;
		
		// The PNG is compressed into memory first, so Content-Length can be set before any body
		// bytes are written.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

		try {
			oos = response.getOutputStream();
			response.setContentLength(stream.size());
			response.setContentType("image/png");
			response.setHeader("Accept-Ranges", "bytes");
			response.setStatus(HttpServletResponse.SC_OK);
			
			stream.writeTo(oos);
		} catch (Exception e) {
			AppLog.warning("RP-MediaServer", "An exception while sending thumbnail!", e);
			ResponseUtils.writeTextWithStatus(response, HttpServletResponse.SC_NOT_FOUND, "{\"cause\":\"File not found.\"}");
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					
				}
			}
		}
	}
	
	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response) {
    	try {
    		String id = request.getParameter("id");
    		MediaItem item = MediaItemFinder.getInstance().findMediaItem(id);
    		String widthStr = request.getParameter("width");
    		String heightStr = request.getParameter("height");
    		if (item != null) {
    			URL artworkUrl = item.getArtworkUrl();
    			thumbnail = null;
    			ThumbnailRequest requst;
    			if (widthStr != null && heightStr != null) {
    				// A non-numeric width or height throws here and ends as a 404 through the
    				// outer catch.
    				requst = new ThumbnailRequest(this, artworkUrl, Integer.parseInt(widthStr), Integer.parseInt(heightStr));
    			} else {
    				requst = new ThumbnailRequest(this, artworkUrl);
    			}

    			// The monitor is taken before the request is posted, so a notify from its run or
    			// onImageLoaded must wait until wait has released the monitor.
    			synchronized (requst) {
    				App.getInstance().runOnActivity(requst);
    				try {
    					requst.wait();
    				} catch (InterruptedException e) { }
    			}
    			
    			// With no bitmap, a not-found status is written here.
    			if (thumbnail != null) {
    				writeThumbnail(response, thumbnail);
    			} else {
    				ResponseUtils.writeTextWithStatus(response, HttpServletResponse.SC_NOT_FOUND, "{\"cause\":\"File not found.\"}");
    			}
    		} else {
    			ResponseUtils.writeTextWithStatus(response, HttpServletResponse.SC_NOT_FOUND, "{\"cause\":\"File not found.\"}");
    		}
    	} catch (Exception e) {
    		AppLog.warning("RP-MediaServer", "An exception while sending thumbnail!", e);
			ResponseUtils.writeTextWithStatus(response, HttpServletResponse.SC_NOT_FOUND, "{\"cause\":\"File not found.\"}");
    	} finally {
    		// Cleared so a bitmap does not linger into the next request.
    		thumbnail = null;
    	}
	}

}
