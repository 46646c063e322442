package com.altarel.IMP.covi.service;

import com.altarel.IMP.covi.network.CoViCallback;
import com.altarel.IMP.covi.network.CoViException;
import com.altarel.IMP.medialibrary.Person;

/**
 * After the people service took a person's tags (favourites synced): the person is saved in the
 * library, then the caller is told.
 */
public class ReconcileCallback implements CoViCallback<Void>
{
	private final CoViManager manager;
	private final Person person;
	private final CoViCallback callback;

	public ReconcileCallback(CoViManager manager, Person person, CoViCallback callback)
	{
		this.manager = manager;
		this.person = person;
		this.callback = callback;
	}

	@Override
	public void onSuccess(Void result)
	{
		manager.reconcilePerson(person, callback);
	}

	@Override
	public void onError(CoViException exception)
	{
		if (callback != null)
		{
			callback.onError(exception);
		}
	}
}
