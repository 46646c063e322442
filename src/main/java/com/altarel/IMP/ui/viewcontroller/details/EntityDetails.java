package com.altarel.IMP.ui.viewcontroller.details;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The details of the entities being shared, shown modally over the current screen: one row each
 * with its title and, for an item, its file size. OK closes it with RESULT_OK.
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

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout rows = new LinearLayout(inflater.getContext());
		rows.setOrientation(LinearLayout.VERTICAL);

		for (MediaEntity entity : entities)
		{
			TextView row = new TextView(inflater.getContext());
			String text = (entity.getTitle() != null) ? entity.getTitle() : "";

			if (entity instanceof MediaItem)
				text += "  " + Formatter.formatShortFileSize(inflater.getContext(), ((MediaItem)entity).getFileSize());

			row.setText(text);
			rows.addView(row);
		}

		ScrollView scroller = new ScrollView(inflater.getContext());
		scroller.addView(rows);
		root.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		Button ok = new Button(inflater.getContext());
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss(RESULT_OK);
			}
		});
		root.addView(ok);

		return root;
	}
}
