/*
 * Transcodes a file's video track. Samples from a MediaExtractor go to a decoder, which renders
 * each frame onto a SurfaceTexture; the frame is drawn with OpenGL onto an EGL window surface that
 * wraps the encoder's input Surface, and subclasses drain the encoder through drainEncoder.
 * transcode() requires the order selectTracks, setupEncoder, setupDecoder, because the texture
 * needs a current EGL context and the decoder needs the texture's Surface. Non-video samples met
 * while reading are copied into pooled buffers in queuedSamples. On a not-enough-resources error,
 * handleTranscodeError switches to a smaller profile and calls transcode() again.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class, which transcodes the video track by decoding it onto a surface
 * and encoding that surface again.
 */
@SuppressLint("NewApi")
public abstract class VideoTranscoder2 extends BaseTranscoder {

	/**
	 * Created in selectTracks and released by releaseExtractor.
	 */
	protected MediaExtractor mExtractor = null;
	/**
	 * Null until the first resource error; after that, each retry removes one entry.
	 * releaseResources does not clear it, so later retries keep using the same shrinking list.
	 */
	protected List<MuxerFactory> mFallbackShrinkingProfiles = null;
	/**
	 * Set once drainDecoder has queued the end-of-stream buffer, which stops further feeding
	 * across calls; setupEncoder clears it for each attempt.
	 */
	protected boolean mInputEos = false;

	/**
	 * Constructor
	 * 
	 * @param sourcePath
	 *            - input file name
	 * @param outputPath
	 *            - output file name
	 * @param containerFormat
	 *            - format of container {@link OutputFormat}
	 * @param profile
	 *            - profile, which determines encoding settings
	 *            {@link MuxerFactory}
	 * @param callback
	 *            - {@link ProgressListener}
	 * @param context
	 *            - application context
	 */
	protected VideoTranscoder2(final File sourcePath, final File outputPath,
			final OutputFormat containerFormat, final MuxerFactory profile,
			final ProgressListener callback, final Context context) {

		super(sourcePath, outputPath, containerFormat, profile, callback,
				context);
	}

	/**
	 * Created in setupEncoder and released last by releaseResources through releaseEncoderSurface.
	 */
	private EglInputSurface mEncoderSurface;

	private void releaseEncoderSurface() {
		if (mEncoderSurface != null) {
			mEncoderSurface.release();
			mEncoderSurface = null;
		}
	}

	/**
	 * The returned flags drive transcode(): decoderReadyFlag means the rendered frame may be
	 * swapped in. The method is called with true once, after the decode loop ends.
	 */
	protected abstract int drainEncoder(boolean EOS) throws Exception;

	/**
	 * Handles exceptions; retries with a lower profile if resources ran out.
	 * 
	 * @param e
	 *            - the source exception
	 * @return {@link TranscodeState }
	 */
	TranscodeState handleTranscodeError(final Exception e) {

		// Only a TranscodeException carries a state; any other exception is reported as
		// STATE_UKNOWN and is never retried.
		boolean retry = false;
		TranscodeState retValue;

		// Get the State
		retValue = TranscodeState.STATE_UKNOWN;
		if (e instanceof TranscodeException) {
			TranscodeException error = (TranscodeException) e;
			retValue = error.getState();
		}

		if (retValue == TranscodeState.STATE_ERROR_NOT_ENOUGH_RESOURCES) {
			// Builds the list once. Profiles are visited in declaration order up to and including
			// the current one, and each is made current so canShrink judges it. Those that can
			// shrink are added with the original profile's bitrate. Example: with values A, B, C
			// and B current, C is never visited; if A and B both shrink, the list is [A, B].
			if (mFallbackShrinkingProfiles == null) {
				mFallbackShrinkingProfiles = new ArrayList<MuxerFactory>();
				MuxerFactory initialProfile = mCurrentProfile;
				for (MuxerFactory p : MuxerFactory.values()) {
					boolean decLater = p == initialProfile;

					// This changes the shared enum constants themselves, so the new resize mode
					// and bitrate stay in effect for later use of those profiles.
					p.setResizeMode(ResizeMode.FROM_PROFILE);
					mCurrentProfile = p;

					if (canShrink()) {
						p.setBitrate(initialProfile.getBitrate());
						mFallbackShrinkingProfiles.add(p);
					}

					if (decLater) {
						break;
					}
				}
				// Anyway current profile should be the same:
				mCurrentProfile = initialProfile;
			}

			if (mFallbackShrinkingProfiles != null) {
				int s = mFallbackShrinkingProfiles.size();
				if (s > 0) {
					// Takes the last entry, the one nearest the original profile: with [A, B], B
					// is retried first and A next.
					mCurrentProfile = mFallbackShrinkingProfiles.remove(s - 1);
					retry = true;
				}
			}
		}

		if (retry) {
			try {
				// The codecs, extractor and surface are freed here so the retried transcode() can
				// allocate them again.
				releaseResources();
			} catch (Exception cleanupEx) {
				AppLog
						.warning("RP-Transcode",
								"Cleanup of the transcoding session failed with exception:",
								cleanupEx);
			}

			AppLog
					.info(
							"RP-Transcode",
							"Retrying the transcode with lower resolution with following profile : "
									+ mCurrentProfile);
			// Recursive: a failing retry comes back through this method. The list is never rebuilt
			// and loses one entry per retry, so the recursion stops once it is empty.
			retValue = transcode();
		}
		return retValue;
	}

