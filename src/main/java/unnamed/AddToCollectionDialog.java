/*
 * Shows media items in a selectable list so the user can pick some and add them to one media
 * group. showWithItems is not used here; showForGroup stores the target group and result listener,
 * turns on multi-select and shows the dialog. Each selection change refreshes the add button and
 * the count text. Pressing add hands the selection, with the group's persistent id and title, to
 * MediaItemManager and closes the dialog. The group is read only at that point, so showForGroup
 * must have run first.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

public class AddToCollectionDialog extends MediaContentFragment {
		
	private TextView cancelButton;
	private TextView addToButton;
	private TextView selectionText;
	
	private OperationListener listener;
	private MediaItemGroup group;	
	
	/**
	 * Enables add only for a non-null, non-empty selection; the null passed during view creation
	 * counts as empty.
	 */
	private void updateButtons(SelectionSet selection) {
		boolean hasSelection = (selection != null && selection.size() != 0);
		addToButton.setEnabled(hasSelection);
	}
	
	/**
	 * Chooses the string by count: 0 gives the no-selection text, 1 gives the singular string
	 * formatted with 1, and 3 gives the plural string formatted with 3. It needs an attached
	 * activity for resources.
	 */
	private void updateSelectionText(SelectionSet selection) {
		Resources res	= getActivity().getResources();
		int size = (selection != null) ? selection.size() : 0;
		String text = null;

		if (size == 0) {
			text = res.getString(R.string.acvc_no_videos_selected);
			
		} else if (size ==1 ) {
			text = String.format(res.getString(R.string.acvc_video_selected), size);
			
		} else {
			text = String.format(res.getString(R.string.acvc_videos_selected), size);
		}
		
		selectionText.setText(text);
	}
	
	/**
	 * When no listener was supplied, a listener that ignores results is put in its place, so the
	 * manager always receives one. The dialog is dismissed right after the request is handed off.
	 */
	private void getCurrentGroup() {
		if(listener == null) {
			listener = new OperationListener() {
					@Override
					public void onResult(MediaItemManager m, int op, String packageId,
								List<MediaLibraryItem> successItems, List<MediaLibraryItem> failedItems,
								List<MediaLibraryItem> unsupportedItems, List<Exception> exceptions) {
					
					}
				};						
		}	
		
		MediaItemManager mgr = MediaItemManager.getInstance();
		mgr.addItemsToCollection(getSelection(), group.getPersistentId(), group.getGroupTitle(), listener);
		
		dismiss();	
	}
	
	@Override
	public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
		View v = super.createContentView(inflater, context, savedInstanceState);

		
		// Views come from the layout that the base class inflated from getLayoutId.
		selectionText	= (TextView)v.findViewById(R.id.selection_text);		
		cancelButton	= (TextView)v.findViewById(R.id.cancel);
		addToButton		= (TextView)v.findViewById(R.id.add_to);
		
		cancelButton.setOnClickListener(this);
		addToButton.setOnClickListener(this);
		
		// Starts in the empty state: the no-selection text is shown and add is disabled until a
		// selection arrives.
		updateSelectionText(null);
		updateButtons(null);
		
		return v;
	}
	
	@Override
	protected boolean supportsMultiSelect() {
		return false;
	}
	
	@Override
	protected boolean hasOverlay() {
		return false;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.add_to_collection_dialog;
	}
	
	@Override
	public void onClick(View v) {
		// Buttons are matched by identity; any other view goes to the base class.
		if (cancelButton == v) {
			dismiss();

		} else if (addToButton == v) {			
			getCurrentGroup();
			
		} else {
			super.onClick(v);
		}		
	}
	
	@Override
	protected FilterCriteria createStateForKey(Object key) {
		FilterCriteria state = new FilterCriteria();
		state.setCategoryMask(65280);
		state.setFlags(0);
		state.setMediaType(11);
		state.setSortDescriptor(new SortDescriptor(MediaItem.DEFAULT_SORT_PROPERTY, false));		
		
		return state;		
	}
		
	@Override
	protected BaseMediaFilter createDataSource() {
		BaseMediaFilter filter = new MediaItemFilter();
		// Restricts the item filter to the web category ids.
		filter.setSourceFilter(LibraryUtils.webCategoryIds, 1024);
		
		return filter;
	} 
	
	@Override
	protected void onSelectionChanged(SelectionSet selectionSet) {
		updateButtons(selectionSet);
		updateSelectionText(selectionSet);
	}
	
	@Override
	protected Object getDefaultKey() {
		return 8;
	}

	
	public void showForGroup(MediaItemGroup group, OperationListener listener, DialogHideListener hideListener) {
		// A call while the dialog is already showing is ignored, so the open dialog's group and
		// listener are not replaced.
		if (!isShown()) {			
			
			this.listener = listener;
			this.group = group;
			
			setMultiSelectMode(true);
			showDialog(hideListener);
		}
	}
	
	@Override
	public int getThemeId() {
		return R.style.Theme_Custom_Holo_VerticalSlidingDialog_Fullscreen;		
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean eventHandled = false;
		
		if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {					
			dismissDialog(0);	
			eventHandled = true;
		}
		
		return eventHandled;
	}
}
