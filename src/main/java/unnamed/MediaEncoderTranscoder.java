/*
 * Transcoder whose drain step pulls encoded video from the MediaCodec encoder and interleaves it
 * with queued non-video samples in the muxer by presentation time. create passes every argument to
 * BaseTranscoder, which holds the shared encoder, extractor, muxer, buffer info and sample queues.
 * Each drain call handles at most one real output buffer. At end of stream it waits until the
 * encoder returns a buffer, then flushes every sample still pending.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class MediaEncoderTranscoder extends BaseTranscoder
{
	private MediaEncoderTranscoder(File inputFilename, File outputFilename, OutputFormat format, MuxerFactory muxerFactory,
			ProgressListener progressListener, Context ctx)
	{
		super( inputFilename, outputFilename, format, muxerFactory, progressListener, ctx);
	}
	
	
	public static MediaEncoderTranscoder create(File inputFilename, File outputFilename, OutputFormat format, MuxerFactory muxerFactory,
			ProgressListener progressListener, Context ctx)
	{
		MediaEncoderTranscoder transcoder = new MediaEncoderTranscoder(inputFilename, outputFilename, format, muxerFactory, progressListener, ctx);
		
		return transcoder;
	}

	// function takes care of draining video and a/v queue
	@Override
	protected int drainEncoder2(boolean endOfStream) throws Exception
	{
		// Each dequeue attempt waits up to 10 ms.
		final int TIMEOUT_USEC = 10000;
		int result = 0;

		AppLog.debug("RP-Transcode", "drainEncoder(" + endOfStream + ")");

		if (endOfStream)
		{
			AppLog.debug("RP-Transcode", "sending EOS to encoder");
			encoder.signalEndOfInputStream();
		}

		while (true)
		{
			// Without end of stream, a try-again status ends the call so the caller can feed more
			// input. With end of stream, the loop keeps spinning until the encoder hands back a
			// buffer.
			int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo,
					TIMEOUT_USEC);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
			{
				// no output available yet
				if (endOfStream)
				{
					AppLog.debug("RP-Transcode", "no output available, spinning to await EOS");
				} else
				{
					break; // out of while
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
			{
				// With the buffer-array API the cached array must be refreshed here, or later
				// indices would point at stale buffers.
				encoderOutputBuffers = encoder.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				MediaFormat newFormat = encoder.getOutputFormat();
				AppLog.debug("RP-Transcode", "encoder output format changed: " + newFormat);
				onOutputFormatChanged(newFormat, extractor.getTrackFormat(inputVideoTrack));

			} else if (encoderStatus < 0)
			{
				AppLog.warning("RP-Transcode", "unexpected result from encoder.dequeueOutputBuffer: "
						+ encoderStatus);
			} else
			{
				// normal flow - get output buffer
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null)
				{
					throw new Exception("encoderOutputBuffer " + encoderStatus
							+ " was null");
				}

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
				{
					// codec config data is not written to the muxer
					AppLog.debug("RP-Transcode", "ignoring BUFFER_FLAG_CODEC_CONFIG");
					// Zeroing the size makes the write block below skip this buffer. It is still
					// released, and its flags are still checked.
					bufferInfo.size = 0;
				}

				if (bufferInfo.size != 0)
				{
					// write encoded sample data to the muxer (video only)
					long videoPTS = bufferInfo.presentationTimeUs;
					
					if (videoSampleWritten)// until a video sample is written, don't
											// write non video samples
					{
						// write any waiting samples up to the current video PTS
						AudioVideoSample sample;
						// Queued samples are written in order while their PTS is at or before this
						// video PTS. For example, with audio queued at 0, 20000 and 40000 us and
						// video at 33000 us, the first two go out before the frame and the third
						// waits. Each written sample moves to writtenSamples.
						while (((sample = pendingSamples.peek()) != null)
								&& videoPTS >= sample.info.presentationTimeUs)
						{
							AppLog.verbose("RP-Transcode", "Writing NON video sample from track "
									+ sample.trackIndex + "at: "
									+ sample.info.presentationTimeUs);
							muxer.writeSample(sample.trackIndex, sample.data, sample.info);
							pendingSamples.poll();
							writtenSamples.add(sample);
						}

					}

					AppLog.verbose("RP-Transcode", "Writing VIDEO sample at: "
							+ videoPTS);
					muxer.writeSample(outputVideoTrack, encodedData,
							bufferInfo);
					AppLog.verbose("RP-Transcode", "sent " + bufferInfo.size
							+ " bytes to muxer");

				
					// This is set only after the first frame is written. Samples queued before
					// that frame are held until the next frame or end of stream.
					videoSampleWritten = true;
				}

				// outputFlag records that a buffer was consumed. endOfStreamFlag is added only
				// when the encoder marks its last buffer.
				result |= outputFlag;

				// The buffer is released after the write so the codec can reuse it. render is
				// false because nothing is drawn to a surface.
				encoder.releaseOutputBuffer(encoderStatus, false);

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				{
					
					result |= endOfStreamFlag;
					if (!endOfStream)
					{
						AppLog.warning("RP-Transcode", "reached end of stream unexpectedly");
					} else
					{
						AppLog.debug("RP-Transcode", "end of stream reached");
					}
				}
				break; // out of while
			}
		}

		if (!endOfStream)
			return result;

		// write out all the residual audio data
		int samplesWroteBeforeVideo = 0;
		AudioVideoSample sample;
		// At end of stream, every remaining queued sample is written regardless of its PTS.
		while (((sample = pendingSamples.poll()) != null))
		{
			AppLog.verbose("RP-Transcode", "Writing Audio video sample at the end... from track "
					+ sample.trackIndex + "at: "
					+ sample.info.presentationTimeUs);
			muxer.writeSample(sample.trackIndex, sample.data,
					sample.info);
			writtenSamples.add(sample);
			samplesWroteBeforeVideo++;

		}
		if (samplesWroteBeforeVideo > 1)
			AppLog.info("RP-Transcode", "Did write out " + samplesWroteBeforeVideo
					+ " non audio packets at the end of the stream!");

		return result;
	}
}