	protected void setupEncoder() throws Exception {

		String mime;
		MediaFormat format;

		mInputEos = false;

		mBufferInfo = new MediaCodec.BufferInfo();

		mime = mVideoFormat.getString(MediaFormat.KEY_MIME);
		// The encoder uses the same MIME type as the input video track.
		mEncoder = MediaCodec.createEncoderByType(mime);

		// This TranscodeException is not a resource error, so handleTranscodeError returns its
		// state without retrying.
		if (!canShrink()) {
			throw new TranscodeException(TranscodeState.STATE_FINISHED_NO_TRANSCODING_NEEDED,
					"No transcoding is needed, since we cannot shrink the video");
		}

		AppLog.debug("RP-Transcode", "Output width = " + mWidth + " height = "
				+ mHeight);

		mBitrate = mCurrentProfile.getBitrate();
		format = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
		// Surface input means frames reach the encoder through createInputSurface, which must be
		// called after configure and before start.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
		// Fixed at 15 frames per second, with a key frame every 10 seconds.
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

		AppLog.verbose("RP-Transcode", "format: " + format);

		try {
			mEncoder.configure(format, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
			// A failure in configure or in EGL setup becomes STATE_ERROR_NOT_ENOUGH_RESOURCES,
			// which triggers the smaller-profile retry.
			mEncoderSurface = new EglInputSurface(mEncoder.createInputSurface());
		} catch (Exception e) {
			AppLog.warning("RP-Transcode", "Could not allocate the surface", e);
			throw new TranscodeException(TranscodeState.STATE_ERROR_NOT_ENOUGH_RESOURCES,
					"Could not allocate the surface");
		}
		// The context must be current on this thread before setupDecoder creates the GL texture.
		mEncoderSurface.makeCurrent();

		mEncoder.start();

		AppLog.debug("RP-Transcode", "output file is "
				+ mOutputFile.toString());
		
		// Kept for subclasses, which read encoded data from these buffers in drainEncoder.
		mEncoderOutputBuffers = mEncoder.getOutputBuffers();
	}
	
	protected void setupDecoder() throws Exception {
		
		String mime;
		int width;
		int height;

		width = mVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
		height = mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT);

		// The texture and its Surface must exist before configure, because the decoder renders
		// into that Surface.
		mEncoderSurface.setupTexture(width, height);

		mime = mVideoFormat.getString(MediaFormat.KEY_MIME);
		mDecoder = MediaCodec.createDecoderByType(mime);
		try {
			// With an output Surface, decoded pixels are not returned in output buffers; only
			// their metadata is.
			mDecoder.configure(mVideoFormat,
					mEncoderSurface.getDecoderSurface(), null, 0);
		} catch (Exception e) {
			AppLog.warning("RP-Transcode", "Could not allocate the surface", e);
			throw new TranscodeException(TranscodeState.STATE_ERROR_NOT_ENOUGH_RESOURCES,
					"Could not configure the decoder");
		}
		mDecoder.start();

		mDecoderInputBuffers = mDecoder.getInputBuffers();
	}

