package com.altarel.IMP.activity.gallery;

import android.net.Uri;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.HlsNotReadyException;
import com.altarel.IMP.exception.NoMatchingProfileException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.util.Connectivity;
import com.altarel.util.Logger;
import com.altarel.util.URL;

/**
 * VideoMediaItemResolver class implements video item resolving. Resolving process involves mechanisms to retry item resolve
 * in case of errors.
 */
public class VideoMediaItemResolver implements MediaItem.MediaItemResolveListener {
    
    private static final String MARK = "VideoMediaItemResolver ";
    private static final double MILLISECOND_IN_SECOND = 1000.0;
    /**
     * Resolve attempts are numbered: INITIAL, FALLBACK after a missing profile, then generic
     * retries until RETRY_LEVEL_MAX (2). Starting from 0, at most two extra resolves happen.
     */
    private static final int RETRY_LEVEL_INITIAL = 0;
    private static final int RETRY_LEVEL_FALLBACK = 1;
    private static final int RETRY_LEVEL_1 = 2;
	private static final int RETRY_LEVEL_MAX = RETRY_LEVEL_1;

    /**
     * CloudFallback makes retries resolve with device filter 8. Only MainEngineSelection
     * recomputes engine info.
     */
    public enum EngineSelectionLevel {
        MainEngineSelection,
        AlternateEngineFallback,
        CloudFallback
    }
    
    private MediaItem           mMediaItem;
    private URL                 mAssetUrl;
    private boolean             mIsForChromeCast;
    private int                 mDeviceFilter;
    private boolean             mIsForVideoResume;
    private int                 mRetryLevel;
    private boolean             mIsLiveRecording;
    private int                 mOverridenDuration;
    private boolean             mIsRetryAttempt;
	private long				mRetryStartTime;

    private VideoPlayerEngineInfo mPlayerEngineInfo;
	private EngineSelectionLevel mEngineSelectionLevel;
    private VideoMediaItemResolveDelegate mVideoMediaItemResolveDelegate;

	/**
	 * Constructor.
	 * @param mediaItem
	 * @param jobId
	 * @param videoResume
	 * @param delegate
	 */
	public VideoMediaItemResolver(MediaItem mediaItem, long jobId, boolean videoResume,
			VideoMediaItemResolveDelegate delegate) {

        mMediaItem = mediaItem;
        mIsForVideoResume = videoResume;
        mEngineSelectionLevel = EngineSelectionLevel.MainEngineSelection;
        mVideoMediaItemResolveDelegate = delegate;
	}
	
    /**
     * Conduct final initialization steps before playback, based on what engine is used and other criteria.
     * This method should be called after actual engine has been determined, i.e.
     * from mediaItemDidResolvePlayableAsset callback, becaues actual engine cannot be determined sooner.
     * @param engineLevel
     * @param targetPlayerMediaType
     * @param asset
     * @param device
     */
    private void finishEngineInitialization(EngineSelectionLevel engineLevel, int targetPlayerMediaType,
    		MediaItem.ResolvedAsset asset, Device device) {

        Logger.debug("RP-Gallery", MARK + "Video player finishing initialization at " + engineLevel);
        
        // map current player engine to appropriate things we want to log
        if (engineLevel == EngineSelectionLevel.MainEngineSelection || mPlayerEngineInfo == null) {
        	// Engine info is recomputed for the main selection, or when none was stored yet. Other
        	// levels keep and log the value stored earlier.
        	mPlayerEngineInfo = VideoPlayerEngineInfo.getPlayerEngine(asset, targetPlayerMediaType, mMediaItem, device, mIsForChromeCast);
        }
        
        Logger.debug("RP-Gallery", MARK + "Using player engine = " + this.mPlayerEngineInfo.toString(engineLevel));
    }

