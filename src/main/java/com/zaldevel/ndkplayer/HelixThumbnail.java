package com.zaldevel.ndkplayer;

/**
 * Pixel data returned by the native GetThumbnail. Buffer holds Width*Height ARGB_8888 ints row by
 * row.
 */
public class HelixThumbnail {
	public int[] Buffer;
	public int Width;
	public int Height;
	public int Size;
	
	
}
