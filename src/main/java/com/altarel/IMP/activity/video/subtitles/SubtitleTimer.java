/*
 * Parses a subtitle file with the parser chosen by its extension once its text encoding is
 * detected, then polls the media player on a Handler every 100 ms and passes the caption covering
 * the current position to a listener. start() begins polling and stop() clears the flag so the
 * loop does not reschedule. A failed parse is only logged, leaving decodedSubtitles null so ticks
 * report nothing.
 */
package com.altarel.IMP.activity.video.subtitles;

import android.media.MediaPlayer;
import android.nfc.FormatException;
import android.os.Handler;

import com.altarel.IMP.activity.video.subtitles.encoding.EncodingReader;
import com.altarel.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class SubtitleTimer
{
	public interface OnCustomTimedTextListener
	{
		void onTimedText(String text);
	}

	private static final long SUBTITLE_DISPLAY_CHECK = 100;

	private OnCustomTimedTextListener textListener;

	private MediaPlayer mMediaPlayer;

	private TimedTextObject decodedSubtitles;

	private Handler subtitleDisplayHandler = new Handler();

	private boolean showing = false;

	public SubtitleTimer(MediaPlayer mp, final File subtitlesFile, OnCustomTimedTextListener listener)
			throws FormatException, IOException
	{
		mMediaPlayer = mp;
		textListener = listener;

		final TimedTextParser parser = SubtitleUtil.getSubtitlesParser(subtitlesFile);

		// An extension with no matching parser is reported as FormatException before the file is
		// read.
		if (parser == null)
			throw new FormatException();

		EncodingReader encodingReader = new EncodingReader();
		// The parsed captions exist only once this callback assigns decodedSubtitles; until then
		// each tick skips the lookup.
		encodingReader.readEncoding(subtitlesFile, new EncodingReader.OnEncodingDetectedListener() {
			@Override
			public void onEncodingDetected(String encoding)
			{
				try {
					decodedSubtitles = parser.parseFile(subtitlesFile, encoding);
				} catch (Exception e) {
					Logger.error("RP-VideoPlayer", "Decoding subtitles failed", e);
				}
			}
		});
	}

	/**
	 * Display all matching subtitles for the current time
	 */
	private Runnable subtitle = new Runnable() {
		@Override
		public void run()
		{
			try {
				if (decodedSubtitles != null && showing && mMediaPlayer.isPlaying()) {
					int millis = mMediaPlayer.getCurrentPosition();
					Collection<Caption> values = decodedSubtitles.captions.values();
					Iterator<Caption> it = values.iterator();

					// Captions are scanned in map order; the first whose inclusive start–end range
					// holds the position is sent and ends the scan, while each earlier caption
					// already ended sends null. At 5000 ms with 1000–2000 and 4000–6000, null is
					// sent, then the second text.
					while (it.hasNext()) {
						Caption caption = it.next();
						if (millis >= caption.start.getMilliseconds() && millis <= caption.end.getMilliseconds()) {
							textListener.onTimedText(caption.content);
							break;
						} else if (millis > caption.end.getMilliseconds()) {
							textListener.onTimedText(null);
						}
					}
				}

				// Rescheduling only while showing lets stop() end the loop after at most one
				// further tick.
				if (showing) {
					subtitleDisplayHandler.postDelayed(this, SUBTITLE_DISPLAY_CHECK);

				}

			} catch (Exception e) {
				Logger.error("RP-VideoPlayer", e.getMessage(), e);
			}
		}
	};

	public void start()
	{
		showing = true;
		subtitleDisplayHandler.postDelayed(subtitle, SUBTITLE_DISPLAY_CHECK);
	}

	public void stop()
	{
		showing = false;
	}

}
