/*
 * Holds a subtitle file with its language code, display title and whether it was matched
 * automatically to a video. Equality and hashing rest on an id built from the language and the
 * normalized absolute path, so the title and match flag never affect identity. Sorting puts
 * auto-matched subtitles first, ordered by title, then the rest ordered by file.
 */
package com.altarel.IMP.activity.video.subtitles;

import com.altarel.util.FilePathUtil;

import java.io.File;

/**
 * A subtitle file together with its language, display title and auto-match state.
 */
public class Subtitle implements Comparable<Subtitle>
{
	private File mFile;

	private String mTitle;

	private String mLang;

	private boolean mAutoMatched;

	public Subtitle(File file, String lang)
	{
		mFile = file;
		mLang = lang;
	}

	public Subtitle(File file, String lang, boolean autoMatched)
	{
		mFile = file;
		mLang = lang;
		mAutoMatched = autoMatched;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;

		if (other == null)
			return false;

		if (Subtitle.class != other.getClass())
			return false;

		Subtitle subtitles = (Subtitle)other;

		// Two objects for the same file and language are equal even if their titles or auto-match
		// flags differ.
		return getId().equals(subtitles.getId());
	}

	public File getFile()
	{
		return mFile;
	}

	public String getId()
	{
		String absolutePath = FilePathUtil.normalizePath(getFile().getAbsolutePath());

		// Everything up to and including the first colon is dropped; with no colon, indexOf gives
		// -1 and the whole path is kept, so lang "en" and "/v/a.srt" give "en-/v/a.srt". A null
		// language yields the prefix "null-".
		return getLang() + "-" + absolutePath.substring(absolutePath.indexOf(':') + 1);
	}

	public String getLang()
	{
		return mLang;
	}

	public String getTitle()
	{
		return mTitle;
	}

	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}

	public boolean isAutoMatched()
	{
		return mAutoMatched;
	}

	public void setIsAutoMatched(boolean autoMatched)
	{
		mAutoMatched = autoMatched;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	@Override
	public int compareTo(Subtitle another)
	{
		// When both are auto-matched their titles are compared, so setTitle must have been called
		// on both first.
		if (mAutoMatched && !another.isAutoMatched())
			return -1;
		else if (!mAutoMatched && another.isAutoMatched())
			return 1;
		else if (mAutoMatched && another.isAutoMatched())
			return mTitle.compareTo(another.getTitle());
		else
			return mFile.compareTo(another.getFile());
	}
}
