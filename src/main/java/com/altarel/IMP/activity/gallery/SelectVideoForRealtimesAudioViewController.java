/*
 * Shows a dialog for choosing one video to supply audio for a story. setStory must be called
 * first, because createContentQuery and the initial scroll date both read the story. When every
 * item in the story is external, the list is limited to the story's selectable items; otherwise a
 * default query is used. Selection is kept to a single entity: selecting a new one deselects the
 * previous one. The Add button is enabled only while the selection is non-empty, and dismissal
 * uses code 1 for Add and 0 for Back.
 */
package com.altarel.IMP.activity.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.MediaSectionHeaderView;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaContentSortDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaSelectionViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.List;

public final class SelectVideoForRealtimesAudioViewController extends MediaSelectionViewController implements View.OnClickListener
{
	//======================================================================================
	// Instance variables

	private MediaEntity mSelectedMediaEntity;
	/**
	 * Set by setStory; read when the query is built.
	 */
	private RealTimesGroup mRealTimesGroup;
	private Button mOkButton;

	//======================================================================================
	// Private methods

	private List<MediaEntity> getVideoItemsFromRTG(RealTimesGroup rtg)
	{
		// Capacity is the story's item count, but only items reporting isSelectable are added.
		List<MediaEntity> list = new ArrayList<MediaEntity>(rtg.getItemCount());
		List<MediaItem> items = rtg.getItems();

		for (MediaItem item : items)
		{
			if (item.isSelectable())
				list.add(item);
		}

		return list;
	}

	private void validateButtons(Selection selection)
	{
		// A null or empty selection disables the Add button.
		mOkButton.setEnabled(selection != null && selection.size() != 0);
	}

	//======================================================================================
	// Base class overrides

	@Override
	protected void bindSectionHeaderView(MediaSectionHeaderView sectionHeaderView, int section)
	{
		super.bindSectionHeaderView(sectionHeaderView, section);
		// Multi-select is hidden in section headers, since only one entity may be selected.
		sectionHeaderView.setShowsMultiSelectButton(false);
	}

	@Override
	protected MediaContentQuery createContentQuery()
	{
		return (IMPUtil.areAllExternal(mRealTimesGroup.getItems())) ?
				new MediaContentQuery(getVideoItemsFromRTG(mRealTimesGroup)) :
				new MediaContentQuery();
	}

	@Override
	public void deselectMediaEntity(MediaEntity entity)
	{
		super.deselectMediaEntity(entity);

		// Clears the tracked entity only when it is the one being deselected.
		if (mSelectedMediaEntity == entity)
			mSelectedMediaEntity = null;
	}

	@Override
	protected MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object theKey)
	{
		MediaContentQueryDescriptor cqd = new MediaContentQueryDescriptor();

		cqd.setMediaTypes(getMediaTypesToQuery());
		cqd.setFilter(0);
		cqd.setTypeOptions(32779);
		cqd.setSortDescriptor(new MediaContentSortDescriptor(0, false));
		cqd.setGroupsByDate(true);
		cqd.setIncludesLocal(true);
		cqd.setIncludesRemote(true);

		return cqd;
	}

	public MediaEntity getSelectedVideo()
	{
		Selection selection = getSelection();
		MediaEntity mediaEntity;

		// Selection is single, so its first entity is the chosen video.
		mediaEntity = selection.first();

		return mediaEntity;
	}

	@Override
	protected int getMediaTypesToQuery()
	{
		return 65280;
	}

	@Override
	protected int getViewResourceID()
	{
		return R.layout.select_video_for_rt_audio_dialog;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.back_button:
			{
				dismiss(0);
				break;
			}

			case R.id.right_button:
			{
				// Code 1 is the Add confirmation; code 0 is Back.
				dismiss(1);
				break;
			}

			default:
			{
				break;
			}
		}
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateContentView(inflater, container, savedInstanceState);

		// Set up the Back button.
		view.findViewById(R.id.back_button).setOnClickListener(this);

		// Set the dialog title.
		((TextView) view.findViewById(R.id.title)).setText(R.string.add_audio_to_story);

		// Set up the Add button.
		mOkButton = (Button) view.findViewById(R.id.right_button);
		mOkButton.setText(R.string.artvc_add_button);
		mOkButton.setVisibility(View.VISIBLE);
		mOkButton.setOnClickListener(this);

		// Update the button states.
		validateButtons(null);

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// Remove the button reference.
		mOkButton = null;

		// Continue with the parent implementation of this method.
		super.onDestroyView();
	}

	@Override
	protected void onSelectionDidChange(Selection newSelection)
	{
		validateButtons(newSelection);
	}

	@Override
	public void selectMediaEntity(MediaEntity entity)
	{
		if (mSelectedMediaEntity != null)
		{
			// Deselecting the previous entity first keeps at most one entity selected.
			deselectMediaEntity(mSelectedMediaEntity);
		}

		mSelectedMediaEntity = entity;

		super.selectMediaEntity(entity);
	}

	public void setStory(RealTimesGroup rtg)
	{
		mRealTimesGroup = rtg;

		// Scrolls the list to the story's default date.
		setScrollToDate(mRealTimesGroup.getDefaultScrollDate());
	}
}
