/*
 * Plain holder of text metadata fields for one media file.
 */
package com.zaldevel.ndkplayer;

public class HelixMetaInfo {
	public	String	sTitle;
	public	String	sArtist;
	public	String	sAlbum;
	public	String	sAuthor;
	public	String	sYear;
	public	String	sGenre;
	public	String	sDuration;
}
