package unnamed;

import java.util.ArrayList;

/**
 * A M3U8 Media Playlist.
 * 
 * <p>
 * Media Playlist is a subset of M3U. It is used for representing a media file whose extension is "m3u8".
 * </p>
 * 
 * <p>
 * The media playlist contains some global tags and a list of media URI. Global tags apply to all following URIs, until another
 * tag overrides it.
 * </p>
 */
class MediaPlaylist {
    // Global Tags
    /**
     * #EXT-X-TARGETDURATION *
     * 
     * <p>
     * The max value of duration of all media file.
     * </p>
     * 
     */
    public int targetDuration = 0;

    /**
     * #EXT-X-VERSION
     * 
     * <p>
     * Specify the maximum version number of all tags presented in this media playlist.
     * </p>
     * 
     * <p>
     * We set a default value of 1 in case the tag is not defined.
     * </p>
     * 
     */
    public int version = 1;

    /**
     * #EXT-X-VERSION existing flag.
     * 
     */
    public boolean hasVersion = false;

    /**
     * #EXT-X-MEDIA-SEQUENCE
     * 
     * <p>
     * Specify the sequence of first URI listed in the media playlist.
     * </p>
     * 
     */
    public int mediaSequence = 1;

    /**
     * #EXT-X-MEDIA-SEQUENCE defined.
     * 
     */
    public boolean hasMediaSequence = false;

    /**
     * #EXT-X-ENDLIST
     * 
     * <p>
     * If the media playlist contains an EXT-X-ENDLIST tag, the media file is complete and reached its end. No segment may be
     * added.
     * </p>
     * 
     */
    public boolean ended = false;

    /**
     * #EXT-X-ALLOW-CACHE
     * 
     * <p>
     * If the media playlist contains an EXT-X-ALLOW-CACHE:NO, the client MUST NOT cache downloaded media files for later replay
     * session.
     * </p>
     * 
     */
    public boolean allowCache = true;

    /**
     * Media segment list that this media playlist contains.
     * 
     */
    ArrayList<MediaSegment> segments = new ArrayList<MediaSegment>();

    /**
     * Index in the list that will be downloaded next.
     */
    private int nextIndex = -1;

    /**
     * ID of the last media segment existing in this list.
     */
    private int lastSequence = -1;

    /**
     * Number of successive playlist refreshes that have returned the same contents.
     */
    public int bufferLevel = 0;
    
    /**
     * Calculates the refresh interval of the playlist in milliseconds.
     * <p>It depends on the number of refreshes that returned the same contents:
     * <ul>
     * <li>0: duration of the last segment, or the target duration if there is none</li>
     * <li>1: half the target duration</li>
     * <li>2: 3/2 of the target duration</li>
     * <li>more: 3 times the target duration</li>
     * </ul>
     * </p>
     * 
     * @return The interval in milliseconds.
     */
    public synchronized int getWindowDurationMillis() {
        // With a target of 10 s and a last segment of 9.5 s, the levels give 9500, then 5000,
        // 15000 and 30000.
        if (bufferLevel == 0) {
            if (segments.isEmpty()) {
                return targetDuration * 1000;
            } else {
                return (int)(1000 * segments.get(segments.size() - 1).durationSeconds);
            }
        } else if (bufferLevel == 1) {
            return (int)(1000 * 0.5 * targetDuration);
        } else if (bufferLevel == 2) {
            return (int)(1000 * 1.5 * targetDuration);
        }

        return targetDuration * 3 * 1000;
    }

