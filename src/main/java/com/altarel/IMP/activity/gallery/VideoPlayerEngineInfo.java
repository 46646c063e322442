/*
 * Decides which playback engine handles a video, whether playback may fall back to the cloud, and
 * a short label for logs. The static getPlayerEngine builds an instance by checking conditions in
 * order: an active cast session, HLS delivery, a media-store import, and then container and
 * codecs. The first match sets the engines and returns. Callers read the result back through
 * getEngine, hasAlternateFallback, shouldFallbackToCloud and getIsHls. toString formats the
 * device, the engine and the codec label for the requested selection level.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.os.Build;

import unnamed.MediaFormats;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.util.Logger;

public class VideoPlayerEngineInfo {
    private static final String MARK = "VideoPlayerEngineInfo ";
    public static final int PLAYER_ENGINE_SYSTEM = 0;
    public static final int PLAYER_ENGINE_CHROME_CAST = 1;
    public static final int PLAYER_ENGINE_SYSTEM_HLS_SPECIAL = 2;

    private int mEngine;
    private int mFallbackEngine;
    private boolean mIsHLS;
    private boolean mCloudFallback;
    private int mBitrate;
    private Device mResolvedDevice;
    private String mCodecInfo;

    /**
     * The system engine's label depends on mIsHLS, so it reads "NATIVE-HLS" only after the HLS
     * path has set that flag. Any value other than the three constants gives "ERROR".
     */
    private String engineToString(int engine) {
        switch (engine) {
            case VideoPlayerEngineInfo.PLAYER_ENGINE_SYSTEM:
                return mIsHLS ? "NATIVE-HLS" : "NATIVE";

            case VideoPlayerEngineInfo.PLAYER_ENGINE_CHROME_CAST:
                return "CHROME-CAST";

            case VideoPlayerEngineInfo.PLAYER_ENGINE_SYSTEM_HLS_SPECIAL:
                return "NATIVE-SPEC";

            default:
                return "ERROR";
        }
    }

    public String toString(VideoMediaItemResolver.EngineSelectionLevel level) {
        // mResolvedDevice must be non-null here. A null mCodecInfo, as left by the cast and HLS
        // paths, prints as empty, for example "Name->CHROME-CAST: : 2000000".
        return mResolvedDevice.getName() + "->" + engineToString(getEngine(level)) + ": " + (mCodecInfo == null ? "" : mCodecInfo) + ": " + mBitrate;
    }

    public int getEngine(VideoMediaItemResolver.EngineSelectionLevel level) {
        // Any level other than MainEngineSelection, null included, yields the fallback engine.
        if (level == VideoMediaItemResolver.EngineSelectionLevel.MainEngineSelection) {
            return mEngine;
        }
        else {
            return mFallbackEngine;
        }
    }

    public boolean getIsHls() {
        return mIsHLS;
    }

    public Device getResolvedDevice() {
        return mResolvedDevice;
    }

    public boolean hasAlternateFallback() {
        // Every path in getPlayerEngine passes the same value for both engines, so this is true
        // only after a later setEngines call with differing values.
        return mEngine != mFallbackEngine;
    }

    @SuppressLint("DefaultLocale")
    public static VideoPlayerEngineInfo getPlayerEngine(MediaItem.ResolvedAsset playbackAsset, int resolvedType,
                                                        MediaItem item, Device resolvedDevice, boolean isChromeCastPlaying) {
        // Bitrate and device are stored before any stage, so every return path carries them,
        // including the cast path.
        VideoPlayerEngineInfo info = new VideoPlayerEngineInfo();
        info.mBitrate = playbackAsset.getBitrate();
        info.mResolvedDevice = resolvedDevice;
        // Stage 0
        if (isChromeCastPlaying) {
            // Casting overrides every other check, leaves the codec label null and turns cloud
            // fallback off.
            info.setEngines(PLAYER_ENGINE_CHROME_CAST, PLAYER_ENGINE_CHROME_CAST, false);
            return info;
        }

        // Stage 1: media delivered for HLS playback
        if (resolvedType == 1) {
            Logger.log("RP-Gallery", MARK + "Media is delivered for HLS playback.");
            // && binds tighter than ||, so the settings flag alone selects the special engine. The
            // manufacturer and model match also needs API level 18 or higher.
            if (AppSettings.getInstance().isHlsSpecialEngineEnabled() ||
                            (Build.MANUFACTURER.toLowerCase().contains("asus") && Build.MODEL.toLowerCase().contains("nexus 7")) && Build.VERSION.SDK_INT >= 18) {
                info.setEngines(PLAYER_ENGINE_SYSTEM_HLS_SPECIAL, PLAYER_ENGINE_SYSTEM_HLS_SPECIAL, false);
            }
            else {
                info.setEngines(PLAYER_ENGINE_SYSTEM, PLAYER_ENGINE_SYSTEM, false);
            }

            // Setting this flag makes engineToString label the system engine "NATIVE-HLS". The
            // codec label stays null on this path.
            info.mIsHLS = true;
            return info;
        }

        // Stage 2: media imported from the media store
        if ((item.getTypeFlags() & 4) != 0) {
            Logger.log("RP-Gallery", MARK + "Media is imported from media store - it can be played from native player (don't care about codecs).");
            // Codec inspection is skipped here, and "STORE" stands in for the container and codec
            // label.
            info.setEngines(PLAYER_ENGINE_SYSTEM, PLAYER_ENGINE_SYSTEM, true);
            info.mCodecInfo = "STORE";
            return info;
        }

        int container = playbackAsset.getContainerType();
        Logger.log("RP-Gallery", MARK + "Media container type: " + MediaFormats.getMimeForContainer(container) + "(" + container + ")");
        // The label grows as container extension, video codec name and audio codec name joined by
        // dashes, for example "ext-video-audio".
        info.mCodecInfo = MediaFormats.getContainerExtension(container);
        int codec = playbackAsset.getVideoCodec();
        String v = MediaFormats.getVideoCodecName(codec);
        Logger.log("RP-Gallery", MARK + "Video codec: " + v + "(" + codec + ")");
        info.mCodecInfo += "-" + v;
        codec = playbackAsset.getAudioCodec();
        String a = MediaFormats.getAudioCodecName(codec);
        Logger.log("RP-Gallery", MARK + "Audio codec: " + a + "(" + codec + ")");
        info.mCodecInfo += "-" + a;

        // Every container type currently plays on the system engine with cloud fallback
        switch (container) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
                info.setEngines(PLAYER_ENGINE_SYSTEM, PLAYER_ENGINE_SYSTEM, true);
                break;

            default:
                info.setEngines(PLAYER_ENGINE_SYSTEM, PLAYER_ENGINE_SYSTEM, true);
                break;
        }
        return info;
    }

    /**
     * This overwrites all three values but leaves mIsHLS untouched.
     */
    public void setEngines(int mainEngine, int fallbackEngine, boolean cloudFallback) {
        mEngine = mainEngine;
        mFallbackEngine = fallbackEngine;
        mCloudFallback = cloudFallback;
    }

    public boolean shouldFallbackToCloud() {
        return mCloudFallback;
    }
}