	protected void selectTracks() throws Exception {

		String mime;

		if (!mInputFile.canRead()) {
			throw new FileNotFoundException("Unable to the input file "
					+ mInputFile);
		}

		mInputFileLength = mInputFile.length();

		// Create a MediaExtractor
		mExtractor = new MediaExtractor();

		mExtractor.setDataSource(mInputFile.toString());

		// Only the first video track and the first audio track are selected; because both are
		// selected, the extractor interleaves their samples.
		for (int i = 0; i < mExtractor.getTrackCount(); i++) {
			MediaFormat format;

			format = mExtractor.getTrackFormat(i);

			mime = format.getString(MediaFormat.KEY_MIME);
			AppLog.verbose("RP-Transcode", "i :" + i + ", mime : " + mime);

			if ((mVideoTrackIndex == -1) && mime.startsWith("video/")) {
				mVideoTrackIndex = i;

				mExtractor.selectTrack(i);

				// getInteger throws when the key is absent; the value then falls back to 0, and
				// the check below replaces it with the default (8400000 bytes for video, 4096 for
				// audio).
				try {
					mMaxVideoInputBufferSize = format
							.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
				} catch (Exception ex) {
					AppLog
							.verbose("RP-Transcode",
									MediaFormat.KEY_MAX_INPUT_SIZE
											+ " is not supported using default buffer size -1");
					mMaxVideoInputBufferSize = 0;
				}

				if (mMaxVideoInputBufferSize <= 0) {
					mMaxVideoInputBufferSize = 8400000;
				}
				AppLog.verbose("RP-Transcode", "mMaxVideoInputBufferSize = "
						+ mMaxVideoInputBufferSize);
				AppLog.verbose("RP-Transcode", "mExtractorVideoTrackIndex = "
						+ mVideoTrackIndex);

			} else if ((mAudioTrackIndex == -1) && mime.startsWith("audio/")) {
				mAudioTrackIndex = i;
				mExtractor.selectTrack(i);

				try {
					mMaxAudioInputBufferSize = format
							.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
				} catch (Exception ex) {
					AppLog
							.verbose("RP-Transcode",
									MediaFormat.KEY_MAX_INPUT_SIZE
											+ " is not supported using default buffer size -1");
					mMaxAudioInputBufferSize = 0;
				}

				if (mMaxAudioInputBufferSize <= 0) {
					mMaxAudioInputBufferSize = 4096;
				}
				AppLog.verbose("RP-Transcode", "mMaxAudioInputBufferSize = "
						+ mMaxAudioInputBufferSize);
				AppLog.verbose("RP-Transcode", "mExtractorAudioTrackIndex = "
						+ mAudioTrackIndex);
			}
		}

		// A plain Exception, so transcode() reports STATE_FAILED without a retry.
		if (mVideoTrackIndex == -1) {
			throw new Exception("No video track found in the" + mInputFile);
		}

		mVideoFormat = mExtractor.getTrackFormat(mVideoTrackIndex);

		AppLog.debug("RP-Transcode", "Video size is "
				+ mVideoFormat.getInteger(MediaFormat.KEY_WIDTH) + "x"
				+ mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT));

