package com.altarel.IMP.covi.service;

import com.altarel.IMP.covi.network.CoViCallback;
import com.altarel.IMP.covi.network.CoViException;
import com.altarel.IMP.medialibrary.Person;

/**
 * After the people service took a person's favourite tag: the person is saved in the
 * library, then the caller is told.
 */
public class FavoriteCallback implements CoViCallback<Void>
{
	private final CoViManager manager;
	private final Person person;
	private final CoViCallback callback;

	public FavoriteCallback(CoViManager manager, Person person, CoViCallback callback)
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
