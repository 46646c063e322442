/*
 * Maps a file-name extension, compared without regard to case, to a subtitle format constant,
 * giving UNKNOWN for anything not listed.
 */
package com.altarel.IMP.activity.video.subtitles;

import java.io.File;

/**
 * Subtitle formats supported  by the video player.
 */
public enum SubtitleFormat
{
	SRT,
	VTT,
	SUB,
	ASS,
	SSA,
	SCC,
	STL,
	TTML,
	SMI,
	UNKNOWN;

	public static SubtitleFormat fromExtension(String extension)
	{
		if ("srt".equalsIgnoreCase(extension))
			return SRT;
		else if ("vtt".equalsIgnoreCase(extension))
			return VTT;
		else if ("sub".equalsIgnoreCase(extension))
			return SUB;
		else if ("ass".equalsIgnoreCase(extension))
			return ASS;
		else if ("ssa".equalsIgnoreCase(extension))
			return SSA;
		else if ("scc".equalsIgnoreCase(extension))
			return SCC;
		else if ("stl".equalsIgnoreCase(extension))
			return STL;
		else if ("ttml".equalsIgnoreCase(extension))
			return TTML;
		else if ("smi".equalsIgnoreCase(extension))
			return SMI;
		else
			return UNKNOWN;
	}

	public static SubtitleFormat fromFile(File file)
	{
		String name = file.getName();

		// With no dot, lastIndexOf returns -1 and the whole name is taken as the extension, so a
		// file named "srt" maps to SRT; a trailing dot gives an empty extension and UNKNOWN.
		int index = name.lastIndexOf('.');

		return fromExtension(name.substring(index + 1));
	}
}
