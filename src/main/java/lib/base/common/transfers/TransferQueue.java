package lib.base.common.transfers;

import android.content.Context;
import android.content.SharedPreferences;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.transfermanager.transfer.TransferRecords;
import com.altarel.IMP.ui.application.App;
import com.altarel.util.Logger;

import lib.base.common.transfers.store.records.TransferRecord;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of the newer transfers: it starts queued transfers (priority order, then queue order)
 * while free slots remain, takes finished ones out, and keeps the unfinished ones in the app's
 * preferences so a restarted app gets them back (restoreState).
 */
public class TransferQueue
{
	private static final String PREFS = "transfer_queue";
	private static final String KEY = "transfers";
	private static final int MAX_ACTIVE = 2;

	private static TransferQueue instance;

	private final ArrayList<Transfer> queue = new ArrayList<Transfer>();
	private final ArrayList<Transfer> active = new ArrayList<Transfer>();
	private boolean paused;
	private int batchDepth;

	public static synchronized TransferQueue getInstance()
	{
		if (instance == null)
		{
			instance = new TransferQueue();
		}
		return instance;
	}

	/** Forgets the queue held in memory (the saved copy stays), as a process end does. */
	public static synchronized void releaseInstance()
	{
		instance = null;
	}

	public void enqueue(Transfer transfer)
	{
		synchronized (this)
		{
			if (!queue.contains(transfer))
			{
				if (transfer.getPriority() < 2)
				{
					int index = 0;
					while (index < queue.size() && queue.get(index).getPriority() < 2)
					{
						index++;
					}
					queue.add(index, transfer);
				}
				else
				{
					queue.add(transfer);
				}
			}
		}
		transfer.markPending();
		saveState();
		schedule();
	}

	public void requeue(Transfer transfer, boolean reorder)
	{
		synchronized (this)
		{
			active.remove(transfer);
			if (reorder)
			{
				queue.remove(transfer);
			}
			if (!queue.contains(transfer))
			{
				queue.add(transfer);
			}
		}
		saveState();
		schedule();
	}

	public void dequeue(Transfer transfer)
	{
		synchronized (this)
		{
			queue.remove(transfer);
			active.remove(transfer);
		}
		saveState();
		schedule();
	}

	public void releaseSlot(Transfer transfer)
	{
		boolean released;
		synchronized (this)
		{
			released = active.remove(transfer);
		}
		if (released)
		{
			synchronized (this)
			{
				if (transfer.getState() == 2 || transfer.getState() == 4)
				{
					queue.remove(transfer);
				}
			}
			saveState();
			schedule();
		}
	}

	/** Starts queued, inactive transfers until the slots are full, unless paused or in a batch. */
	public void schedule()
	{
		while (true)
		{
			Transfer next = null;
			synchronized (this)
			{
				if (paused || batchDepth > 0 || active.size() >= MAX_ACTIVE)
				{
					return;
				}
				for (Transfer t : queue)
				{
					if (!active.contains(t) && !t.isActive())
					{
						next = t;
						break;
					}
				}
				if (next == null)
				{
					return;
				}
				active.add(next);
			}
			if (next.isRestored() || next.getBytesTransferred() > 0)
			{
				next.resumeTransfer();
			}
			else
			{
				next.start();
			}
		}
	}

	public synchronized List<Transfer> getTransfers()
	{
		return new ArrayList<Transfer>(queue);
	}

	public synchronized List<Transfer> getTransfers(List<Device> devices)
	{
		ArrayList<Transfer> result = new ArrayList<Transfer>();
		for (Transfer t : queue)
		{
			for (Device d : devices)
			{
				if (d != null && (d.getDeviceId().equals(t.getLocalDeviceName()) || d.getDeviceId().equals(t.getDeviceId())))
				{
					result.add(t);
					break;
				}
			}
		}
		return result;
	}

	/** The queued transfers of an item: the same object, or the same persistent id. */
	public synchronized List<Transfer> getTransfers(MediaEntity entity)
	{
		ArrayList<Transfer> result = new ArrayList<Transfer>();
		for (Transfer t : queue)
		{
			MediaItem item = t.getMediaItem();
			if (item == entity || (item != null && entity != null && item.getPersistentId() != null
					&& item.getPersistentId().equals(entity.getPersistentId())))
			{
				result.add(t);
			}
		}
		return result;
	}

	public Transfer getTransfer(MediaItem item)
	{
		List<Transfer> transfers = getTransfers(item);
		return transfers.isEmpty() ? null : transfers.get(0);
	}

	public synchronized boolean hasPending()
	{
		for (Transfer t : queue)
		{
			if (!t.isFailed() && t.getState() != 4)
			{
				return true;
			}
		}
		return false;
	}

	public void pauseAll()
	{
		List<Transfer> running;
		synchronized (this)
		{
			paused = true;
			running = new ArrayList<Transfer>(active);
		}
		for (Transfer t : running)
		{
			t.suspendQueued(false);
		}
		// suspendQueued's requeue puts the transfers back without restarting them while paused.
	}

	public void resumeAll()
	{
		synchronized (this)
		{
			paused = false;
		}
		schedule();
	}

	public synchronized boolean isPaused()
	{
		return paused;
	}

	public void cancelAll()
	{
		for (Transfer t : getTransfers())
		{
			t.cancel();
		}
	}

	public synchronized void beginBatch()
	{
		batchDepth++;
	}

	public void endBatch()
	{
		synchronized (this)
		{
			if (batchDepth > 0)
			{
				batchDepth--;
			}
		}
		saveState();
		schedule();
	}

	private static SharedPreferences prefs()
	{
		return App.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Keeps every unfinished transfer, running ones as paused so a restart resumes them. */
	public void saveState()
	{
		JSONArray list = new JSONArray();
		for (Transfer t : getTransfers())
		{
			if (t.getState() != 4 && !t.isFailed())
			{
				list.put(TransferRecords.record(t).toJson());
			}
		}
		prefs().edit().putString(KEY, list.toString()).apply();
	}

	/**
	 * Rebuilds the saved transfers whose items the library still holds and queues them again; they
	 * continue from where they stopped.
	 */
	public int restoreState()
	{
		int count = 0;
		if (!getTransfers().isEmpty())
		{
			return 0; // the queue in memory is the live one
		}
		try
		{
			JSONArray list = new JSONArray(prefs().getString(KEY, "[]"));
			for (int i = 0; i < list.length(); i++)
			{
				TransferRecord record = new TransferRecord(list.getJSONObject(i));
				MediaEntity entity = MediaLibrary.getInstance().findEntity(record.getItemUrl());
				if (!(entity instanceof MediaItem))
				{
					continue;
				}
				Transfer transfer = Transfer.restore(record, (MediaItem) entity);
				if (transfer != null)
				{
					TransferRecords.restoreExtra(transfer, record);
					synchronized (this)
					{
						queue.add(transfer);
					}
					count++;
				}
			}
		}
		catch (Exception e)
		{
			Logger.error("RP-Transfer", "restoring transfers: " + e.getMessage());
		}
		schedule();
		return count;
	}
}
