package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.RealPlayerCloud.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Video list page whose content is chosen by a source type (0 to 5) and, for some sources, a
 * device. Each source type doubles as the key of its own filter state.
 */
public class VideoPageFragment extends SubMenuFragment implements View.OnClickListener, 
																   ActionMenuCallback
{
	/**
	 * Non-null only while the source menu is open. onMenuDismissed and onDialogWillHide reset it.
	 */
	private ActionMenu2 actionMenu;
	private final KeyEventReceiver menuListener = new FragmentGestureListener(this);
	
	// Fields
	private boolean firstVisitDone;
	/**
	 * Type of the selected device, or -1 when none was chosen. Device updates treat -1 as "accept
	 * any device type".
	 */
	private int mediaFlags;
	private int sourceType = 0;
	
	/**
	 * Select a new media source and reset the video list.
	 * 
	 * @param source The video source.
	 * @param d A device reference, or null. 
	 */
	private void switchSource(final int source, final MediaDevice d)
	{
		final Integer key = source;
		
		mediaFlags = (d != null) ? d.getType() : -1;
		
		FilterCriteria c = getStateFor(key);
		
		// Switches when the source changes, or when a non-null device differs from the stored one.
		// A null device for the current source never switches.
		if(source != sourceType || ((d != null || c.getDevice() != null) && d != null && !d.equals(c.getDevice())))
		{
			// Must be set before applyState, which reads sourceType to decide the flags.
			sourceType = source;
			
			showProgress(true);
			
			// The state is configured before the key becomes current, so it already holds the
			// device when it loads.
			applyState(d, c);
			
			setCurrentKey(key, EMPTY_SCROLL_POSITION);
		}
	}
	
	private void applyState(final MediaDevice d, final FilterCriteria c)
	{
		c.setDevice(d);
		int deviceType = (d != null) ? d.getType() : 0;

		// Flags become 1 for device types with bit 4 or 0x20 set, and for source 4. Otherwise they
		// are 0.
		c.setFlags(((deviceType & 4) != 0 || 
				((deviceType & 0x20) != 0) || 
				sourceType == 4) ?
				1 : 0);

		c.setGroup(getCurrentGroup());
	}
	
	/**
	 * On the first visit of the video page on a large screen, simulate a click on
	 * the source button once the content has been laid out.
	 */
	private void collapseActionController()
	{
		if(!firstVisitDone)
		{
			// Small screens are marked visited without the simulated click. The preference keeps
			// the flag across launches.
			if(isSmallScreen())
			{
				firstVisitDone = true;
				AppUtils.setBooleanPreference("rp_video_page_first_visit_done", firstVisitDone);
			}
			else
			{
				firstVisitDone = AppUtils.getBooleanPreference("rp_video_page_first_visit_done", false);
				
				if(!firstVisitDone)		
				{
					firstVisitDone = true;
					
					AppUtils.setBooleanPreference("rp_video_page_first_visit_done", firstVisitDone);
			
					// wait for the fragment content to layout then simulate a click on the source button
					new Handler().postDelayed(new PerformClickRunnable(this), 650L);
				}
			}
		}
	}

	/**
	 * Opens the source menu. It does nothing while one is already open, so repeated calls never
	 * stack menus.
	 */
	final void canShowSearch()
	{
		if(actionMenu == null)
		{
			actionMenu = new ActionMenu2();
			actionMenu.setListener(this);
			actionMenu.setSourceType(sourceType);
			actionMenu.setDevice(getCurrentState().getDevice());
			View v = closeActionMenu();
			actionMenu.show(v);
			
			if(isSmallScreen())
			{
				// Small screens show the menu in view mode 6 and give focus to the source button.
				actionMenu.setViewMode(6);
				v.requestFocus();
			}
		}
		
	}
	
	final void onDialogWillHide()
	{
		if(actionMenu != null)
		{
			actionMenu.dismiss();
			actionMenu = null;
		}
	}
	
	final boolean clearPendingItems()
	{
		return (actionMenu != null && actionMenu.isShowing());
	}
	
	/**
	 * Open the all videos source.
	 */
	@Override
	public void openHomeFour()
	{
		switchSource(0, null);
	}

	/**
	 * Open the home network source.
	 */
	@Override
	public void openHomeFive()
	{
		switchSource(5, null);
	}
	
	/**
	 * Return the filter criteria specific to a key value.
	 * @param key The key value.
	 */
	@Override
	protected FilterCriteria createStateForKey(Object key)
	{
		int k = (Integer)key;
		FilterCriteria c = new FilterCriteria();
		
		// Defaults come first, so key 4 and any unknown key keep this excluded mask and media
		// kind.
		c.setExcludedMask(65280);
		c.setMediaKind(0);
				
		switch(k)
		{
			case 0:
				c.setRequiredMask(1087);
				c.setExcludedMask(65280);
				c.setSort(new SortDescriptor(MediaItem.defaultSortProperty, false));
				break;
		
			case 1:
				c.setRequiredMask(8);
				c.setExcludedMask(65280);
				c.setSort(new SortDescriptor(MediaItem.defaultSortProperty, false));
				break;
					
			case 2:
				c.setRequiredMask(3);
				c.setExcludedMask(65280);
				c.setMediaKind(8);
				c.setSort(new SortDescriptor(MediaItem.defaultSortProperty, false));
				break;
						
			case 3:
				c.setRequiredMask(3);
				c.setExcludedMask(65280);
				c.setMediaKind(2);
				c.setSort(new SortDescriptor(MediaItem.defaultSortProperty, false));
				break;
				
			case 4:
				c.setGroup(getCurrentGroup());	
				c.setFlags(1);
				break;
						
			case 5:		
				c.setRequiredMask(52);
				c.setExcludedMask(65280);
				c.setSort(new SortDescriptor(MediaItem.defaultSortProperty, false));

				// Only device types exactly 4 or 32 get the group and flag 1. applyState tests
				// bits instead.
				if(mediaFlags == 4 || mediaFlags == 32)
				{
					c.setGroup(getCurrentGroup());
					c.setFlags(1);
				}
				
				break;
		}
		
		// Applies to key 1 (mask 8) and key 0 (1087 = 0x43F, bit 8 set). It does not apply to keys
		// 2, 3 (mask 3) or 5 (mask 52).
		if((c.getRequiredMask() & 8) != 0)
		{
			PropertyPredicate pr1 = new PropertyPredicate(4, MediaItem.shareStateKey, 1);			
			PropertyPredicate pr2 = new PropertyPredicate(6, MediaItem.shareStateKey, 1);				
			HashSet<PropertyPredicate> ps = new HashSet<PropertyPredicate>(2);
			ps.add(pr1);
			ps.add(pr2);
			c.setPredicates(ps);
		}
		
		return c;
	}
	
	/**
	 * Create a VideoPageFragment for display of group entries.
	 * @param group The media item group to render
	 */
	@Override
	protected BaseDialog createContent(MediaLibraryItem group)
	{
		VideoPageFragment f = new VideoPageFragment();
		MediaDevice d = getCurrentState().getDevice();
		// A child page gets device type 0 when there is no device, not -1.
		int deviceType = (d != null) ? d.getType() : 0;
		f.setGroup((MediaItemGroup)group, sourceType, deviceType);
		return f;
	}
	
	/**
	 * Process the click of a media item cell.
	 * @param v The cell.
	 * @param c The cell coordinate.
	 */
	@Override
	protected void onCellClicked(MediaItemView v, int c)
	{
		boolean multiSelect = isMultiSelectMode();
		MediaLibraryItem item = v.getMediaEntity();
		boolean isHomeGroup = (item instanceof MediaItemGroup);
		
		// A plain click on a group cell opens the group. Multi-select and other cells go to the
		// base class.
		if(c == 0 && isHomeGroup && !multiSelect)
			openGroup(item);
		else
			super.onCellClicked(v, c);
	}
	
	/**
	 * Initialize the fragment view.
	 * @param v The view.
	 * @param i The layout inflater.
	 * @param ctx The context.
	 * @param savedInstanceState Save instance bundle.
	 */
	@Override
	protected void onViewInflated(View v, LayoutInflater i, Context ctx, Bundle savedInstanceState)
	{
		TextView searchTitle = closeActionMenu();
		searchTitle.setBackgroundResource(R.drawable.bkg_popup_menu_button);
		searchTitle.setFocusable(true);
		searchTitle.setOnClickListener(this);
	}
	
	// ---------------------------------------------------------------- ActionMenuCallback Implementation
	
	/**
	 * Process the dismissal of the source menu.
	 * @param m The dismissed menu.
	 * @param cancelled Flag specifying whether the menu was dismissed without a change.
	 * @param mode The view mode to continue with. 
	 */
	@Override
	public void onMenuDismissed(ActionMenu2 m, boolean cancelled, int mode)
	{
		// Cleared first, so canShowSearch can open a new menu later.
		actionMenu = null;
		
		// If the menu was canceled without changes then there's nothing to switch.

		if(cancelled == false)
		{
			int st = m.getSourceType();
			MediaDevice d = m.getDevice();
			switchSource(st, d);
		}
		
		if(isSmallScreen())
		{
			// The follow-up mode is honoured even when the menu was cancelled.
			switch(mode)
			{
				case 4:
					openSortMenu();
					break;
					
				case 2:
					openHomeMenu();
					break;
			}
		}
		
	}
	
	// ---------------------------------------------------------------- Other Instance Methods
	
	/**
	 * Set the fragment state.
	 * @param group The group data
	 * @param source The source type.
	 * @param mediaFlags The device type for the source.
	 */
	protected void setGroup(MediaItemGroup group, int source, int mediaFlags)
	{
		setGroup(group);
		
		sourceType = source;
		this.mediaFlags = mediaFlags;	
	}
	
	/**
	 * Process a device update.
	 * 
	 * @param update The updated device.
	 * @param userInfo Passed on to the base class.
	 */
	@Override
	protected void onMediaDownloadUpdate(MediaDevice update, int userInfo)
	{
		super.onMediaDownloadUpdate(update, userInfo);
		
		// 0x34 = 4 | 0x10 | 0x20. Only these device types affect the home network state (key 5).
		if((update.getType() & 0x34) != 0)
		{
			FilterCriteria state = getStateFor(5);
			int deviceState = update.getState2();

			if(deviceState == 3 && state.getDevice() == null)
			{
				// No device is set in the home network state yet: capture this one
				// when the home network is the current source.
				
				if(sourceType == 5 && (mediaFlags == -1 || mediaFlags == update.getType()))
				{
					applyState(update, state);
					setCurrentKey(5);
				}
			}
			else 
			{
				if(deviceState != 3 && state.getDevice() != null)
				{
					// The device in the home network state changed its state:
					// go back to the default source.
			
					String did = state.getDevice().getId();
					String uid = update.getId();
					
					// Only a state change of the stored device itself falls back to all videos.
					// The open menu is closed first.
					if(uid.equals(did))
					{
						onDialogWillHide();
						switchSource(0, null);
					}
				}
			}
		}
	}
	
	/**
	 * Open the home menu or the source menu.
	 * @param theSort The requested action.
	 */
	@Override
	protected void onSortChanged(int theSort)
	{
		if(theSort == 2)
		{
			if(updateMultiSelectMode())
				openHomeMenu();
			else
				canShowSearch();
		}
	}
	
	@Override
	protected void onVisible()
	{
		BaseDialog d = getParentDialog();
		boolean isVisible = (d != null) ? d.isVisible() : true;
		
		// Key receiver is registered only on small screens when the parent dialog is visible, or
		// when there is none. onHidden removes it.
		if(isSmallScreen() && isVisible && !updateMultiSelectMode())
			MenuKeyDispatcher.addReceiver(menuListener, 0);
		
		super.onVisible();
		
		collapseActionController();
	}
	
	/**
	 * Return the overlay content for the message view.
	 * @param key The message view key.
	 */
	@Override
	protected Map<String, Object> buildOverlayContent(int key)
	{
		Resources rs = getActivity().getResources();
		Map<String, Object> values = new HashMap<String, Object>(8);
	 	Bitmap bm = null;
     	String title = null, message = null, actionTitle = null;
     	Runnable r = null;

		// Keys 1 and 2 use the base content unchanged. Key 3 with source 1 uses it with a replaced
		// image. Other combinations build the content from the locals below.
		switch(key)
		{
			case 2:
				values = super.buildOverlayContent(key);
				break;
				
			case 0:
				if(sourceType == 1)
				{
					bm = BitmapFactory.decodeResource(rs, R.drawable.icon_status_cloud);
		     		title =  rs.getString(R.string.cv_co_nocontent_title_cloud);
				}			
				else if(sourceType == 0)
				{
					bm = BitmapFactory.decodeResource(rs, R.drawable.icon_status_video);
					title = rs.getString(R.string.cv_co_nocontent_title_allvideos);
					
					if(!LibraryUtils.isCloudSignedIn())
					{
						// cloud is signed out; offer sign in
						
						message = rs.getString(R.string.cv_co_signedout_message_allvideos);
						actionTitle =  rs.getString(R.string.sign_in);
						r = new AllVideosSignInRunnable(this);
					}
				}
				else if(sourceType == 2)
				{
					bm = BitmapFactory.decodeResource(rs, R.drawable.icon_status_cameraroll);
					title = rs.getString(R.string.cv_co_nocontent_title_cameraroll);
					actionTitle = rs.getString(R.string.cv_co_nocontent_action1_cameraroll);
					r = new CameraRollActionRunnable(this);
				}
				else if(sourceType == 4)
				{
					bm = BitmapFactory.decodeResource(rs, R.drawable.icon_status_video);
					title = rs.getString(R.string.cv_co_nocontent_title_localstorage);
				}
				else if(sourceType == 3)
				{
					bm = BitmapFactory.decodeResource(rs, R.drawable.icon_status_download);
					title =  rs.getString(R.string.cv_co_nocontent_title_downloads);
				
					if(LibraryUtils.isCloudSignedIn())
					{
						message = rs.getString(R.string.cv_co_nocontent_message_downloads);	
						actionTitle = rs.getString(R.string.cv_co_nocontent_action1_downloads);
						r = new DownloadHowToRunnable(this);
					}
					else
					{
						// cloud is signed out; offer sign in
						
						message = rs.getString(R.string.cv_co_signedout_message_downloads);	
						actionTitle = rs.getString(R.string.sign_in);
						r = new DownloadsSignInRunnable(this);
					}
				}
				else if(sourceType == 5)
				{
					bm = BitmapFactory.decodeResource(rs, R.drawable.icon_status_homenetwork);
					FilterCriteria c = getCurrentState();
					MediaDevice d = c.getDevice();
					
					title = (d != null && d.getState2() == 3) ?
							String.format(rs.getString(R.string.cv_co_nocontent_title_homenetwork_device), 
							d.getName()) : rs.getString(R.string.cv_co_nocontent_title_homenetwork);
							
					actionTitle = rs.getString(R.string.cv_co_nocontent_action1_homenetwork);
					r = new DeviceSharingHowToRunnable(this);
				}
				break;
				
			case 3:
				if(sourceType == 1)
				{
					values = super.buildOverlayContent(key);
					values.put("IndicatorImage", BitmapFactory.decodeResource(rs, R.drawable.icon_status_cloud));
				}
				else if(sourceType == 5)
				{		
					bm = BitmapFactory.decodeResource(rs, R.drawable.icon_status_homenetwork);
					message = rs.getString(R.string.cv_co_nodevices_message_homenetwork);
					
					if(LibraryUtils.isCloudSignedIn())
					{
						MediaDevice d = getCurrentState().getDevice();
					
						if(d != null && d.getState2() != 3)
						{
							message = null;
							title = String.format(rs.getString(R.string.cv_co_nodevices_title_homenetwork_device), 
									d.getName());							
						}
						else
							title = rs.getString(R.string.cv_co_nodevices_title_homenetwork);
						
						actionTitle = rs.getString(R.string.cv_co_nodevices_action1_homenetwork);
						r = new NoDevicesHowToRunnable(this);
					}
					else
					{
						title = rs.getString(R.string.cv_co_signedout_title_homenetwork);
						actionTitle = rs.getString(R.string.sign_in);
						r = new HomeNetworkSignInRunnable(this);
					}
				}
				
				break;
				
			case 1:
				values = super.buildOverlayContent(key);
				break;
		}
		
		// Only non-null entries are added, so a source with no match leaves the map as built
		// above.
		if(bm != null || title != null || message != null || actionTitle != null)
		{	
			if(bm != null)
				values.put("IndicatorImage", bm);
			
			if(title != null)
				values.put("Title", title);
			
			if(message != null)
				values.put("Message", message);
			
			if(actionTitle != null)
				values.put("ActionText", actionTitle);
			
			if(r != null)
				values.put("ActionRunnable", r);
		}

		// Added for every key, so the source button can take focus from the overlay.
		values.put("DefaultFocusable", closeActionMenu());
		
		return values;
	}
	
	/**
	 * Update the title of the source button when the current key changes.
	 * The group title is used when available, else the name of the source.
	 * @param key The new key.
	 */
	@Override
	protected void onKeyChanged(Object key)
	{
		super.onKeyChanged(key);
		
		String title = "";
		
		// The group title is used only when updateMultiSelectMode() is true. A null or empty title
		// falls back to the source name.
		if(updateMultiSelectMode())
			title = getCurrentGroup().getTitle();

		if(title == null || title.length() == 0)
		{		
			// No group title: display the name of the source.

			FilterCriteria c = getCurrentState();
			int st = sourceType;
			MediaDevice d = c.getDevice();
			title = ActionMenu2.getSourceTitle(st, d);
		}
		
		TextView textView = closeActionMenu();
 		textView.setText(title);
	}

	@Override
	protected BaseMediaFilter createDataSource()
	{
		BaseMediaFilter src = new BaseMediaFilter();
		// Category ids are combined with 1024 for every source.
		src.restrictTo(LibraryUtils.webCategoryIds, 1024);
		return src;
	}

	@Override
	protected Object getDefaultKey()
	{
		return sourceType; 
	}
	
	/**
	 * Return a customized video page menu.
	 */
	@Override
	protected ActionMenu createOverflowMenu()
	{
		ActionMenu m = super.createOverflowMenu();

		boolean noSelection = !updateMultiSelectMode();
		// Same disable rules as getAllowedActionMask, so the menu and the action mask agree.
		boolean disableShare = ((sourceType == 4) && noSelection) ? true : false;
		boolean disableDelete = (mediaFlags == 4 && noSelection) ? true : false;
		
		int actionFlags = m.getFlags();
		
		if(disableShare || disableDelete)
		{
			// Either condition removes all three actions 0x100, 0x80 and 0x200 together.
			actionFlags &= ~0x100;
			actionFlags &= ~0x80;
			actionFlags &= ~0x200;
		}
		
		m.setFlags(actionFlags);

		// The sort entry is removed from the menu for every source.
		m.setSortField(null);
		
		return m;
	}
	// ---------------------------------------------------------------- Fragment Lifecycle

	@Override
	protected void onHidden()
	{
		if(isSmallScreen())
			MenuKeyDispatcher.removeReceiver(menuListener, 0);
		
		super.onHidden();	
	}
	
	// ---------------------------------------------------------------- View.OnClickListener Implementation
	
	/*
	 * Perform the click action.
	 * A click on the source button opens the source menu.
	 */
	@Override
	public void onClick(View v)
	{
		TextView searchTitle = closeActionMenu();
	    
	    if(v == searchTitle)
	    	canShowSearch();
	    else
	    	super.onClick(v);
	}
	
	// ---------------------------------------------------------------- Configuration
	
	@Override
	protected long getRefreshDelay()
	{
		// 15000 ms, that is 15 seconds.
		return 15000L;
	}
	
	@Override
	protected int getAllowedActionMask()
	{
		boolean noSelection = !updateMultiSelectMode();
	    boolean disableShare = ((sourceType == 4) && noSelection) ? true : false;
	    boolean disableDelete = (mediaFlags == 4 && noSelection) ? true : false;
		
	    int mask = 0;
	    
		if(!disableDelete && !disableShare)
			mask = 18874953;
		
		// Example: source 4 with no selection gives 0. Device type 4 with no selection also gives
		// 0, because 0x80 is withheld for types 4 and 32.
		return (!disableShare && mediaFlags != 4 && mediaFlags != 32) ? (mask | 0x80) : mask;
	}
}
