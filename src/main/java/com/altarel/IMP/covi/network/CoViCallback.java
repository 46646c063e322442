package com.altarel.IMP.covi.network;

/**
 * The answer of one CoViService call: onSuccess with its result, or onError.
 */
public interface CoViCallback<T>
{
	void onSuccess(T result);

	void onError(CoViException exception);
}
