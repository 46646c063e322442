/*
 * Lists local tracks returned by a media library query in a modal list, lets the user toggle
 * tracks in or out of a selection, and reports the outcome to the caller. The caller seeds the
 * starting selection with setSelectedTracks; each time the view becomes visible a background task
 * reloads the tracks, and the adapter binds rows against the set of global persistent IDs in
 * mUpdatedSelection. Tapping a row flips its ID in that set. The Add button works out the changed
 * flag, the removal-only flag and a title-sorted track list, then closes the dialog, and the
 * caller reads these through the getters.
 */
package com.altarel.IMP.activity.gallery;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryOptions;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.ui.view.DividerItemDecoration;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RealTimesLocalTracksFilterController extends ViewController implements View.OnClickListener
{
	/**
	 * The load task in flight. onVisible replaces it and onDestroyView cancels it, so a stale task
	 * never delivers its result through onPostExecute.
	 */
	private AsyncTask<Void, Void, MediaQueryResult<MediaItem>> mListLocalMusicItemsAsyncTask;
	/**
	 * Null until the first query finishes and again after cleanup; while null the adapter shows no
	 * rows and getLocalTrackForGPID finds nothing.
	 */
	private MediaQueryResult<MediaItem> mLocalTracks;
	private Button mAddButton;
	private ItemsAdapter mItemsAdapater = new ItemsAdapter();
	private RecyclerView mTableView;
	/**
	 * Set only by updateSelectedTracks when the two ID sets differ, so it stays false after Back
	 * or after an unchanged Add.
	 */
	private boolean mIsSelectionChanged;
	/**
	 * True when the committed selection has no ID outside the old one, meaning tracks were only
	 * removed.
	 */
	private boolean mTracksRemoved;
	/**
	 * IDs the caller passed in, compared against mUpdatedSelection when Add is pressed.
	 */
	private Set<String> mOldSelection = new HashSet<String>();
	/**
	 * Live selection shown by the rows and toggled by taps; it may hold IDs of tracks that are not
	 * in the loaded list.
	 */
	private Set<String> mUpdatedSelection = new HashSet<String>();
	/**
	 * Stays an empty list unless Add commits a changed selection, so callers get an empty list
	 * after Back.
	 */
	private List<MediaItem> mResultingSelection = new ArrayList<MediaItem>();

	// =================================================================================================================
	// Nested Types

	private final class ItemViewHolder extends RecyclerView.ViewHolder
	{
		public ItemViewHolder(View itemView, ImageView imageView, TextView titleView, TextView artistView,
				TextView addView, TextView removeView)
		{
			super(itemView);
			this.imageView = imageView;
			this.titleView = titleView;
			this.artistView = artistView;
			this.addView = addView;
			this.removeView = removeView;
		}

		ImageView imageView;
		TextView titleView;
		TextView artistView;
		TextView addView;
		TextView removeView;
		/**
		 * Set at bind time so the row click handler knows which track the reused holder currently
		 * shows.
		 */
		MediaItem item;
	}

	private final class ItemsAdapter extends RecyclerView.Adapter
	{
		@Override
		public int getItemCount()
		{
			// Zero rows until the query result arrives.
			return mLocalTracks != null ? mLocalTracks.size() : 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			ItemViewHolder itemHolder = (ItemViewHolder)holder;
			MediaItem item = mLocalTracks.get(position);
			itemHolder.item = item;

			itemHolder.imageView.setImageURL(item.getImageUrl());
			itemHolder.titleView.setText(item.getTitle());
			itemHolder.artistView.setText(item.getArtist());
			// Read from the selection set rather than from the view, so a recycled row shows the
			// toggle state of its new item.
			if (mUpdatedSelection.contains(item.getGlobalPersistentId()))
			{
				toggleItemSelectionButton(true, itemHolder.addView, itemHolder.removeView);
			}
			else
			{
				toggleItemSelectionButton(false, itemHolder.addView, itemHolder.removeView);

			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.realtimes_local_item, parent, false);

			ImageView imageView = (ImageView)view.findViewById(R.id.image);
			TextView titleView = (TextView)view.findViewById(R.id.title);
			TextView artistView = (TextView)view.findViewById(R.id.artist);
			TextView addButton = (TextView)view.findViewById(R.id.add_item_button);
			TextView removeButton = (TextView)view.findViewById(R.id.remove_item_button);

			ItemViewHolder holder = new ItemViewHolder(view, imageView, titleView, artistView, addButton, removeButton);
			// The holder is stored as the tag so the click listener can recover it, and its
			// current item, from the clicked view.
			view.setTag(holder);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleCurrentSelection((ItemViewHolder)v.getTag());
				}
			});
			return holder;
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder)
		{
			((ItemViewHolder)holder).imageView.cancelImageLoading();
			super.onViewRecycled(holder);
		}
	}

	// =================================================================================================================
	// ViewController

	@Override
	public int getModalTheme()
	{
		return R.style.Theme_RPC_Light_Dialog_Phone;
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflater.inflate(R.layout.realtimes_local_items_filter_dialog, container, false);
		contentView.findViewById(R.id.back_button).setOnClickListener(this);

		((TextView)contentView.findViewById(R.id.title)).setText(R.string.rt_local_tracks_dialog_title);
		mAddButton = (Button)contentView.findViewById(R.id.right_button);
		mAddButton.setVisibility(View.VISIBLE);
		mAddButton.setText(R.string.mto_add);
		mAddButton.setOnClickListener(this);
		// Disabled until the loaded list contains a previously selected track or the user selects
		// a row.
		mAddButton.setEnabled(false);
		mTableView = (RecyclerView)contentView.findViewById(R.id.table_view);
		mTableView.setHasFixedSize(true);
		mTableView.setLayoutManager(new LinearLayoutManager(getContext()));
		mTableView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.div_horizontal_on_light));
		mTableView.setAdapter(mItemsAdapater);
		return contentView;
	}

	// =================================================================================================================
	// ViewController

	private void cleanup() {
		// Runs after updateSelectedTracks in onClick, because that method still needs both ID sets
		// and the loaded tracks.
		mLocalTracks = null;
		mOldSelection = null;
		mUpdatedSelection = null;
	}

	/**
	 * Linear scan of the loaded tracks; returns null when nothing is loaded or no track has that
	 * ID, so updateSelectedTracks costs selected IDs times loaded tracks.
	 */
	private MediaItem getLocalTrackForGPID(String gpid) {
		if(mLocalTracks!=null) {

			for(MediaItem t: mLocalTracks) {

				if(gpid.equals(t.getGlobalPersistentId())) {
					return t;
				}
			}
		}

		return null;
	}

	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		if (viewId == R.id.back_button)
		{
			cleanup();
			dismiss(0);
		}
		else if (viewId == R.id.right_button)
		{
			// Must come before cleanup, which nulls the data this step reads.
			updateSelectedTracks();
			cleanup();
			dismiss(1);
		}
	}

	@Override
	public void onDestroyView()
	{
		if (mListLocalMusicItemsAsyncTask != null)
		{
			// With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the task
			// cannot touch mAddButton after it is nulled below.
			mListLocalMusicItemsAsyncTask.cancel(true);
			mListLocalMusicItemsAsyncTask = null;
		}
		if (mTableView != null)
		{
			mTableView.setAdapter(null);
		}
		mTableView = null;
		mAddButton = null;
		super.onDestroyView();
	}

	@Override
	public void onVisible()
	{
		super.onVisible();
		// The list is requeried every time the view becomes visible; cancelling the earlier task
		// means only the newest result reaches the adapter.
		if (mListLocalMusicItemsAsyncTask != null)
		{
			mListLocalMusicItemsAsyncTask.cancel(true);
		}
		mListLocalMusicItemsAsyncTask = newListLocalMusicItemsAsyncTask();
		mListLocalMusicItemsAsyncTask.execute();
	}

	// =================================================================================================================
	// Operations

	public List<MediaItem> getSelectedTracks()
	{
		return mResultingSelection;
	}

	public boolean isSelectionChanged()
	{
		return mIsSelectionChanged;
	}

	public void setSelectedTracks(List<MediaItem> oldSelection)
	{
		// Call before the list loads, since onPostExecute checks mOldSelection. A null list gives
		// an empty old selection, and IDs are added to mUpdatedSelection without clearing it
		// first.
		if (oldSelection != null)
		{
			mOldSelection = new HashSet<String>(oldSelection.size());
			for (MediaItem item : oldSelection)
			{
				String gpid = item.getGlobalPersistentId();
				mOldSelection.add(gpid);
				mUpdatedSelection.add(gpid);
			}
		}
		else
		{
			mOldSelection = new HashSet<String>();
		}
	}

	public boolean tracksOnlyRemoved()
	{
		return mTracksRemoved;
	}

	// =================================================================================================================
	// Internal

	private void handleCurrentSelection(ItemViewHolder itemHolder)
	{
		String gpid = itemHolder.item.getGlobalPersistentId();
		// The row's new state: true when its ID was not selected before the tap.
		boolean value = !mUpdatedSelection.contains(gpid);

		// update model
		if (value)
		{
			mUpdatedSelection.add(gpid);
		}
		else
		{
			mUpdatedSelection.remove(gpid);
		}

		// update Add button
		mAddButton.setEnabled(!mUpdatedSelection.isEmpty());

		// update Item view
		toggleItemSelectionButton(value, itemHolder.addView, itemHolder.removeView);
	}

	private AsyncTask<Void, Void, MediaQueryResult<MediaItem>> newListLocalMusicItemsAsyncTask()
	{
		AsyncTask<Void, Void, MediaQueryResult<MediaItem>> asyncTask = new AsyncTask<Void, Void, MediaQueryResult<MediaItem>>()
		{
			@Override
			protected MediaQueryResult<MediaItem> doInBackground(Void... params)
			{
				// Builds a query with two property predicates, an ascending sort key and one fetch
				// field, then runs it on the background thread against the shared library
				// instance.
				MediaQuery musicQuery = new MediaQuery(0);

				// Only query for downloaded media items
				MediaPropertyPredicate downloadPredicate = new MediaPropertyPredicate(
						1, MediaItem.DOWNLOAD_PROPERTY, 8);
				// Only query for music items
				MediaPropertyPredicate typePredicate = new MediaPropertyPredicate(
						247, MediaItem.TYPE_PROPERTY,
						8);

				MediaSortOrder order = new MediaSortOrder(MediaEntity.SORT_PROPERTY, true);
				musicQuery.addPredicate(downloadPredicate);
				musicQuery.addPredicate(typePredicate);
				musicQuery.addSortKey(order);
				musicQuery.setAscending(true);

				MediaQueryOptions options = new MediaQueryOptions();
				options.addField(MediaEntity.FETCH_PROPERTY);

				musicQuery.setOptions(options);

				return MediaLibrary.getInstance().queryAll(musicQuery);
			}

			@Override
			protected void onPostExecute(MediaQueryResult<MediaItem> results)
			{
				mLocalTracks = results;
				// Reset first, then enable only if at least one loaded track was in the old
				// selection; old IDs missing from the result do not count.
				mAddButton.setEnabled(false);
				if (mLocalTracks != null)
				{
					for (MediaItem item : mLocalTracks)
					{
						if (mOldSelection.contains(item.getGlobalPersistentId()))
						{
							mAddButton.setEnabled(true);
							break;
						}
					}
				}
				// Rebinds every row against the new result and the current selection set.
				mItemsAdapater.notifyDataSetChanged();
			}

			@Override
			public void onCancelled(MediaQueryResult<MediaItem> result)
			{}
		};
		return asyncTask;
	}

	private void toggleItemSelectionButton(boolean value, View addView, View removeView)
	{
		if (value)
		{
			removeView.setVisibility(View.VISIBLE);
			addView.setVisibility(View.GONE);
		}
		else
		{
			removeView.setVisibility(View.GONE);
			addView.setVisibility(View.VISIBLE);
		}
	}

	private void updateSelectedTracks()
	{
		// Equal sets leave both flags false and the result list as it was.
		if (mUpdatedSelection.equals(mOldSelection))
		{
			return;
		}
		mIsSelectionChanged = true;
		Set<String> unchanged = new HashSet<String>(mOldSelection);
		unchanged.retainAll(mUpdatedSelection);
		// Example: old {a,b,c}, updated {a,c} gives intersection {a,c}, equal to updated, so true;
		// updated {a,d} gives intersection {a}, so false.
		mTracksRemoved = unchanged.equals(mUpdatedSelection);

		mResultingSelection = new ArrayList<MediaItem>(mUpdatedSelection.size());

		// IDs with no loaded track are skipped, so the result can be shorter than
		// mUpdatedSelection.
		for (String gpid: mUpdatedSelection) {
			MediaItem track = getLocalTrackForGPID(gpid);
			if (track != null) {
				mResultingSelection.add(track);
			}
		}

		// Sorts case-insensitively by lowercased title, for example "beta", "Alpha" becomes
		// "Alpha", "beta".
		Collections.sort(mResultingSelection, new Comparator<MediaItem>()
		{
			@Override
			public int compare(MediaItem lhs, MediaItem rhs)
			{
				return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
			}
		});
	}
}
