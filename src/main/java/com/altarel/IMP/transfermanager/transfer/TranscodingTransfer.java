/*
 * Sends a video after shrinking it: sourceFile runs the transcoder on the parent's source file
 * into the app cache, blocks until the transcoder reaches an end state, and returns the file to
 * send. The static helpers decide beforehand whether transcoding applies (an H.264 encoder, a
 * video item, a compressing profile) and estimate the bytes sent. Every constructor marks the
 * transfer as type 1, and the profile's ordinal is what getDefaultProfileOrdinal reports for
 * saving.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.transcoder.TranscodeManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Sends a video to the cloud at a smaller size: the transcoder first writes a copy at the chosen
 * profile into the cache, and that copy is sent. Transcoding needs a hardware H.264 encoder.
 */
public class TranscodingTransfer extends DownloadTransfer
{
	public static final int DEFAULT_TRANSFER_TYPE = 0;
	public static final int TRANSCODING_TRANSFER_TYPE = 1;
	private static final String PROFILE_SETTING = "transfer_upload_quality";

	private Profile profile;
	/**
	 * The finished transcode, reused by later sourceFile calls while the file still exists.
	 */
	private File transcoded;

	public TranscodingTransfer(MediaItem item)
	{
		super(item);
		transferType = TRANSCODING_TRANSFER_TYPE;
	}

	public TranscodingTransfer(Device localDevice, MediaItem sourceItem, Profile profile)
	{
		this(localDevice, sourceItem, profile, null);
	}

	public TranscodingTransfer(Device localDevice, MediaItem sourceItem, Profile profile, MediaItem companionItem)
	{
		super(localDevice, sourceItem, companionItem);
		this.profile = profile;
		transferType = TRANSCODING_TRANSFER_TYPE;
	}

	public void setProfile(Profile profile)
	{
		this.profile = profile;
	}

	public Profile getProfile()
	{
		return profile;
	}

	@Override
	public int getDefaultProfileOrdinal()
	{
		return profile != null ? profile.ordinal() : super.getDefaultProfileOrdinal();
	}

	public static boolean isTranscodingAvailable()
	{
		// MediaCodecList(int) and getCodecInfos exist only from API 21, so older systems report no
		// transcoding.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			return false;
		}
		// Any encoder listing the H.264 MIME type video/avc is enough, and the first match ends
		// the scan.
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos())
		{
			if (info.isEncoder())
			{
				for (String type : info.getSupportedTypes())
				{
					if ("video/avc".equalsIgnoreCase(type))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Only videos are transcoded, and only when the profile would make them smaller. */
	public static boolean canTranscode(MediaItem item, Profile profile)
	{
		if (item == null || !item.isVideo())
		{
			return false;
		}
		// A null profile still counts, since sourceFile then uses the default profile.
		return profile == null || profile != Profile.NOCOMPRESS;
	}

	public static long estimateTranscodedSize(MediaItem item, Profile profile)
	{
		if (profile == null || profile == Profile.NOCOMPRESS)
		{
			return item.getFileSize();
		}
		// Durations under 1 are raised to 1 before the cast drops any fraction. Example: a bitrate
		// of 2,000,000 and a duration of 60 give 2,000,000 / 8 × 60 = 15,000,000, and a
		// 10,000,000-byte file caps the result at 10,000,000, so the estimate never exceeds the
		// original size.
		long seconds = (long) Math.max(1, item.getPlaybackDuration());
		long estimate = (long) profile.getBitrate() / 8 * seconds;
		return Math.min(estimate, item.getFileSize());
	}

	public static long estimateSizeInBytes(MediaItem item, Profile profile)
	{
		return canTranscode(item, profile) ? estimateTranscodedSize(item, profile) : item.getFileSize();
	}

	public static Profile getDefaultProfile()
	{
		return Profile.STANDARD;
	}

	/** The upload quality chosen in the settings, the default profile when none is set. */
	public static Profile getSettingsProfile()
	{
		// Mode 0 is Context.MODE_PRIVATE; a missing key yields the default profile's ordinal.
		int ordinal = App.getInstance().getSharedPreferences("transfer_settings", 0)
				.getInt(PROFILE_SETTING, getDefaultProfile().ordinal());
		return Profile.fromOrdinal(ordinal);
	}

	@Override
	protected File sourceFile() throws Exception
	{
		if (transcoded != null && transcoded.exists())
		{
			return transcoded;
		}
		File input = super.sourceFile();
		// Named after the input file, so two transfers of the same file write to the same cache
		// path.
		File output = new File(App.getInstance().getCacheDir(), "xcode_" + input.getName() + ".mp4");
		final CountDownLatch done = new CountDownLatch(1);
		// The one-element array and the latch let the listener hand its end state back to this
		// blocked caller.
		final HelixVideoTranscoder.State[] result = new HelixVideoTranscoder.State[1];
		TranscodeManager.getInstance().createSession(input, output, profile != null ? profile : getDefaultProfile(),
				HelixVideoTranscoder.Format.FORMAT_MP4_PROGRESSIVE, null, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED,
				null, -1, new HelixVideoTranscoder.TranscodeListener()
		{
			@Override
			public void onProgress(float progress, HelixVideoTranscoder t)
			{
				// Transcode progress is halved into progressOffset before the listeners are told.
				progressOffset = progress / 2;
				notifyProgress();
			}

			@Override
			public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder t)
			{
				// Any state other than idle or transcoding ends the wait; a later call only
				// overwrites result[0], since countDown on a released latch does nothing.
				if (state != HelixVideoTranscoder.State.STATE_IDLE && state != HelixVideoTranscoder.State.STATE_TRANSCODING)
				{
					result[0] = state;
					done.countDown();
				}
			}

			@Override
			public void onStateUpdated(HelixVideoTranscoder.State state, HelixVideoTranscoder t)
			{
				onStateChanged(state, t);
			}
		});
		done.await();
		// A source that needs no transcoding is sent as is and not remembered, so the next call
		// runs the transcoder again; every other state except finished becomes an IOException.
		if (result[0] == HelixVideoTranscoder.State.STATE_FINISHED_NO_TRANSCODING_NEEDED)
		{
			return input;
		}
		if (result[0] != HelixVideoTranscoder.State.STATE_FINISHED)
		{
			throw new java.io.IOException("transcoding ended in " + result[0]);
		}
		transcoded = output;
		return output;
	}
}
