/*
 * Dialog listing the subtitle tracks from SubtitleManager's unmatched list as checkable rows; a
 * row starts checked when its track is also returned by getSubtitles for no media item. Row clicks
 * toggle a row and keep three view lists in step: checkedViews holds what is checked now,
 * addedViews what was checked in this session in order, and removedViews what was unchecked in
 * this session. Confirm selects the last newly checked track, if any, passes the checked and
 * removed tracks to updateSubtitles and dismisses with result 1. Cancel and the Back key dismiss
 * with 0 without calling SubtitleManager. Each row carries its SubtitleTrack as its view tag,
 * which is how view lists become track lists.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

public class SubtitleSelectionDialog extends BaseDialog implements View.OnClickListener
{
	private TextView cancelButton;
	private TextView confirmButton;
	private List<View> checkedViews;
	private List<View> addedViews;
	private List<View> removedViews;
	private TextView titleView;
	private LayoutInflater inflater;
	private ViewGroup contentFrame;
	
	public SubtitleSelectionDialog()
	{
		// BaseDialog width ratios: 0.65 under key 1 and 0.5 under key 2.
		setWidthRatio(0.65F, 1);
		setWidthRatio(0.5F, 2);
	}
	
	/**
	 * Relies on every row's tag being a SubtitleTrack, as set in addTrackRows; the order of the
	 * view list is kept.
	 */
	private List<SubtitleTrack> toTracks(List<View> rows)
	{
		ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>();
		for (View row : rows)
		{
			tracks.add((SubtitleTrack) row.getTag());
		}
		
		return tracks;
	}
	
	private void toggleTrack(View v)
	{

		// List membership, not the check image, decides the state, so checkedViews must always
		// match what is drawn.
		if (checkedViews.contains(v)) // Uncheck an item
		{
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setTextColor(getResources().getColor(R.color.grey_444444));
			
			ImageView checkImage = (ImageView) v.findViewById(R.id.check_image);
			checkImage.setVisibility(View.INVISIBLE);
			
			checkedViews.remove(v);
			addedViews.remove(v);
			// For example, pre-checked row A unchecked gives checked [], added [], removed [A];
			// checking it again gives checked [A], added [A], removed [].
			removedViews.add(v);
		}
		else //  Check an item
		{
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setTextColor(getResources().getColor(R.color.holo_blue));
			
			ImageView checkImage = (ImageView) v.findViewById(R.id.check_image);
			checkImage.setVisibility(View.VISIBLE);
			
			checkedViews.add(v);
			addedViews.add(v);
			removedViews.remove(v);
		}
	}
	
	private void setConfirmEnabled(boolean enabled)
	{
		confirmButton.setEnabled(enabled);
	}
	
	private void addTrackRows()
	{	
		// Rows come only from the unmatched list; getSubtitles(null) just decides which rows start
		// checked, using contains.
		List<SubtitleTrack> values = SubtitleManager.getInstance().getUnmatched();
		List<SubtitleTrack> addedTracks = SubtitleManager.getInstance().getSubtitles((MediaItem) null);
		
		// Rebuilt here, so each build of the content view starts a fresh session.
		checkedViews = new ArrayList<View>();
		addedViews = new ArrayList<View>();
		removedViews = new ArrayList<View>();
		
		for (final SubtitleTrack track : values)
		{
			View v = inflater.inflate(R.layout.collections_check_item, null);
			v.setTag(track);
			
			// Focusable in touch mode so that FocusOnTouchListener2 can move focus to a touched
			// row.
			v.setFocusableInTouchMode(true);
			
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(track.getFile().getName());
			
			if (addedTracks.contains(track))
			{
				title.setTextColor(getResources().getColor(R.color.holo_blue));
				ImageView checkImage = (ImageView) v.findViewById(R.id.check_image);
				checkImage.setVisibility(View.VISIBLE);
				checkedViews.add(v);
			}
			
			v.setOnClickListener(this);		
			v.setOnTouchListener(new FocusOnTouchListener2(this));
			contentFrame.addView(v);		
		}
	}
	
	private void applyChanges()
	{
		if (addedViews != null && !addedViews.isEmpty())
		{
			// Selects only the most recently checked row's track; for example, checking B then C
			// selects C.
			SubtitleManager.getInstance().setSelected(getLastAddedTrack());
		}
		
		// Passes every checked track, both old and new, plus the tracks unchecked in this session.
		SubtitleManager.getInstance().updateSubtitles(toTracks(checkedViews), toTracks(removedViews));
		dismissDialog(1);
	}
	
	private SubtitleTrack getLastAddedTrack()
	{
		// Precondition: addedViews is not empty, which applyChanges checks before calling.
		View view = addedViews.get(addedViews.size() - 1);
		return ((SubtitleTrack) view.getTag());
	}
	
	@Override
	public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) 
	{
		// Kept because addTrackRows inflates each row with it.
		this.inflater = inflater;
		View contentView = this.inflater.inflate(R.layout.subtitles_dialog, null);
		
		titleView = (TextView) contentView.findViewById(R.id.sd_title);
		contentFrame = (ViewGroup) contentView.findViewById(R.id.sd_content_frame);
		cancelButton = (TextView) contentView.findViewById(R.id.sd_cancel);
		confirmButton = (TextView) contentView.findViewById(R.id.sd_confirm);
		
		titleView.setText(R.string.ssvc_title_add);
		confirmButton.setText(R.string.ssvc_title_add_confirm);
		
		// Needs the inflater and contentFrame set above.
		addTrackRows();
		
		setConfirmEnabled(false);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		
		// Confirm always ends up enabled, so confirming with no rows still calls updateSubtitles
		// with empty lists.
		setConfirmEnabled(true);
		titleView.setFocusableInTouchMode(true);
		return contentView;
	}

	@Override
	public void onClick(View v)
	{
		if (cancelButton == v)
		{
			dismissDialog(0);
		} 
		else if (confirmButton == v)
		{
			applyChanges();
		}
		else{
			// Apart from the two buttons, only the rows from addTrackRows use this listener, so
			// any other view here is a track row.
			toggleTrack(v);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent)
	{
		// Acts on the key press, whereas SignInDialog acts on the release.
		if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                	dismissDialog(0);
                	return true;
            }
        }
        
        return false;
	}

}