    /**
     * Returns a bitrate cap of 400 for cloud devices without multi-rate support on a 3G network
     * when this is not a retry attempt, -1 otherwise.
     */
    private int getAdditionalBitrateCap(boolean isRetryAttempt, int deviceFilter, boolean isForChromeCast) {
        // -1 means no extra cap. 400 is returned only when all four conditions hold, and never on
        // a retry attempt.
        int additionalBitrateCap = -1;
        int cap = 400;

        // A null entity leaves the cap at -1.
        MediaEntity entity = mMediaItem.getMediaEntity(isForChromeCast, deviceFilter);
        if (entity != null) {
        	Device device = entity.getDevice();
            if (device.getType() == 8 &&
            	!Device.isMultiRateEnabled(device.getType()) &&
            	Connectivity.getNetworkFamily(App.getInstance().getApplicationContext()) == Connectivity.NetworkTypeFamily.Type_3G &&
            	!isRetryAttempt) {
                additionalBitrateCap = cap;
            }
        }

        return additionalBitrateCap;
    }

	/**
	 * Checks if video resolver is still active.
	 * @return True if video resolver was deactivated.
	 */
	private boolean isResolverCanceled() {
	    boolean canceled = false;
	    
	    // Reads under the same lock doCleanUp uses to clear the delegate. A null delegate marks
	    // the resolver as cancelled.
	    synchronized (this) {
            canceled = mVideoMediaItemResolveDelegate == null ? true : false;
        }
	    
	    if (canceled) {
	        Logger.debug("RP-Gallery", MARK + " canceled!");
	    }
	    
	    return canceled;
	}


	/**
	 * Helper for calling dispatching error to delegate.
	 */
	private void raiseError(VideoPlayerException error) {
        // The delegate is copied under the lock and called outside it. A concurrent doCleanUp then
        // cannot clear it between the check and the call, and the callback does not run holding
        // the lock.
        VideoMediaItemResolveDelegate delegate;
        
        synchronized (this) {
            delegate = mVideoMediaItemResolveDelegate;
        }
        
        if (delegate != null) {
            delegate.videoMediaItemResolverDidRaiseException(mMediaItem, error, this);
        }
	}

    /**
     * Cleans up the resolver and releases delegate.
     */
    public void doCleanUp() {
        // After this, callbacks stop at their cancellation checks, so no delegate method is
        // called.
        synchronized (this) {
	    	mMediaItem = null;
	        mVideoMediaItemResolveDelegate = null;
        }
    }

	/**
	 * @return the engineInfo
	 */
	public VideoPlayerEngineInfo getEngineInfo() {
	    return mPlayerEngineInfo;
	}

    /**
     * Returns what engine was resulted from resolve.
     * @return
     */
    public EngineSelectionLevel getEngineSelectionLevel() {
        return mEngineSelectionLevel;
    }

	/**
	 * Getter for is for chrome cast.
     * @return
     */
    public boolean getIsForChromeCast() {
        return mIsForChromeCast;
    }

    /**
     * Getter for live recording state.
     * @return
     */
    public boolean getIsLiveRecording() {
        return mIsLiveRecording;
    }

    /**
     * Returns overriden duration if it was overriden for live recordings.
     * @return
     */
    public int getOverridenDuration() {
        return mOverridenDuration;
    }

