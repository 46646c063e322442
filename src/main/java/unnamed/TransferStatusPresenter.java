/*
 * Keeps a TransferView in step with the transfers of one media item. Setting the item or the view
 * calls refresh, which subscribes to the "transfer.progress" and "transfer.state.change"
 * notifications while both are present. handleNotification keeps notices whose task matches the
 * item and posts TransferStateTask or TransferProgressTask to the main looper. Those call
 * handleTransferState or onTransferProgress, which fetch the item's transfers and run updateViews,
 * where one combined state code, mean progress, colour, remaining time and status text are derived
 * and pushed to the view. animationFrame persists between updates to animate the dotted status
 * text.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

public class TransferStatusPresenter implements Observer
{
	private TransferView view;
	private boolean registered;
	/**
	 * Cycles 0 to 3 across successive buildStatusText calls in state 7, so each update shows the
	 * next dot pattern.
	 */
	private int animationFrame = 0;
	
	/**
	 * Volatile because handleNotification may read it on a different thread from the posted tasks.
	 */
	private volatile MediaItem mediaItem;
	
	/**
	 * Bound to the main looper, so posted tasks run on the UI thread whichever thread delivered
	 * the notification.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Returns the average rate of the active transfers whose rate is stable.
	 * @param transfers The transfers to average over.
	 * @param rate If true use the upload rate, otherwise the download rate.
	 * @param foundOne An optional reference to be assigned true if at least one matching transfer was found.
	 * @return The average rate, or 0.0f if no transfer matched.
	 */
	private float averageProgress(List<TransferTask> transfers, boolean rate, boolean[] foundOne)
	{
		float avg = 0.0f;
		int count = 0;

		for (TransferTask task : transfers)
		{
			// With rate true the stability test is isRateStable and the value getUploadRate;
			// otherwise isSpeedStable and getDownloadRate.
			boolean stable = rate ? task.isRateStable() : task.isSpeedStable();

			if (task.isActive() && stable)
			{
				float progress = rate ? task.getUploadRate() : task.getDownloadRate();
				
				count++;
				avg += progress;
			}
		}
		
		// Example: two matching tasks at 1000 and 3000 give 2000. With no match the result is 0.0f
		// and foundOne false, so callers check the flag before trusting a zero.
		if (count > 0)
		{
			if (foundOne != null)
				foundOne[0] = true;	

			avg /= count;
		}
		else if (foundOne != null)
		{
			foundOne[0] = false;
		}
		
		return avg;
	}
	
	private int progressColor(float progress, int flags, int flags2, int transferState)
	{
		// Only transferState decides the colour; progress and both flag arguments are not read.
		// State 1 gets one ARGB constant, states 2, 3 and 5 another, and every other state, -1
		// included, the default.
		int color = 0xFF00A1FF;
		
		switch (transferState)
		{
		case 1:
			color = 0xFFFFA620;
			break;
		
		case 2:
		case 3:
		case 5:
			color = 0xFFDF7927;
			break;
		}

		return color;
	}

	private int computeTransferState(List<TransferTask> transfers, int[] flags, int[] flags2, int[] sourceFlags)
	{
		boolean allInactive = true;
		boolean pastUploading = false;
		boolean anyTransferring = false;
		int f1 = 0;
		int f2 = 0;
		int sf = 0;
		int subState = 0;
		int waitReason = 0;
		
		for (TransferTask transfer : transfers)
		{
			int state = transfer.getState();
			// waitReason and subState are overwritten on each pass, so only the last transfer's
			// values reach the decision below.
			waitReason = transfer.getWaitReason();

			float progress = transfer.getProgress();
			
			// State 7 counts as finished here; one transfer in any other state clears allInactive.
			if (state != 7)
				allInactive = false;

			// Progress is a fraction, so 0.1f means a transfer is more than ten percent done.
			if (!pastUploading && progress > 0.1f)
				pastUploading = true;

			if (state == 2)
				anyTransferring = true;

			f1 |= transfer.getFlags();
			subState = transfer.getSubstate();
			sf |= transfer.getSourceFlags();
		}
		
		if (flags != null)
			flags[0] = f1;
		
		if (flags2 != null)
			flags2[0] = f2;
		
		if (sourceFlags != null)
			sourceFlags[0] = sf;
		
		int retState;
		// Rates are consulted only when some transfer is in state 2. Example: stable download
		// rates averaging 10000, below 20480, with no stalled upload give state 1; an upload
		// average under 1.0 gives 2 first.
		if (anyTransferring)
		{
			boolean[] foundDownload = new boolean[1];
			float dnlRate = averageProgress(transfers, false, foundDownload);
			boolean slow = foundDownload[0] && dnlRate < 20480.0f;

			boolean[] foundUpload = new boolean[1];
			float updRate = averageProgress(transfers, true, foundUpload);
			boolean stalled = foundUpload[0] && updRate < 1.0f;

			// Sub-state 9 overrides the rate checks: wait reason 1 maps to 7, reason 2 to 8, any
			// other to -1, which buildStatusText has no case for and turns into null text.
			if (subState == 9)
				retState = waitReason == 1 ? 7 : (waitReason == 2 ? 8 : -1);
			else if (stalled)
				retState = 2;
			else if (slow)
				retState = 1;
			else
				retState = 0;
		}
		else
		{
			// With nothing in state 2, transfers all in state 7 give 5 if one passed ten percent
			// and 6 otherwise, while any other mix gives 2; an empty list lands on 6.
			retState = allInactive
					? (pastUploading ? 5 : 6)
					: 2;
		}

		return retState;
	}

	/**
	 * Takes the largest getKind() value among speed-stable tasks, which formatRemainingTime reads
	 * as seconds; stable[0] becomes true when at least one task is speed-stable, not only when
	 * every task is.
	 */
	private int maxRemainingTime(List<TransferTask> transfers, boolean[] stable)
	{
		boolean allStable = false;
		int maxRemainingTime = 0;
		
		// Finds the maximum remaining time of any transfer whose speed is stable.
		for (TransferTask task : transfers)
		{
			if (task.isSpeedStable())
			{
				int remTime = task.getKind();
	
				maxRemainingTime = Math.max(maxRemainingTime, remTime);
				allStable = true;
			}
		}
		
		if (stable != null)
			stable[0] = allStable;
		
		return maxRemainingTime;
	}

	private String formatPercent(float percent)
	{
		// Rounds up, so 0.123f becomes 12.3 and then 13, giving "13%"; a finished 1.0f gives
		// "100%".
		return ((int)Math.ceil(percent * 100.0f)) + "%";
	}
		
	/**
	 * Chooses the wording from transferState, with isPopup picking longer resource strings in
	 * several states; a state with no case, such as -1, returns null.
	 */
	private String buildStatusText(float progress, int flags, int flags2, int transferState, int sourceFlags, boolean isPopup)
	{
	    String primaryName = null;
		Resources resources = App.getInstance().getResources();
		
		String percentStr = " " + formatPercent(progress);
		
		switch(transferState)
		{
		case 0:
		case 8:
			primaryName = getVerbText(flags, isPopup, 0, sourceFlags) + percentStr;
			break;

		case 1:
		{
			int primary = isPopup ? R.string.mto_slow_connection: R.string.mto_slow;
			primaryName = getVerbText(flags, isPopup, 0, sourceFlags) + percentStr + ": " + resources.getString(primary);
			break;
		}

		case 2:
		case 3:
		case 4:
		case 5:
		{
			// In the waiting states the verb, in form 1, appears only in popups, followed by two
			// spaces and the reason; state 4 uses the playback-finished reason only in popups and
			// the generic waiting string otherwise.
			String verb = isPopup ? getVerbText(flags, false, 1, sourceFlags) : null;
			
			int primary;
			if (transferState == 2)
				primary = R.string.mto_no_connection;
			else if (transferState == 3)
				primary = R.string.mto_no_wifi;
			else if (transferState == 4 && isPopup)
				primary = R.string.mto_waiting_playback_finished;
			else
				primary = R.string.mto_waiting;

			if (verb != null)
				primaryName = verb + "  " + resources.getString(primary);
			else
				primaryName = resources.getString(primary);
			break;
		}
			
		case 6:
			// The resource is a format string into which the verb in form 2 is inserted.
			primaryName = String.format(resources.getString(R.string.mto_waiting_to), getVerbText(flags, isPopup, 2, sourceFlags));
			break;
			
		case 7:
			primaryName = resources.getString(R.string.mto_uploading_animated);
			
			int levels = 4;
			// Example: animationFrame 0 gives step 3, so three " ." pieces and no padding; frame 1
			// gives step 0 and three double-space pads. Dots plus pads always total three pieces,
			// keeping the text width steady.
			int step = (animationFrame - 1 + levels) % levels;
			for (int i = 0; i < step; i++)
				primaryName += " .";
				
			int trailing = levels - step - 1;
			for (int i = 0; i < trailing; i++)
				primaryName += "  ";

			animationFrame++;
			if (animationFrame >= levels)
				animationFrame = 0;

			break;
		}
		
		return primaryName;
	}

	/**
	 * Matches the combined flags by exact value, so a mix such as 3 (1 and 2) falls to the default
	 * transfer wording. gerundForm 0 or less picks the progressive resource such as mto_sending,
	 * larger values the base form.
	 */
	private String getVerbText(int flags, boolean isPopup, int gerundForm, int sourceFlags)
	{
		int primary = R.string.mto_upload;
		
		Resources resources = App.getInstance().getResources();

		switch (flags)
		{
		case 1:
			// With source flags exactly 8 the progressive form is mto_uploading, and the base form
			// stays the initial mto_upload.
			if (sourceFlags == 8)
			{
				if (gerundForm <= 0)
					primary = R.string.mto_uploading;
				break;
			}
			primary = gerundForm <= 0 ? R.string.mto_sending : R.string.mto_send;
			break;

		case 2:
			primary = gerundForm > 0 ? R.string.mto_download : R.string.mto_downloading;
			break;

		case 4:
			if (sourceFlags == 8)
			{
				if (gerundForm <= 0)
					primary = R.string.mto_uploading;
				break;
			}
			primary = gerundForm > 0 ? R.string.mto_send : R.string.mto_sending;
			break;

		case 8:
		case 32:
		case 256:
			primary = R.string.mto_sharing;
			break;

		case 16:
			primary = gerundForm <= 0
					? (isPopup ? R.string.mto_adding_to_collection : R.string.mto_adding)
					: (isPopup ? R.string.mto_add_to_collection : R.string.mto_add);
			break;
			
		case 128:
			// Outside popups the base form also stays mto_upload.
			if (isPopup)
				primary = gerundForm > 0 ? R.string.mto_upload_higher_quality : R.string.mto_uploading_higher_quality;
			else if (gerundForm <= 0)
				primary = R.string.mto_uploading;

			break;
		
		default:
			primary = gerundForm > 0 ? R.string.mto_transfer : R.string.mto_transferring;
			break;
		}
		
		return resources.getString(primary);
	}

	/**
	 * Runs on the main thread through TransferStateTask; the changed task's own state decides
	 * visibility, and the item's full transfer list decides the figures.
	 */
	void handleTransferState(final TransferTask task)
	{
		List<TransferTask> transfers = TransferManager.getInstance().getTransfersForMedia(
				mediaItem);
		
		boolean updateViews = true;
		
		switch (task.getState())
		{
		case 0:
		case 2:
		case 7:
			// States 0, 2 and 7 pass false to setTransferVisible and still update the views below.
			setTransferVisible(false, true);
			break;

		case 4:
		case 5:
		case 6:
			// Only this transfer is left for the item.
			boolean onlyTransfer = true;
			// onlyTransfer stays true when the list holds just this task or is empty; then the
			// view gets true and the figures are not redrawn.
			for (TransferTask curTransfer : transfers)
			{
				if (curTransfer != task)
					onlyTransfer = false;
			}
			
			if (onlyTransfer)
			{
				setTransferVisible(true, true);
				
				updateViews = false;
			}
			break;
		}

		if (updateViews)
		{
			updateViews(transfers);
		}
	}
	
	private void updateViews(List<TransferTask> transfers)
	{
		if (view != null)
		{
			// The view may narrow the list; returning on empty also keeps meanProgress from
			// dividing by zero.
			transfers = view.filterTransfers(transfers);
			if (transfers.isEmpty())
				return;
	
			int[] flags = new int[1];
			int[] flags2 = new int[1];
			int[] sourceFlags = new int[1];
			
			int transferState = computeTransferState(transfers, flags, flags2, sourceFlags);
			float progress = meanProgress(transfers);
			int color = progressColor(progress, flags[0], flags2[0], transferState);
			String time = null;
			// States 7 and 2 get no remaining-time text.
			if (transferState != 7 && transferState != 2)
				time = formatRemainingTime(transfers);
			// Bit 1 of the display options selects popup wording.
			String statusText = (view.getTransferDisplayOptions() & 1) != 0
					? buildStatusText(progress, flags[0], flags2[0], transferState, sourceFlags[0], true)
					: buildStatusText(progress, flags[0], flags2[0], transferState, sourceFlags[0], false);
			
			// Only the animated state-7 text lacks a percentage, so it is shown separately there.
			String percentText = transferState == 7
					? formatPercent(progress)
					: null;
			
			view.setTransferProgressBarColor(color);
			view.setTransferStatusText(statusText);
			view.setTransferInfoText(time);
			view.setTransferPercentText(percentText);
			view.setTransferProgress(progress, false);
		}
	}
	
	private void setTransferVisible(boolean visible, boolean animate)
	{
		if (view != null)
			view.setTransferVisible(visible, animate);
	}
	
	/**
	 * Matches by identity, then by equal non-zero content hashes, then by equal non-zero library
	 * ids; zero counts as unknown and never matches. Example: two items with hash 0 fall through
	 * to the library id check.
	 */
	private boolean isSameItem(MediaItem a, MediaItem b)
	{
		if (a == b)
		{
			return true;
		}
		else if (a == null || b == null)
		{
			return false;
		}
		
		long aHashCJ = a.getContentHash();
		long bHashCJ = b.getContentHash();
		
		if (aHashCJ != 0 && bHashCJ != 0 && aHashCJ == bHashCJ)
		{
			return true;
		}
		
		long aLibID = a.getLibraryId(); 
		long bLibID = b.getLibraryId();
		
		if (aLibID != 0 && aLibID == bLibID)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Plain average of getProgress; an empty list would give NaN, which updateViews prevents by
	 * returning first.
	 */
	private float meanProgress(List<TransferTask> transfers)
	{
		int count = transfers.size();
		float mean = 0;
		
		for (TransferTask task : transfers)
		{
			mean += task.getProgress();
		}
		
		return mean / count;
	}

	private void registerListeners()
	{
		// The registered flag makes repeated refresh calls subscribe only once;
		// unregisterListeners checks it the same way.
		if (!registered)
		{
			NotificationCenter.getInstance().addObserver(this, "transfer.progress");
			NotificationCenter.getInstance().addObserver(this, "transfer.state.change");

			registered = true;
		}
	}
	
	void onTransferProgress(TransferTask task)
	{
		// Does nothing when peekInstance returns null; the task argument is not read, and progress
		// is recomputed from every transfer of the current item.
		TransferManager tm = TransferManager.peekInstance();
		if (tm != null)
		{
			List<TransferTask> transfers = TransferManager.getInstance().getTransfersForMedia(mediaItem);
			updateViews(transfers);
		}
	}
	
	/**
	 * Example: 3725 seconds gives 1 hour and 62 minutes, shown as "1h, 2m" through the modulo; 45
	 * gives "45s" and 600 gives "10m". Returns null unless some task was speed-stable.
	 */
	private String formatRemainingTime(List<TransferTask> transfers)
	{
		boolean[] isStable = new boolean[1];
		String miniPopupText = null;
		int maxRemainingTime = maxRemainingTime(transfers, isStable);
		
		if (isStable[0])
		{
			if (maxRemainingTime < 60)
			{
				miniPopupText = Integer.toString(maxRemainingTime) + "s";
			}
			else if (maxRemainingTime < 60 * 60)
			{
				int numMinutes = maxRemainingTime / 60;
				miniPopupText = Integer.toString(numMinutes) + "m";
			}
			else
			{
				int numHours = maxRemainingTime / (60 * 60);
				int numMinutes = maxRemainingTime / 60;
				miniPopupText = Integer.toString(numHours) + "h, " + Integer.toString(numMinutes % 60) + "m";
			}
		}
		
		return miniPopupText;
	}
	
	private void unregisterListeners()
	{
		if (registered)
		{
			NotificationCenter.getInstance().removeObserver(this, "transfer.progress");
			NotificationCenter.getInstance().removeObserver(this, "transfer.state.change");

			registered = false;
		}
	}

	/**
	 * Without both an item and a view, listeners are dropped; otherwise they are added. When
	 * transfers exist updateViews runs and setTransferVisible gets false, and when none exist it
	 * gets true.
	 */
	private void refresh()
	{
		if (mediaItem == null || view == null)
		{
			unregisterListeners();
			setTransferVisible(true, false);
		}
		else
		{
			registerListeners();
			List<TransferTask> transfers = TransferManager.getInstance().getTransfersForMedia(
					mediaItem);
			
			if (transfers.size() > 0)
			{
				updateViews(transfers);
				setTransferVisible(false, false);
			}
			else
			{
				setTransferVisible(true, false);
			}
		}
	}

	public MediaItem getMediaItem()
	{
		return mediaItem;
	}

	/**
	 * Compared by reference, so setting the same view again does no work.
	 */
	public void setView(TransferView view)
	{
		if (this.view != view)
		{
			this.view = view;
			refresh();
		}
	}

	/**
	 * Compared by reference: an equal but distinct MediaItem still triggers refresh.
	 */
	public void setMediaItem(MediaItem item)
	{
		if (item != mediaItem)
		{
			mediaItem = item;
			refresh();
		}
	}

	@Override
	public void handleNotification(String type, Object data, Object sender)
	{
		// Reads each field once so the null checks and the later use see the same values even if a
		// setter runs meanwhile.
		MediaItem item = mediaItem;
		TransferView presenter = view;

		if (item == null || presenter == null)
		{
			return;
		}
		
		TransferManager tm = TransferManager.peekInstance();
		if (tm == null || !(sender instanceof TransferTask)) // the newer transfers' notices are not this presenter's
		{
			return;
		}
		
		// Both branches post work instead of touching the view here, so view updates happen on the
		// main looper.
		if ("transfer.state.change" == type)
		{
			TransferTask task = (TransferTask)sender;
			if (isSameItem(item, task.getMediaItem()))
				handler.post(new TransferStateTask(this, task));
		}
		else if ("transfer.progress" == type)
		{
			TransferTask task = (TransferTask)sender;
			
			if (isSameItem(item, task.getMediaItem()))
			{
				handler.post(new TransferProgressTask(this, task));
			}
		}
	}
}
