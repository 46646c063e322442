/*
 * Presents a Menu inside a QuickActionPopup, either as a drop-down anchored to a view or as a
 * free-standing menu over a full-screen veil window. show builds the content with inflateMenu,
 * which creates a header, one cell per item from inflateItem, and state visuals from bindItem.
 * show also attaches this presenter to the menu so that later menu edits rebuild the content
 * through onMenuChanged, and registers for rotation and dialog-hide notifications. Touch and key
 * listeners track pressedItem and focusedIndex. Activation, outside touches and keys all end in
 * dismiss(item, reason), which calls the MenuCallback once, detaches from the menu and the
 * notifications, and removes the popup and the veil.
 */
package unnamed;

import com.altarel.util.URL;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealPlayerCloud.R;

/**
 * It is the role of <code>MenuPresenter</code> to handle instances of <code>Menu</code> and
 * present them on-screen, either as a drop-down anchored to a view or as a free-standing menu
 * over a veil.
 */
public class MenuPresenter implements View.OnKeyListener, View.OnTouchListener, PopupWindow.OnDismissListener, MessageObserver {

   // ========================================================================
   // Member variables
   // ========================================================================

   private boolean keyMenuEnabled;

   /**
    * When true, a rotation resizes a free-standing menu and makes a drop-down track its anchor's
    * layout. When false, onNotification dismisses the menu on rotation.
    */
   private boolean repositionOnRotate;

   /**
    * Set by each show call. It selects the width, whether a veil and an auto header are created,
    * and whether an arrow is shown.
    */
   private boolean dropDown;

   private Menu menu;

   private Context context;

   /**
    * Non-null from a successful show until dismiss, and isShowing depends on it.
    */
   private QuickActionPopup popup;

   private MenuCallback callback;

   private LayoutInflater inflater;

   /**
    * Item column of the current content. Child i is the cell for menu item i, because inflateMenu
    * adds exactly one cell per item in order.
    */
   private LinearLayout listLayout;

   /**
    * Frame of the cell touched at ACTION_DOWN, in its parent's coordinates, used to decide whether
    * later moves are still inside.
    */
   private Rect bounds;

   private MenuItem pressedItem;

   /**
    * Index of the focused cell in listLayout, or -1 when no cell is focused.
    */
   private int focusedIndex;

   /**
    * Bit 2 lets D-pad left close the menu, and bit 4 does the same for D-pad right. Each reports
    * its own bit as the callback reason.
    */
   private int navFlags;

   private PopupWindow veil;

   /**
    * Tag of the top Dialog2 recorded by the anchorless show. A dialog.will.hide notification
    * carrying this tag reopens the menu.
    */
   private String pendingTag;

   /**
    * Set at the start of dismiss so the popup's own dismiss callback cannot run the teardown
    * twice.
    */
   private boolean dismissing;

   // ========================================================================
   // Constructors
   // ========================================================================

   /**
    * Creates a menu presenter using the menu provided.
    * 
    * @param menu
    *           The menu to be presented.
    * @throws IllegalArgumentException
    *            if <code>menu == null</code>.
    */
   public MenuPresenter(Menu menu) {
      if (menu == null) {
         throw new IllegalArgumentException();
      }

      // The menu key is offered to MenuKeyDispatcher, and can press the focused item, only on
      // tablets.
      this.keyMenuEnabled = DeviceType.getInstance().isTablet();
      this.repositionOnRotate = true;

      context = App.getInstance();
      this.menu = menu;
      bounds = new Rect();
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // dismiss removes both observers and show adds them again, so a presenter reused after
      // dismissal is still notified.
      com.altarel.util.NotificationCenter.getInstance().addObserver(this, "app.screen_orientation_changed");

      // When the dialog the menu was shown on is about to hide, the menu is
      // closed and opened again.
      com.altarel.util.NotificationCenter.getInstance().addObserver(this, "dialog.will.hide");
   }

