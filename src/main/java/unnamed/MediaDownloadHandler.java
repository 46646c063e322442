/*
 * Serves subtitle files by id. The track is looked up, its text encoding is detected, and the
 * writing is handed to a SubtitleResponder, while the request thread blocks on a latch until the
 * responder counts it down. The class reuses the stream handler type but replaces its handle, and
 * setResponseHeaders gives a UTF-8 plain-text header set with a caller-supplied length.
 */
package unnamed;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class MediaDownloadHandler extends MediaStreamHandler
{
	/**
	 * Joins the given lines into one string, each followed by a newline.
	 *
	 * @param lines
	 *            the lines to join
	 * @return the joined lines
	 */
	protected String joinLines(final String[] lines)
	{
		// An empty array gives "", and {"a","b"} gives "a\nb\n".
		final StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < lines.length; i++)
			sb.append(lines[i]).append("\n");
		return sb.toString();
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) 
	{
		try
		{
			String id = request.getParameter("id");
			id = UrlDecoder.decode(id);
			
			final SubtitleTrack subTr = SubtitleManager.getInstance().getSubtitleByKey(id);
			
			if(subTr != null)
			{
				final File subFile = subTr.getFile();
				
				final ServletOutputStream out = response.getOutputStream();
				// await keeps handle from returning until the latch reaches zero, so the response
				// stays open while the responder writes; if the count never drops, this thread
				// waits forever.
				final CountDownLatch latch = new CountDownLatch(1);
				EncodingDetector subDetector = new EncodingDetector();
				
				subDetector.detectEncoding(subFile, new SubtitleResponder(this, subFile, out, response, latch));
				
				latch.await();
			}
			else
				ResponseUtils.writeServerError(response, null);
			
		}
		catch(Exception e)
		{
			// Any failure, including a bad id or an interrupted wait, becomes a server error.
			ResponseUtils.writeServerError(response, null);
		}
	}

  /**
   * The length arrives as a string and is set as-is; Accept-Ranges and a wildcard
   * Access-Control-Allow-Origin are always sent with status 200.
   */
  protected void setResponseHeaders(HttpServletResponse response, String contentLength)
  {
    response.setCharacterEncoding("UTF-8");

    response.setHeader("Content-Length", contentLength);
    response.setHeader("Accept-Ranges", "bytes");

    response.setHeader("Access-Control-Allow-Origin", "*");

    response.setContentType("text/plain");
    response.setStatus(200);
  }
}
