/*
 * Turns a properties lookup for a media item into a MediaUpdateResult and hands it to the
 * listener. onProperties first caches any reported orientation, then reports the exception alone
 * if one was given. Otherwise it reads each value from the map, uses the constructor defaults or
 * the updated item's own getters when a key is absent, and may swap the media URL for a secure
 * one.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

public class MediaUpdateCallback
    implements PropertiesCallback
{

    final boolean applyFallback;
    final URL fallbackBao;
    final MediaItem mediaItem;
    final double defaultPosition;
    final double defaultRating;
    final MediaUpdateListener listener;
    final MediaItem updatedItem;

    /**
     * The two doubles are stored as defaultRating and then defaultPosition, in that order.
     */
    public MediaUpdateCallback(MediaItem mediaitem, MediaUpdateListener mediaupdatelistener, MediaItem mediaitem1, boolean flag, URL url, double d, double d1)
    {
        mediaItem = mediaitem;
        listener = mediaupdatelistener;
        updatedItem = mediaitem1;
        applyFallback = flag;
        fallbackBao = url;
        defaultRating = d;
        defaultPosition = d1;
    }

    @Override
    public void onProperties(MediaDevice mediadevice, HashMap<PropertyKey, Object> hashmap, boolean flag, int i, Exception exception)
    {
        // The orientation is cached before the exception check, so it is stored even for a failed
        // lookup; a non-numeric string throws NumberFormatException out of this method.
        String s = null;
        if (hashmap != null)
        {
            s = (String)hashmap.get(MediaItem.orientationKey);
        }
        if (s != null)
        {
            VideoRotation rotation = VideoRotation.fromDegrees(Integer.parseInt(s));
            MediaItem.setCachedOrientation(mediaItem, rotation);
        }
        // Status i is recorded even on the failure path.
        MediaUpdateResult result = new MediaUpdateResult();
        result.setStatus(i);
        if (exception != null)
        {
            listener.onMediaItemUpdated(updatedItem, result, exception);
            return;
        }
        URL url;
        if (hashmap != null)
        {
            url = (URL)hashmap.get(MediaItem.assetUrlKey);
        } else
        {
            url = null;
        }
        // Applies only when applyFallback is set, bit 0x10 of the device kind is set and the map
        // supplied a URL; a null secure URL keeps the original.
        if (applyFallback && (updatedItem.getDeviceKind() & 0x10) != 0 && url != null)
        {
            URL secureUrl = RequestAuthenticator.generateSecureUrl(url, updatedItem.getDevice().getDeviceId());
            if (secureUrl != null)
            {
                url = secureUrl;
            }
        }
        // fallbackBao is used only when the map gave no URL.
        if (url != null)
        {
            result.setMedia(url);
        } else
        {
            result.setMedia(fallbackBao);
        }
        // The value under lastPlayedPositionKey becomes the rating and the value under
        // playbackDurationKey becomes the position; each falls back to the value given at
        // construction.
        Double rating;
        if (hashmap != null)
        {
            rating = (Double)hashmap.get(MediaItem.lastPlayedPositionKey);
        } else
        {
            rating = null;
        }
        if (rating != null)
        {
            result.setRating(rating.doubleValue());
        } else
        {
            result.setRating(defaultRating);
        }
        Double position;
        if (hashmap != null)
        {
            position = (Double)hashmap.get(MediaItem.playbackDurationKey);
        } else
        {
            position = null;
        }
        if (position != null)
        {
            result.setPosition(position.doubleValue());
        } else
        {
            result.setPosition(defaultPosition);
        }
        // The three counts come from videoCodecsKey, audioCodecsKey and containerFileTypeKey. When
        // a key is missing, the count falls back to the item's matching codec or file type getter
        // rather than to zero.
        Integer skipCount;
        if (hashmap != null)
        {
            skipCount = (Integer)hashmap.get(MediaItem.videoCodecsKey);
        } else
        {
            skipCount = null;
        }
        if (skipCount != null)
        {
            result.setSkipCount(skipCount.intValue());
        } else
        {
            result.setSkipCount(updatedItem.getVideoCodecs());
        }
        Integer watchCount;
        if (hashmap != null)
        {
            watchCount = (Integer)hashmap.get(MediaItem.audioCodecsKey);
        } else
        {
            watchCount = null;
        }
        if (watchCount != null)
        {
            result.setWatchCount(watchCount.intValue());
        } else
        {
            result.setWatchCount(updatedItem.getAudioCodecs());
        }
        Integer playCount;
        if (hashmap != null)
        {
            playCount = (Integer)hashmap.get(MediaItem.containerFileTypeKey);
        } else
        {
            playCount = null;
        }
        if (playCount != null)
        {
            result.setPlayCount(playCount.intValue());
        } else
        {
            result.setPlayCount(updatedItem.getContainerFileType());
        }
        Integer flags;
        if (hashmap != null)
        {
            flags = (Integer)hashmap.get(MediaItem.videoBitrateKey);
        } else
        {
            flags = null;
        }
        // Of all the values, only the flags fall back to 0 when missing.
        if (flags == null)
        {
            result.setFlags(0);
        } else
        {
            result.setFlags(flags.intValue());
        }
        listener.onMediaItemUpdated(updatedItem, result, null);
    }
}
