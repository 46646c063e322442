package com.altarel.IMP.ui.viewcontroller.details;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.sharing.RealtimesShareView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The last step of sharing, shown modally over the current screen: the entities being shared and
 * the people to share them with (RealtimesShareView).
 */
public class EntityDetails extends ViewController
{
	private final List<MediaEntity> entities = new ArrayList<MediaEntity>();

	public static EntityDetails show(Collection<MediaEntity> entities, Activity activity)
	{
		EntityDetails details = new EntityDetails();

		details.setEntities(entities);
		details.showModal(null);

		return details;
	}

	public void setEntities(Collection<MediaEntity> items)
	{
		entities.clear();
		entities.addAll(items);
	}

	public List<MediaEntity> getEntities()
	{
		return entities;
	}

	/**
	 * The share-to-people view for the entities (RealtimesShareView, mode 1: e-mail and phone
	 * contacts): sharing closes the details with RESULT_OK, cancel with RESULT_CANCEL.
	 */
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		RealtimesShareView shareView = new RealtimesShareView(inflater.getContext(), null);

		shareView.configure(new HashSet<MediaEntity>(entities), 1, new Runnable()
		{
			@Override
			public void run()
			{
				dismiss(RESULT_CANCEL);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				dismiss(RESULT_OK);
			}
		}, null, new RealtimesShareView.SelectionListener()
		{
			// The view's own share button already follows the selection.
			@Override
			public void onSelectionChanged(boolean hasSelected)
			{
			}
		});

		return shareView;
	}
}
