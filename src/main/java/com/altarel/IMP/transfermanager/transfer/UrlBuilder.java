/*
 * Builds a URL string step by step: raw text and slash-joined path segments go into one buffer,
 * then query parameters are appended, and build wraps the final text in a URL. Every method
 * returns the same builder, so calls chain.
 */
package com.altarel.IMP.transfermanager.transfer;

import com.altarel.util.URL;

public class UrlBuilder
{
	private StringBuilder buff;
	
	/**
	 * Count of parameters added so far; the first one gets '?' and later ones '&'. A '?' already
	 * present in the constructor text or in appendRaw content is not counted.
	 */
	private int param;
	public UrlBuilder()
	{
		buff = new StringBuilder();
	}

	public UrlBuilder(String tail)
	{
		buff = new StringBuilder(tail);
	}
	
	public UrlBuilder appendRaw(String content)
	{
		buff.append(content);
		return this;
	}
	
	/**
	 * Appends a path segment, joined to what is already there by exactly one '/'.
	 */
	public UrlBuilder appendPath(String path)
	{
		// Example: "a/" plus "/b" drops one slash, "a" plus "b" inserts one, and on an empty
		// buffer the path is appended unchanged.
		boolean slashEnd = buff.length() > 0 && buff.charAt(buff.length() - 1) == '/';
		boolean slashStart = path.startsWith("/");
		if (slashEnd && slashStart)
		{
			buff.append(path, 1, path.length());
		}
		else
		{
			if (!slashEnd && !slashStart && buff.length() > 0)
			{
				buff.append('/');
			}
			buff.append(path);
		}
		return this;
	}

	public UrlBuilder addParameter(String key, String val)
	{
		return addStringParam(key, val);
	}

	public UrlBuilder addLongParam(String key, long val)
	{
		int ch = '?';
		if (param > 0)
		{
			ch = '&';
		}
		param++;
		buff.append((char)ch).append(key).append('=').append(val);
		return this;
	}
	
	public UrlBuilder addStringParam(String key, String val)
	{
		int ch = '?';
		if (param > 0)
		{
			ch = '&';
		}
		param++;
		buff.append((char)ch).append(key).append('=').append(val);
		return this;
	}
	
	public UrlBuilder addBooleanParam(String key, boolean val)
	{
		int ch = '?';
		if (param > 0)
		{
			ch = '&';
		}
		param++;
		buff.append((char)ch).append(key).append('=').append(val);
		return this;
	}
	
	public URL build()
	{
		return new URL(buff.toString());
	}
	
	public String toString()
	{
		return buff.toString();
	}
}