    /**
     * Seeks the current media.
     * 
     * @param time The time to seek in milliseconds. It must be in the the time range of the current media.
     * @return Progress object for the segment. Null for invalid seek.
     */
    public synchronized SegmentProgress getSegmentByTime(long time) {
        // Only an ended playlist can be searched by time.
        if (!ended) {
            return null;
        }

        SegmentProgress progress = new SegmentProgress();
        long duration = 0;
        long offset = 0;

        // Find the segment that has the given time in its time range
        for (int i = 0; i < segments.size(); ++i) {
            progress.segment = segments.get(i);
            duration = progress.segment.getDurationMillis();

            // If target segment found
            if (time < offset + duration) {
                // Calculate percentage
                progress.percentComplete = (int)((time - offset) * 100 / duration);
                return progress;
            }

            // Stop on a segment without duration
            if (duration <= 0) {
                break;
            }

            // Keep going...
            offset += duration;
        }

        // A time past the end, or a stop at a zero-length segment, yields the last segment
        // examined at 0 percent. An empty list gives null.
        progress.percentComplete = 0;

        return (progress.segment == null) ? null : progress;
    }

    /**
     * Gets the next media segment.
     * 
     * @param advance Whether to advance index.
     * 
     * @return The next media segment that will be downloaded. Random seek will affect this function.
     */
    public synchronized MediaSegment nextSegment(boolean advance) {
        // The start index is chosen lazily on the first call after a reset; -1 means it has not
        // been chosen.
        if (nextIndex == -1 && segments.size() > 0) {
            if (ended) {
                nextIndex = (int)Math.min(segments.size(), 0);
            } else {
                // Keep at least three target durations of segments ahead
                nextIndex = Math.min(Math.max(0, segments.size() / 4), segments.size() - 1);
                boolean continueEval = true;

                while (nextIndex > 0 && continueEval) {
                    // Sum the durations of the segments in the list
                    long durationMillis = 0;
                    for (int i = nextIndex; i < segments.size(); ++i) {
                        durationMillis += segments.get(i).getDurationMillis();
                    }

                    // If we didn't cover three target durations yet, move back to get more segments
                    if (durationMillis < 3000 * targetDuration) {
                        --nextIndex;
                    } else {
                        continueEval = false;
                    }
                }
            }
        }

        MediaSegment segment = null;

        // Past the end, null is returned until a merge brings in more segments.
        if (nextIndex >= 0 && nextIndex < segments.size()) {
            // Return current segment
            int index = nextIndex;

            // Point to the next segment
            if (advance) {
                ++nextIndex;
            }

            segment = segments.get(index);

            // lastSequence records the consumed segment, and mergeFrom drops everything up to it.
            if (advance) {
                lastSequence = segment.sequenceNumber;
            }
        }

        return segment;
    }

    /**
     * Selects new position for media segment download.
     * 
     * @param segment The media segment to seek to.
     */
    public synchronized void seekTo(MediaSegment segment) {
        for (int i = 0; i < segments.size(); ++i) {
            MediaSegment media = segments.get(i);

            // Matched by identity. An unknown segment resets the indices, so the next nextSegment
            // call picks a fresh start.
            if (media == segment) {
                nextIndex = i;
                lastSequence = media.sequenceNumber - 1;
                return;
            }
        }

        resetIndices();
    }

    /**
     * Whether the playlist is the same as this one.
     * 
     * @param mediaPlaylist The playlist to compare.
     * @return True if all segments and global tags match.
     */
    public synchronized boolean isSameAs(MediaPlaylist mediaPlaylist) {
        if (mediaPlaylist == null || segments.size() != mediaPlaylist.segments.size()) {
            return false;
        }

        for (int i = 0; i < segments.size(); ++i) {
            if (!segments.get(i).isSameSegment(mediaPlaylist.segments.get(i))) {
                return false;
            }
        }

        // The version is not part of the comparison.
        return targetDuration == mediaPlaylist.targetDuration && mediaSequence == mediaPlaylist.mediaSequence && ended == mediaPlaylist.ended && allowCache == mediaPlaylist.allowCache;
    }

    /**
     * Sets the default sequence numbering if not defined.
     */
    public synchronized void updateSequenceMode() {
        // Without a media sequence tag, numbering starts at 1, or at 0 for version 2 and later
        if (!hasMediaSequence) {
            if (!hasVersion || version <= 1) {
                mediaSequence = 1;
            } else {
                mediaSequence = 0;
            }
        }
    }

