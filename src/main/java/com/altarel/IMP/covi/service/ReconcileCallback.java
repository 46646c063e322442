package com.altarel.IMP.covi.service;

import com.altarel.IMP.covi.network.CoViCallback;
import com.altarel.IMP.medialibrary.Person;

/**
 * After the people service took a person's tags (favourites synced): as after a favourite tag,
 * the person is saved in the library, then the caller is told.
 */
public class ReconcileCallback extends FavoriteCallback
{
	public ReconcileCallback(CoViManager manager, Person person, CoViCallback callback)
	{
		super(manager, person, callback);
	}
}
