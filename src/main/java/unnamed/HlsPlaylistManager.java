package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Manages the master and media playlists for HLS streams.
 * <p>
 * Coordinates playlist downloading, parsing, variant switching and
 * provides access to the current media playlist state.
 * </p>
 */
class HlsPlaylistManager implements RequestListener {
    /**
     * Original URL of the playlist.
     */
    private String playlistUrl;

    /**
     * Variants listed in a master playlist (if it is one).
     */
    private ArrayList<PlaylistVariant> variants;

    /**
     * Current media playlist.
     */
    private MediaPlaylist mediaPlaylist;

    /**
     * Current selected variant.
     */
    private PlaylistVariant currentVariant;

    /**
     * Whether playlist changed and needs to be reloaded.
     */
    private boolean variantChanged;

    /**
     * The time the last playlist download was completed.
     */
    private long lastLoadTime;

    /**
     * Connection request for downloading the playlist.
     */
    private ConnectionRequest loader;

    /**
     * When set, player and download statistics are not notified.
     */
    private boolean suppressCallbacks;

    private RoundTripStatistics playerListener;
    private BitrateStatistics downloadStats;
    private PlaylistListener playlistListener;

    /**
     * Lock guarding the playlist state.
     */
    private Object lock;

    /**
     * Creates the manager.
     */
    public HlsPlaylistManager(RoundTripStatistics playerListener, BitrateStatistics downloadStats, PlaylistListener playlistListener) {
        this.playerListener = playerListener;
        this.downloadStats = downloadStats;
        this.playlistListener = playlistListener;

        this.lock = new Object();
        // Starts from the same empty state as a URL reset. With no URL, isReadyToLoad stays false
        // until one is set.
        setPlaylistUrl(null);
    }

    /**
     * Requests the playlist at current URL.
     */
    public synchronized void startLoading(StreamSource streamSource) {
        // Only one request runs at a time; a call made while loading is ignored without notice.
        if (loader != null) {
            return;
        }

        // Cleared before the URL is read, so a switchVariant that happens after this point marks
        // the playlist for another reload.
        variantChanged = false;
        String url = getCurrentUrl();

        try {
            AppLog.debug("RP-RTSPProxy", "Requesting playlist: url=[" + url + "]");

            suppressCallbacks = false;
            loader = new ConnectionRequest(url, this, 1);
            loader.setBufferUnknownSize(false);

            // Notify the player that downloading starts
            playerListener.start();
            loader.run();
        } catch (Exception e) {
            playerListener.cancel();
            // Cleared so the next requestPlaylist is not blocked by the loader check. The caller
            // still receives the original exception.
            loader = null;
            AppLog.error("RP-RTSPProxy", "Failed to request playlist: url=[" + url + "]", e);

            throw e;
        }
    }

    /**
     * Applies the parsed data to the manager.
     * 
     * @param data The last playlist downloaded by loader.
     * @return Whether the load was completed.
     */
    private synchronized boolean applyParsed(Object data) {
        // Lock order is this monitor first, then lock. Every method that takes both does so in
        // that order, and lock-only methods never call a synchronized method of this class; keep
        // it that way or threads can deadlock.
        synchronized (lock) {
            boolean loadCompleted = false;

            // A null result from parseM3u becomes an exception, which onRequestDone passes on to
            // onPlaylistError.
            if (data == null) {
                throw new RuntimeException("Failed to parse playlist");
            } else if (data instanceof MediaPlaylist) {
                MediaPlaylist playlist = (MediaPlaylist)data;

                // We're updating the media playlist
                if (mediaPlaylist == null) {
                    // This is the first media playlist
                    mediaPlaylist = playlist;
                    // bufferLevel counts unchanged refreshes and sets the refresh interval. New or
                    // changed content resets it, so the next refresh comes soonest.
                    mediaPlaylist.bufferLevel = 0;
                } else if (mediaPlaylist.isSameAs(playlist)) {
                    // This is the same playlist as received last time
                    ++mediaPlaylist.bufferLevel;
                } else {
                    // The playlist is changed
                    mediaPlaylist.mergeFrom(playlist);
                    mediaPlaylist.bufferLevel = 0;
                }

                // The load is complete when the playlist is new or has changed
                if (mediaPlaylist.bufferLevel <= 0) {
                    loadCompleted = true;
                }
            } else {
                // We have a new master playlist
                mediaPlaylist = null;
                currentVariant = null;

                // Prepare list with only supported variants
                variants = new ArrayList<PlaylistVariant>();
                @SuppressWarnings("unchecked")
                ArrayList<PlaylistVariant> list = (ArrayList<PlaylistVariant>)data;

                for (int i = 0; i < list.size(); ++i) {
                    PlaylistVariant variant = list.get(i);
                    if (variant.isSupportedFormat()) {
                        // i is the index in the unfiltered list, so only the first listed variant
                        // can be flagged. If that one is unsupported, no variant is enabled and
                        // getDefaultVariant falls back to bitrate selection.
                        if (i == 0) {
                            variant.enabled = true;
                        }

                        variants.add(variant);
                    } else {
                        AppLog.info("RP-RTSPProxy", "Ignoring playlist: url=[" + variant.uri + "]");
                    }
                }

                // Throw error if no variant found
                if (variants.isEmpty()) {
                    // Reset to null so hasPlaylist and hasVariants report nothing. The media
                    // playlist and variant were already cleared above.
                    variants = null;
                    throw new RuntimeException("No playlists with supported media format");
                }

                loadCompleted = true;
            }

            return loadCompleted;
        }
    }