   // ========================================================================
   // Internal operations
   // ========================================================================

   private int computeWidth(Point screenSize) {
      // -3 is used for drop-downs and passed to QuickActionPopup unchanged. A free-standing menu
      // takes 90% of the screen width; for example, a width of 1080 px gives 972.
      int width = -3;
      if (!dropDown) {
         width = (int) (screenSize.x * 0.90f);
      }
      return width;
   }

   /**
    * Anchorless path: the menu is shown free-standing over the top Dialog2's view when one exists,
    * otherwise over the activity's content view. Remembering the dialog's tag lets the menu reopen
    * when that dialog hides.
    */
   private void show(MenuCallback callback) {
      View topDialogView = null;

      try {
         Dialog2 topDialog = Dialog2.getTopDialog();
         if (topDialog != null) {
            pendingTag = topDialog.getTag();
            topDialogView = topDialog.getView();
         }
      }
      catch (Exception x) {
         // Fall back to the activity's content view.
      }

      if (topDialogView == null) {
         topDialogView = App.getInstance().getActivity().findViewById(android.R.id.content);
      }
      show(topDialogView, false, callback);
   }

   /**
    * Callers get one notification per show: the popup check and the dismissing flag make repeated
    * or re-entrant calls return at once.
    */
   private final void dismiss(MenuItem indicatedItem, int reason) {
      if (popup != null && !dismissing) {
         dismissing = true;
         pendingTag = null;

         com.altarel.util.NotificationCenter.getInstance().removeObserver(this, "app.screen_orientation_changed");
         com.altarel.util.NotificationCenter.getInstance().removeObserver(this, "dialog.will.hide");

         // The callback runs before the popup is torn down, and its exceptions are printed so the
         // teardown still completes.
         if (callback != null) {
            try {
               callback.onItemSelected(this, indicatedItem, reason);
            }
            catch (Exception x) {
               x.printStackTrace();
            }
         }

         // Release the callback and detach the presenter from the menu.
         callback = null;
         // Detaching from the menu stops later menu edits from reaching a presenter that has no
         // popup.
         menu.setPresenter(null);

         popup.setTrackAnchorLayout(false);
         // The dismiss listener is removed before popup.dismiss, so onDismiss does not call back
         // into this method.
         popup.setOnDismissListener(null);
         popup.getContentView().setOnKeyListener(null);
         popup.dismiss();
         popup = null;

         // Detach the header view from its parent.
         View header = menu.getHeaderView();
         // Frees the caller-supplied header view from the popup's hierarchy, so a later
         // inflateMenu can add it to a new parent.
         if (header != null) {
            ViewParent parent = header.getParent();
            if (parent instanceof ViewGroup) {
               ((ViewGroup) parent).removeView(header);
            }
         }

         hideVeil();
      }
   }

   /**
    * A non-focusable window the size of the screen, placed at the top-left corner. It is hidden by
    * hideVeil on dismissal or when show fails.
    */
   private void showVeil(View anchor, int width, int height) {
      View veilView = inflater.inflate(R.layout.menu_veil, null);
      veil = new PopupWindow(veilView, width, height, false);
      veil.setAnimationStyle(R.style.Animation_Context_Menu_Veil);
      veil.showAtLocation(anchor, 0, 0, 0);
   }

