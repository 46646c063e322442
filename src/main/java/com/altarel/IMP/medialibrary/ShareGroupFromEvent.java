/*
 * A share-from event with share type 2, set after the base constructor in both constructors; the
 * flag named ignored is still passed on.
 */
package com.altarel.IMP.medialibrary;

import java.util.Map;

public class ShareGroupFromEvent extends ShareFromEvent
{
	public ShareGroupFromEvent()
	{
		setShareType(2);
	}

	//--------------------------------------------------------------------------------------------
	public ShareGroupFromEvent(Map<PropertyKey, Object> properties, boolean ignored)
	{
		super(properties, ignored);

		setShareType(2);
	}
}
