package com.altarel.IMP.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.altarel.IMP.ui.view.PanelLayout;
import com.altarel.IMP.ui.view.Popover;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;

/**
 * The MenuController class manages a user menu by setting up views and showing
 * them in a popover.
 *
 * At any time after the MenuController is shown, its owner can call 
 * {@link #dismiss()} to cancel the menu.
 */
public final class MenuController implements
    View.OnClickListener,
    View.OnKeyListener,
    Popover.OnDismissListener,
    com.altarel.IMP.ui.viewcontroller.NonActivatingDialog
{
    /**
     * The CompletionListener interface allows handling a menu completion. 
     * If a menu item is activated, the listener is called with that item 
     * and 0; if the menu is dismissed, it is called with null and 1.
     */
    public interface CompletionListener
    {
        /**
         * index is 0 when menuItem was activated and 1, with a null menuItem, when the menu was
         * dismissed without a choice. Called at most once per show.
         */
        void menuControllerDidComplete(MenuController menuController, MenuItem menuItem, int index);
    }

    /**
     * Non-null only while a show is in progress; finish() sets it back to null, so isShowing() and
     * finish() use it to tell whether there is anything to close.
     */
    private Popover popover;
    private MenuBuilder dataSource;
    /**
     * Set by finish() so that a dismissal arriving after an activation, or the reverse, cannot
     * notify the listener a second time.
     */
    private boolean completed;
    private boolean anchorToCenter;
    private CompletionListener completionListener;
    
    /**
     * Creates a MenuController instance configured to use {@code dataSource} 
     * as the content provider.
     * @param dataSource The dataSource from which to obtain content.
     */
    public MenuController(MenuBuilder dataSource)
    {
        if (dataSource == null) {
            throw new IllegalArgumentException();
        }

        this.dataSource = dataSource;
    }

    private MenuItem getAnchorItem()
    {
        MenuItem anchorItem = null;
        
        // Picks the middle item as the anchor, e.g. 5 items give index 2 and 4 items also give
        // index 2; an empty menu gives no anchor.
        if (anchorToCenter) {
            int settingsItemCount = dataSource.getCount();

            if (settingsItemCount > 0) {
                anchorItem = dataSource.getItem(
                        settingsItemCount / 2);
            }
        }
                
        return anchorItem;        
    }

    private void resetItemViews()
    {
        int itemCount = dataSource.getCount();

        // Drops the view references bound in inflateLayout so the items no longer hold views of a
        // popover that is gone.
        for (int i = 0; i < itemCount; ++i) {
            MenuItem menuItem = dataSource.getItem(i);
            menuItem.clearViews();
        }
    }
    
    /**
     * This variant passes true for anchorToScreen, so the popover is anchored on the middle item;
     * the other variants pass false and get no anchor item.
     */
    public void showAtOffset(View view, int xOff, int yOff, int gravity, CompletionListener completionListener) {
        showInternal(view, xOff, yOff, gravity, true, completionListener);
    }
    
    public MenuBuilder getDataSource() {
    	return dataSource;
    }
    
    /**
     * Returns {@code true} if the menu view is showing.
     * @return A boolean indicating whether the menu is showing.
     */
    public final boolean isShowing()
    {
        return (popover != null && popover.isShowing());
    }
    
    /**
     * @category View.OnClickListener protocol implementation.
     */
    @Override
    public void onClick(View view)
    {
    	// Only views created by inflateLayout carry a MenuItem tag; clicks on any other view are
    	// ignored.
    	if (view.getTag() instanceof MenuItem) {
    		MenuItem item = (MenuItem) view.getTag();

            activateItem(item);
        }
    }    

    /**
     * @category Popover.OnDismissListener protocol implementation.
     */
    @Override
    public void onDismiss()
    {
        dismiss();
    }

    /**
     * @category OnKeyListener protocol implementation.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        // Acts on key release only, so the matching ACTION_DOWN is left to default handling;
        // returning false for other keys lets them reach the view normally.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (view.getTag() instanceof MenuItem) {
                        MenuItem item = (MenuItem) view.getTag();
                        
                        activateItem(item);
                        
                        return true;
                    }
                    break;
            }
        }
        
        return false;
    }

    /**
     * Shows the menu at the top-left of the specified view.
     * @param view The view relative to which the menu is to be shown.
     * @param completionListener An optional listener which will be notified 
     * when the menu completes.
     */
    public void showCentered(View view, CompletionListener completionListener)
    {
        showAtOffset(view, 0, 0, completionListener);
    }
    
    /**
     * Shows the menu at a position augmented by the specified offsets, relative
     * to the top-left of the view.
     * @param view The view relative to which the menu is to be shown.
     * @param xOff The x offset to position the menu relative to 
     * {@code view}.
     * @param yOff The y offset to position the menu relative to 
     * {@code view}.
     * @param completionListener An optional listener which will be notified 
     * when the menu completes.
     */
    public void showAtOffset(View view, int xOff, int yOff, CompletionListener completionListener)
    {
        showInternal(view, xOff, yOff, Gravity.TOP | Gravity.LEFT, false, completionListener);
    }
    
    private void showInternal(View view, int xOff, int yOff, int gravity, boolean anchorToScreen, CompletionListener completionListener)
    {
        if (view == null) {
            throw new IllegalArgumentException();
        }

        // A second show while the popover is up is ignored and keeps the first listener.
        if (isShowing()) {
            return;
        }

        // Posted before any state changes so observers see the menu before it is configured.
        NotificationCenter.getDefault().postNotification("menucontroller.will.show", view, this);
        
        // Configuring the settings controller
        
        completed = false;
        
        anchorToCenter = anchorToScreen;
        this.completionListener = completionListener;
        
        // The data source is linked to this controller only while it shows; finish() clears the
        // link.
        dataSource.setController(this);

		// Configuring the layout

		Context context = view.getContext();
		PanelLayout layout = inflateLayout(dataSource, context);
		
		Resources res = view.getResources();
		
		int xMargin = res.getDimensionPixelSize(
                R.dimen.menu_screen_h_margin);
		int yMargin = res.getDimensionPixelOffset(
                R.dimen.menu_screen_v_margin);

        popover = new Popover(context);
        popover.setAnimationStyle(R.style.animation_menu_open_close);

		// Margins keep the popover that far from the screen edges on both axes.
		popover.setBackgroundRes(dataSource.getBackgroundRes());
		
		popover.setMargins(xMargin, yMargin, xMargin, yMargin);
		
		popover.setOnDismissListener(this);		        
		popover.setContentView(layout);

		popover.showAt(view, xOff, yOff, gravity, getAnchorItem());
    }

    /**
     * Dismisses the menu view.
     */
    public final void dismiss()
    {
        // 1 reports a dismissal to the completion listener
        finish(null, 1);
    }

    private void finish(MenuItem menuItem, int index)
    {
        // Makes finish() idempotent: it is reached from dismiss(), onDismiss() and activateItem(),
        // possibly in sequence for one show.
        if (popover == null || completed) {
            return;
        }
        
        // Set before calling the listener, so a listener that calls dismiss() returns at the guard
        // above.
        completed = true;                    

        // Notifying the listener that we're finishing
        
        if (completionListener != null) {
            // A throwing listener is only logged so the views are still reset and the popover
            // still closed.
            try {
                completionListener.menuControllerDidComplete(this, menuItem, index);
            } catch (Exception e) {
                Logger.error("RP-Application", e.getMessage(), e);
            }
        }
       
        // Released so a later show without a listener cannot call the previous one.
        completionListener = null;

        // Freeing shared resources and cleaning up after ourselves
        
        resetItemViews();
        dataSource.setController(null);

        // Read before popover is cleared; the hide notification needs the anchor view.
        View anchor = popover.getAnchor();

        // Removing the dismiss listener, otherwise a subsequent onDismiss
        // events  will result in recursive invocation of finish
        
        popover.setOnDismissListener(null);    
        popover.dismiss();
        popover = null;
        
        NotificationCenter.getDefault().postNotification("menucontroller.did.hide", anchor, this);
    }

    /**
     * Type 2 changes do not rebuild the views; every other type re-inflates the whole layout from
     * this controller's data source while the menu is showing.
     */
    void refreshItems(MenuBuilder dataSource, int type, MenuItem menuItem)
    {
    	if (isShowing() && type != 2) {
    		PanelLayout layout = inflateLayout(this.dataSource, popover.getContext());

            popover.setContentView(layout);
		}
    }    
    
    private void activateItem(MenuItem menuItem)
    {
        // Disabled items leave the menu open and report nothing.
        if (!menuItem.isEnabled()) {
            return;
        }
        
        // Toggled before finishing so the listener already sees the new checked state.
        if (menuItem.isCheckable()) {
            menuItem.setChecked(!menuItem.isChecked());
        }
        
        // 0 reports an activated item to the completion listener
        finish(menuItem, 0);
    }

    /**
     * The layout must be a PanelLayout containing a LinearLayout with id menu_items_container;
     * otherwise the casts or the lookup fail.
     */
    private PanelLayout inflateLayout(MenuBuilder dataSource, Context context) {
    	LayoutInflater inflater = LayoutInflater.from(context);
		PanelLayout layout = (PanelLayout) inflater.inflate(
                dataSource.getLayoutResId(), null);

		LinearLayout container = (LinearLayout) layout.findViewById(
                R.id.menu_items_container);

		// Populating the menu items container with menu item views

		int count = dataSource.getCount();

		// Each item gets a fresh view on every inflation; bindView replaces any view it held
		// before.
		for (int i = 0; i < count; ++i) {
			MenuItem item = dataSource.getItem(i);

			View view = inflater.inflate(item.getLayoutResId(), container, false);

			item.bindView(view);
			
			view.setOnClickListener(this);
			view.setOnKeyListener(this);

			view.setTag(item);

			container.addView(view);
		}

        return layout;
    }
}
