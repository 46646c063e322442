/*
 * Shows a supplied list of media items, newest first, with the newest preselected, and lets the
 * user upload or share the selection or cancel. Each of the three choices is reported to
 * MediaAnalytics along with the selected and total counts. showWithItems must run before the view
 * is built, because createContentView reads items; dismissDialog clears that list. Upload takes
 * the first device of type 8 and imports at once if the user is signed in to the cloud; otherwise
 * it first shows a SignInDialog whose hide action performs the import. Share passes the selection
 * to a MediaActionManager on a delay. getInstance keeps one shared instance until onDetached
 * clears it.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraRollDialog extends MediaContentFragment {
		
	/**
	 * Sorted copy made by showWithItems; it is fed straight to the data source and cleared in
	 * dismissDialog.
	 */
	private List<MediaLibraryItem> items;
	private TextView cancelButton;	
	private TextView uploadButton;
	private TextView shareButton;
	private TextView titleView;
	private TextView selectionText;
	/**
	 * Holds the total item count from createContentView. It is reported as the second analytics
	 * argument next to the live selection size.
	 */
	private int selectedCount = 0;
	
	/**
	 * getInstance keeps returning this instance until onDetached resets it, and the next call then
	 * builds a new one.
	 */
	private static CameraRollDialog instance;
	
	void importItem(MediaDevice device, Context context) {
		// The selection is copied into the manager now, while the dialog is still alive. The
		// deferred runnable then works on the device 50 ms later through a Handler bound to the
		// calling thread's Looper.
		final MediaActionManager actionMgr = new MediaActionManager(null);
		actionMgr.setSelection(getSelection(), null);
		
		new Handler().postDelayed(new DeferredActionRunnable(this, actionMgr, device), 50);	
	}
	
	/**
	 * Share and upload are enabled together, and only for a non-empty selection.
	 */
	private void updateButtons(SelectionSet selection) {
		boolean hasSelection = (selection != null && selection.size() != 0);
		shareButton.setEnabled(hasSelection);
		uploadButton.setEnabled(hasSelection);
	}
	
	/**
	 * Uses the same three-way choice as the add-to dialog: 0 gives the no-selection text, 1 the
	 * singular form, and more than 1 the plural formatted with the count.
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
	
	public static CameraRollDialog getInstance() {
		if (instance == null) {
			instance = new CameraRollDialog();
		}
		
		return instance;
	}
	
	/**
	 * Share path. The selection is captured before dismiss() runs, and performShare fires 150 ms
	 * later, after the dialog has started closing.
	 */
	private void getCurrentGroup() {
		final MediaActionManager actionMgr = new MediaActionManager(null);
		actionMgr.setSelection(getSelection(), null);
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {				
				actionMgr.performShare();
			}
		}, 150);
		
		dismiss();		
	}
	
	/**
	 * Upload path. If no device of type 8 exists, nothing is imported, but the dialog is still
	 * dismissed at the end.
	 */
	private void updateMultiSelectMode() {
		final Activity activity = getActivity();
		// take the first device of type 8
		ArrayList<MediaDevice> devices = DeviceManager.getInstance().getDevicesByType(8);
		
		if (devices.size() > 0) {
			final MediaDevice device = devices.get(0);
			
			if (LibraryUtils.isCloudSignedIn()) {				
				importItem(device, activity);
				
			} else {
				// The trigger source is set before the sign-in dialog appears.
				MediaAnalytics.getInstance().setTriggerSource(15);
				final SignInDialog signInDlg = new SignInDialog();
				
				// After a successful sign-in hides the dialog, the import runs with the device and
				// activity captured above, and then the sign-in dialog is closed.
				signInDlg.setOnHideAction(new Runnable() {				
					@Override
					public void run() {				
						importItem(device, activity);
						signInDlg.dismiss();
					}
				});
				
				// Backing out of sign-in closes it without importing.
				signInDlg.setOnBackAction(new Runnable() {				
					@Override
					public void run() {
						signInDlg.dismiss();
					}
				});
				
				signInDlg.setCreateAccountClickListener(new HomeOrSignInClickListener(this, device, activity, signInDlg));		
				
				 DialogHideListener hideListener = null;   		
				signInDlg.showDialog(hideListener);
			}
		}
		 
		// This runs on every branch, so this dialog closes while any sign-in dialog it opened
		// stays on screen.
		dismiss();
	}	
	
	public CameraRollDialog() {
		// On large screens only, sets height ratios 0.75 and 0.65 for keys 1 and 2; other screens
		// keep the base defaults.
		if (isLargeScreen()) {
			setHeightRatio(0.75f, 1);
			setHeightRatio(0.65f, 2);
		}
	};
	
	@Override
	public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
		View v = super.createContentView(inflater, context, savedInstanceState);
		
		titleView 		= (TextView)v.findViewById(R.id.title);
		selectionText	= (TextView)v.findViewById(R.id.selection_text);		

		Resources res = getResources();
		
		cancelButton	= (TextView)v.findViewById(R.id.cancel);
		uploadButton	= (TextView)v.findViewById(R.id.upload);
		shareButton		= (TextView)v.findViewById(R.id.share);
		
		cancelButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		
		int count = items.size();
		String title = null;
		
		// Only exactly one item uses the single-item title. Any other count, 0 included, formats
		// the multiple-items string; for example, 5 items gives the string formatted with 5.
		if (count == 1) {
			title = res.getString(R.string.crvc_title_single_item);
			
		} else {
			title = String.format(res.getString(R.string.crvc_title_multiple_items), count);
		}
		
		titleView.setText(title);
		
		updateSelectionText(null);
		updateButtons(null);
		
		// set a flag in analytics
		MediaAnalytics.getInstance().setPromoFlow(true);
			
		selectedCount = count;
		
		// The data source is handed the list directly rather than loading items itself.
		getDataSource().setItems(items);
		return v;
	}
	
	@Override
	public void dismissDialog(int dialogResult) {
		// The items list is emptied before the base class dismisses; showWithItems replaces it
		// with a new list next time.
		items.clear();		
		super.dismissDialog(dialogResult);
	}
	
	@Override
	protected void onSelectionChanged(SelectionSet selectionSet) {
		updateButtons(selectionSet);
		updateSelectionText(selectionSet);
	}
	
	public void showWithItems(List<MediaItem> items, DialogHideListener hideListener) {
		// The call is ignored while the dialog is showing. The caller's list is copied into a new
		// one, so sorting never touches the caller's list.
		if (!isShown()) {			
			this.items = new ArrayList<MediaLibraryItem>();
			this.items.addAll(items);
			
			Collections.sort(this.items, new Comparator() {
	            public int compareInsertionDatesDescending(MediaLibraryItem lhs,	MediaLibraryItem rhs) {		            	
	        		// Comparing rhs to lhs reverses the natural date order, so later insertion
	        		// dates sort first. The raw compare casts both arguments and delegates here.
	        		return rhs.getLibraryInsertionDate().compareTo(lhs.getLibraryInsertionDate());	        		
	            }
	            
				@Override
				public int compare(Object lhs, Object rhs) {
		    		return compareInsertionDatesDescending((MediaLibraryItem)lhs, (MediaLibraryItem)rhs);
		    	}
	        });			

			setMultiSelectMode(true);
			showDialog(hideListener);
		}
	}
	
	@Override
	protected void onVisible() {
		 // Preselects items.get(0), which after sorting is the newest item, so the list must not
		 // be empty.
		 selectMediaItem(items.get(0));
		 resetScrollToTop();
	}
	
	@Override
	protected boolean supportsAnimation() {
		return false;
	}
	
	@Override
	protected boolean hasOverlay() {
		return false;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.camera_roll_dialog;
	}
				
	@Override
	protected boolean isLoadingAllowed() {
		return false;
	}
	
	@Override
	protected void onDetached() {
		instance = null;
	}
		
	@Override
	public void onClick(View v) {
		if (cancelButton == v) {
			// report cancel from the dialog with number of selected and total items 
			MediaAnalytics.getInstance().reportCameraRoll(getSelection().size(), selectedCount, 1);			
			dismiss();
			
		} else if (uploadButton == v) {
			// report upload from the dialog with number of selected and total items 
			MediaAnalytics.getInstance().reportCameraRoll(getSelection().size(), selectedCount, 2);
			// set a flag in analytics
			MediaAnalytics.getInstance().setTriggerSource(18);
			updateMultiSelectMode();
			
		} else if (shareButton == v) {
			// report share from the dialog with number of selected and total items 	
			MediaAnalytics.getInstance().reportCameraRoll(getSelection().size(), selectedCount, 3);			
			// set a flag in analytics	
			MediaAnalytics.getInstance().setTriggerSource(18);
			
			getCurrentGroup();
			
		} else {
			super.onClick(v);
		}		
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean eventHandled = false;
		
		if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			dismissDialog(0);	
			// report cancel from the dialog with number of selected and total items 
			MediaAnalytics.getInstance().reportCameraRoll(getSelection().size(), selectedCount, 1);
			// reset analytics promo flow 
			MediaAnalytics.getInstance().setPromoFlow(false);			
			eventHandled = true;
		}
		
		return eventHandled;
	}
}
