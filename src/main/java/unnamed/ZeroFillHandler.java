/*
 * Answers a request with a body of zero bytes after setting length and range headers, and pings
 * the media server's timeout manager after each block so the transfer counts as activity.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Writes zero-filled data of the given length to the response.
 */
public class ZeroFillHandler implements RequestHandler {
    private long length;// number of zero bytes to send
public ZeroFillHandler(long length) {
        this.length = length;
    }
    private void reportProgress(){
        MediaServer mediaServer;
        mediaServer = MediaServer.getInstance();
        if(mediaServer != null){
            ServerTimeoutManager helper = mediaServer.getServerHelper();
            if(helper != null){
                helper.recordPing();
            }
        }
    }

    /**
     * Writes whole 16384-byte blocks until at least length bytes are out: length 20000 sends two
     * blocks, 32768 bytes, and length 0 sends nothing.
     */
    private void writeFiller(OutputStream os) throws IOException{
        byte[] buffer = new byte[16384];//fills it with zeros by default
        long currentSize = 0;
        while (currentSize < length)
        {
            os.write(buffer, 0, buffer.length);
            currentSize += buffer.length;
            reportProgress();
        }
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        //make stream
        OutputStream os = null;
        try
		{
            os = response.getOutputStream();
            response.setHeader("Content-Length", String.valueOf(this.length));
            response.setHeader("Accept-Ranges", "bytes");
            response.setHeader("Access-Control-Allow-Origin", "*");
            // For length 1000 the range is "bytes 0-999/1000".
            response.setHeader("Content-Range", "bytes 0-" + (this.length-1) + "/" + this.length);// from 0 to byte num

            response.setStatus(HttpServletResponse.SC_OK);
            this.writeFiller(os);

        }catch(Exception e){

            // Any failure is answered with a 500 through ResponseUtils, and the stream is closed
            // either way.
            ResponseUtils.writeServerError(response, null);
        }finally{
            if(os != null){
                os.close();
            }
        }
    }

}
