/*
 * A share-to event with share type 1, assigned after the base constructor runs in both
 * constructors.
 */
package com.altarel.IMP.medialibrary;

import java.util.Map;

public class ShareItemToEvent extends ShareToEvent
{
	public ShareItemToEvent()
	{
		setShareType(1);
	}

	//--------------------------------------------------------------------------------------------
	public ShareItemToEvent(Map<PropertyKey, Object> properties, boolean ignored)
	{
		super(properties, ignored);

		setShareType(1);
	}
}