	/**
	 * @brief Implement MediaItemResolveListener.
	 *
	 * @param mediaItem
	 * @param asset
	 * @param error
	 */
	@Override
	public void mediaItemDidResolvePlayableAsset(MediaItem mediaItem, MediaItem.ResolvedAsset asset,
			Exception error) {
	    
	    Logger.debug("RP-Gallery", MARK + "media item resolved on thread: " + Thread.currentThread() +
	    																" at level: " + mRetryLevel);

	    if (isResolverCanceled()) {
            return;
        }

	    int targetPlayerMediaType;
	    int deviceType;
	    // asset is dereferenced before error is checked, so it must be non-null even when
	    // resolving failed.
	    URL finalAssetUrl = asset.getUrl();
		deviceType = mediaItem.getDevice().getType();

        // A first NoMatchingProfileException without a URL gets one retry at the fallback level.
        // Passing isRetryAttempt=true makes the cap -1, so this retry has no 400 limit.
        if (mRetryLevel == RETRY_LEVEL_INITIAL && finalAssetUrl == null && error instanceof NoMatchingProfileException) {
        	mRetryLevel = RETRY_LEVEL_FALLBACK;
        	int deviceFilter = -1;

            if (mEngineSelectionLevel == EngineSelectionLevel.CloudFallback) {
            	deviceFilter = 8;
            }

            int bitrateCap = getAdditionalBitrateCap(true, deviceFilter, mIsForChromeCast);
            Logger.warn("RP-Gallery", MARK + "No matching profile encountered. Retrying with bitrate:" + bitrateCap);

            mMediaItem.resolvePlayableAsset(bitrateCap, deviceFilter, mIsForChromeCast, this);
            return;
         }

        // Generic retry for device type 8 only. HlsNotReadyException and DeviceException are
        // reported instead. If the last attempt began under 2000 ms ago, this waits 2000 ms on the
        // callback thread. mRetryStartTime starts at 0, so the first retry never waits.
        if (finalAssetUrl == null && error != null && (!(error instanceof HlsNotReadyException)) &&
        		(!(error instanceof DeviceException)) && (deviceType == 8)) {
        	long retryDuration = System.currentTimeMillis() - mRetryStartTime;
        	Logger.error("RP-Gallery", MARK + "Retry number " + mRetryLevel + " for "+ error);

        	if (mRetryLevel < RETRY_LEVEL_MAX) {
        		if (retryDuration < 2000) { // 2 secs
         			try {
						// Interruption cuts the wait short, but the retry still goes ahead.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						// Do nothing
					}
         		}

		        // The resolver may have been cleaned up during the sleep, and mMediaItem would
		        // then be null.
		        if (isResolverCanceled()) {
		            return;
		        }
         		
        		mRetryStartTime = System.currentTimeMillis();

            	int deviceFilter = -1;
            	++mRetryLevel;

        	    // retry the resolve
        	    if (mEngineSelectionLevel == EngineSelectionLevel.CloudFallback) {
        	    	deviceFilter = 8;
        	    }

        	    mMediaItem.resolvePlayableAsset(-1, deviceFilter, mIsForChromeCast, this);
        	    return;
        	}
        }

        if (finalAssetUrl != null) {
            mAssetUrl = finalAssetUrl;
        } else {
        	mAssetUrl = mediaItem.getUrl();
        }

        if (finalAssetUrl == null) {
            // Turns each failure into a VideoPlayerException type: 406 gives 4; HLS not ready
            // gives 1 with the server's retry time; DeviceException 412 gives 3 on device type 4,
            // else 4; anything else gives 0.
            if (error instanceof NoMatchingProfileException &&
                ((NoMatchingProfileException) error).getStatusCode() == 406) {
                raiseError(new VideoPlayerException(error.getMessage(), error, 4));
            } else if (error instanceof HlsNotReadyException) {
                HlsNotReadyException hlsException = ((HlsNotReadyException) error);
                raiseError(new VideoPlayerException("Cloud server reports HLS not ready", error,
                        1, hlsException.getRetryTime()));
            } else if (error instanceof DeviceException) {
            	int messageType = ((DeviceException) error).getMessageType();
            	if (messageType == 412) {
            		int videoErrorType = (deviceType == 4) ? 3 : 4;
            	    raiseError(new VideoPlayerException(error.getMessage(), null, videoErrorType));
            	} else {
            		raiseError(new VideoPlayerException(error.getMessage(), null, 0));
            	}
            } else {
                raiseError(new VideoPlayerException("Resolved asset url is null.", error, 0));
            }
            
            return;
        }
         
        // build the playable uri
        Uri uri = null;
        if (finalAssetUrl.isFileURL()) {
            String escaped = Uri.encode(finalAssetUrl.getPath(), "/");
            if (escaped.startsWith("/")) {
                uri = Uri.parse("file://localhost" + escaped);
            } else {
                uri = Uri.parse("file://localhost/" + escaped);
            }
        } else {
            uri = Uri.parse(finalAssetUrl.toString());
        }
        
        mAssetUrl = finalAssetUrl;
        Logger.debug("RP-Gallery", MARK + "media item resolved to url = " + uri);
         
        int bookmark = 0;
        if (mIsForVideoResume) {
            // Bookmark is converted from seconds to milliseconds and truncated, so 12.5 s becomes
            // 12500.
            bookmark = (int) (asset.getBookmark() * MILLISECOND_IN_SECOND);
            Logger.debug("RP-Gallery", MARK + "resuming playback at " + bookmark);
        } else {
            Logger.debug("RP-Gallery", MARK + "starting new playback.");
        }
        
        targetPlayerMediaType = asset.getPlayerType();
        // live recordings are played as regular video with an overridden duration
        if (targetPlayerMediaType == 3) {
        	mIsLiveRecording = true;
        	mOverridenDuration = (int) (asset.getDuration() * MILLISECOND_IN_SECOND);
            Logger.debug("RP-Gallery", MARK + "using live recording, setting duration to " + mOverridenDuration);
            targetPlayerMediaType = 1;
        }

        // Log event
        EventTracker.getInstance().trackMediaItemResolved(mediaItem, asset);
        
        // Cancellation is checked again before engine setup, because event tracking ran since the
        // last check.
        synchronized (this) {
            if (mVideoMediaItemResolveDelegate == null) {
                Logger.debug("RP-Gallery", MARK + " canceled!");
                return;
            }
        }
        
        finishEngineInitialization(mEngineSelectionLevel, targetPlayerMediaType, asset, mediaItem.getDevice());
        
        VideoMediaItemResolveDelegate delegate;
        
        synchronized (this) {
            delegate = mVideoMediaItemResolveDelegate;
        }
        
        if (delegate != null) {
            delegate.videoMediaItemResolverDidResolveItem(mMediaItem, uri, mAssetUrl, targetPlayerMediaType,
	                                                      bookmark, mPlayerEngineInfo, this);
        }
	}

