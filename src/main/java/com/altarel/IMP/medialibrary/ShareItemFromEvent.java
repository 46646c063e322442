/*
 * A share-from event with share type 1, set after the base constructor in both constructors.
 */
package com.altarel.IMP.medialibrary;

import java.util.Map;

public class ShareItemFromEvent extends ShareFromEvent
{
	public ShareItemFromEvent()
	{
		setShareType(1);
	}

	//--------------------------------------------------------------------------------------------
	public ShareItemFromEvent(Map<PropertyKey, Object> properties, boolean ignored)
	{
		super(properties, ignored);

		setShareType(1);
	}
}