    /**
     * Parses a Media Playlist and converts it to a MediaPlaylist object, or Master Playlist and converts it to a list of
     * PlaylistVariant objects. Which object is returned depends on whether the M3U file is a Master Playlist or a Media
     * Playlist.
     * 
     * <p>
     * If a file contains variant entries, it is treated as a master playlist.
     * </p>
     * 
     * @param request The connection request (just used for URL).
     * @param inputStream The input stream to parse.
     * @return A MediaPlaylist object, or a list of PlaylistVariant objects if parsed stream is a Master Playlist. Null if
     *         fails to parse.
     */
    private static Object parseM3u(ConnectionRequest request, InputStream inputStream) {
        String keyUri = null;
        String keyIv = null;
        boolean hasExtm3u = false;
        boolean hasTargetDuration = false;
        ArrayList<PlaylistVariant> variants = new ArrayList<PlaylistVariant>();
        MediaPlaylist mediaPlaylist = new MediaPlaylist();
        PlaylistVariant tmpVariant = null;
        MediaSegment tmpSegment = null;

        try {
            // Create a buffered reader with the specified encoding
            String charEncoding = request.getCharset();
            if (charEncoding == null) {
                charEncoding = "UTF-8";
            }

            InputStreamReader isr;
            try {
                isr = new InputStreamReader(inputStream, charEncoding);
            } catch (UnsupportedEncodingException e) {
                AppLog.warning("RP-RTSPProxy", "HLS: unsupported encoding " + charEncoding);
                isr = new InputStreamReader(inputStream, "UTF-8");
            }

            BufferedReader br = new BufferedReader(isr);
            String line;

            // Read M3U file line by line
            while ((line = br.readLine()) != null) {
                // Remove white spaces
                line = line.trim();

                // #EXTM3U: MUST be the first line of playlist, must occur only once.
                if (line.startsWith("#EXTM3U")) {
                    if (!hasExtm3u) {
                        hasExtm3u = true;
                    } else {
                        // Duplicated #EXTM3U tag is ignored.
                        AppLog.warning("RP-RTSPProxy", "#EXTM3U is multiply defined, skipping.");
                    }
                    continue;
                }
                // Tags that appear before #EXTM3U are dropped along with any other text.
                if (!hasExtm3u) {
                    // All lines before "#EXTM3U" are ignored.
                    AppLog.warning("RP-RTSPProxy", "Keep parsing until #EXTM3U is found.");
                    continue;
                }

                // Parse other tags.
                // #EXT-X-TARGETDURATION:<s>
                if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    String content = line.substring("#EXT-X-TARGETDURATION:".length());
                    mediaPlaylist.targetDuration = Integer.parseInt(content.trim());
                    hasTargetDuration = true;

                    // #EXT-X-MEDIA-SEQUENCE:<number>
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    String content = line.substring("#EXT-X-MEDIA-SEQUENCE:".length());
                    mediaPlaylist.mediaSequence = Integer.parseInt(content.trim());
                    mediaPlaylist.hasMediaSequence = true;

                    // #EXT-X-KEY:METHOD=<method>,URI="<uri>",IV=<IV>
                } else if (line.startsWith("#EXT-X-KEY:")) {
                    String content = line.substring("#EXT-X-KEY:".length());
                    String[] strList = content.trim().split(",");
                    String method = null;
                    String uri = null;
                    String iv = null;

                    for (int i = 0; i < strList.length; ++i) {
                        try {
                            String str = strList[i].trim();

                            if (str.startsWith("METHOD")) {
                                String[] keyVal = str.split("=");
                                method = keyVal[1].trim();
                            } else if (str.startsWith("URI")) {
                                // Splitting on quotes turns URI="k.bin" into ["URI=", "k.bin"], so
                                // the value sits at index 1.
                                String[] keyVal = str.split("\"");
                                uri = keyVal[1].trim();
                            } else if (str.startsWith("IV")) {
                                String[] keyVal = str.split("=");
                                iv = keyVal[1].trim();
                            }
                        } catch (IndexOutOfBoundsException e) {
                            // Misformed key parameter
                            MiscUtils.doNothing();
                        }
                    }

                    // Update key information for this segment
                    if (method != null) {
                        if ("AES-128".equals(method)) {
                            keyUri = uri;
                            keyIv = iv;
                        } else {
                            // Any other method turns off encryption for the
                            // following media segments.
                            keyUri = null;
                            keyIv = null;
                        }
                    }

                    // #EXT-X-PROGRAM-DATE-TIME:<YYYY-MM-DDThh:mm:ssZ>
                } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:")) {
                    // NOTE: ignored

                    // #EXT-X-ALLOW-CACHE:<YES|NO>
                } else if (line.startsWith("#EXT-X-ALLOW-CACHE:")) {
                    String content = line.substring("#EXT-X-ALLOW-CACHE:".length());
                    // Any value other than YES, in any letter case, turns caching off.
                    mediaPlaylist.allowCache = "yes".equalsIgnoreCase(content.trim());

                    // #EXT-X-PLAYLIST-TYPE:<VOD|EVENT>
                } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                    // NOTE: ignored

                    // #EXT-X-VERSION:<n>
                } else if (line.startsWith("#EXT-X-VERSION:")) {
                    String content = line.substring("#EXT-X-VERSION:".length());
                    mediaPlaylist.version = Integer.parseInt(content.trim());
                    mediaPlaylist.hasVersion = true;

                    // #EXTINF:<duration>,<title>
                    // #EXTINF:<duration>,
                } else if (line.startsWith("#EXTINF:")) {
                    tmpSegment = new MediaSegment();

                    // Parse duration
                    String content = line.substring("#EXTINF:".length()).trim();
                    // Only the number before the first comma is used: "9.97,Intro" gives 9.97
                    // seconds and the title is dropped.
                    int commaPos = content.indexOf(",");
                    if (commaPos < 0) {
                        tmpSegment.durationSeconds = Double.parseDouble(content);
                    } else {
                        tmpSegment.durationSeconds = Double.parseDouble(content.substring(0, commaPos).trim());
                    }

                    // #EXT-X-STREAM-INF:[attribute=value][,attribute=value]*
                } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    String content = line.substring("#EXT-X-STREAM-INF:".length()).trim();
                    tmpVariant = new PlaylistVariant();

