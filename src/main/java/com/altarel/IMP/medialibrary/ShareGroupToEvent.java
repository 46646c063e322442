/*
 * The share-to counterpart of ShareGroupFromEvent, with share type 2 set after the base
 * constructor. The flag named ignored is passed to the base as its filter flag.
 */
package com.altarel.IMP.medialibrary;

import java.util.Map;

public class ShareGroupToEvent extends ShareToEvent
{
    //--------------------------------------------------------------------------------------------
	public ShareGroupToEvent()
	{
		setShareType(2);
	}

	//--------------------------------------------------------------------------------------------
	public ShareGroupToEvent(Map<PropertyKey, Object> properties, boolean ignored)
	{
		super(properties, ignored);

		setShareType(2);
	}
}