   /**
    * Tracks a press on one cell. Move events are converted to parent coordinates (cell left/top
    * plus event x/y) and tested against bounds. For example, for a cell spanning y 100..160, a
    * move with event y 70 gives 170, which is outside, so the highlight is cleared. Only an
    * ACTION_UP while still pressed activates the item.
    */
   private boolean handleTouch(View menuItemView, MotionEvent event) {
      ItemViewHolder holder = (ItemViewHolder) menuItemView.getTag();
      MenuItem previousHighlighted;

      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
         pressedItem = holder.menuItem;
         bounds.set(menuItemView.getLeft(), menuItemView.getTop(),
               menuItemView.getRight(), menuItemView.getBottom());
         bindItem(pressedItem, menuItemView);
         break;

      case MotionEvent.ACTION_MOVE:
         previousHighlighted = pressedItem;

         if (!bounds.contains(menuItemView.getLeft() + (int)event.getX(), menuItemView.getTop() + (int)event.getY())) {
            pressedItem = null;
         }
         else {
            pressedItem = holder.menuItem;
         }
         if (previousHighlighted != pressedItem) {
            bindItem(holder.menuItem, menuItemView);
         }
         break;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_OUTSIDE:
         pressedItem = null;
         bindItem(holder.menuItem, menuItemView);
         break;

      case MotionEvent.ACTION_UP:
         if (pressedItem != null) {
            activateItem(pressedItem);
            pressedItem = null;
         }
         break;

      default:
         return false;
      }