                    String[] strList = content.split(",");
                    for (int i = 0; i < strList.length; ++i) {
                        try {
                            String str = strList[i].trim();

                            if (str.startsWith("PROGRAM-ID")) {
                                String[] keyVal = str.split("=");
                                tmpVariant.lengthSeconds = Integer.parseInt(keyVal[1].trim());
                            } else if (str.startsWith("BANDWIDTH")) {
                                String[] keyVal = str.split("=");
                                tmpVariant.nominalBitrate = Integer.parseInt(keyVal[1].trim());
                            } else if (str.startsWith("CODECS")) {
                                String[] keyVal = str.split("\"");
                                tmpVariant.keyUri = keyVal[1].trim();
                            }
                        } catch (IndexOutOfBoundsException e) {
                            MiscUtils.doNothing();
                        } catch (NumberFormatException e) {
                            MiscUtils.doNothing();
                        }
                    }

                    // #EXT-X-ENDLIST
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    mediaPlaylist.ended = true;

                    // #EXT-X-DISCONTINUITY
                } else if (line.startsWith("#EXT-X-DISCONTINUITY")) {
                    // NOTE: ignored

                    // Segment, URL line
                } else if (!line.startsWith("#") && MiscUtils.isNotEmpty(line)) {
                    // Add URL prefix if it's missing
                    if (!line.contains(":")) {
                        String playlistUrl = request.getUrl();
                        int sepPos = playlistUrl.lastIndexOf("/");
                        line = request.getUrl().substring(0, sepPos + 1) + line;
                    }

                    // This is an URI line
                    if (tmpVariant != null) {
                        // This is a Variant URI
                        tmpVariant.uri = line;
                        variants.add(tmpVariant);
                        tmpVariant = null;
                    } else {
                        // This is a Media URI
                        tmpSegment.uri = line;
                        tmpSegment.keyUri = keyUri;
                        tmpSegment.keyIv = keyIv;

                        mediaPlaylist.segments.add(tmpSegment);
                        tmpSegment = null;
                    }
                }
            } // while

            // Required tags are missing
            if (variants.size() == 0 && (!hasExtm3u || !hasTargetDuration)) {
                AppLog.error("RP-RTSPProxy", "M3U file does not contain all required tags.");

                mediaPlaylist = null;
            }
        } catch (IOException e) {
            AppLog.error("RP-RTSPProxy", "IO error parsing M3U file", e);
            mediaPlaylist = null;
        } catch (Exception e) {
            // Any other failure, such as a non-numeric tag value, ends parsing. The media result
            // becomes null, which applyParsed reports as a parse failure.
            AppLog.error("RP-RTSPProxy", "Error parsing M3U file", e);
            mediaPlaylist = null;
        }

        // Update media sequence numbers
        if (mediaPlaylist != null) {
            // Order matters: the default sequence must be fixed before renumbering, because each
            // segment number is mediaSequence plus its index. Without #EXT-X-MEDIA-SEQUENCE and
            // with #EXT-X-VERSION:3, three segments get 0, 1 and 2.
            mediaPlaylist.updateSequenceMode();
            mediaPlaylist.renumberSegments();
        }

        // A file with at least one variant URI is returned as a master list even if media tags
        // were also read. When parsing stopped on an exception, the variants gathered up to that
        // point are still returned.
        return (variants.size() > 0) ? variants : mediaPlaylist;
    }

    /**
     * Gets the time offset of a media segment.
     * 
     * @param segment The media segment to find.
     * @return Offset in milliseconds to the end of the segment. -1 if not found.
     */
    public synchronized long getSegmentOffset(MediaSegment segment) {
        synchronized (lock) {
            return (mediaPlaylist == null) ? -1 : mediaPlaylist.getOffsetOf(segment);
        }
    }

    /**
     * Seeks the current media.
     * 
     * @param time Seek time in milliseconds.
     * @return Progress object for the segment. Null for invalid seek.
     */
    public synchronized SegmentProgress getSegmentAt(long time) {
        synchronized (lock) {
            return (mediaPlaylist == null) ? null : mediaPlaylist.getSegmentByTime(time);
        }
    }

    /**
     * Gets the next media segment.
     * 
     * @param advance Whether to advance index.
     * 
     * @return The media segment.
     */
    public final MediaSegment nextSegment(boolean advance) {
        synchronized (lock) {
            return (mediaPlaylist == null) ? null : mediaPlaylist.nextSegment(advance);
        }
    }

    /**
     * Sets the selected variant id.
     * 
     * @param id The new id.
     */
    public synchronized void setSelectedVariantId(int id) {
        synchronized (lock) {
            if (hasVariants() && currentVariant != null) {
                currentVariant.sequenceNumber = id;
            }
        }
    }

    /**
     * Request complete.
     */
    @Override
    public synchronized void onRequestDone(ConnectionRequest request, InputStream inputStream) {
        // Ignore responses of requests that are no longer current
        if (request != loader) {
            return;
        }

        try {
            if (!suppressCallbacks) {
                // Player and download statistics callbacks are skipped while suppressCallbacks is
                // set; playlist listener callbacks are not.
                playerListener.stopAndRecord();
            }

            try {
                // Listener exceptions are swallowed so they cannot abort handling of the response.
                playlistListener.onPlaylistRequested(this, request);
            } catch (Exception e) {
                MiscUtils.doNothing();
            }

            try {
                boolean loadCompleted;
                ByteBuilder bb = new ByteBuilder();
                // A length of zero or less is treated as unknown, and the stream is then read to
                // its end.
                int contentLength = (int)request.getContentLength();

                if (!suppressCallbacks) {
                    downloadStats.start(contentLength);
                }

                if (contentLength > 0) {
                    bb.readExact(inputStream, contentLength);
                } else {
                    bb.readFrom(inputStream);
                }

                if (!suppressCallbacks) {
                    downloadStats.finish();
                }

                // The body is fully buffered before parsing, so the statistics measure only the
                // download.
                Object data = parseM3u(request, new ByteArrayInputStream(bb.toByteArray()));

                // Stamped before applyParsed, so a refresh whose content fails to apply still
                // restarts the refresh interval that shouldReload waits for.
                lastLoadTime = System.currentTimeMillis();
                loadCompleted = applyParsed(data);

                try {
                    playlistListener.onPlaylistUpdated(this, request, loadCompleted);
                } catch (Exception e) {
                    MiscUtils.doNothing();
                }
            } catch (Exception e) {
                if (!suppressCallbacks) {
                    downloadStats.cancel();
                }

                // Rethrown after the statistics are cancelled, so the outer handler reports it
                // through onPlaylistError.
                throw e;
            }
        } catch (Exception e) {
            try {
                playlistListener.onPlaylistError(this, loader, e);
            } catch (Exception e2) {
                MiscUtils.doNothing();
            }
        } finally {
            // Always cleared for a current request, on success or failure, so isReadyToLoad can
            // turn true again.
            loader = null;
            suppressCallbacks = false;
        }
    }

    /**
     * Request failed.
     */
    @Override
    public synchronized void onRequestFailed(ConnectionRequest request, Exception error) {
        // Ignore responses of requests that are no longer current
        if (request != loader) {
            return;
        }

        try {
            // The player is cancelled here whether or not suppressCallbacks is set.
            playerListener.cancel();
            playlistListener.onPlaylistError(this, loader, error);
        } catch (Exception e) {
            MiscUtils.doNothing();
        } finally {
            loader = null;
            suppressCallbacks = false;
        }
    }

    /**
     * Switches to the given variant.
     * 
     * @param variant The new playlist.
     */
    public synchronized void switchVariant(PlaylistVariant variant) {
        synchronized (lock) {
            // Variants are compared by identity, so passing the current variant again does nothing
            // and does not force a reload.
            if (hasVariants() && variant != null && currentVariant != variant) {
                currentVariant = variant;
                // Makes shouldReload return true on its next check, even before the refresh
                // interval has passed.
                variantChanged = true;

                AppLog.info("RP-RTSPProxy", "Switched to playlist: bitrate=[" + currentVariant.nominalBitrate / 1000 + " kbps], url=[" + currentVariant.uri + "]");
            }
        }
    }

    /**
     * Sets the playlist URL.
     * 
     * @param url The playlist URL.
     */
    public synchronized void setPlaylistUrl(String url) {
        synchronized (lock) {
            playlistUrl = url;
            variants = null;
            mediaPlaylist = null;
            currentVariant = null;
            variantChanged = false;
            lastLoadTime = 0;
            // Dropping the loader abandons any request in flight. Its later callback fails the
            // request != loader check and is ignored.
            loader = null;
            suppressCallbacks = false;
        }
    }

    /**
     * Whether playlist can be updated.
     * 
     * @return True if no request is running and a playlist URL is stored.
     */
    public boolean isReadyToLoad() {
        return loader == null && playlistUrl != null;
    }

    /**
     * Gets the next playlist which is within reach of given bitrate.
     * 
     * @param bitrate In bits per second.
     * @return Reference to variant to switch to.
     */
    public synchronized PlaylistVariant selectVariantForBandwidth(int bitrate) {
        synchronized (lock) {
            if (!hasVariants()) {
                return null;
            }

            PlaylistVariant variant = null;
            // hasVariants guarantees at least one entry at this point.
            PlaylistVariant minVar = variants.get(0);

            for (int i = 0; i < variants.size(); ++i) {
                PlaylistVariant var = variants.get(i);

                // Try to find the best variant within bitrate
                if (var.nominalBitrate <= bitrate) {
                    if (variant == null || var.nominalBitrate > variant.nominalBitrate) {
                        variant = var;
                    }
                }

                if (var.nominalBitrate < minVar.nominalBitrate) {
                    minVar = var;
                }
            }

            // If not found, pick the lowest variant
            if (variant == null) {
                variant = minVar;
            }

            return variant;
        }
    }

    /**
     * Moves to a given media.
     * 
     * @param segment The segment to move to.
     */
    public synchronized void seekToSegment(MediaSegment segment) {
        synchronized (lock) {
            if (mediaPlaylist != null) {
                mediaPlaylist.seekTo(segment);
            }
        }
    }

    /**
     * Whether the loader is in active loading state. Does not check if playlist needs to be refreshed.
     * 
     * @return True if playlist is loading.
     */
    public boolean isLoading() {
        return loader != null;
    }

    /**
     * Whether playlist should be refreshed.
     * 
     * @return Whether we can load the playlist.
     */
    public boolean shouldReload() {
        if (isReadyToLoad()) {
            // Takes this before getRefreshInterval takes lock, which matches the lock order.
            synchronized (this) {
                if (mediaPlaylist != null) {
                    if (variantChanged) {
                        return true;
                    } else if (!mediaPlaylist.ended && Math.max(0, System.currentTimeMillis() - lastLoadTime) >= getRefreshInterval()) {
                        return true;
                    } else {
                        return false;
                    }
                }

                // No media playlist loaded yet
                return true;
            }
        }

        return false;
    }

    /**
     * Whether the segment is the last one of an ended playlist.
     * 
     * @param segment The segment to query.
     * @return True if segment is at the end of playlist.
     */
    public final boolean isLastSegment(MediaSegment segment) {
        synchronized (lock) {
            return (mediaPlaylist == null) ? false : mediaPlaylist.isLastSegment(segment);
        }
    }

    /**
     * Whether currently selected playlist has reached its end.
     * 
     * @return True if media playlist has EXT-X-ENDLIST.
     */
    public boolean isEnded() {
        synchronized (lock) {
            return (mediaPlaylist != null) ? mediaPlaylist.ended : false;
        }
    }

    /**
     * Gets the length of the video if results are complete, otherwise -1.
     * 
     * @return Time in milliseconds.
     */
    public long getTotalDuration() {
        synchronized (lock) {
            return (mediaPlaylist == null) ? -1 : mediaPlaylist.getTotalMillis();
        }
    }

    /**
     * Whether Variant and Media Playlist are available for download.
     * 
     * @return True if at least one playlist is available.
     */
    public boolean hasPlaylist() {
        synchronized (lock) {
            return variants != null || mediaPlaylist != null;
        }
    }

    /**
     * Whether a master playlist with variants is loaded.
     * 
     * @return True if at least one variant is available.
     */
    public boolean hasVariants() {
        synchronized (lock) {
            return variants != null && variants.size() > 0;
        }
    }

    /**
     * Whether Media Playlist is available for download.
     * 
     * @return True if Media Playlist is loaded.
     */
    public boolean hasMediaPlaylist() {
        synchronized (lock) {
            return mediaPlaylist != null;
        }
    }

    /**
     * Gets the selected playlist.
     * 
     * @return Reference to current playlist.
     */
    public PlaylistVariant getCurrentVariant() {
        synchronized (lock) {
            return hasVariants() ? currentVariant : null;
        }
    }

    /**
     * Gets the refresh interval.
     * 
     * @return Refresh interval in milliseconds.
     */
    public int getRefreshInterval() {
        synchronized (lock) {
            // With no media playlist the interval is 0, so the first load is never delayed.
            return mediaPlaylist != null ? mediaPlaylist.getWindowDurationMillis() : 0;
        }
    }

    /**
     * Gets the URL of the selected playlist.
     * 
     * @return The current URL.
     */
    public String getCurrentUrl() {
        synchronized (lock) {
            // Once a variant is selected, its URI replaces the original URL for every later
            // request.
            return (currentVariant != null) ? currentVariant.uri : playlistUrl;
        }
    }

    /**
     * Gets the variant flagged as enabled, or else the lowest bitrate variant.
     * 
     * @return The default variant to use when receiving a new playlist.
     */
    public synchronized PlaylistVariant getDefaultVariant() {
        synchronized (lock) {
            if (hasVariants()) {
                for (int i = 0; i < variants.size(); ++i) {
                    PlaylistVariant variant = variants.get(i);

                    if (variant.enabled) {
                        return variant;
                    }
                }

                // With a limit of 0, this returns a variant whose bitrate is 0 or less if there is
                // one, and otherwise the lowest bitrate variant.
                return selectVariantForBandwidth(0);
            }
            return null;
        }
    }

    /**
     * Resets position to the beginning of the stream.
     */
    public final void resetPosition() {
        synchronized (lock) {
            if (mediaPlaylist != null) {
                mediaPlaylist.resetIndices();
            }
        }
    }
}
