/*
 * Downloads one media segment at a time in up to three stages. Stage 0 fetches the decryption key
 * when one is needed and not cached. Stage 1 requests only the content length, so a seek
 * percentage can be turned into a byte offset. Stage 2 downloads the media from that offset into a
 * stream built by the parser factory. Each completed request arrives in onRequestDone, which
 * advances the stage and issues the next request; stale completions are ignored and cancelled ones
 * are reported. request and download, guarded by lock, mark the fetcher busy, and stopDownload
 * clears them to end each path.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

class SegmentFetcher implements RequestListener {
    private PacketSource decryptor;
    private RoundTripStatistics callbacks;
    private MediaSegment request;
    private ConnectionRequest download;
    /**
     * Keys stored by key URI and kept across segments, so segments sharing a key skip stage 0.
     * close() empties it.
     */
    private Hashtable<String, byte[]> keyCache;
    private HlsMediaParser factory;
    private SegmentListener listener;
    private long mediaLength;
    private long offset;
    /**
     * 0 = key download, 1 = length request, 2 = media download.
     */
    private int stage;
    private int seekPercent;
    /**
     * Guards request, download and decryptor for isIdle, cancel and the completion callbacks.
     */
    private Object lock;
    private BitrateStatistics settings;
    private boolean cancelled;

    public SegmentFetcher(SegmentListener listener,
            RoundTripStatistics callbacks, BitrateStatistics settings,
            HlsMediaParser factory) {
        keyCache = new Hashtable<String, byte[]>();
        this.listener = listener;
        this.callbacks = callbacks;
        this.settings = settings;
        this.factory = factory;
        lock = new Object();
    }

    private void putKey(String key, byte[] t_key) {
        keyCache.put(key, t_key);
    }

    /**
     * Shared end of every path. It finishes a live connection with a success or failure status
     * unless that connection was already cancelled, then clears request so isIdle becomes true.
     */
    private void stopDownload(boolean success) {
        synchronized (this.lock) {
            if (this.download != null) {
                if (!this.download.isCancelled()) {
                    int status = success ? 4 : 5;
                    this.download.finish(status);
                }
                this.download = null;
                this.decryptor = null;
            }
            this.request = null;
            this.seekPercent = 0;
        }
    }

    private byte[] getKey(String key) {
        return this.keyCache.get(key);
    }

    private void readDecryptionKey(ConnectionRequest completed,
            InputStream stream) {
        try {
            try {
                listener.onSegmentStart(request, true, this, completed);
            } catch (Exception e) {
                ErrorTrap.report();
            }
            byte[] key = new byte[16];
            // Exactly 16 bytes must arrive; a short read fails the segment through onSegmentError
            // and stopDownload.
            int count = RtspProxy.readFully(stream, key, 0, 16);
            if (count != 16)
                throw new IOException("Decryption key too short.");
            putKey(request.keyUri, key);
            request.setKeyBytes(key);
            try {
                listener.onSegmentComplete(request, true, this, completed);
            } catch (Exception e) {
                ErrorTrap.report();
            }
        } catch (Exception exception) {
            try {
                listener.onSegmentError(request, true, this, completed,
                        exception);
            } catch (Exception e) {
                ErrorTrap.report();
            }
            stopDownload(false);
        } finally {
            // download is cleared even on success so the next stage can start a new request;
            // request stays set, which keeps the fetcher busy.
            download = null;
        }
    }

    private void readMediaData(ConnectionRequest completed, InputStream stream) {
        try {
            try {
                listener.onSegmentStart(request, false, this, completed);
            } catch (Exception e) {
                ErrorTrap.report();
            }
            // The stream is created and enqueued under lock so that cancel() sees it.
            synchronized (lock) {
                decryptor = factory.createMediaStream(request, completed);
                factory.enqueue(request, decryptor);
            }
            decryptor.readFrom(stream, settings);
            try {
                listener.onSegmentComplete(request, false, this, completed);
            } catch (Exception e) {
                ErrorTrap.report();
            }
            stopDownload(true);
        } catch (Exception exception) {
            try {
                listener.onSegmentError(request, false, this, completed,
                        exception);
            } catch (Exception e) {
                ErrorTrap.report();
            }
            stopDownload(false);
        }

    }

    private void requestNext() {
        String t_url = null;
        try {
            if (cancelled) {
                stopDownload(false);
                return;
            }
            // Without a seek, the length request is skipped and stage 1 goes straight to the media
            // download from byte 0.
            if (stage == 1 && seekPercent <= 0) {
                stage = 2;
                offset = 0;
            } else if (stage == 2) {
                offset = 0;
                if (seekPercent > 0) {
                    // The seek offset is rounded down to a multiple of 752 bytes. For example, 50%
                    // of 1,000,000 gives 500000, then 664 * 752 = 499328.
                    offset = (seekPercent * mediaLength) / 100;
                    offset = ((offset / 752) * 752);
                }
            }
            if (stage == 0) {
                t_url = request.keyUri;
                AppLog.debug("RP-RTSPProxy", "Requesting decryption key: url=["
                        + t_url + "]");
            } else if (stage == 1) {
                t_url = request.uri;
                AppLog.debug("RP-RTSPProxy",
                        "Requesting media file length: url=[" + t_url + "]");
            } else {
                t_url = request.uri;
                AppLog.debug("RP-RTSPProxy", "Requesting media file: url=["
                        + t_url + "], offset=[" + offset + " bytes]");

            }
            synchronized (lock) {
                download = new ConnectionRequest(t_url, this, 1);
                download.setBufferUnknownSize(true);
                if (offset > 0) {
                    download.setStartOffset(offset);
                }
                // Only length and media requests are timed; onRequestDone stops the timer with
                // stopAndRecord.
                if (stage != 0) {
                    callbacks.start();
                }
                download.run();
            }
        } catch (Exception t_exception) {
            // If a request cannot be started, timing is cancelled and the segment ends, then the
            // exception is rethrown to the caller.
            callbacks.cancel();
            stopDownload(false);
            AppLog.error("RP-RTSPProxy", "Failed to request: url=[" + t_url
                    + "]", t_exception);

            throw t_exception;
        }
    }

    public void close() {
        stopDownload(true);
        keyCache.clear();
    }

    @Override
    public void onRequestDone(ConnectionRequest completed, InputStream stream) {
        synchronized (lock) {
            // Completions that arrive after the segment ended, or that belong to a replaced
            // connection, are ignored.
            if (request == null) {
                return;
            }
            if (download != completed) {
                return;
            }
        }
        // Cancellation takes effect here at the next completion and is reported as an error.
        if (cancelled) {
            try {
                listener.onSegmentError(request, stage == 0, this, completed,
                        new RuntimeException("Segment download canceled"));
            } catch (Exception t_e) {
                ErrorTrap.report();
            }
            stopDownload(false);
            return;
        }
        MediaSegment segment = request;
        try {
            if (stage == 0) {
                readDecryptionKey(completed, stream);
                // On failure readDecryptionKey ends the segment by clearing request, so no further
                // stage is started.
                if (request == null) {
                    return;
                }
                stage = 1;
                requestNext();
                return;
            }

            if (stage == 1) {
                callbacks.stopAndRecord();
                // The length response is used only for the seek offset that requestNext computes
                // for stage 2.
                mediaLength = completed.getContentLength();
                stage = 2;
                requestNext();
                return;
            }

            callbacks.stopAndRecord();
            readMediaData(completed, stream);

        } catch (Exception exception) {
            try {
                listener.onSegmentError(segment, stage == 0, this, completed,
                        exception);
            } catch (Exception t_e) {
                ErrorTrap.report();
            }
            stopDownload(false);
        }
    }

    @Override
    public void onRequestFailed(ConnectionRequest completed, Exception exception) {
        synchronized (lock) {
            if (request == null) {
                return;
            }
            if (download != completed) {
                return;
            }
        }
        try {
            // Any failure ends the segment; stopDownload runs even if the listener throws.
            callbacks.cancel();
            listener.onSegmentError(request, stage == 0, this, completed,
                    exception);
        } catch (Exception t_e) {
            ErrorTrap.report();
        } finally {
            stopDownload(false);
        }
    }

    public void start(MediaSegment t_segment, int t_percent) {
        // The fetcher runs one segment at a time, and calls made while it is busy are ignored.
        if (!isIdle()) {
            return;
        }
        try {
            synchronized (lock) {
                cancelled = false;
                mediaLength = -1;
                offset = 0;
                this.request = t_segment;
                this.seekPercent = t_percent;
            }
            this.stage = 1;
            // A cached key is reused and stage 1 is kept; otherwise stage 0 downloads the key
            // first.
            if (this.request.hasKeyUri() && this.request.getKeyBytes() == null) {
                byte[] key = getKey(request.keyUri);
                if (key != null) {
                    request.setKeyBytes(key);
                } else {
                    stage = 0;
                }
            }
            requestNext();
        } catch (Exception t_e) {
            stopDownload(false);
            throw t_e;
        }
    }

    /**
     * Idle only when no segment is set and no connection is live.
     */
    public boolean isIdle() {
        boolean t_idle = true;
        synchronized (lock) {
            if (request != null) {
                t_idle = false;
            } else if (download != null) {
                t_idle = false;
            }
        }
        return t_idle;
    }

    public boolean isBusy() {
        return !isIdle();
    }

    public void cancel() {
        if (isBusy()) {
            synchronized (lock) {
                cancelled = true;
                // Only the media stage has a stream to close; otherwise the flag takes effect at
                // the next requestNext or onRequestDone.
                if (download != null && decryptor != null) {
                    decryptor.close();
                }
            }
        }
    }

}
