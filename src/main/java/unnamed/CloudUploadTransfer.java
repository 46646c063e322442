/*
 * Drives a chunked upload of one media item to a cloud service as a state machine kept in
 * substate: an init POST (1), file chunks from the resume offset (3), an optional JPEG thumbnail
 * (2), a commit (6), offset status-query replies (8) and a waiting state (9). Each request sent
 * here is stored in pollTask, and its reply comes back through onTransferStarted or
 * onTransferError, which read substate to choose the next request, a retry or a failure code.
 * onExtraData signs the headers of outgoing requests. When a callback is set, replies and errors
 * go to it and the state machine here does not advance.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.transfermanager.transfer.UrlBuilder;
import android.util.Base64;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudUploadTransfer extends BaseUploadTransfer {
	
	/**
	 * Counts 429 replies since the last chunk reply that carried an offset; the first 429 waits
	 * the task's timeout, later ones 5000 ms.
	 */
	private int rateLimitRetries;
	/**
	 * Item to replace; sent as overwrite_id in the init body only when flag bit 0x80 is set.
	 */
	protected MediaItem overwriteItem;
  


	/**
	 * Each constructor calls this after the superclass part is set up: the transfer starts in
	 * substate 1 (init), onExtraData gets its seven signing slots, and the thumbnail upload gets
	 * two retries.
	 */
	@SuppressWarnings("deprecation")
	protected void initUploadDefaults() {
		sourceKind = 2;
		substate = 1; 
		chunkStatus = new String[7];
        imageRetries = 2;
   }

    @SuppressWarnings("deprecation")
    public CloudUploadTransfer(MediaDevice device, MediaItem item, MediaItem overwriteItem) {
        super(device, item);
        initUploadDefaults();
        this.overwriteItem = overwriteItem;
    }


    /**
     * Uses the implicit no-argument superclass constructor, so only mediaItem is set and no device
     * is given.
     */
    public CloudUploadTransfer(MediaItem item) {
        this.mediaItem = item;
        initUploadDefaults();
    }

    public CloudUploadTransfer(MediaDevice device, MediaItem item) {
        super(device, item);
        initUploadDefaults();
    }

	/**
	 * Re-reads the file's length on disk. If it differs from the stored size, the item takes the
	 * new size. When exactly one library entity matches its current global id, that id is rebuilt
	 * from the file name and new length and the item is persisted. Example: stored 1000, disk 1200
	 * gives a size of 1200 and an id built from the name plus 1200.
	 */
	private void refreshFileSize() {
		String filePath = mediaItem.getAssetUrl().getPath();
		File fp = new File(filePath);
		checkpointLength = fp.length();
		if (checkpointLength != mediaItem.getFileSize())
		{
			mediaItem.setFileSize(checkpointLength);
			if (MediaLibrary.getInstance().countEntities(LibraryQuery.forName(mediaItem.getGlobalPersistentId())) == 1)
			{
				String refId = GpidHelper.createGpidFromParts(mediaItem.getFileName(), checkpointLength);
				mediaItem.setGlobalPersistentId(refId);
				MediaLibrary.getInstance().persistEntities(Arrays.asList(mediaItem));
			}
		}
	}

	/**
	 * Opens the asset file read-only and sends the first chunk from uploadOffset, so a resumed
	 * upload continues at the server's offset; an open or seek failure ends the transfer with
	 * reason 8.
	 */
	protected void startFileUpload() {
		String filePath = mediaItem.getAssetUrl().getPath();
		File fp = new File(filePath);
		
		// Drops any handle left from an earlier attempt before reopening.
		closeUploadFile();
		try {
			fileAccess = new RandomAccessFile(fp, "r");
		} catch (FileNotFoundException e) {
			failWithReason(8);
			return;
		}
		fileLength = fp.length();
		setCheckpointLength(fileLength);
		
		// Progress and the speed monitor's last sample both start at the resume offset, so bytes
		// already on the server are not counted again.
		sizeBytes = uploadOffset;
		if (uploadOffset != 0) {
			try {
				fileAccess.seek(uploadOffset);
			} catch (IOException e) {
				failWithReason(8);
				return;
			}
		}
		speedMonitor.setLastSample(uploadOffset);
		
		Logger2.debug("RP-Transfer", "Starting upload of "+mediaItem.getAssetUrl().getPath());
		Logger2.debug("RP-Transfer", "total size =  "+ fileLength);
		sendNextChunk();
	}
	
	/**
	 * Reads the server id from the commit reply's extras; a missing id leaves pid null, and the
	 * library item is still created with it.
	 */
	@Override
	protected void handleIdResponse() {
		String pid = null;
		try {
			pid = extras.getString("id");
		} catch (JSONException e) {
		}
		Logger2.debug("RP-Transfer", "setting pid to "+pid);
		addToLibrary(createLibraryItem(pid), null);
	}
	
	/**
	 * Init uses the create body without the is_patchable field.
	 */
	protected String buildInitBody() {
		return buildCreateBody(false);
	}
	
	/**
	 * Commit sends no binary patch, and sends source_id only under the single-upload rule in
	 * buildUploadBody.
	 */
	protected String buildCommitBody() {
		return buildUploadBody(null, false);
	}
	
	/**
	 * POSTs the init request with chunked and multiple set; its reply is handled in substate 1 by
	 * parseUploadResponse and then startFileUpload.
	 */
	@Override
	protected void sendInitRequest() {
		UrlBuilder builder = new UrlBuilder(sourceInfo.getFriendlyNameValue());
		builder.appendRaw("/media_files/init");
		builder.addBooleanParam("chunked", true);
		builder.addBooleanParam("multiple", true);
		URL url = builder.build();
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Content-Type", "application/json; charset=utf-8");
		// mediaPath must be set before the body is built, since the body's file_name is read from
		// it.
		mediaPath = buildFileName(downloadMode);
		String body = buildInitBody();
		Logger2.debug("RP-Transfer", "init: " + body);
		byte[] payload = body.getBytes();
		
		pollTask = new DataUploadTask(url, payload, payload.length, headers);	
		
		Logger2.debug("RP-Transfer", "RP_ANDROID_HTTP: httpRequest m_source.getAssetURL() " +mediaItem.getAssetUrl().toString());
		pollTask.setRequest(mediaItem.getAssetUrl());
		pollTask.setTransferItem(parent);
		pollTask.setListener(this);
		pollTask.setUrl("POST");
		pollTask.submit();
		substate = 1;
	}

	
	/**
	 * Returns true when a thumbnail upload was submitted (substate 2, and commit follows its
	 * reply) and false when there is no image, so the caller must commit itself. Without a session
	 * the image comes from imageBytes and also needs an album; with a session it streams the
	 * session's memory up to its written size.
	 */
	@Override
	protected boolean finishChunk() {
		super.finishChunk();
		boolean imageUnavailable = true;
		if (!hasSession()) {
			synchronized(imageLock) {
				imageUnavailable = (album == null || imageBytes == null);
			}
		} else {
			imageUnavailable = (getSession() == null);
		}
		if (imageUnavailable) {
			Logger2.verbose("RP-Transfer", "CloudUpload skipping image upload");
		} else {
			// upload jpeg thumbnail
			UrlBuilder builder = new UrlBuilder(sourceInfo.getFriendlyNameValue());
			builder.appendRaw("/media_files/images");
			builder.addStringParam("name", "video.jpg");
			builder.addStringParam("upload_id", uploadId);
			URL url = builder.build();
			HashMap<String,String> headers = new HashMap<String,String>();
			headers.put("Content-Type", "application/octet-stream");

			if (!hasSession()) {
				pollTask = new DataUploadTask(url, imageBytes, imageBytes.length, headers);				
			} else {
	            pollTask = new MemoryUploadTask();
	            pollTask.setBackupRequest(url);
	            pollTask.setRequestHeaders(headers);
	            ((MemoryUploadTask)pollTask).setMemory(getSession());
	            ((MemoryUploadTask)pollTask).setUploadSize(getSession().getWritten());
			}
			pollTask.setListener(this);
			pollTask.setTransferItem(parent);
			pollTask.setUrl("POST");
			pollTask.submit();
			substate = 2;
			return true;
		}
		return false;
	}
	
	/**
	 * Moves to substate 7 and only notifies the callback; no request is sent.
	 */
	@Override
	protected void markCancelled() {
		substate = 7;
		if (callback != null) {
			callback.notifyProgress(this, 7);
		}
	}
	
	/**
	 * -1 asks sendChunk for the default chunk size; a result of 0 or less means nothing is left to
	 * send.
	 */
	protected int sendNextChunk() {
		return sendChunk(-1);
	}
	
	/**
	 * POSTs the commit body for uploadId; the reply, in substate 6, parses the hash response and
	 * adds the item to the library.
	 */
	@Override
	protected void sendCommitRequest() {
		UrlBuilder builder = new UrlBuilder(sourceInfo.getFriendlyNameValue());
		builder.appendRaw("/media_files/commit");
		builder.addStringParam("upload_id", uploadId);
		URL url = builder.build();
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Content-Type", "application/json; charset=utf-8");
		String body = buildCommitBody();
		Logger2.debug("RP-Transfer", "commit: " + body);
		byte[] payload = body.getBytes();

		pollTask = new DataUploadTask(url, payload, payload.length, headers);				
		pollTask.setListener(this);
		pollTask.setTransferItem(parent);
		pollTask.setUrl("POST");
		pollTask.submit();
		substate = 6;
	}
	
	/**
	 * The offset parameter is the file position this chunk's bytes start at, the same uploadOffset
	 * that sendChunk reads from.
	 */
	@Override
	protected URL buildChunkUrl(long offset) {
		UrlBuilder builder = new UrlBuilder(sourceInfo.getFriendlyNameValue());
		builder.appendRaw("/media_files");
		builder.addLongParam("offset", offset);
		builder.addStringParam("upload_id", uploadId);
		return builder.build();
	}
	
	/**
	 * file_size prefers checkpointLength and falls back to the stored size only when that is 0. A
	 * locator adds binary_patch: the pattern bytes as unwrapped Base64, with its offset and
	 * length. With isMultiple, source_id is always sent and is generated when the item has none;
	 * otherwise it is sent only for a non-null id that GpidHelper does not report as matching. A
	 * JSONException stops filling and returns the fields put so far.
	 */
	protected String buildUploadBody(MdatLocator locator, boolean isMultiple) {
		JSONObject obj = new JSONObject();
		try { 	
			
			obj.put("file_name", mediaPath);
			obj.put("title", mediaItem.getTitle());
			String src = mediaItem.getAssetSource();
			if (src != null) {
				obj.put("source", src);
			}
			obj.put("file_size", (checkpointLength != 0)? checkpointLength : mediaItem.getFileSize());
			
	        String gpid = mediaItem.getGlobalPersistentId();
	        if (locator != null) {
	            long offset = locator.getMdatOffset();
	            byte[] pattern = locator.getFinalPattern();
	            int size = pattern.length;
	            String patternBase64 = Base64.encodeToString(pattern, Base64.NO_WRAP);
	            JSONObject binaryPatch = new JSONObject();
	            binaryPatch.put("binary_data", patternBase64);
	            binaryPatch.put("offset", offset);
	            binaryPatch.put("size",  size);
	            obj.put("binary_patch", binaryPatch);
	        }
	        
	        if (isMultiple) {
	            obj.put("source_id", (gpid == null) ? GpidHelper.createGpid(mediaItem) : gpid);
	        } else if ((gpid != null) && !GpidHelper.hasMatchingGpid(mediaItem)) {
	            obj.put("source_id", gpid);
	        }
	        
	        addHashInfo(obj);
			
	        if (locator == null) {
	        	Logger2.debug("RP-Transfer", " The checksum calculated ( without corrections) using chunks is  :" + hashCalculator.getName());           		
			}    	        
		} catch (JSONException e) { }
		return obj.toString();
	}
	

	
	/**
	 * Handles each request's reply and picks the next step by substate. A reply that arrives when
	 * its task is completed or paused, or when this transfer has finished, is ignored.
	 */
	@Override
	public void onTransferStarted(BaseTransfer f) {
		// The status code is kept even when a callback handles the reply.
		lastStatusCode = f.getErrorCode();
        if (callback != null) {
            callback.notifyProgress(this, substate);
        } else {
            if (f.isCompleted() || f.isPaused() || isFinished()) {
                return;
            }

            switch (substate) {
                // Init reply: read the upload data, record the server date, then start sending the
                // file unless paused.
                case 1:
                    parseUploadResponse();
                    CloudClient.setServerDate(f.getServerDate());
					if (!isPaused()) {
						startFileUpload();
					}
                break;

                // Thumbnail reply: commit next.
                case 2:
                    if (!isPaused()) {
                        sendCommitRequest();
                    }
                break;

                // Commit reply: read the hash result and add the new item to the library.
                case 6:
                    if (!isPaused()) {
                        parseHashResponse();
                        CloudClient.setServerDate(f.getServerDate());
                        handleIdResponse();
                    }
                break;

                // Leaving the wait before the chunk logic lets progress updates resume.
                case 9:
                    leaveWaiting();
                    speedMonitor.resumeUpdates();
                    // continue with the offset check of a chunk response
                case 3:
                    if (!isPaused()) {
                        // The chunk reply names the offset the server now holds, and the next
                        // chunk starts there. With retriesLeft at 2, a reply without an offset
                        // is re-queried twice, 250 ms apart, and the third one fails with 3.
                        ServerResponse parser = new ServerResponse(pollTask.getFileName());
                        if (parser.hasOffset()) {
                            uploadOffset = parser.getOffset();
                            retriesLeft = 2;
                            // A reply with an offset clears both retry budgets, so a later 429
                            // waits only the shorter timeout again.
                            rateLimitRetries = 0;
                            sizeBytes = uploadOffset;
							// Once no bytes are left, the thumbnail gets a fresh budget of 2, and
							// commit is sent directly when finishChunk has no image.
							if (sendNextChunk() <= 0) {
                                imageRetries = 2;
                                if (!finishChunk()) {
                                    sendCommitRequest();
                                }
                            }
                        } else if (retriesLeft-- > 0) {
                            try {
								Thread.sleep(250L);
							} catch (InterruptedException e) {
							
							}
                            if (!isFinished() && !isPaused()) {
                                startStatusQuery();
                            }
                        } else {
                            failWithReason(3);
                        }
                    }
                break;

                // Status-query reply: adopt the server's offset and resume sending chunks from it.
                case 8:
					long duration = f.getElapsedTime();
                    ServerResponse parser = new ServerResponse(f.getFileName());
                    if (parser.hasOffset()) {
						uploadOffset = parser.getOffset();
                        requestTask = null;
                        Logger2.debug("RP-Transfer", "synchronized offset = " + uploadOffset);       
                        CloudClient.setServerDate(f.getServerDate());
                        retriesLeft = 2;
                        sizeBytes = uploadOffset;
                        // Keeps a gap after the query: a query answered in 100 ms is followed by a
                        // full 250 ms sleep, and one answered in 300 ms by none.
                        if (duration < 250) {
							try {
								Thread.sleep(250);
							} catch (InterruptedException ex) {}
						}
						if (!isPaused() && !isFinished() && sendNextChunk() <= 0) {
                            imageRetries = 2;
							if (!finishChunk()) {
                                sendCommitRequest();
							}
						}
                    } else if (retriesLeft-- > 0) {
                        try {
							Thread.sleep(250L);
						} catch (InterruptedException ex) {
						
						}
                        if (!isPaused() && !isFinished()) {
                            startStatusQuery();
                        }
                    } else {
                        failWithReason(3);
                    }
                break;

                default:
                break;
            }
        }
    }

	/**
	 * With a callback set, the failure is handed to it. Otherwise nothing happens once paused or
	 * finished. An IOException gets a 250 ms pause and a logTiming call on the task without
	 * failing, any other exception fails with 5, and the status code then chooses the handling per
	 * substate.
	 */
	@Override
	public void onTransferError(BaseTransfer f, Exception error) {
		Logger2.warning("RP-Transfer", "CloudUploadTransfer error: ", error);

		if (callback != null) {
			lastStatusCode = f.getErrorCode();
			callback.notifyFailure(this, error, f);
		} else {

			if (!(isPaused() || isFinished())) {
				int code;

				// A null error goes straight to the status-code checks.
				if (error != null) {
					Logger2.error("RP-Transfer", "CloudUploadTransfer error: " + error);
					if (error instanceof IOException) {
						// connection or socket problem, wait for a while
						try {
							Thread.sleep(250L);
						} catch(InterruptedException ex) {
						
						}
						if (!isFinished() && !isPaused()) {
							f.logTiming();
						}
						return;
					} else {
						failWithReason(5);	
					}
				}
				
				if (!isFinished() && !isPaused()) {
					code = f.getErrorCode();
					
					// The reply body is parsed once here, for the 404, 406 and 400 checks below.
					ServerResponse parser = new ServerResponse(f.getFileName());
					if (code == 404) {
						// Only a parseable 404 uses up imageRetries, because the && skips the
						// decrement otherwise. With a budget of 2, the third parseable 404 fails.
						if (parser.isValid() && imageRetries-- <= 0) {
							lastStatusCode = code;
							failWithReason(5);
							return;
						} else {
							try {
								Thread.sleep(f.getTimeoutMs());
							} catch (InterruptedException ex) {
							
							}
							if (!isFinished() && !isPaused()) {
								f.logTiming();
							}
							return;
						}
                    }
			
					// A branch that neither fails nor returns falls to its break; case 6 returns
					// on every path, so it never falls into case 8.
					switch (substate) {
                        // An init failure is final.
                        case 1: {
                            lastStatusCode = code;
                            failWithReason(8);
                            break;
                        }

                        // A failed thumbnail upload is retried after 5 s while imageRetries lasts.
                        // After that the thumbnail is dropped and commit is sent, so the media
                        // upload can still complete; with a budget of 2, the third failure
                        // commits.
                        case 2: {
                            if (imageRetries > 0) {
                                imageRetries--;
                                try {
                                    Thread.sleep(5000L);
                                }catch(InterruptedException ex) { }

                                if (!isFinished() && !isPaused()) {
                                    finishChunk();
                                    return;
                                }
                            } else {
                                Logger2.error("RP-Transfer", "Retry count exceeded on image upload");
                                sendCommitRequest();
                                return;
                            }
                            break;
                        }

                        // On commit, 415, 470, 400 and a 406 without a size error fail with 7, and
                        // 500 fails with 8. A 406 size error shows the unsupported message. Any
                        // other code is retried after the task timeout when it differs from
                        // lastStatusCode, and fails with 3 when it repeats: 503 then 503 fails,
                        // while 503 then 502 retries again.
                        case 6: {
                            if (code == 415 || code == 470 || code == 400) {
                                lastStatusCode = code;
                                failWithReason(7);
                                return;
                            } else {
                                if (code == 500) {
                                    lastStatusCode = code;
                                    failWithReason(8);
                                    return;
                                } else {
                                    if (code == 406) {
                                        if (parser.isSizeError()) {
                                            showUnsupportedError();
                                            return;
                                        } else {
                                            lastStatusCode = code;
                                            failWithReason(7);
                                            return;
                                        }
                                    } else {
                                        if (code != lastStatusCode) {
                                            lastStatusCode = code;
                                            try {
                                                Thread.sleep(f.getTimeoutMs());
                                            } catch (InterruptedException e) { }
                                            if (!isFinished() && !isPaused()) {
                                                Logger2.debug("RP-Transfer", "Got a " + code + ", retrying.");
                                                f.logTiming();
                                            }
                                            return;
                                        } else {
                                            failWithReason(3);
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        case 8: {
                            // A 400 on an offset query re-queries while retriesLeft lasts. Any
                            // other code fails with 8.
                            if (code == 400 && retriesLeft > 0) {
                                retriesLeft--;
                                try {
                                    Thread.sleep(f.getTimeoutMs());
                                } catch (InterruptedException e) { }
                                if (!isFinished() && !isPaused()) {
                                    startStatusQuery();
                                    return;
                                }
                            } else {
                                lastStatusCode = code;
                                failWithReason(8);
                                return;
                            }
                            break;
                        }

                        case 3:
                        case 9: {
                            // Rate limit: the first 429 waits the task timeout, and each later one
                            // waits 5000 ms until a chunk reply with an offset resets the count.
                            // The transfer is marked waiting (1) during the sleep.
                            if (code == 429) {
                                long delay;
                                try {
                                    delay = rateLimitRetries > 0 ? 5000 : f.getTimeoutMs();
                                    rateLimitRetries++;
                                    enterWaiting(1);
                                    Thread.sleep(delay);
                                } catch (InterruptedException e) { }
                                leaveWaiting();
                                if (!isFinished() && !isPaused()) {
                                    f.logTiming();
                                } else {
                                    return;
                                }
                            } else {
                                // A 400 may carry the server's offset; the next chunk is resent
                                // from it, or from the old offset when none is given.
                                if (code == 400) {
                                    if (parser.hasOffset()) {
                                        uploadOffset = parser.getOffset();
                                    }
                                    try {
                                        Thread.sleep(f.getTimeoutMs());
                                    } catch (InterruptedException e) { }
                                    if (!isFinished() && !isPaused()) {
                                        sizeBytes = uploadOffset;
                                        sendNextChunk();
                                        return;
                                    }
                                } else {
                                    if (code == 500) {
                                        lastStatusCode = code;
                                        failWithReason(8);
                                        return;
                                    }
                                    if (code == 406) {
                                        lastStatusCode = code;
                                        showUnsupportedError();
                                        return;
                                    } else {
                                        if (code == 470) {
                                            lastStatusCode = code;
                                            failWithReason(7);
                                            return;
                                        } else {
                                            // Same repeat rule as for commit: the same code twice
                                            // in a row fails with 3.
                                            if (code != lastStatusCode) {
                                                lastStatusCode = code;
                                                try {
                                                    Thread.sleep(f.getTimeoutMs());
                                                } catch (InterruptedException e) { }
                                                if (!isFinished() && !isPaused()) {
                                                    Logger2.debug("RP-Transfer", "Got a " + code + ", retrying.");
                                                    f.logTiming();
                                                    return;
                                                }
                                            } else {
                                                failWithReason(3);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }

                            break;
                        }

                        default: {
                            Logger2.debug("RP-Transfer", "error in state " + substate);
                        }
                    }
                }
            }
        }
    }

    /**
     * Signs an outgoing request. Method, path and query go into chunkStatus slots 0, 2 and 3,
     * CloudClient adds the source's parameters, and the signature over those slots and the headers
     * goes into X-RPC-AUTHORIZATION. Slot 4, which this method does not write, supplies the Date
     * header. An empty method or a null uri or headers leaves the headers unchanged.
     */
    @Override
    public void onExtraData(String method, URL uri, HashMap<String, String> headers) {
        if (ExceptionLogger.isNotEmpty(method) && (uri != null) && (headers != null)) {
            chunkStatus[0] = method;
            chunkStatus[2] = uri.getPath();
            chunkStatus[3] = uri.getQuery();
            CloudClient.fillRequestParams(chunkStatus, sourceInfo.getShortIdentifier());
            String auth = CloudClient.signRpcHeaders(chunkStatus, headers, startTimestamp);
            headers.put("X-RPC-AUTHORIZATION", auth);
            headers.put("Authorization", startTimestamp);
            headers.put("Date", chunkStatus[4]);
            headers.put("X-RPC-CLIENT-VERSION", CloudClient.getClientVersion());
        }
    }
    
	/**
	 * Without a session the file is re-measured first, so file_size reflects the bytes on disk and
	 * the global id may be refreshed. overwrite_id is sent only when flag bit 0x80 is set and an
	 * overwrite item exists, and is_patchable only for multiple uploads.
	 */
	protected String buildCreateBody(boolean isMultiple) {
		JSONObject obj = new JSONObject();
		try {
			if(!hasSession()) {
				refreshFileSize();
			}
			obj.put("file_name", mediaPath);
			obj.put("file_size", mediaItem.getFileSize());
			obj.put("title", mediaItem.getTitle());
			if ((flags & 0x80) != 0 && overwriteItem != null) {
				obj.put("overwrite_id", overwriteItem.getPersistentId());
			}
			String src = mediaItem.getAssetSource();
			if (src != null) {
                    obj.put("source", src);
                }

            String refId = mediaItem.getGlobalPersistentId();
            if ((refId != null) && !GpidHelper.hasMatchingGpid(mediaItem)) {
                obj.put("source_id", refId);
            }

            if (isMultiple) {
                obj.put("is_patchable", true);
            }

        } catch(JSONException e) {}
        return obj.toString();
    }
	
	/**
	 * Submits one chunk of chunkSize bytes read from fileAccess at uploadOffset, with those bytes
	 * also written to hashCalculator, and returns the size. A streamSize of -1 means
	 * getChunkSize(). The method returns -1 when the transfer is finished, and a size of 0 or less
	 * sends nothing, which callers take as the cue to finish.
	 */
	protected int sendChunk(int streamSize) {
		chunkSize = -1;
		if (!isFinished()) {
			chunkSize = (streamSize == -1) ? getChunkSize() : streamSize;
			if (chunkSize > 0) {
				URL uri = buildChunkUrl(uploadOffset);
				HashMap<String,String> headers = new HashMap<String,String>();
				headers.put("Content-Type", "application/octet-stream");
				pollTask = new FileChunkUploadTask(uri, fileAccess, chunkSize, headers, uploadOffset);
                pollTask.setListener(this);
				pollTask.setTransferItem(parent);
				pollTask.setWriter(hashCalculator);
				pollTask.setUrl("POST");
				pollTask.submit();
				substate = 3;
			} else if (hashCalculator != null) {
				hashCalculator.getOffset();
			}
			
		} 
		return chunkSize;
	}
	
	/**
	 * Resumes from the substate saved when paused. States 3 and 8 send the next chunk or finish,
	 * an interrupted thumbnail upload goes straight to commit, and state 6 parses the hash
	 * response and adds the item. Init and other states start nothing here.
	 */
	@Override
	public void continueOrWait() {
        Logger2.debug("RP-Transfer", "CloudUpload resumed");
		super.continueOrWait();
		switch (substate) {
			case 3:
			case 8:
				if (sendNextChunk() <= 0) {
                    imageRetries = 2;
					if (!finishChunk()) {
						sendCommitRequest();
					}
				}
			break;
			
			case 2:
				sendCommitRequest();
			break;
			
			case 6:
				parseHashResponse();
                handleIdResponse();
			break;
			
			default:
			break;
		}
	}
	
}
