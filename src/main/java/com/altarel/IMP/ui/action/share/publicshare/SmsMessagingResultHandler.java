/*
 * Aggregates per-recipient SMS send results for each message uid and shows one summary
 * notification once every registered recipient of a uid has a result. Recipients are registered
 * with addPendingRecipients. Each recordSuccess or recordFailure then moves one recipient from the
 * pending set to the success or failure set. When pending is empty, reportResult picks full
 * success, partial success or failure, and clearRequest drops all three entries for that uid. The
 * state lives in a lazily created singleton.
 */
package com.altarel.IMP.ui.action.share.publicshare;

import android.content.res.Resources;
import android.util.SparseArray;

import com.altarel.IMP.ui.application.App;
import com.altarel.util.NotificationCenter;
import com.altarel.RealPlayerCloud.R;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SmsMessagingResultHandler
{
	public enum ResultTypeToReport
	{
		FULL_SUCCESS,
		PARTIAL_SUCCESS,
		FAILURE
	}
	
	private static SmsMessagingResultHandler instance;
	private static int requestCounter = 0;
	
	private SparseArray<Set<String>> pendingRecipients;
	private SparseArray<Set<String>> successRecipients;
	private SparseArray<Set<String>> failureRecipients;
	
	private SmsMessagingResultHandler()
	{
		pendingRecipients = new SparseArray<Set<String>>();
		successRecipients = new SparseArray<Set<String>>();
		failureRecipients = new SparseArray<Set<String>>();
	}
	
	public static SmsMessagingResultHandler getInstance()
	{
		if (instance == null)
		{
			instance = new SmsMessagingResultHandler();
		}
		
		return instance;
	}
	
	public void clearRequest(int uid)
	{
		if (hasKey(pendingRecipients, uid))
		{
			pendingRecipients.remove(uid);
		}
		
		if (hasKey(successRecipients, uid))
		{
			successRecipients.remove(uid);
		}
		
		if (hasKey(failureRecipients, uid))
		{
			failureRecipients.remove(uid);
		}
	}
	
	/**
	 * Registers the recipients of a send as pending for its uid, before the messages go out.
	 */
	public void addPendingRecipients(int uid, Collection<String> recipients)
	{
		// A new set is built from the collection, so duplicate recipients collapse to one entry.
		// Registering an existing uid replaces its pending set.
		pendingRecipients.put(uid, new HashSet<String>(recipients));
	}
	
	public boolean hasPending(int uid)
	{
		return pendingRecipients.get(uid) != null;
	}
	
	public void recordSuccess(int uid, String recipient)
	{
		// Results for unknown uids, or for recipients no longer pending (such as a second result
		// for the same recipient), change nothing; the completion check still runs.
		if (containsPending(uid, recipient))
		{
			addToArray(successRecipients, uid, recipient);
			removeFromArray(pendingRecipients, uid, recipient);
		}
		
		// Example: pending {A,B}. Success for A leaves {B}, and failure for B empties it, so a
		// partial-success notice shows and the uid is cleared.
		if (isComplete(uid))
		{
			reportResult(uid);
			clearRequest(uid);
		}
	}
	
	public void recordFailure(int uid, String recipient)
	{
		if (containsPending(uid, recipient))
		{
			addToArray(failureRecipients, uid, recipient);
			removeFromArray(pendingRecipients, uid, recipient);
		}
		
		if (isComplete(uid))
		{
			reportResult(uid);
			clearRequest(uid);
		}
	}
	
	private void addToArray(SparseArray<Set<String>> array, int key, String recipient)
	{
		if (!hasKey(array, key))
		{
			Set<String> newSet = new HashSet<String>();
			newSet.add(recipient);
			array.put(key, newSet);
		}
		else
		{
			Set<String> set = array.get(key);
			set.add(recipient);
		}
	}
	
	private boolean containsPending(int uid, String recipient)
	{
		return hasPending(uid) ? pendingRecipients.get(uid).contains(recipient) : false;
	}
	
	private void removeFromArray(SparseArray<Set<String>> array, int key, String recipient)
	{
		if (hasKey(array, key))
		{
			Set<String> set = array.get(key);
			if (set.contains(recipient))
			{
				set.remove(recipient);
			}
		}
	}
	
	/**
	 * If neither set exists, as for a uid registered with no recipients, it reports FAILURE.
	 */
	private void reportResult(int uid)
	{
		boolean hasSuccess = hasKey(successRecipients, uid);
		boolean hasFailure = hasKey(failureRecipients, uid);
		
		if (hasSuccess && hasFailure)
		{
			showNotification(ResultTypeToReport.PARTIAL_SUCCESS);
		}
		else if (hasSuccess)
		{
			showNotification(ResultTypeToReport.FULL_SUCCESS);
		}
		else
		{
			showNotification(ResultTypeToReport.FAILURE);
		}
	}
	
	private boolean isComplete(int uid)
	{
		// A uid that was never registered, or was already cleared, is not complete, so a late
		// result does not report twice.
		return hasKey(pendingRecipients, uid) && pendingRecipients.get(uid).size() == 0;
	}
	
	private void showNotification(ResultTypeToReport result)
	{
		String message = "";
		
		Resources resources = App.getInstance().getResources();
		switch (result)
		{
			case FULL_SUCCESS:
				message = resources.getString(R.string.sms_notification_full_success);
				break;
			
			case PARTIAL_SUCCESS:
				message = resources.getString(R.string.sms_notification_partial_success);
				break;
			
			case FAILURE:
				message = resources.getString(R.string.sms_notification_failure);
				break;
			
			default:
				break;
		}
		
		NotificationCenter.getInstance().showMessage(message);
	}
	
	private boolean hasKey(SparseArray<Set<String>> array, int key)
	{
		return array.get(key) != null;
	}
}