		// drainDecoder allocates pooled audio buffers of this size, so it must hold the largest audio sample.
		if (mMaxAudioInputBufferSize > 4096) {
			AppLog.info("RP-Transcode", "Using the large "
					+ "mMaxAudioInputBufferSize = " + mMaxAudioInputBufferSize);
		} else {
			AppLog.info("RP-Transcode", "Using the " + "mMaxAudioInputBufferSize = "
					+ mMaxAudioInputBufferSize);
		}
	}
	
	/**
	 * Main transcoding routine
	 * 
	 * @return {@link TranscodeState}
	 */
	@Override
	TranscodeState transcode() {
		TranscodeState retValue = TranscodeState.STATE_TRANSCODING;

		try {

			prepare();

			updateState(TranscodeState.STATE_TRANSCODING);

			selectTracks();
			setupEncoder();
			setupDecoder();
			
			int status = 0;
			// Starts with decoderReadyFlag so the first pass drains the decoder.
			int eventFlags = decoderReadyFlag;
			boolean done = false;
			// The first ready frame is swapped without draining the encoder. Later frames swap
			// only when drainEncoder reports decoderReadyFlag; otherwise done is cleared and the
			// next pass skips drainDecoder, keeps the same status, and asks the encoder again.
			for (int frameCount = 0; !done; frameCount++) {

				if ((eventFlags & decoderReadyFlag) == decoderReadyFlag) {
					status = drainDecoder();
					if ((status & frameReadyFlag) == frameReadyFlag) {
						AppLog.debug("RP-Transcode", "filled up video frame " + frameCount);
					}
				}

				// Output EOS together with a ready frame still goes through the branches below, so
				// that last frame is sent.
				done = (status & outputEosFlag) == outputEosFlag;
				if (done
						&& ((status & frameReadyFlag) != frameReadyFlag)) {
					AppLog
							.debug("RP-Transcode",
									"We reached the end of the decoder and have no frame ready for encoder");

				} else if (frameCount == 0
						&& (status & frameReadyFlag) == frameReadyFlag) {
					AppLog.debug("RP-Transcode", "sending video frame " + frameCount
							+ " to encoder");
					mEncoderSurface.swapBuffers();

				} else if ((status & frameReadyFlag) == frameReadyFlag) {
					eventFlags = drainEncoder(false);
					if ((eventFlags & decoderReadyFlag) == decoderReadyFlag) {
						AppLog.debug("RP-Transcode", "sending video frame " + frameCount
								+ " to encoder");
						mEncoderSurface.swapBuffers();
					} else {
						done = false;
					}
				}
			}

			// Signals end of stream to the encoder and drains what remains.
			drainEncoder(true);

			if (!isCancelled()) {
				retValue = TranscodeState.STATE_FINISHED;

				// Runs only for an uncancelled run; a cancelled one ends as STATE_CANCELED without
				// finishing the output.
				finishOutput();
			} else {
				retValue = TranscodeState.STATE_CANCELED;
			}
		} catch (TranscodeException e) {

			mLastError = e;
			AppLog.warning("RP-Transcode",
					"Transcoding failed with exception:", e);

			retValue = handleTranscodeError(e);

		} catch (Exception e) {
			mLastError = e;
			AppLog.warning("RP-Transcode",
					"Transcoding failed with exception:", e);
			retValue = TranscodeState.STATE_FAILED;
		} finally {
			try {
				// Also runs after handleTranscodeError has retried, releasing whatever the retry
				// left.
				releaseResources();
			} catch (Exception cleanupEx) {
				AppLog
						.warning("RP-Transcode",
								"Cleanup of the transcoding session failed with exception:",
								cleanupEx);
			}

			updateState(retValue);
		}

		// Returns the stored state as set by updateState, not the local value.
		return getState();
	}

	protected void releaseExtractor() {

		if (mExtractor != null) {
			mExtractor.release();
			mExtractor = null;
		}
	}

	/**
	 * The decoder is released before the extractor and encoder, and the EGL surface last;
	 * resetState then prepares the fields for a possible retry.
	 */
	protected void releaseResources() {
		releaseDecoder();
		releaseExtractor();
		releaseEncoder();
		releaseMuxer();
		releaseEncoderSurface();
		resetState();
	}

	protected void resetState() {
		// Indices must go back to -1, because selectTracks only picks a track while its index is
		// still -1.
		mVideoTrackIndex = -1;
		mAudioTrackIndex = -1;
		mMaxVideoInputBufferSize = -1;
		mAudioFormat = null;
		mSampleCount = -1;
		mMaxAudioInputBufferSize = -1;
		pendingBuffer = null;
		lastSampleIndex = -1;
	}
	
	protected int drainDecoder() throws Exception {
		// Each dequeue waits at most 10 ms.
		final int TIMEOUT_MICROSECONDS = 10000;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int frameCount = 0;
		int retValue = 0;
		boolean retrievedAll = false;
		boolean inputEos = mInputEos;
		MediaCodec decoder = mDecoder;

		// Loops until a rendered frame is returned or output EOS is seen, feeding input and
		// polling output on each pass.
		while (!retrievedAll) {

			AppLog.debug("RP-Transcode", "drainDecoder");

			if (!inputEos) {

                int sourceTrackIndex = mExtractor.getSampleTrackIndex();

                long sourceTimestampUs = mExtractor.getSampleTime();
				

                // A negative index means the extractor has no samples left; any other non-video
                // sample is copied into a pooled QueuedSample, and continue goes straight to the
                // next sample without touching the decoder.
                if ((sourceTrackIndex != mVideoTrackIndex)&&(sourceTrackIndex>=0)) {
					QueuedSample sample = samplePool.poll();
					ByteBuffer buf =null;
					if (sample ==null){
						// New buffers get the audio track's input size; pooled ones are reused after
						// clear().
						buf = ByteBuffer.allocate(mMaxAudioInputBufferSize);
						sample = new QueuedSample(this,buf);
					}else {
						sample.clear();
						buf = sample.buffer;
					}
					
					int chunkSize=mExtractor.readSampleData(buf, 0);
					
					sample.fill(sourceTrackIndex, sourceTimestampUs, mExtractor.getSampleFlags(), chunkSize, 0);
				
					queuedSamples.add(sample);
					AppLog.verbose("RP-Transcode", "Queued in  # "+queuedSamples.size()+" a NON video sample from track "+sourceTrackIndex + " at: " +sample.info.presentationTimeUs + " the actual size "+chunkSize);
					// non-video samples are queued while reading the video samples
					mExtractor.advance();
					addBytes(chunkSize);
					continue;
				}
				
				// If no input buffer frees up within the timeout, the extractor is not advanced,
				// so the same sample is tried again on the next pass.
				int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_MICROSECONDS);
				if (inputBufIndex >= 0) {
					ByteBuffer inputBuf = mDecoderInputBuffers[inputBufIndex];
					// fill inputBuf as desired

					if ((sourceTrackIndex < 0)
							|| isCancelled()) {
						//empty buffer to END the stream 
						decoder.queueInputBuffer(inputBufIndex, 0, 0, 0,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						// Queued once, when samples run out or the run is cancelled; the local and
						// field flags then stop further input.
						retValue |= inputEosFlag;
						inputEos = true;
						mInputEos = true;
						AppLog.debug("RP-Transcode", "sent input EOS");
					}else{
						//Real input sample:
						int chunkSize = mExtractor.readSampleData(inputBuf, 0);
						decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, sourceTimestampUs, 0);
						AppLog.verbose("RP-Transcode", "submitted frame " + frameCount
								+ " to dec, size=" + chunkSize);
						addBytes(chunkSize);
					}
					frameCount++;
					mExtractor.advance();
				} else {
					AppLog.verbose("RP-Transcode", "input buffer not available");
				}
			}
			
			if (!retrievedAll) {
				
				// Output is polled on every pass, even when no input was queued.
				int decoderStatus = decoder.dequeueOutputBuffer(info,
						TIMEOUT_MICROSECONDS);
				if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet
					AppLog.debug("RP-Transcode", "no output from decoder available");
				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// not important for us, since we're using the "surface" decoder output
					AppLog.debug("RP-Transcode", "decoder output buffers changed");
				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// this happens before the first frame is returned
					MediaFormat dif = decoder.getOutputFormat();
					AppLog.debug("RP-Transcode", "decoder output format changed: " + dif);
				} else if (decoderStatus >= 0) {
					AppLog.debug("RP-Transcode", "surface decoder given buffer "
							+ decoderStatus + " (size=" + info.size + ")");

					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						AppLog.debug("RP-Transcode", "output EOS");
						// The EOS buffer is still released below, and it is rendered if it carries
						// data.
						retValue |= outputEosFlag;
						retrievedAll = true;
					}

					// store data on surface
					boolean doRender = (info.size != 0);
					AppLog.debug("RP-Transcode", "Releasing Texture to the OS.");
					// Rendering sends the frame to the SurfaceTexture, which triggers
					// onFrameAvailable and wakes awaitFrame.
					decoder.releaseOutputBuffer(decoderStatus, doRender);
					
					if (doRender) {
						// Blocks up to 2.5 s for the frame, latches it and draws it. The time is
						// passed in microseconds and scaled to nanoseconds (33366 µs becomes
						// 33366000 ns) before transcode() swaps buffers.
						mEncoderSurface.awaitFrame();
						mEncoderSurface.renderTexture(false);
						AppLog.debug("RP-Transcode", "Texture drawn.");
						mEncoderSurface.setPresentationTime(info.presentationTimeUs);
						
						// Returns after each rendered frame, so a call hands over at most one
						// frame; outputEosFlag may come with it.
						return retValue | frameReadyFlag; // FRAME READY
					}
				}
				
			}
		}

		// Reached only after output EOS on an empty buffer, so no frame is ready.
		return retValue;
	}
}
