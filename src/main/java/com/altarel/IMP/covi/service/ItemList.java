package com.altarel.IMP.covi.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The library items (persistent ids) a detection run works through, in order.
 */
public class ItemList
{
	private final List<String> ids;
	private int next;

	public ItemList(List<String> ids)
	{
		this.ids = new ArrayList<String>(ids);
	}

	public synchronized boolean hasNext()
	{
		return next < ids.size();
	}

	public synchronized String next()
	{
		return ids.get(next++);
	}

	public int size()
	{
		return ids.size();
	}
}
