/*
 * Music screen: it turns the inherited home_title view into a tappable drop-down header and builds
 * the FilterCriteria used for each key.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealPlayerCloud.R;

public class MusicFragment extends MediaContentFragment
{
	private TextView titleView;
	
	@Override
	public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState)
	{
		View contentView = super.createContentView(inflater, context, savedInstanceState);
		
		titleView = (TextView)contentView.findViewById(R.id.home_title);
		
		titleView.setBackgroundResource(R.drawable.drop_down_text_background);
		// Clicks on the title go to this fragment, which must therefore act as a click listener.
		titleView.setOnClickListener(this);
		titleView.setText("MUSIC");
		
		return contentView;
	}
	
	/**
	 * key must be an Integer, as getDefaultKey supplies; it becomes the filter type, with mask
	 * 0x00FF, a sort on MediaItem.SORT_PROPERTY and no flags.
	 */
	@Override
	protected FilterCriteria createStateForKey(Object key)
	{
		FilterCriteria filter = new FilterCriteria();
		filter.setType(((Integer)key).intValue());
		filter.setMask(0x00FF);
		filter.setSort(new SortDescriptor(MediaItem.SORT_PROPERTY, false));
		filter.setFlags(0);
		
		return filter;
	}
	
	@Override
	protected Object getDefaultKey()
	{
		return 1055;
	}
	
}
