/*
 * Wraps the shared PeopleClient so that each SDK call either runs directly on the caller's thread
 * or is queued on the given executor, with its outcome sent to a CoViCallback. A closed flag, set
 * by shutdown, makes every later call fail with a CoViException. Asynchronous calls check that
 * flag when the task runs, not when it is queued.
 */
package com.altarel.IMP.covi.network;

import android.graphics.Bitmap;

import covi.sdk.client.people.PeopleClient;
import covi.sdk.client.people.model.FaceDetectionResult;
import covi.sdk.client.people.model.MergeRequest;
import covi.sdk.client.people.model.PeopleResponse;
import covi.sdk.client.people.model.PersonInfo;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * The app's side of the people and vision SDK: the calls CoViManager and the detector make, run
 * on the executor it is given when they are asynchronous, with the answer through a CoViCallback.
 */
public class CoViService
{
	private final Executor executor;
	private final PeopleClient client = PeopleClient.getInstance();
	/**
	 * Volatile so that a shutdown on one thread is seen by the executor threads without locking;
	 * nothing clears it again.
	 */
	private volatile boolean closed;

	public CoViService(Executor executor)
	{
		this.executor = executor;
	}

	/**
	 * Queued work checks the closed flag first, so a shutdown between queueing and running reports
	 * onError instead of calling the client. A null callback simply discards the outcome.
	 */
	private <T> void run(final Call<T> call, final CoViCallback<T> callback)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				T result;
				try
				{
					check();
					result = call.run();
				}
				catch (CoViException e)
				{
					if (callback != null)
					{
						callback.onError(e);
					}
					return;
				}
				// onSuccess is called outside the try, so a CoViException thrown by the callback
				// itself is not turned into an onError for the same call.
				if (callback != null)
				{
					callback.onSuccess(result);
				}
			}
		});
	}

	private interface Call<T>
	{
		T run();
	}

	private void check()
	{
		if (closed)
		{
			throw new CoViException("CoVi service is shut down");
		}
	}

	/**
	 * Runs on the caller's thread and throws the CoViException directly instead of using a
	 * callback.
	 */
	public FaceDetectionResult detectFaces(Bitmap bitmap)
	{
		check();
		return client.detectFaces(bitmap);
	}

	public void detectFaces(final Bitmap bitmap, CoViCallback<FaceDetectionResult> callback)
	{
		run(new Call<FaceDetectionResult>()
		{
			@Override
			public FaceDetectionResult run()
			{
				return client.detectFaces(bitmap);
			}
		}, callback);
	}

	/** Files the faces found in an item with the people service; returns the people that were added. */
	public List<PersonInfo> addFaces(String itemId, FaceDetectionResult result)
	{
		check();
		return client.addFaces(itemId, result);
	}

	public PeopleResponse getAllPeople()
	{
		check();
		return client.getAllPeople();
	}

	public void getAllPeopleAsync(CoViCallback<PeopleResponse> callback)
	{
		run(new Call<PeopleResponse>()
		{
			@Override
			public PeopleResponse run()
			{
				return client.getAllPeople();
			}
		}, callback);
	}

	public void updatePerson(final PersonInfo person, CoViCallback<Void> callback)
	{
		run(new Call<Void>()
		{
			@Override
			public Void run()
			{
				// The client reports an unknown person with false; this becomes a 404
				// CoViException, so the callback hears onError.
				if (!client.updatePerson(person))
				{
					throw new CoViException("No such person: " + person.getId(), 404);
				}
				return null;
			}
		}, callback);
	}

	public void mergePeople(final MergeRequest request, CoViCallback<Void> callback)
	{
		run(new Call<Void>()
		{
			@Override
			public Void run()
			{
				// A refused merge becomes a 400 CoViException naming both ids, so the callback
				// hears onError.
				if (!client.merge(request))
				{
					throw new CoViException("Cannot merge " + request.getSourceId() + " into " + request.getDestinationId(), 400);
				}
				return null;
			}
		}, callback);
	}

	public void setTosAccepted(String accountId, boolean accepted)
	{
		check();
		client.setTosAccepted(accountId, accepted);
	}

	/**
	 * Only sets the flag: tasks already past check() still finish, and the executor itself is left
	 * running.
	 */
	public void shutdown()
	{
		closed = true;
	}
}
