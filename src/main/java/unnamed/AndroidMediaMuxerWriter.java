/*
 * Adapts the platform MediaMuxer to the Muxer base type so that transcoded samples are written
 * into an MPEG-4 file. Instances come only from the static create method. Its constructor opens
 * the muxer on the output path or fails with a not-supported TranscodeException. Callers add
 * tracks, call start, write samples, then stop and release; each call is forwarded to the single
 * muxer field.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class AndroidMediaMuxerWriter extends Muxer
{

	private MediaMuxer	muxer;

	/**
	 * Only the non-progressive MP4 format is accepted. Any other format, and an IOException while
	 * opening the output file, both surface as the same not-supported failure.
	 */
	@SuppressLint("NewApi")
	private	AndroidMediaMuxerWriter(String inputFilename, String outputFilename, OutputFormat format,
			Context ctx) throws TranscodeException
	{
		super(inputFilename, outputFilename, format, ctx);

		AppLog.debug("RP-Transcode", "new AndroidMediaMuxer");

		try
		{
			if (format == OutputFormat.FORMAT_MP4_NON_PROGRESSIVE)
			{
				muxer = new MediaMuxer(outputFilename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			} else
			{
				throw new TranscodeException(TranscodeState.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, "this devices does not support this output format");
			}
		} catch (IOException e)
		{
			throw new TranscodeException(TranscodeState.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, "this devices does not support this output format");
		}

	}
	
	public static Muxer create(String inputFilename, String outputFilename, OutputFormat format,
			Context ctx) throws TranscodeException
	{
		return new AndroidMediaMuxerWriter(inputFilename, outputFilename, format, ctx);
	}

	
	@Override
	 int addTrack(MediaFormat format)
	{
		return muxer.addTrack(format);
	}

	@Override
	 void start()
	{
		// Rotation stays 0 when the metadata is missing or not an integer. Only 0, 90, 180 or 270
		// become the orientation hint, which MediaMuxer requires before start.
		int rotation = 0;

		try
		{
			String rotateString = getRotationMetadata();
			if(rotateString != null)
				rotation = Integer.parseInt(rotateString);
		} catch (Exception e)
		{
			AppLog.error("RP-Transcode", "GetRotateMetadata error");
		}

		if(rotation == 0 || rotation == 90 || rotation == 180 || rotation ==270)
			muxer.setOrientationHint(rotation);
		muxer.start();
	}

	@Override
	 void writeSample(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo)
	{
		muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
	}

	@Override
	 void stop()
	{
		muxer.stop();
	}

	@Override 
	 void release()
	{
		muxer.release();
	}
}
