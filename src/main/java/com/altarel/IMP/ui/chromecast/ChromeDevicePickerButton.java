/*
 * Shows or hides a cast button from the route and device state it reads from ChromeController, and
 * keeps that state current through NotificationCenter notifications. Route notifications go to
 * setPickerVisible. That method may also show the device picker after a delay, post an instruction
 * notification while a dialog is open, or wait for the next page change. Device notifications only
 * swap the icon between its select and normal images. The casting, connected and onVideoPlayer
 * flags are the state these paths share. Observers are added on creation, removed on detach and
 * added again on reattach, in chromecast mode only.
 */
package com.altarel.IMP.ui.chromecast;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;

import unnamed.AppConfig;
import unnamed.ChromeController;
import unnamed.DeviceDetection;
import unnamed.BaseDialog;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import unnamed.PickerClickListener;
import unnamed.ShowPickerRunnable;

public class ChromeDevicePickerButton
extends ImageButton
implements NotificationObserver {
	/**
	 * True while the controller reports a current device. It is set by initialize, onDeviceChanged
	 * and refreshState, and cleared whenever the button is hidden.
	 */
	private boolean casting = false;
	private boolean connected = false;
	/**
	 * Selects the player variant of the normal icon. Setting it does not redraw; it takes effect
	 * at the next setHighlightIcon call.
	 */
	private boolean onVideoPlayer = false;

	/**
	 * While false, setPickerVisible takes the hide branch even when a route is available. The
	 * setter changes nothing until the next call to setPickerVisible.
	 */
	private boolean pickerButtonEnabled = true;
	/**
	 * Set only by a detach, so onAttachedToWindow registers again after a detach but not on the
	 * first attach, when initialize has already registered.
	 */
	private boolean observersRemoved = false;

	public ChromeDevicePickerButton(Context context) {
		super(context);
		initialize();
	}

	public ChromeDevicePickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ChromeDevicePickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * The sender is not read; the highlight follows the controller's playback state rather than
	 * its current device.
	 */
	private void refreshHighlight(final Object sender) {
	    setHighlightIcon(ChromeController.getInstance().isPlaybackActive());
	}
	
	/**
	 * Hiding resets both flags and the icon. Showing needs the app's current activity to be a
	 * Home, and it skips any picker display on the first device detection.
	 */
	private void setPickerVisible(boolean available) {
		if (available && this.pickerButtonEnabled){
			connected = true;
			setVisibility(VISIBLE);

			if (!DeviceDetection.isFirstDeviceDetection()) {
				// On this page the picker waits: handleNotification receives the next page change,
				// removes this observer and calls showDelayedPicker.
				if (((Home) App.getInstance().getActivity()).getCurrentPageId() == 7) { // auto show device picker on next activity change 
					NotificationCenter.getInstance().addObserver(this, "activity.active_page_did_change");
				} else {
					if (BaseDialog.getTopDialog() != null) { // show info under chromecast button if dialog is showing
						NotificationCenter.getInstance().postNotification("notificationShowInstructionView", null, this);
					} else {
						showDelayedPicker();
					}
				}
			}
		} else {
			connected = false;
			casting = false;
			setHighlightIcon(false);
			setVisibility(GONE);
		}
	}
	
	public static boolean isButtonOnVideoPlayer(ChromeDevicePickerButton pickerButton) {
		return pickerButton.onVideoPlayer;
	}

	private void initialize() {
		// Outside chromecast mode the button stays gone, with no click listener and no observers.
		if (!AppConfig.chromecastMode) {
			setVisibility(GONE);
		} else {
			if (ChromeController.getInstance().isRouteAvailable()) {
				connected = true;
			}
			if (ChromeController.getInstance().getCurrentDevice() != null) {
				casting = true;
			}
			// When no route is available, initialize leaves the visibility set by the layout; only
			// refreshState or a route notification hides the button.
			if (connected) {
				setPickerVisible(true);
			}
			// setPickerVisible(true) does not touch the icon, so a device that is already casting
			// gets the select icon here.
			if (casting) {
				setImageResource(R.drawable.icon_chromecast_select);
			}
			this.setOnClickListener(new PickerClickListener(this));

			NotificationCenter.getInstance().addObserver(this, "cddco");
			NotificationCenter.getInstance().addObserver(this, "cddgo");
			NotificationCenter.getInstance().addObserver(this, "ccdc");
			NotificationCenter.getInstance().addObserver(this, "ccccdc");
		}
	}
	
	private void onDeviceChanged(Object sender) {
	    // A non-null sender counts as a device being cast; null clears the highlight.
	    casting = sender != null;
	    setHighlightIcon(casting);
	}
	
	private void setHighlightIcon(boolean didBegin) {
		if (didBegin) {
			setImageResource(R.drawable.icon_chromecast_select);
		} else {
			// The normal icon has two variants; onVideoPlayer chooses the player one.
			setImageResource(onVideoPlayer ? R.drawable.icon_chromecast_normal_player : R.drawable.icon_chromecast_normal);
		}
	}
	
	public void showDelayedPicker() {
	    // The delay is 400 ms. new Handler() binds to the calling thread's looper, so this must
	    // run on a looper thread such as the UI thread.
	    if (!DeviceDetection.isFirstDeviceDetection() && ChromeController.getInstance().isRouteAvailable()) {
	    	new Handler().postDelayed(new ShowPickerRunnable(this), 400);
	    }
	}

	@Override
	public void handleNotification(String nName, Object sender, Object info) {
		if (!AppConfig.chromecastMode)
			return;
		
	    // Names are compared by reference, so only the same string instances used at registration
	    // match.
	    if (nName == "cddco" || nName == "cddgo") {
	    	Logger.debug("RP-ChromeCast", "I'm deciding if I should show the device picker");
	        // Route availability is read again from the controller rather than taken from the
	        // notification.
	        if (ChromeController.getInstance().isRouteAvailable()) {
	        	setPickerVisible(true);
	        } else {
	        	setPickerVisible(false);
	        }
	    } else if (nName == "ccdc") {
	        refreshHighlight(sender);
	    } else if (nName == "ccccdc") {
	        onDeviceChanged(sender);
	    } else if (nName == "activity.active_page_did_change") {
	    	// The observer is removed first, so later page changes do not open the picker again.
	    	NotificationCenter.getInstance().removeObserver(this, "activity.active_page_did_change");
	    	showDelayedPicker();
	    }
	}
	
	/** Re-reads route and device state from the controller, as initialize does. */
	public void refreshState() {
		if (!AppConfig.chromecastMode)
			return;

		// setHighlightIcon runs last, with casting as setPickerVisible leaves it; hiding clears
		// it, so a lost route always ends on the normal icon.
		casting = ChromeController.getInstance().getCurrentDevice() != null;
		setPickerVisible(ChromeController.getInstance().isRouteAvailable());
		setHighlightIcon(casting);
	}

	/** Where the button sits; on a gallery video page it takes the player's icon. */
	public void setOriginLocation(CCButtonOrigin origin)
	{
		// Every other origin clears the flag. The icon only changes at the next highlight update.
		setIsOnVideoPlayer(origin == CCButtonOrigin.GALLERY_VIDEO);
	}

	public void setIsOnVideoPlayer(boolean onVideoPlayer)
	{
		this.onVideoPlayer = onVideoPlayer;
	}
	
    public void setPickerButtonEnabled(boolean enabled)
    {
    	this.pickerButtonEnabled = enabled;
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (observersRemoved && AppConfig.chromecastMode) {
			NotificationCenter.getInstance().addObserver(this, "cddco");
			NotificationCenter.getInstance().addObserver(this, "cddgo");
			NotificationCenter.getInstance().addObserver(this, "ccdc");
			NotificationCenter.getInstance().addObserver(this, "ccccdc");
			observersRemoved = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (AppConfig.chromecastMode) {
			// Both the removal and the flag happen in chromecast mode only, matching initialize,
			// which registered only in that mode.
			NotificationCenter.getInstance().removeObserver(this, "cddco");
			NotificationCenter.getInstance().removeObserver(this, "cddgo");
			NotificationCenter.getInstance().removeObserver(this, "ccdc");
			NotificationCenter.getInstance().removeObserver(this, "ccccdc");
			observersRemoved = true;
		}
		super.onDetachedFromWindow();
	}
}