      // Returning true for the handled actions keeps the cell receiving the rest of the gesture.
      // Other actions fall through as unhandled.
      return true;
   }

   /**
    * Clears the selected state of the old cell, then focuses the new one. The cell is drawn
    * selected only on tablets, but it is always scrolled into view. Passing -1 only clears.
    */
   private void setFocusedIndex(int index) {
      if (focusedIndex != -1) {
         listLayout.getChildAt(focusedIndex).setSelected(false);
      }

      focusedIndex = index;

      if (focusedIndex != -1) {
         View cell = listLayout.getChildAt(focusedIndex);
         if (DeviceType.getInstance().isTablet()) {
            cell.setSelected(true);
         }
         // Make the selected cell visible if it's off-screen.
         listLayout.requestRectangleOnScreen(
            new Rect(cell.getLeft(), cell.getTop(),
               cell.getRight(), cell.getBottom()));
      }
   }

   /**
    * Hidden items, whose cells are disabled, do nothing. Selectable items toggle their checked
    * state before the menu closes with reason 0.
    */
   private void activateItem(MenuItem item) {
      if (item.isVisible()) {
         if (item.isSelectable()) {
            item.setChecked(!item.isChecked());
         }
         dismiss(item, 0);
      }
   }

   /**
    * Scans toward the top for an enabled cell. For example, from 3 with cell 2 disabled and cell 1
    * enabled, it returns 1. If no enabled cell is found it returns -1, which clears focus.
    */
   private int previousEnabledIndex(int focusedIndex) {
      int index = focusedIndex;
      while (--index >= 0) {
         if (listLayout.getChildAt(index).isEnabled()) {
            return index;
         }
      }
      return index;
   }

   /**
    * Scans toward the bottom but stops at the last child even if that child is disabled. For
    * example, with 5 children, starting from 3 with cell 4 disabled, it returns 4. Starting from
    * -1 begins the search at the top.
    */
   private int nextEnabledIndex(int focusedIndex) {
      int index = focusedIndex;
      int count = listLayout.getChildCount();
      while (index < count - 1) {
         index++;
         if (listLayout.getChildAt(index).isEnabled()) {
            break;
         }
      }
      return index;
   }

   private Point getScreenSize() {
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      Point screenSize = new Point();
      display.getSize(screenSize);
      return screenSize;
   }

   /**
    * Clears the callback first so the temporary dismiss is not reported. It then shows again
    * through the anchorless path, which reads the current top dialog anew.
    */
   private void reopen() {
      MenuCallback savedCallback = callback;
      callback = null;
      dismiss();
      show(savedCallback);
   }

   private View getFocusedView() {
      View target = null;
      if (focusedIndex != -1) {
         target = listLayout.getChildAt(focusedIndex);
      }
      return target;
   }

   private void hideVeil() {
      if (veil != null) {
         veil.dismiss();
         veil = null;
      }
   }

   // ========================================================================
   // Subclassing
   // ========================================================================

   /** Returns the display state of an item: 0 normal, 1 disabled, 2 pressed, 3 checked. */
   protected int getItemState(MenuItem item) {
      // The order of the checks sets the precedence: hidden beats pressed, which beats checked.
      // The result indexes the item's per-state icons and colours in bindItem.
      int state = 0;
      if (!item.isVisible()) {
         state = 1;
      }
      else if (item == pressedItem) {
         state = 2;
      }
      else if (item.isChecked()) {
         state = 3;
      }
      return state;
   }

   public Menu getMenu() {
      return menu;
   }

   /**
    * Empty title or subtitle views are hidden. When exactly one of them is present, that view
    * takes the standard item height and both lose their vertical padding, so the single line fills
    * the header. The menu's aux view is moved out of any previous parent into the aux frame.
    */
   protected View inflateHeader(Menu menu, ViewGroup inflateRoot) {
      View root = inflater
         .inflate(R.layout.menu_header, inflateRoot, false)
         ;
      String title = menu.getTitle();
      String subtitle = menu.getSubtitle();
      boolean hasTitle = title.length() > 0;
      boolean hasSubtitle = subtitle.length() > 0;

      TextView titleView = (TextView) root.findViewById(R.id.title);
      titleView.setText(title);
      titleView.setTextColor(menu.getTitleColor());
      titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);

      TextView subtitleView = (TextView) root.findViewById(R.id.subtitle);
      subtitleView.setText(subtitle);
      subtitleView.setTextColor(menu.getSubtitleColor());
      subtitleView.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);

      if (hasTitle ^ hasSubtitle) {
         (hasTitle ? titleView : subtitleView).getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.menu_item_height);
         titleView.setPadding(titleView.getPaddingLeft(), 0, titleView.getPaddingRight(), 0);
         subtitleView.setPadding(subtitleView.getPaddingLeft(), 0, subtitleView.getPaddingRight(), 0);
      }

      FrameLayout frame = (FrameLayout) root.findViewById(R.id.aux_view);
      View auxView = menu.getAuxView();
      if (auxView != null) {
         ViewParent auxParent = auxView.getParent();
         if (auxParent instanceof ViewGroup) {
            ((ViewGroup) auxParent).removeView(auxView);
         }
         frame.addView(auxView);
      }
      frame.setVisibility(auxView != null ? View.VISIBLE : View.GONE);

      return root;
   }

   /**
    * Builds one cell. Its height starts at the item's minimum height and grows when a subtitle is
    * shown, by the ceiling of the subtitle's text size plus the gap. For example, 48 + ceil(14.5)
    * + 4 = 67. The holder stored as the view's tag links the cell back to its item for touch, key
    * and bindItem handling.
    */
   protected View inflateItem(MenuItem item, ViewGroup parent) {
      ItemViewHolder holder = new ItemViewHolder(this);
      
      View menuCell = inflater.inflate(R.layout.menu_item_titled, parent, false);
      holder.thumbnail = (ImageView) menuCell.findViewById(R.id.image);
      holder.title = (TextView) menuCell.findViewById(R.id.title);
      holder.subtitle = (TextView) menuCell.findViewById(R.id.subtitle);
      holder.badge = (android.widget.ImageView) menuCell.findViewById(R.id.check_image);
      holder.menuItem = item;

      menuCell.setLayoutParams(new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.MATCH_PARENT, item.getMinHeight()));
      menuCell.setOnTouchListener(this);
      menuCell.setTag(holder);

      Drawable background = item.getBackground();
      if (background != null) {
         menuCell.setBackgroundDrawable(background);
      }
      // Hidden items get disabled cells, which the D-pad scans in previousEnabledIndex and
      // nextEnabledIndex skip.
      menuCell.setEnabled(item.isVisible());

      // Applies the state-dependent icons and colours before the text is set.
      bindItem(item, menuCell);

      String text = item.getText();
      String subtitle = item.getSubtitle();

      holder.title.setText(text);
      holder.title.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
      holder.title.setEllipsize(item.getEllipsize());

      holder.subtitle.setText(subtitle);
      holder.subtitle.setVisibility(subtitle.length() > 0 ? View.VISIBLE : View.GONE);

      if (subtitle.length() > 0) {
         Resources res = menuCell.getContext().getResources();
         int gap = res.getDimensionPixelSize(R.dimen.menu_item_title_subtitle_gap);
         LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuCell.getLayoutParams();
         params.height += (int) Math.ceil(holder.subtitle.getTextSize()) + gap;
         holder.subtitle.setPadding(holder.subtitle.getPaddingLeft(), gap,
            holder.subtitle.getPaddingRight(), holder.subtitle.getPaddingBottom());
      }

      // A highlighted item shows its image as a square of the item's height, without padding.
      if (item.isHighlighted()) {
         // Highlighted items get content mode 2 with a square image as tall as the item; all
         // others use mode 1.
         holder.thumbnail.setContentMode(2);
         holder.thumbnail.setPlaceholderContentMode(2);

         holder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(
            item.getMinHeight(), item.getMinHeight()));
         holder.thumbnail.setPadding(0, 0, 0, 0);
      }
      else {
         holder.thumbnail.setContentMode(1);
         holder.thumbnail.setPlaceholderContentMode(1);
      }
      return menuCell;
   }

   /**
    * Rebuilds the whole content and, as a side effect, replaces this.listLayout. A caller-supplied
    * header view is always used. An auto header from the title is built only when contentOnly is
    * true, which callers pass for free-standing menus.
    */
   protected LinearLayout inflateMenu(Menu menu, boolean contentOnly) {
      LinearLayout root = (LinearLayout) inflater
         .inflate(R.layout.menu_view, null);

      View headerView = menu.getHeaderView();
      String title = menu.getTitle();
      
      // A header is inflated if we were given a separate view, or if contentOnly
      // is set and the title has been specified.
      if (headerView != null || (contentOnly && title.length() > 0)) {
         ViewGroup header = (ViewGroup) root.findViewById(R.id.header_placeholder);
         header.setVisibility(View.VISIBLE);
         if (headerView != null) {
            ViewParent parent = headerView.getParent();
            if (parent instanceof ViewGroup) {
               ((ViewGroup) parent).removeView(headerView);
            }
            header.addView(headerView);
         }
         else {
            View autoHeaderView = inflateHeader(menu, header);
            header.addView(autoHeaderView);
         }
      }

      LinearLayout listLayout = (LinearLayout) root.findViewById(R.id.list_view);
      for (int i = 0, count = menu.size(); i < count; i++) {
         View menuItemView = inflateItem(menu.getItem(i), listLayout);
         listLayout.addView(menuItemView);
      }

      if (menu.isShowDividers()) {
         listLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
         listLayout.setDividerDrawable(menu.getDividerDrawable());
      }

      // Focus and key handling read cells from this field, so it must point at the content being
      // shown.
      this.listLayout = listLayout;
      return root;
   }

   // ========================================================================
   // Implementation
   // ========================================================================

   public final void setFlags(int flags) {
      navFlags = flags;
   }

   /**
    * Ignored while nothing is showing, and for a change that affects a single item only. Any other
    * flag combination, including 5 from a batch, rebuilds the content and resets focus to the
    * first cell.
    */
   void onMenuChanged(Menu sender, int flags, MenuItem itemSender) {
      if (!isShowing()) {
         return;
      }

      // Display changes of a single item (4) do not rebuild the menu.
      if (flags == 4) {
         return;
      }

      // Must run while listLayout still holds the old cells, so the old focused cell is cleared
      // before inflateMenu replaces the field.
      setFocusedIndex(-1);

      LinearLayout content = inflateMenu(menu, !dropDown);
      popup.setContentView(content);
      popup.setMinWidth(menu.getMinWidth());
      popup.setMaxWidth(menu.getMaxWidth());
      popup.setShowArrow(dropDown && menu.isExpandToFill());
      popup.setContentBackground(menu.getPopupBackground());

      setFocusedIndex(0);
   }

   /**
    * Resolves visuals for the item's state. A non-normal state without its own icon falls back to
    * the normal-state bitmap or URL. A bitmap wins over a URL, and when neither exists the image
    * is cleared. Colours fall back to the item's primary and secondary text colours.
    */
   protected void bindItem(MenuItem item, View menuCell) {
      int state = getItemState(item);
      ItemViewHolder holder = (ItemViewHolder) menuCell.getTag();

      if (item.hasIcons()) {
         Bitmap thumbnail = item.getIconBitmap(state);
         URL thumbRef = item.getIconRef(state);

         // Fall back to the normal-state icons when this state has none.
         if (state != 0) {
            if (thumbnail == null) {
               thumbnail = item.getIconBitmap(0);
            }
            if (thumbRef == null) {
               thumbRef = item.getIconRef(0);
            }
         }

         if (thumbnail != null) {
            holder.thumbnail.setImage(thumbnail);
         }
         else if (thumbRef != null) {
            holder.thumbnail.setImageURL(thumbRef);
         }
         else {
            holder.thumbnail.setImage(null);
         }
         holder.thumbnail.setPlaceholderImage(item.getCenterIcon());
         holder.thumbnail.setVisibility(View.VISIBLE);
      }
      else {
         holder.thumbnail.setVisibility(View.GONE);
      }

      if (item.isTextColorSet(state)) {
         holder.title.setTextColor(item.getTextColor(state));
      }
      else {
         holder.title.setTextColor(item.getPrimaryTextColor());
      }

      if (item.isSecondaryColorSet(state)) {
         holder.subtitle.setTextColor(item.getSecondaryColor(state));
      }
      else {
         holder.subtitle.setTextColor(item.getSecondaryTextColor());
      }

      // The right-hand badge depends on isEnabled, while cell enabling depends on isVisible.
      if (item.isEnabled() && item.hasRightIcons()) {
         holder.badge.setVisibility(View.VISIBLE);
         holder.badge.setImageBitmap(item.getRightIcon(state));
      }
      else {
         holder.badge.setVisibility(View.GONE);
      }
   }

   /**
    * Opens this menu anchored below the view provided. Presents the menu as a drop-down menu rather
    * than a context menu.
    * 
    * @param anchor
    *           The anchor view (has to be in the current hierarchy).
    * @param callback
    *           Passed a reference to this object and the option selected.
    * @see #show(View, boolean, MenuCallback)
    */
   public final void show(View anchor, MenuCallback callback) {
      show(anchor, true, callback);
   }

   /**
    * Opens this menu anchored below the view provided.
    * 
    * @param anchor
    *           The anchor view (has to be in the current hierarchy). If <code>null</code>, the menu
    *           will be opened over the top dialog or the activity's content view.
    * @param dropDown
    *           If <code>true</code>, present the menu as a drop-down, anchored below the view
    *           given. Otherwise, present a free-standing menu.
    * @param callback
    *           Passed a reference to this object and the option selected.
    */
   public final void show(View anchor, boolean dropDown, MenuCallback callback) {
      // Does nothing while the menu is already showing. A null anchor diverts to the anchorless
      // path, which calls back here with a real anchor and dropDown false.
      if (!isShowing()) {
         if (anchor == null) {
            show(callback);
            return;
         }

         this.dropDown = dropDown;
         
         Point displaySize = getScreenSize();
         if (!dropDown) {
            // The veil is created first and is hidden again if building the popup throws.
            showVeil(anchor, displaySize.x, displaySize.y);
         }

         int width = computeWidth(displaySize);
         try {
            Resources resources = this.context.getResources();

            // Resetting dismissing here allows the next dismiss to run its teardown.
            dismissing = false;

            this.callback = callback;
            menu.setPresenter(this);
            // Set directly instead of through setFocusedIndex, so no stale cell of an earlier
            // listLayout is touched.
            focusedIndex = -1;
            // Removing before adding restores exactly one registration of each observer after a
            // previous dismiss removed them.
            com.altarel.util.NotificationCenter.getInstance().removeObserver(this, "app.screen_orientation_changed");
            com.altarel.util.NotificationCenter.getInstance().removeObserver(this, "dialog.will.hide");
            com.altarel.util.NotificationCenter.getInstance().addObserver(this, "app.screen_orientation_changed");
            com.altarel.util.NotificationCenter.getInstance().addObserver(this, "dialog.will.hide");

            popup = new QuickActionPopup(context, width);
            if (dropDown) {
               int hMargin = resources.getDimensionPixelSize(R.dimen.menu_screen_margin_h);
               int vMargin = resources.getDimensionPixelSize(R.dimen.menu_screen_margin_v);
               popup.setInsets(hMargin, hMargin, hMargin, vMargin);
               popup.setAnimationStyle(R.style.Animation_DropDownDown);
               // Only drop-downs follow their anchor, and only when repositionOnRotate is set.
               popup.setTrackAnchorLayout(repositionOnRotate);
            }
            else {
               popup.setAnimationStyle(R.style.Animation_Context_Menu);
            }

            LinearLayout content = inflateMenu(menu, !dropDown);
            popup.setMinWidth(menu.getMinWidth());
            popup.setMaxWidth(menu.getMaxWidth());
            popup.setContentView(content);
            popup.setShowArrow(dropDown && menu.isExpandToFill());
            popup.setContentBackground(menu.getPopupBackground());

            // A dismissal started by the popup itself, such as an outside touch, reaches dismiss()
            // through onDismiss and is reported with reason 1.
            popup.setOnDismissListener(this);
            popup.setOutsideTouchable(true);
            // The popup and its content must be focusable for D-pad and Enter keys to reach onKey.
            popup.setFocusable(true);
            popup.getContentView().setFocusableInTouchMode(true);
            popup.getContentView().setOnKeyListener(this);

            popup.showAnchored(anchor, dropDown);

            // A preferred index of -1 focuses the first cell.
            setFocusedIndex(Math.max(0, menu.getSelectedIndex()));
         }
         catch (Exception x) {
            x.printStackTrace();
            if (!dropDown) {
               hideVeil();
            }
         }
      }
   }

   @Override
   public void onNotification(String message, Object sender, Object data) {
      // The message is compared by reference with the literal. A rotation dismisses the menu
      // unless repositionOnRotate is set. With it set, only a free-standing menu with its veil is
      // resized here, because drop-downs track their anchor instead.
      if (message == "app.screen_orientation_changed") {
         if (repositionOnRotate) {
            if (!dropDown && veil != null && popup != null) {
               WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
               Display display = wm.getDefaultDisplay();

               DisplayMetrics metrics = new DisplayMetrics();
               display.getMetrics(metrics);
               Configuration config = (Configuration) sender;
               // Converts the new configuration's dp size to pixels with the current display
               // density. For example, 360 dp at density 3 gives 1080 px.
               Point size = new Point((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, metrics),
                  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics));

               // Resize the veil and the popup to the new screen size.
               veil.update(0, 0, size.x, size.y);
               popup.setWidthMode(computeWidth(size), size);
            }
         }
         else {
            dismiss();
         }
      }
      else if (!dropDown && pendingTag != null) {
         if (message == "dialog.will.hide") {
            if ((String) sender == pendingTag) {
               reopen();
            }
         }
      }
   }

   /** Sets whether the menu stays open and follows the screen on rotation instead of being dismissed. */
   public void setRepositionOnRotate(boolean repositionOnRotate) {
      this.repositionOnRotate = repositionOnRotate;
      // Applied immediately to a showing popup, and read again by the next show.
      if (popup != null) {
         popup.setTrackAnchorLayout(repositionOnRotate);
      }
   }

   /** Dismisses the context menu. */
   public final void dismiss() {
      dismiss(null, 1);
   }

   /** Returns <code>true</code> if the context menu is visible. */
   public final boolean isShowing() {
      // Needs both a popup object and the popup window reporting itself as shown.
      return popup != null && popup.isShowing();
   }

   @Override
   public void onDismiss() {
      dismiss();
   }

   @Override
   public boolean onKey(View v, int keyCode, KeyEvent event) {
      // On tablets, the menu key is offered to the key dispatcher first.
      if (keyMenuEnabled && keyCode == KeyEvent.KEYCODE_MENU) {
         if (MenuKeyDispatcher.dispatchKeyEvent(event)) {
            return true;
         }
      }

      if (event.getAction() == KeyEvent.ACTION_DOWN) {
         switch (keyCode) {
         case KeyEvent.KEYCODE_DPAD_DOWN:
            // Down moves to the next enabled cell and wraps from the last cell to the top. For
            // example, with 4 cells and focus on 3, the search starts again from -1.
            if (focusedIndex < listLayout.getChildCount() - 1) {
               setFocusedIndex(nextEnabledIndex(focusedIndex));
            }
            else {
               setFocusedIndex(nextEnabledIndex(-1));
            }
            return true;

         case KeyEvent.KEYCODE_DPAD_UP:
            // Up wraps from the first cell by searching down from the child count, which lands on
            // the last enabled cell.
            if (focusedIndex > 0) {
               setFocusedIndex(previousEnabledIndex(focusedIndex));
            }
            else {
               setFocusedIndex(previousEnabledIndex(listLayout.getChildCount()));
            }
            return true;

         case KeyEvent.KEYCODE_DPAD_LEFT:
            // Without the flag bit the key is left unconsumed, for other handlers.
            if ((navFlags & 2) != 0) {
               dismiss(null, 2);
               return true;
            }
            break;

         case KeyEvent.KEYCODE_DPAD_RIGHT:
            if ((navFlags & 4) != 0) {
               dismiss(null, 4);
               return true;
            }
            break;

         case KeyEvent.KEYCODE_MENU:
            // On phones the menu key closes the menu. On tablets it falls through and presses the
            // focused item like Enter.
            if (!keyMenuEnabled) {
               dismiss();
               return true;
            }
            // Otherwise the menu key presses the focused item.

         case KeyEvent.KEYCODE_ENTER:
         case KeyEvent.KEYCODE_DPAD_CENTER: {
            // Key down only shows the pressed state; activation waits for key up, and with no
            // focused cell the key is left unconsumed.
            View cell = getFocusedView();
            if (cell == null) {
               break;
            }
            ItemViewHolder holder = (ItemViewHolder) cell.getTag();
            pressedItem = holder.menuItem;
            bindItem(holder.menuItem, cell);
            return true;
         }
         }
      }
      else if (event.getAction() == KeyEvent.ACTION_UP) {
         switch (keyCode) {
         case KeyEvent.KEYCODE_MENU:
         case KeyEvent.KEYCODE_ENTER:
         case KeyEvent.KEYCODE_DPAD_CENTER: {
            // Activates only if a matching key down set pressedItem, so a key up alone does
            // nothing.
            if (pressedItem != null) {
               View cell = getFocusedView();
               ItemViewHolder holder = (ItemViewHolder) cell.getTag();
               pressedItem = null;
               bindItem(holder.menuItem, cell);
               activateItem(holder.menuItem);
               return true;
            }

            break;
         }
         }
      }

      return false;
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      // Item cells carry an ItemViewHolder tag and get press tracking. For any other view, only
      // ACTION_OUTSIDE is handled, by closing the menu.
      if (v.getTag() instanceof ItemViewHolder) {
         return handleTouch(v, event);
      }
      if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
         dismiss();
         return true;
      }
      return false;
   }
}