	/**
	 * Resolves Uri of the video item, will call delegate method upon resolve.
	 */
	public void resolve() {
		
		// get the bitrate cap for this attempt
		int capBitrate = getAdditionalBitrateCap(mIsRetryAttempt, mDeviceFilter, mIsForChromeCast);
		Logger.debug("RP-Gallery", MARK + "Resolving asset for bitrate:" + capBitrate);

		// The result arrives through mediaItemDidResolvePlayableAsset. Device filter, ChromeCast
		// flag and engine level must be set before this call.
		mMediaItem.resolvePlayableAsset(capBitrate, mDeviceFilter, mIsForChromeCast, this);
	}

	/**
	 * @param mDeviceFilter the mDeviceFilter to set
	 */
	public void setDeviceFilter(int mDeviceFilter) {
		this.mDeviceFilter = mDeviceFilter;
	}

    /**
     * Sets what engine should be initialized with this resolver.
     * @param engineLevel
     */
    public void setEngineSelectionLevel(EngineSelectionLevel engineLevel) {
        mEngineSelectionLevel = engineLevel;
    }

    /**
     * Sets if media item can be played on ChromeCast device.
     * @param canPlay
     */
    public void setIsForChromeCast(boolean canPlay) {
        mIsForChromeCast = canPlay;
    }

    /**
     * VideoMediaItemResolveDelegate interface is to be implemented by delegates requesting video item resolve.
     */
    public interface VideoMediaItemResolveDelegate {
        /**
         * Reports success resolve of a video item.
         * @param mediaItem
         * @param targetUri
         * @param assetUrl
         * @param playerType
         * @param bookmark
         * @param playerEngineInfo
         * @param resolver
         */
        public void videoMediaItemResolverDidResolveItem(MediaItem mediaItem,
                Uri targetUri,
                URL assetUrl,
                int playerType,
                int bookmark,
                VideoPlayerEngineInfo playerEngineInfo,
                VideoMediaItemResolver resolver);
    
        /**
         * Reports exception situation encountered during resolve of a video item.
         * @param mediaItem
         * @param error
         * @param resolver
         */
        public void videoMediaItemResolverDidRaiseException(MediaItem mediaItem,
                VideoPlayerException error,
                VideoMediaItemResolver resolver);
    }
}
