/*
 * Shows a dialog that lists featured audio tracks from a media library query, lets the user
 * preview one track at a time, and lets the user pick a track, sometimes through a purchase flow
 * first. onVisible starts a query. mediaContentQueryDidEnd stores the result, maps the held
 * selection onto the new entities and reloads the table, whose data source methods all read
 * mCurrentQueryResults. Tile taps arrive in onClick(View, int). Previewing stops the current
 * player on a background thread, waits, posts a URL resolve through mPreviewHandler, and plays
 * only if the resolved item still matches the selection. After dismissal, callers read the
 * selected track and the purchase fields through the getters.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaQueryOptions;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.engine.FeaturedTracksPreviewAudioPlayer;
import com.altarel.IMP.ui.view.TableRealTimesFeaturedTrackRowView;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.RealTimesFeaturedTrackView;
import com.altarel.IMP.ui.view.mediatiles.MediaTileBase;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryResult;
import com.altarel.IMP.ui.viewcontroller.MediaContentSortDescriptor;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.util.Reachability;
import com.altarel.widget.FadingProgressBar;

import java.util.List;

/**
 * The controller is its own table data source, tile click handler, query delegate, player listener
 * and notification listener, so every UI event and async result lands in the shared fields below.
 */
public final class FeaturedAudioTrackSelectorViewController extends ViewController implements View.OnClickListener,
		FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerListener, TableView.DataSource,
		MediaTileBase.TileClickHandler, MediaContentQuery.Delegate, NotificationListener {
	/**
	 * Cancelled and replaced each time a query starts, so at most one query is held.
	 */
	private MediaContentQuery mCurrentQuery;
	private Reachability mReachability;
	/**
	 * Set when a track is selected or a preview starts, and cleared only when the player reports
	 * PLAYING; bindCellViewToMediaEntity reads it to choose the preparing state.
	 */
	private boolean mIsMediaPlayerPreparing = false;
	/**
	 * Held only while getSelectedItem reads mSelectedTrack.
	 */
	protected final Object mLock = new Object();
	/**
	 * Backing data for every table data source method; created in onCreate if absent so the table
	 * can be asked for counts before the first query ends, then replaced by each query result.
	 */
	private MediaContentQueryResult mCurrentQueryResults;
	/**
	 * Milliseconds awaitStopped waits for the player to stop; its return value decides whether the
	 * next step runs.
	 */
	private static final int PLAYER_WAIT_FOR_STOP_TIME = 500;
	/**
	 * Background threads post UI work through this handler; cleanup sets it to null, after which
	 * those threads post nothing.
	 */
	private Handler mPreviewHandler;
	private Thread mPlaySelectedTrackThread;
	private Thread mPauseSelectedTrackThread;
	/**
	 * Matched against row entities by reference, so after each query it is replaced with the
	 * equivalent instance from the new results.
	 */
	private MediaItem mSelectedTrack;
	/**
	 * Last tapped tile; pause and PLAYING callbacks set its audio state directly before rows are
	 * rebound.
	 */
	private RealTimesFeaturedTrackView mSelectedTile;
	/**
	 * Keeps a second no-network alert from stacking; cleared when the alert finishes presenting.
	 */
	private boolean mIsNoNetworkAlertShown;
	private MediaContentQueryDescriptor mCurrentDescriptor;
	TableView mTableView;
	private FeaturedTracksPreviewAudioPlayer mAudioPlayer;
	/**
	 * Stays 0 unless a purchase flow result was accepted.
	 */
	private int mPurchaseResult = 0;
	private boolean mWasFeaturedTrackPurchased = false;
	/**
	 * Once true, shouldTriggerPremiumOptions returns false, so the purchase header and premium
	 * badges go away.
	 */
	private boolean mDisableTriggerOptionsOverride = false;
	private boolean mWasStoryOneTimePurchased = false;
	private ViewGroup mFeaturedItemsHeader;
	private FadingProgressBar mProgressView;
	/**
	 * Set by deselectTrack; the next bind of that same entity shows the deselecting state once and
	 * then clears this field.
	 */
	private MediaItem mPreviouslySelectedTrack;

	public boolean getWasStoryOneTimePurchased() {
		return mWasStoryOneTimePurchased;
	}

	public boolean getWasFeaturedTrackPurchased() {
		return mWasFeaturedTrackPurchased;
	}

	public int getPurchaseResult() {
		return mPurchaseResult;
	}

	public FeaturedAudioTrackSelectorViewController() {
		mPreviewHandler = new Handler();
		mCurrentDescriptor = new MediaContentQueryDescriptor();

		// Every query this controller starts uses this one descriptor; each later query reuses it
		// unchanged.
		mCurrentDescriptor.setSortDescriptor(new MediaContentSortDescriptor(7, true));
		mCurrentDescriptor.setContentType(1);
		mCurrentDescriptor.setItemLimit(1);
		mCurrentDescriptor.setFlags(16448);
		mCurrentDescriptor.setSortAscending(false);
		mCurrentDescriptor.setExpanded(true);
		mCurrentDescriptor.setGrouped(true);
		mCurrentDescriptor.setIncludeUnavailable(true);
		MediaQueryOptions queryOptions = new MediaQueryOptions();
		// Built from the sort descriptor set above, so this has to follow setSortDescriptor.
		queryOptions.setSortSpec(SectionsGenerator.createSortSpec(mCurrentDescriptor.getSortDescriptor()));
		mCurrentDescriptor.setQueryOptions(queryOptions);

		NotificationCenter nc = NotificationCenter.getInstance();
        nc.addListener(this, "app.suspending");
		nc.addListener(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");

		// If releasePlayer later sets this to null, playPreview creates a new player.
		mAudioPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
		mAudioPlayer.setListener(this);
	}

	@Override
	public int getModalTheme() {
		return R.style.Theme_RPC_Light_Dialog_Phone;
	}

	public MediaItem getSelectedAudioTrackItem() {
		return mSelectedTrack;
	}

	// View controller lifecycle
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created here rather than in the constructor because it needs the context; onVisible
		// registers it and onHidden unregisters it.
		mReachability = new Reachability(getContext(), Looper.getMainLooper());

		mReachability.setOnUnreachable(new Runnable() {
			@Override
			public void run() {
				// Losing connectivity gets the same handling as being offline when the controller
				// becomes visible.
				FeaturedAudioTrackSelectorViewController.this.onNetworkDidDisconnectNotification();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created only when absent, so an existing result is kept.
		if (mCurrentQueryResults == null)
			mCurrentQueryResults = new MediaContentQueryResult();
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.realtimes_featured_items_filter_dialog, container, false);

		View dismissView = rootView.findViewById(R.id.back_button);

		dismissView.setOnClickListener(this);

		TextView tv = (TextView) rootView.findViewById(R.id.title);

		tv.setText(R.string.rt_featured_tracks_dialog_title);

		mFeaturedItemsHeader = (ViewGroup) rootView.findViewById(R.id.featured_items_header);
		// Header is shown only while premium options apply, meaning a free account without the
		// override.
		mFeaturedItemsHeader.setVisibility(shouldTriggerPremiumOptions() ? View.VISIBLE : View.GONE);
		mFeaturedItemsHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Preview is paused before the purchase UI starts.
				pausePreview();
				PurchaseFlow purchaseFlow = new PurchaseFlow(4, new PurchaseViewController.PurchaseFinishListener() {
					@Override
					public void purchaseViewDidFinish(int result) {
						// Only result 0 unlocks: the header is hidden, premium badges turn off
						// through the override, and the rows are rebound to show it.
						if (result == 0) {
							mFeaturedItemsHeader.setVisibility(View.GONE);
							mDisableTriggerOptionsOverride = true;
							mWasStoryOneTimePurchased = true;
							mPurchaseResult = result;
							reloadData();
						}
					}
				});

				purchaseFlow.start();
			}
		});

		mTableView = (TableView) rootView.findViewById(R.id.list_view);
		mTableView.setDataSource(this);

		mProgressView = (FadingProgressBar) rootView.findViewById(R.id.fading_progress_bar);

		mProgressView.setShowAnimationDuration(250);
		mProgressView.setHideAnimationDuration(250);

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Expects onActivityCreated to have created mReachability.
		mReachability.unregister();
		NotificationCenter nc = NotificationCenter.getInstance();
		nc.removeListener(this, "app.suspending");
		nc.removeListener(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
		super.onDestroy();
	}

	@Override
	public boolean onBackKeyPressed() {
		// cleanup stops the player, threads and handler before dismiss(0); a chosen track
		// dismisses with 1 instead.
		cleanup();

		dismiss(0);

		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			cleanup();

			dismiss(0);
		}
	}

	// View controller lifecycle
	@Override
	protected void onHidden() {
		super.onHidden();

		mReachability.unregister();
	}

	@Override
	protected void onVisible() {
		super.onVisible();

		// The query restarts each time the controller becomes visible, and reachability is
		// registered again because onHidden unregistered it.
		queryFeaturedTracks();

		mReachability.register();

		// A device that is already offline gets the disconnect handling at once.
		if (!mReachability.isConnected()) {
			onNetworkDidDisconnectNotification();
		}
	}

	@Override
	public boolean hasHeaderForSection(int section) {
		// Every section gets a header whenever the result has any content; the section index is
		// not consulted.
		return !mCurrentQueryResults.isEmpty();
	}

    @Override
    public void handleNotification(String name, Object data, Object sender)
    {
        // Names are compared with ==, that is by reference identity, not by equals.
        if (name == "app.suspending")
        {
            onApplicationWillSuspendNotification();
        }
        else if (name == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE")
        {
            @SuppressWarnings("unchecked")
			MediaLibraryNotification<MediaRecord> note = (MediaLibraryNotification<MediaRecord>) data;

            onMediaLibraryDidChangeNotification(note);
        }
    }
    
    // Called when the application is about to be suspended
    private void onApplicationWillSuspendNotification()
    {
        // runOnUiThread puts the release on the same thread as the click and bind code that reads
        // mAudioPlayer.
        this.runOnUiThread(new Runnable() {
				public void run() {                	
					releasePlayer();
				}
            }
        );
    }

    private void onMediaLibraryDidChangeNotification(MediaLibraryNotification<MediaRecord> notification)
    {
        // Added, changed, then removed items are checked with the same arguments, stopping at the
        // first match; any match causes a single refresh.
        boolean refreshData = notification.hasAddedItemsMatching(1, 64);

        if (!refreshData)
            refreshData = notification.hasChangedItemsMatching(1, 64);

        if (!refreshData)
            refreshData = notification.hasRemovedItemsMatching(1, 64, -1L);

        if (refreshData)
        {
			this.runOnUiThread(new Runnable() {
					public void run() {
						// Refreshes without showing the progress bar.
						refreshFeaturedTracks();
					}
				}
            );
        }
    }
    
    private void onNetworkDidDisconnectNotification()
    {
        // Only mPreviouslySelectedTrack is set by deselectTrack, so mSelectedTrack stays set and
        // the row falls back to the paused state once the player is gone.
        releasePlayer();
        
        if (mSelectedTrack != null)
            deselectTrack(mSelectedTrack);
        
        reloadData();
        showNoNetworkConnectionAlert();
    }

	@Override
	public void mediaContentQueryWillBegin(MediaContentQuery sender) {
	}

	@Override
	public void mediaContentQueryDidEnd(MediaContentQuery sender,
			MediaContentQueryResult result, Exception error) {
		mCurrentQueryResults = result;

		// The selection is mapped onto the new result before rebinding, because rows are matched
		// to it by reference.
		if (mSelectedTrack != null) {
			synchronizeSelectionWithQueryResults();
		}

		reloadData();

		// Hides the bar that queryFeaturedTracks showed.
		mProgressView.hide();
	}

	@Override
	public int getNumberOfSections() {
		return mCurrentQueryResults.getSectionCount();
	}

	@Override
	public int getNumberOfRowsForSection(int section) {
		return mCurrentQueryResults.getEntityCount(section);
	}

	@Override
	public int getSectionHeaderViewType(int section) {
		return 0;
	}

	@Override
	public int getSectionHeaderViewTypeCount() {
		return 1;
	}

	@Override
	public int getRowViewType(int section, int row) {
		return 0;
	}

	@Override
	public int getRowViewTypeCount() {
		return 1;
	}

	@Override
	public View getSectionHeaderView(int section, View headerView,
			ViewGroup container) {
		Section sectionInfo = mCurrentQueryResults.getSection(section);
		TextView sectionHeaderView = null;

		// A recycled header is already a TextView from newHeaderView, so only new headers are
		// inflated.
		if (headerView == null) {
			headerView = sectionHeaderView = newHeaderView(getActivity(),
					container);
		} else {
			sectionHeaderView = (TextView) headerView;
		}

		bindHeaderView(sectionHeaderView, sectionInfo);

		return headerView;
	}

	@Override
	public View getRowView(int section, int row, View reusableView,
			ViewGroup container) {
		Resources res = getResources();
		TableRealTimesFeaturedTrackRowView tableCell = null;
		List<MediaEntity> itemList = mCurrentQueryResults.getEntities(section);
		int itemCount = itemList.size();

		if (reusableView == null) {
			Context context = getActivity();
			tableCell = newRowView(context);
			tableCell.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			// Each row holds exactly one tile as child 0; this method and cancelImageLoading both
			// read that position.
			tableCell.addView(newCellView(context));

		} else {
			tableCell = (TableRealTimesFeaturedTrackRowView) reusableView;
		}

		RealTimesFeaturedTrackView audioTrackCellView = (RealTimesFeaturedTrackView) tableCell
				.getChildAt(0);

		// All tile setters run between beginBinding and endBinding.
		audioTrackCellView.beginBinding();

		bindCellViewToMediaEntity(audioTrackCellView, (MediaItem) itemList.get(row));

		audioTrackCellView.endBinding();

		int padBottom = 0;

		// Every row but the last in its section gets bottom spacing: with 3 entities itemCount
		// becomes 2, so rows 0 and 1 are padded and row 2 gets 0.
		--itemCount;

		if (row < itemCount)
			padBottom = res.getDimensionPixelSize(R.dimen.featured_item_row_spacing);

		tableCell.setPadding(0, 0, 0, padBottom);

		return tableCell;
	}

	@Override
	public void prepareViewForReuse(View reusableView) {
		// Pending artwork loads are cancelled before a row is rebound to another entity.
		cancelImageLoading(reusableView);
	}

	// Table view adapter
	// ------------------
	private TextView newHeaderView(Context context, ViewGroup parent) {
		return (TextView) LayoutInflater.from(context).inflate(
				R.layout.realtimes_featured_items_section_header, parent,
				false);
	}

	private void cancelImageLoading(View reusableView) {
		// Header views are plain TextViews, so this check makes the call a no-op for them.
		if (reusableView instanceof TableRealTimesFeaturedTrackRowView) {
			TableRealTimesFeaturedTrackRowView tableCell = (TableRealTimesFeaturedTrackRowView) reusableView;
			RealTimesFeaturedTrackView audioTrackCellView = (RealTimesFeaturedTrackView) tableCell
					.getChildAt(0);

			audioTrackCellView.cancelImageLoading();
		}
	}

	private void bindHeaderView(TextView headerView, Section section) {
		headerView.setText(section.getTitle());
	}

	private void bindCellViewToMediaEntity(RealTimesFeaturedTrackView cellView,
			MediaItem mediaEntity) {
		// The badge is recomputed on every bind, so reloadData after a purchase removes it.
		cellView.setShowPremiumBadge(shouldTriggerPremiumOptions());

		// Reference comparison: only the exact instance held in mSelectedTrack counts as selected.
		if (mediaEntity == mSelectedTrack) {

			// Show the preparing state until the player reports that it is playing.
			if ((mAudioPlayer != null) && mAudioPlayer.isPlaying()) {

				cellView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);

			} else if (mAudioPlayer != null && mIsMediaPlayerPreparing) {

				cellView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING);

			} else
			{
				// Reached when the player is null or neither playing nor preparing, for example
				// after a pause or a network loss.
				cellView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
			}
		} else if (mPreviouslySelectedTrack != null
				&& mediaEntity == mPreviouslySelectedTrack) {
			cellView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_DESELECTING);

			// reset the previous selected track so we don't keep marking a old one
			// as coming from the selected
			mPreviouslySelectedTrack = null;
		} else {
			cellView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED);
		}

		// Tiles get the same device and flags value that the query uses.
		cellView.setDevice(mCurrentDescriptor.getDevice());
		cellView.setDeviceTypeMask(mCurrentDescriptor.getFlags());
		cellView.setMediaEntity(mediaEntity);
		cellView.setHero(false);
		cellView.setEnabled(true);
		cellView.setTouchable(true);
		cellView.setSelectable(true);
		cellView.setSelected(mSelectedTrack == mediaEntity);
	}

	private RealTimesFeaturedTrackView newCellView(Context context) {

		RealTimesFeaturedTrackView featuredAudioCellView = new RealTimesFeaturedTrackView(
				context);

		featuredAudioCellView.setClickable(true);
		// Clicks from every tile go to onClick(View, int).
		featuredAudioCellView.setOnClickHandler(this);
		featuredAudioCellView.setSelectable(true);
		featuredAudioCellView.setTouchable(true);
		featuredAudioCellView.setBackgroundColor(Color.WHITE);
		return featuredAudioCellView;
	}

	private TableRealTimesFeaturedTrackRowView newRowView(Context context) {
		return new TableRealTimesFeaturedTrackRowView(context);
	}

	private void refreshFeaturedTracks() {

		if (mCurrentQuery != null) {
			// Any running query is cancelled before its replacement starts.
			mCurrentQuery.cancel();
			mCurrentQuery = null;
		}

		mCurrentQuery = new MediaContentQuery();
		mCurrentQuery.setDelegate(this, null);
		mCurrentQuery.setQueryDescriptor(mCurrentDescriptor);
		mCurrentQuery.setRefreshingQuery(true);
		mCurrentQuery.queryMediaItems();
	}

	private void queryFeaturedTracks() {
		if (mCurrentQuery != null) {
			mCurrentQuery.cancel();
			mCurrentQuery = null;
		}

		mCurrentQuery = new MediaContentQuery();
		mCurrentQuery.setDelegate(this, null);
		mCurrentQuery.setQueryDescriptor(mCurrentDescriptor);
		mCurrentQuery.setRefreshingQuery(false);
		mCurrentQuery.queryMediaItems();
		// mediaContentQueryDidEnd hides the bar again.
		mProgressView.show();
	}

	private void selectTrack(MediaItem cacheSelectedMediaItem, boolean autoPlay) {
		// Preparing is set even when autoPlay is false, so a track reselected after a query shows
		// preparing while a player exists but is not playing.
		mIsMediaPlayerPreparing = true;
		mSelectedTrack = cacheSelectedMediaItem;

		if (autoPlay)
			playPreview();
	}

	private void playPreview() {
		mIsMediaPlayerPreparing = true;

		// Recreates the player after releasePlayer dropped it on disconnect, suspend, cleanup or
		// an error alert.
		if (mAudioPlayer == null) {
			mAudioPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
			mAudioPlayer.setListener(this);
		}

		playSelectedTrack(mSelectedTrack);
	}

	private void playSelectedTrack(final MediaItem selectedTrack) {
		if (mPlaySelectedTrackThread != null) {
			// The older thread is interrupted, and only the newest thread is tracked.
			mPlaySelectedTrackThread.interrupt();
		}

		mPlaySelectedTrackThread = new Thread(new Runnable() {
			public void run() {
				boolean stoppedOldThread = true;
				// Captured once, so releasePlayer setting the field to null during this run does
				// not affect it.
				FeaturedTracksPreviewAudioPlayer player = mAudioPlayer;

				if (player != null && !player.isStopped()) {
					player.stop();

					// Waits up to 500 ms off the UI thread; if the player has not stopped by then,
					// nothing is posted and the preview does not start.
					stoppedOldThread = player
							.awaitStopped(PLAYER_WAIT_FOR_STOP_TIME);
				}

				// Nothing is posted when cleanup has set the handler to null, or when the player
				// is null or cancelled.
				if (stoppedOldThread && mPreviewHandler != null) {
					if (player != null && !player.isCancelled()) {
						mPreviewHandler.post(new Runnable() {
							public void run() {
								resolvePlayingUrlAndPlay(selectedTrack);
							}
						});
					}
				}
			}
		});

		mPlaySelectedTrackThread.start();
	}

	private void resolvePlayingUrlAndPlay(MediaItem mediaEntity) {
		mediaEntity.resolvePlayableAsset(-1,
				new MediaItem.MediaItemResolveListener() {
					@Override
					public void mediaItemDidResolvePlayableAsset(
							final MediaItem mediaItem, final MediaItem.ResolvedAsset at,
							final Exception error) {

						// The result is handled on the UI thread; a resolve error ends the attempt
						// without an alert.
						runOnUiThread(new Runnable() {
							public void run() {
								if (error != null) {
									return;
								}

								// Plays only if the resolved item's global persistent id still
								// matches the current selection, so a slow resolve from an earlier
								// tap is dropped.
								if (mSelectedTrack != null && getSelectedItem().getGlobalPersistentId().equals(mediaItem.getGlobalPersistentId())) {
									// The player must exist, not be cancelled and be stopped;
									// otherwise the URL is discarded.
									if (mAudioPlayer != null && !mAudioPlayer.isCancelled() && mAudioPlayer.isStopped()) {
										String resolvedAssetUrl = at.getUrl()
												.toString();

										mAudioPlayer.play(resolvedAssetUrl);
									}
								}
							}
						});
					}

				});
	}

	private MediaItem getSelectedItem() {
		MediaItem selectedItem = null;

		synchronized (mLock) {
			selectedItem = mSelectedTrack;
		}

		return selectedItem;
	}

	private void synchronizeSelectionWithQueryResults() {

		MediaItem matchedMediaItem = mSelectedTrack;

		deselectTrack(matchedMediaItem);
		mSelectedTrack = null;

		// Looks up the old selection in the new results; if it is not found, the selection stays
		// null.
		MediaItem cacheSelectedMediaItem = (MediaItem) mCurrentQueryResults.findEntity(matchedMediaItem);

		// reselect the equivalent item from the new results without playing it
		if (cacheSelectedMediaItem != null) {
			selectTrack(cacheSelectedMediaItem, false);
		}
	}

	private void pausePreview() {
		pauseSelectedTrack();
	}

	private void deselectTrack(MediaItem mediaItem) {
		mPreviouslySelectedTrack = mediaItem;
	}

	private void pauseSelectedTrack() {
		if (mPauseSelectedTrackThread != null) {
			mPauseSelectedTrackThread.interrupt();
		}

		mPauseSelectedTrackThread = new Thread(new Runnable() {
			public void run() {
				boolean pauseOldThread = true;

				// stop is called only when the player is playing; otherwise the paused state is
				// posted at once.
				if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
					mAudioPlayer.stop();

					pauseOldThread = mAudioPlayer
							.awaitStopped(PLAYER_WAIT_FOR_STOP_TIME);
				}

				// The paused state and rebind are posted only if the stop finished within 500 ms
				// and the handler still exists.
				if (pauseOldThread && mPreviewHandler != null) {
					mPreviewHandler.post(new Runnable() {
						public void run() {
							if (mSelectedTile != null) {
								mSelectedTile
										.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
							}

							reloadData();
						}
					});
				}
			}
		});

		mPauseSelectedTrackThread.start();
	}

	@Override
	public void onClick(View view, int event) {
		// Every tile event is refused while offline, and the alert is shown instead.
		if (!mReachability.isConnected()) {
			showNoNetworkConnectionAlert();
			return;
		}

		RealTimesFeaturedTrackView cellView = (RealTimesFeaturedTrackView) view;
		MediaItem cellMediaEntity = (MediaItem) cellView.getMediaEntity();
		// Remembered so that player callbacks can update this tile directly.
		mSelectedTile = cellView;

		switch (event) {
		// Event 0 chooses the tile's track, event 3 selects it for preview or toggles preview on
		// the track already selected, and other events are ignored.
		case 0:

			handleAddSelection(cellMediaEntity);

			break;

		case 3:

			// Reference comparison against the current selection.
			if (mSelectedTrack != cellMediaEntity) {
				if (mSelectedTrack != null) {
					deselectTrack(mSelectedTrack);
				}

				selectTrack(cellMediaEntity, true);

			} else {
				togglePlayPause();
			}

			// Rebinds so the old row shows deselecting and the new row shows preparing.
			reloadData();
			break;

		default:
			break;
		}
	}

	private void handleAddSelection(MediaItem cellMediaEntity) {

		pausePreview();

		// A purchase is needed only while premium options apply and the item's flags have bit
		// 0x4000 set; otherwise the track is chosen at once.
		if (shouldTriggerPremiumOptions() && (cellMediaEntity.getFlags() & 0x4000) != 0) {
			PurchaseFlow purchaseFlow = new PurchaseFlow(4,
							new PurchaseViewController.PurchaseFinishListener() {
								@Override
								public void purchaseViewDidFinish(int result)
								{
									// Results 1 and 2 leave the dialog open; any other result
									// records the purchase and dismisses with 1.
									if (result != 1 && result != 2) {
										mWasFeaturedTrackPurchased = true;
										mPurchaseResult = result;

										cleanup();
										dismiss(1);
									}
								}
							});

			purchaseFlow.start();

		} else {
			cleanup();
			dismiss(1);
		}
	}

	private void togglePlayPause() {
		if ((mAudioPlayer != null) && mAudioPlayer.isPlaying()) {
			pausePreview();
		} else {
			playPreview();
		}
	}

	void reloadData() {
		// Does nothing until onCreateContentView has set mTableView.
		if (mTableView != null) {
			mTableView.reloadData();
		}
	}

	@Override
	public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
		// null means the table shows no section index.
		return null;
	}

	/**
	 * Queued handler callbacks are removed and the handler is nulled, so pending resolve or pause
	 * posts do nothing after dismissal. Notification listeners added in the constructor are
	 * removed here and in onDestroy.
	 */
	private void cleanup() {
		// Tile reference cleared so later player callbacks do not touch it.
		mSelectedTile = null;

		releasePlayer();

		if (mPlaySelectedTrackThread != null) {
			mPlaySelectedTrackThread.interrupt();
			mPlaySelectedTrackThread = null;
		}

		if (mPauseSelectedTrackThread != null)
		{
			mPauseSelectedTrackThread.interrupt();
			mPauseSelectedTrackThread = null;
		}

		if (mPreviewHandler != null) {
			mPreviewHandler.removeCallbacksAndMessages(null);
			// With the handler set to null, both background threads skip their posts, since each
			// checks it for null first.
			mPreviewHandler = null;
		}

		NotificationCenter nc = NotificationCenter.getInstance();
        nc.removeListener(this, "app.suspending");
		nc.removeListener(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
	}

	private boolean shouldTriggerPremiumOptions() {
		// products are only shown for free users unless they already purchased the story
		return ((UIUtils.getAccountType() == User.AccountType.FREE) && !mDisableTriggerOptionsOverride);
	}

	private void releasePlayer() {
		if (mAudioPlayer != null) {
			mAudioPlayer.disable();
			// Blocks the caller for up to 500 ms; the field is set to null whether or not the stop
			// finished.
			mAudioPlayer.awaitStopped(PLAYER_WAIT_FOR_STOP_TIME);

			mAudioPlayer = null;
		}
	}

	private void showNoNetworkConnectionAlert() {
		// At most one alert is shown at a time; the flag is cleared in the completion handler.
		if (mIsNoNetworkAlertShown)
			return;

		mIsNoNetworkAlertShown = true;

		AlertPresenter.showAlert(R.string.rt_featured_items_no_network_connection_title,
				R.string.rt_featured_items_no_network_connection_message,
				R.string.ok, new PresentationCompletionHandler() {
					@Override
					public void viewControllerDidFinishPresentation(
							ViewController viewController, int result) {
						mIsNoNetworkAlertShown = false;
					}
				});
	}

	private void showMediaPlayerError(int error) {
		AlertPresenter.showAlert(R.string.rt_featured_items_media_player_error_title,
				error, R.string.dialog_button_ok,
				new PresentationCompletionHandler() {
					@Override
					public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
						// Closing the error alert drops the player; the next play tap recreates it
						// in playPreview.
						releasePlayer();
					}
				});
	}

	@Override
	public void onFeaturedTracksPreviewAudioPlayerChangedState(FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerState newState) {
		// Only PLAYING is acted on: it ends the preparing state, marks the tapped tile as playing
		// and rebinds rows.
		switch (newState) {
		case PLAYING: {

			mIsMediaPlayerPreparing = false;

			if (mSelectedTile != null) {
				mSelectedTile
						.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);
			}

			reloadData();
		}
			break;

		default:
			break;
		}
	}

	@Override
	public void onFeaturedTracksPreviewAudioPlayerError(FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerError errorMessage) {

		// Every listed error shows the same message; errors not listed are ignored.
		int errorId = R.string.rt_featured_items_media_player_error;

		// hard fail error to end users
		switch (errorMessage) {
		case ITEM_TO_PREVIEW_NOT_SET:
		case ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET:
		case MEDIA_EXTRACTOR_DATASOURCE_ERROR:
		case MEDIA_FORMAT_ERROR:
		case WRONG_MIME_TYPE:
		case MEDIA_CODEC_IO_ERROR:
		case MEDIA_CODEC_INIT_ERROR:
		case UNSPECIFIED_ERROR:
			showMediaPlayerError(errorId);
			return;

		default:
			break;
		}
	}

	public void setDisableTriggerOptionsOverride(boolean mDisableTriggerOptionsOverride)
	{
		// Setting true before onCreateContentView hides the purchase header and badges; after
		// that, only rows that are rebound pick up the change.
		this.mDisableTriggerOptionsOverride = mDisableTriggerOptionsOverride;
	}
}
