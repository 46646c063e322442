package unnamed;

import com.altarel.util.URL;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Uploads an in-memory byte array as a fixed-length request body.
 */
public class DataUploadTask extends UploadTask {

	/**
	 * Must hold at least mLength bytes.
	 */
	protected byte[] mData;
	private int mLength;
	private String mRequestMethod = "POST";
	
	public DataUploadTask() {
		super();
	}
	
	public DataUploadTask(URL request, byte data[], int length, HashMap<String,String> headers) {
		super();
		setBackupRequest(request);
		setData(data);
		setLength(length);
		setRequestHeaders(headers);
	}
	
	public void setLength(int length) {
		mLength = length;
	}
	
	public void setData(byte data[]) {
		mData = data;
	}

	@Override
	public void run() {
	
		HttpURLConnection conn = null;
		
		AppLog.debug("RP-Transfer", prefixTag("DataUpload to " + backupRequest));
		AppLog.verbose("RP-Transfer", prefixTag("byte count = " + mLength));
    	
		// Set our filename to null, just in case of failure
		fileName = null;
		
		try {
				
			// Open our connection, and set the properties
            conn = (HttpURLConnection) backupRequest.openConnection2();
            conn.setRequestMethod(mRequestMethod);
            conn.setDoOutput(true);
            // Requires mLength to be non-negative, and exactly that many bytes must be written
            // before the response can be read.
            conn.setFixedLengthStreamingMode(mLength);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            
            // Add remaining headers
            applyHeaders(requestHeaders, conn);
            conn.addRequestProperty("Content-Length", Integer.toString(mLength));
			
            // Write our data to the output stream
            OutputStream os = conn.getOutputStream();
            // Sends in blocks of at most 8192 bytes; 20000 bytes goes out as 8192, 8192 and 3616.
            int bytesToWrite = mLength;
            int currentPos = 0;
            // A completed or paused task stops writing between blocks.
            while ((bytesToWrite > 0) && !isCompleted() && !isPaused()) {
            	
            	// Write a block to the output stream
            	int blockSize = Math.min(8192, bytesToWrite);
            	os.write(mData, currentPos, blockSize);
            	
            	// Write to the callback, if necessary
            	if (null != writer)
            		writer.writeChunkRange(mData, currentPos, blockSize);
            	
            	// Update our counters
            	currentPos += blockSize;
            	bytesToWrite -= blockSize;
            	// startBytes accumulates the bytes sent so far for progress reporting.
            	startBytes += blockSize;
            	if (null != listener)
            		listener.onTransferCompleted(this);
            }
            os.flush();
            
            // If the upload was not stopped, read the response
            if (!isCompleted() && !isPaused()) {

            	// Read our response stream
	            fileName = readResponseBody(conn);
	            AppLog.debug("RP-Transfer", prefixTag("response = " + fileName));
	            
	            // Read the response code, retrying once if the first attempt fails
	            try {
	            	// A second getResponseCode call is made if the first throws; if that also
	            	// throws, the outer catch reports failure.
	            	errorCode = conn.getResponseCode();
	            } catch (IOException E) {
	            	errorCode = conn.getResponseCode();
	            }
	            String errorMessage = conn.getResponseMessage();
				// Defaults to 10 seconds when the header is absent or not an integer.
				setTimeoutSeconds(conn.getHeaderFieldInt("Retry-After", 10));
	            captureDate(conn);
	            
	            conn.disconnect();
	            
	            // If error, send an error.
	            if (errorCode > 200) {
	            	// Any status above 200 is treated as a failure.
	            	AppLog.debug("RP-Transfer", prefixTag("DataUpload response code = " + errorCode));
	            	AppLog.debug("RP-Transfer", prefixTag("DataUpload response message = " + errorMessage));
	            	transferRegistry.removeTask(this, false);
	                if (null != listener)
	                	listener.onTransferError(this, null);
	                return;
	            }
	
	            // Send an update through our listener
				transferRegistry.removeTask(this, true);
	            if (null != listener)
	            	listener.onTransferStarted(this);
            } else {
            	// The upload was stopped before it finished
            	try {
            		conn.disconnect();
            	} catch (Exception e) {
            	}
            	// A stopped upload is recorded as unsuccessful but still reports onComplete, not
            	// onFailure, to the listener.
            	transferRegistry.removeTask(this, false);
            	if (null != listener)
            		listener.onTransferStarted(this);
            }
        } catch (Exception E) {
        	AppLog.error("RP-Transfer", "Upload error: " + E.getMessage());
			transferRegistry.removeTask(this, false);
            if (null != listener)
            	listener.onTransferError(this, E);
        } finally {
            if (conn != null) {
            	conn.disconnect();
            }
        }

	}
	
}
