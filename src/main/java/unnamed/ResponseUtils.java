package unnamed;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Helper util class that formats server responses.
 */
public class ResponseUtils {

    /**
     * This method is responsible for converting the input timestamp to proper unit determined by the time format.
     *
     * @param msec a long representing milliseconds since January 1, 1970, 00:00:00 GMT
     * @param queryParams container of HTTP query parameters
     * @return the input timestamp on the time unit (milliseconds or seconds) determined by time format query parameter
     */
    public static long convertTimestamp(long msec, QueryParams queryParams) {
    	long convertedTimestamp;
    	if ("epoch_seconds".equals(queryParams.getTimeFormat())) {
    		convertedTimestamp = msec / 1000L;
    	} else {
    		convertedTimestamp = msec;
    	}

        return convertedTimestamp;
	}

	/**
	 * @param queryParams container of HTTP query parameters
	 * @return {@link MediaLibrary#getLastModified()}, in corresponding units determined by time format query parameter
	 */
	public static long getCurrentTimestamp(QueryParams queryParams) {
    	MediaLibrary mediaLibrary = MediaLibrary.getInstance();
    	long lastModified = mediaLibrary.getLastModified().getTime();
    	return convertTimestamp(lastModified, queryParams);
	}

	public static HttpServletResponse noContent(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return response;
    }	

	public static HttpServletResponse writeTextWithStatus(HttpServletResponse response, int statusCode, String text)
	{
		AppLog.debug("RP-MediaServer", "Response body: " + text);
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain");
		response.setStatus(statusCode);
		try
		{
			response.getWriter().println(text);
		}
		catch (IOException e)
		{
			AppLog.warning("RP-MediaServer", "Failed to write to output stream", e);
		}
		return response;
	}

    public static HttpServletResponse writeJson(HttpServletResponse response, String jsonText) {
    	AppLog.debug("RP-MediaServer", "Response body: " + jsonText);
    	response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
    	response.setStatus(HttpServletResponse.SC_OK);
        println(response, jsonText);
        return response;
    }
    
    public static HttpServletResponse writeText(HttpServletResponse response, String text) {
    	AppLog.debug("RP-MediaServer", "Response body: " + text);
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
    	response.setStatus(HttpServletResponse.SC_OK);
        println(response, text);
        
        return response;
    }

    public static HttpServletResponse writeServerError(HttpServletResponse response, String text) {
    	AppLog.debug("RP-MediaServer", "Response body: " + text);
    	response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html");
    	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	if(text != null) {
    		println(response, text);
    	}else{
    		println(response, "Internal server error!");
    	}
        return response;
    }
    
    public static HttpServletResponse writeNotImplemented(HttpServletResponse response, String text) {
    	AppLog.debug("RP-MediaServer", "Response body: " + text);
    	response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html");
    	response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
        if(text != null) {
        	println(response, text);
    	}else{
    		println(response, "Internal server error!");
    	}
        return response;
    }

    /** Writes a line of the body; a failed write is logged, as the status is already set. */
    private static void println(HttpServletResponse response, String text) {
        try {
            response.getWriter().println(text);
        } catch (IOException e) {
            AppLog.warning("RP-MediaServer", "Failed to write to output stream", e);
        }
    }
}