    /**
     * Combines a previously loaded playlist with a new playlist.
     * 
     * @param newPlaylist The playlist to merge.
     */
    public synchronized void mergeFrom(MediaPlaylist newPlaylist) {
        // The end flag always follows the newest playlist.
        this.ended = newPlaylist.ended;

        if (lastSequence < 0) {
            // Nothing downloaded yet, take the new segments list
            this.segments = newPlaylist.segments;
        } else {
            // Find where to add the new segments to the current segment list
            if (!newPlaylist.segments.isEmpty()) {
                MediaSegment firstNewSegment = newPlaylist.segments.get(0);
                int firstNewPosition = 0;
                // Sequence numbers come from renumberSegments, so refreshes are lined up by number
                // alone. With segments 5 to 9 held and a refresh starting at 8, segments 5 to 7
                // are kept and 8 onward come from the refresh.
                while (firstNewPosition < this.segments.size() && this.segments.get(firstNewPosition).sequenceNumber < firstNewSegment.sequenceNumber) {
                    ++firstNewPosition;
                }

                // Replace all segments from the first new position on
                this.segments.subList(firstNewPosition, this.segments.size()).clear();
                this.segments.addAll(newPlaylist.segments);
            }

            // Discard segments up to the last downloaded one
            if (lastSequence >= 0) {
                // With lastSequence at 6, segments up to 6 are dropped and downloading resumes at
                // segment 7, which is now index 0.
                while (!this.segments.isEmpty() && this.segments.get(0).sequenceNumber <= lastSequence) {
                    this.segments.remove(0);
                }

                // Continue from the first remaining segment
                this.nextIndex = 0;
            }
        }

        // Update mediaSequence
        if (!this.segments.isEmpty()) {
            // Keeps mediaSequence equal to the number of the first remaining segment.
            mediaSequence = this.segments.get(0).sequenceNumber;
        }
    }

    /**
     * Whether the segment is the last one.
     * 
     * @param segment The segment to query.
     * @return True if segment is at the end of playlist.
     */
    public synchronized boolean isLastSegment(MediaSegment segment) {
        // Matched by sequence number, not by identity.
        return (segment == null || !ended || segments.isEmpty()) ? false : segments.get(segments.size() - 1).sequenceNumber == segment.sequenceNumber;
    }

    /**
     * Calculates the total time up to the end of given segment.
     * 
     * @param segment The segment to get offset of.
     * @return Offset in milliseconds, -1 if not found.
     */
    public synchronized long getOffsetOf(MediaSegment segment) {
        if (ended) {
            long offsetMillis = 0;
            for (int i = 0; i < segments.size(); ++i) {
                MediaSegment item = segments.get(i);
                offsetMillis += item.getDurationMillis();

                // Matched by identity. The offset includes the matched segment, so in two 10 s
                // segments the second one ends at 20000.
                if (item == segment) {
                    return offsetMillis;
                }
            }
        }

        return -1;
    }

    /**
     * Sets the segments IDs starting at the media sequence number.
     */
    public synchronized void renumberSegments() {
        for (int i = 0; i < segments.size(); ++i) {
            // With mediaSequence 100, three segments get 100, 101 and 102.
            segments.get(i).sequenceNumber = mediaSequence + i;
        }
    }

    /**
     * Resets the next and last indices.
     */
    public synchronized void resetIndices() {
        // -1 for both means nothing is chosen or consumed, and mergeFrom then replaces the whole
        // list.
        nextIndex = -1;
        lastSequence = -1;
    }

    /**
     * Sums duration of all segments.
     * 
     * @return Length of all segments in milliseconds, -1 if the playlist has not ended.
     */
    public synchronized long getTotalMillis() {
        long durationMillis = 0;

        if (!ended) {
            return -1;
        }

        for (int i = 0; i < segments.size(); ++i) {
            MediaSegment item = segments.get(i);
            // The compound assignment truncates the running total to a whole millisecond at each
            // step.
            durationMillis += item.durationSeconds * 1000;
        }

        return durationMillis;
    }
}
