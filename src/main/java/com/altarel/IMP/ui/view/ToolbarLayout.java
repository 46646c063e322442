package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;

import com.altarel.IMP.ui.menu.MenuBuilder;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 *  Class: Toolbar layout
 */
public final class ToolbarLayout extends ViewGroup implements View.OnClickListener, MenuController.CompletionListener {
   // Toolbar Layout Params
   public static class ToolbarLayoutParams extends ViewGroup.MarginLayoutParams {
      public ToolbarLayoutParams(Context c, AttributeSet attrs) {
         super(c, attrs);
      }

      public ToolbarLayoutParams(int width, int height) {
         super(width, height);
      }

      public ToolbarLayoutParams(ViewGroup.LayoutParams p) {
         super(p);
      }
   }

   // Delegate
   public interface ToolbarDelegate {
      void onItemClicked(ToolbarLayout toolbar, ToolbarItem item);
   }

   /**
    * toolbarItems holds every item in priority order. onMeasure splits it afresh into barItems
    * (shown on the bar) and overflowItems (offered in the overflow menu), and onLayout places
    * views from those two lists.
    */
   private ToolbarDelegate delegate;
   private MenuController menuController;
   private ArrayList<ToolbarItem> toolbarItems = new ArrayList<ToolbarItem>(0);
   private ArrayList<ToolbarItem> barItems = new ArrayList<ToolbarItem>(0);
   private ArrayList<ToolbarItem> overflowItems = new ArrayList<ToolbarItem>(0);
   private int itemTemplateResourceId = 0;
   private int overflowButtonResourceId = 0;
   /**
    * setDistribution accepts only 0 and 1. With 1, onMeasure spreads spare width across the bar
    * items.
    */
   private byte distribution = 0;
   private boolean leftToRight = true;
   private ImageButton overflowButton;

   /**
    * Constructor.
    * @param context Context.
    */
   public ToolbarLayout(Context context) {
      this(context, null);
   }

   /**
    * Constructor.
    * @param context Context.
    * @param attrs Attributes.
    */
   public ToolbarLayout(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   /**
    * Constructor.
    * @param context Context.
    * @param attrs Attributes.
    * @param defStyle Definition of style.
    */
   public ToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      if (attrs != null) {
         TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolbarLayout);

         try {
            // Attributes are read by index, which follows the attribute order of
            // R.styleable.ToolbarLayout. Reordering that declaration changes what each read
            // returns.
            itemTemplateResourceId = a.getResourceId(1, itemTemplateResourceId);
            overflowButtonResourceId = a.getResourceId(3, overflowButtonResourceId);
            distribution = (byte)a.getInt(0, distribution);
            leftToRight = a.getBoolean(2, leftToRight);
         }
         finally {
            a.recycle();
         }
      }

      // Runs after the attributes are read, so the overflow resource id is known. With id 0 no
      // button is created.
      inflateOverflowButton();
   }

   /**
    * Inflate overflow button.
    */
   private void inflateOverflowButton() {
      if (overflowButton == null && overflowButtonResourceId != 0) {
         // Inflated without attaching, so its layout params come from this layout. It is then
         // added as a regular child that stays attached, and onLayout shows it or parks it.
         overflowButton = (ImageButton) LayoutInflater.from(getContext()).inflate(overflowButtonResourceId, this, false);
         overflowButton.setOnClickListener(this);

         addView(overflowButton);
      }
   }

   /**
    * Sort toolbar items.
    * @param items Items.
    */
   private void sortItems(List<ToolbarItem> items) {
      // A positive difference maps to -1, so lower priority values sort first. Collections.sort is
      // stable, so equal priorities keep their given order.
      Collections.sort(items, new Comparator<ToolbarItem>() {
         @Override
         public int compare(ToolbarItem o1, ToolbarItem o2) {
            int result = o2.getPriority() - o1.getPriority();

            if (result > 0) {
               result = -1;
            }
            else if (result < 0) {
               result = 1;
            }

            return result;
         }
      });
   }

   /**
    * Check for layout parameters.
    * @param lp Layout parameters.
    * @return Valid parameters (true) or not (false).
    */
   @Override
   protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
      // Other params are converted through generateLayoutParams on addView. measureItemWidth casts
      // to ToolbarLayoutParams and relies on this.
      return lp instanceof ToolbarLayoutParams;
   }

   /**
    * Children don't delay their pressed state.
    * @return Pressed state flag.
    */
   @Override
   public boolean shouldDelayChildPressedState() {
      // This layout doesn't scroll, so presses on item buttons show at once.
      return false;
   }

   /**
    * Getter: Delegate
    * @return Delegate.
    */
   public ToolbarDelegate getDelegate() {
      return delegate;
   }

   /**
    * Getter: Distribution
    * @return Distribution.
    */
   public int getDistribution() {
      return distribution;
   }

   /**
    * Getter: Item template resource id
    * @return Item template resource id.
    */
   public int getItemTemplateResourceId() {
      return itemTemplateResourceId;
   }

   /**
    * Getter: Overflow button resource id.
    * @return Overflow button resource id.
    */
   public int getOverflowButtonResourceId() {
      return overflowButtonResourceId;
   }

   /**
    * Getter: Toolbar items.
    * @return Toolbar items.
    */
   public List<ToolbarItem> getToolbarItems() {
      // Returns a copy so callers can't change the internal list.
      return new ArrayList<ToolbarItem>(toolbarItems);
   }

   /* #########################################################################
    * Implement: MenuController.CompletionListener
    * #########################################################################*/

   /**
    * Callback: MenuController completion.
    * @param controller Menu controller.
    * @param result Menu item result.
    * @param originIndex Menu item origin index.
    */
   @Override
   public void menuControllerDidComplete(MenuController controller, MenuItem result, int originIndex) {
      // Release the menu controller
      menuController = null;

      // Release the data source
      controller.getDataSource().release();

      // Don't proceed if a menu item was not chosen
      if (result == null) {
         return;
      }

      if (delegate != null) {
         // The chosen menu item carries its ToolbarItem as tag, set in createMenuItem.
         delegate.onItemClicked(this, (ToolbarItem)result.getTag());
      }
   }

   /* #########################################################################
    * Implement: View.OnClickListener
    * #########################################################################*/

   @Override
   public void onClick(View view) {
      // Item buttons carry their ToolbarItem as tag, set in createItemView.
      if (view == overflowButton) {
         showOverflowMenu();
      }
      else if (delegate != null) {
         delegate.onItemClicked(this, (ToolbarItem)view.getTag());
      }
   }

   /* #########################################################################
    * Override: ViewGroup
    * #########################################################################*/

   /**
    * Generate default layout params.
    * @return Layout params.
    */
   @Override
   protected ToolbarLayoutParams generateDefaultLayoutParams() {
      return new ToolbarLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
   }

   /**
    * Generate layout params from attr.
    * @param attrs Attributes.
    * @return Layout params.
    */
   @Override
   public ToolbarLayoutParams generateLayoutParams(AttributeSet attrs) {
      return new ToolbarLayoutParams(getContext(), attrs);
   }

   /**
    * Generate layout params from layout params.
    * @param p Layout params.
    * @return Layout params.
    */
   @Override
   protected ToolbarLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
      return new ToolbarLayoutParams(p);
   }

   /* #########################################################################
    * Override: View
    * #########################################################################*/

   /*
    *  Event when initializing the accessibility
    */
   @Override
   public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
      super.onInitializeAccessibilityEvent(event);
      event.setClassName(ToolbarLayout.class.getName());
   }

   /*
    *  Event when initializing the accessibility node info
    */
   @Override
   public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(info);
      info.setClassName(ToolbarLayout.class.getName());
   }

   /*
    *  Event when layouting
    */
   @Override
   protected final void onLayout(boolean changed, int l, int t, int r, int b) {
      // Compute left insets
      int paddingLeft = getPaddingLeft();
      int paddingTop = getPaddingTop();
      int paddingRight = getPaddingRight();
      boolean hasOverflowButton = false;

      // The button counts as shown only when the last measure pass left items in the overflow.
      if (overflowButton != null) {
         hasOverflowButton = !overflowItems.isEmpty();
      }

      int overflowButtonWidth = 0;
      int width = getWidth();

      // Layout the overflow button
      if (overflowButton != null) {
         int buttonWidth = overflowButton.getMeasuredWidth();

         int overflowButtonHeight = overflowButton.getMeasuredHeight();

         if (hasOverflowButton) {
            overflowButton.layout(width - paddingRight - buttonWidth, paddingTop, width - paddingRight, paddingTop + overflowButtonHeight);

            // Only a visible overflow button takes space from the items
            overflowButtonWidth = buttonWidth;
         }
         else {
            // With nothing in the overflow, the button is parked just past the right edge rather
            // than removed.
            overflowButton.layout(width, paddingTop, width + buttonWidth, paddingTop + overflowButtonHeight);
         }
      }

      // Layout items from left to right
      if (leftToRight) {
         // Left-to-right items start at the left padding. The overflow button's width was already
         // deducted in onMeasure.
         for (ToolbarItem item : barItems) {
            View itemView = item.getView();

            int itemWidth = itemView.getMeasuredWidth();
            int itemHeight = itemView.getMeasuredHeight();

            itemView.layout(paddingLeft, paddingTop, paddingLeft + itemWidth, paddingTop + itemHeight);

            paddingLeft += itemWidth;
         }
      }
      else {
         // Items are right-aligned against the overflow button. Walking from the back keeps the
         // same left-to-right order.
         int itemRight = width - paddingRight - overflowButtonWidth;
         int length = barItems.size();

         for (int index = length - 1; index >= 0; index--) {
            ToolbarItem item = barItems.get(index);
            View itemView = item.getView();

            int itemWidth = itemView.getMeasuredWidth();
            int itemHeight = itemView.getMeasuredHeight();

            itemView.layout(itemRight - itemWidth, paddingTop, itemRight, paddingTop + itemHeight);

            itemRight -= itemWidth;
         }
      }

      // Hide overflow items offscreen
      for (ToolbarItem item : overflowItems) {
         View itemView = item.getView();

         itemView.layout(width, paddingTop, width + itemView.getMeasuredWidth(), paddingTop + itemView.getMeasuredHeight());
      }
   }

   /*
    *  Event when measuring
    */
   @Override
   protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Rebuilds barItems and overflowItems on every pass, and onLayout relies on the lists from
      // the last measure. An unspecified width gives a content width near Integer.MAX_VALUE, so
      // nothing overflows. An unspecified height falls back to the app_bar_height dimension, and
      // every child is measured at exactly that height.
      int unspecifiedMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

      // Initialize state
      barItems.clear();
      overflowItems.clear();

      // Compute available content width
      int contentWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
         ? Integer.MAX_VALUE - getPaddingLeft() - getPaddingRight()
         : Math.max(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0);

      // Compute available content height
      int contentHeightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
         ? MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.app_bar_height),MeasureSpec.EXACTLY)
         : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);

      // Measure the overflow button
      int overflowButtonWidth = 0;
      int measuredState = 0;

      if (overflowButton != null) {
         // Unspecified width lets the button take its natural width.
         measureChildWithMargins(overflowButton, unspecifiedMeasureSpec, 0, contentHeightMeasureSpec, 0);

         measuredState = ViewGroup.combineMeasuredStates(measuredState, overflowButton.getMeasuredState());
         overflowButtonWidth = overflowButton.getMeasuredWidth();
      }

      // Determine if items need to be spilled over to the overflow well
      int itemsWidth = 0;

      for (ToolbarItem item : toolbarItems) {
         View itemView = item.getView();

         // Items without a view have nothing to show on the bar or in the overflow.
         if (itemView == null) {
            continue;
         }

         int itemPlacement = item.getPlacement();

         // Placement 2 items are not measured here and always go to the overflow.
         if (itemPlacement != 2) {
            // Measure the item view
            measureChildWithMargins(itemView, unspecifiedMeasureSpec, 0, contentHeightMeasureSpec, 0);

            int itemViewMeasuredState = itemView.getMeasuredState();
            measuredState = ViewGroup.combineMeasuredStates(measuredState, itemViewMeasuredState);
            itemsWidth += measureItemWidth(itemView);
         }

         // itemsWidth keeps growing after the first overflow, so once it passes contentWidth every
         // later item overflows as well. Without an overflow button such items join neither list.
         if (itemPlacement == 2 || itemsWidth > contentWidth) {
            // Drop item into the overflow well if it has overflowed
            // This item can't be dropped into the overflow well if no overflow button exists
            if (overflowButton != null) {
               overflowItems.add(item);
            }
         }
         else {
            barItems.add(item);
         }
      }

      // Deduct space for overflow button if overflow items exist
      if (!overflowItems.isEmpty()) {
         itemsWidth = totalWidth(barItems);

         // Before doing so make sure there's enough to fit all overflow items after deduction, if not then
         // fit items to the width thereby sliding as many items over into the overflow well as possible
         if (contentWidth - itemsWidth < overflowButtonWidth) {
            // Slides default items from the back of the bar until at least the button's width is
            // freed. On failure the bar is restored and itemsWidth stays as it was.
            if (fitItemsToWidth(overflowButtonWidth)) {
               itemsWidth = totalWidth(barItems);
            }
         }

         // The button's width is reserved only when it will be shown.
         contentWidth = Math.max(contentWidth - overflowButtonWidth, 0);
      }

      // If there are any overflow items with placement set to pinned to the bar, place them there now if
      // there's enough room to fit that item
      while (!overflowItems.isEmpty()) {
         // Each pass moves one pinned item or stops, and fitItemsToWidth only slides placement 0
         // items, so the loop ends. Pinned items are appended after the bar's existing items.
         ToolbarItem pinnedToBarItem = getFirstPinnedToBarItemInOverflow();

         if (pinnedToBarItem == null) {
            break;
         }

         int pinnedToBarItemWidth = pinnedToBarItem.getView().getMeasuredWidth();
         int availableWidth = contentWidth - itemsWidth;

         if (availableWidth < pinnedToBarItemWidth) {
            // Asks only for the shortfall. If default items can't free it, this and any remaining
            // pinned items stay in the overflow.
            if (!fitItemsToWidth(pinnedToBarItemWidth - availableWidth)) {
               break;
            }
         }

         overflowItems.remove(pinnedToBarItem);

         barItems.add(pinnedToBarItem);

         itemsWidth = totalWidth(barItems);
      }

      // Distribute any available space to the items on the bar if there is room available and if items
      // are set to distribute
      if (distribution == 1 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && !barItems.isEmpty()) {
         int availableWidth = contentWidth - itemsWidth;
         int toolbarItemCount = barItems.size();

         // Example: contentWidth 500 and bar widths 60, 100, 200 leave 140 px spare. averageWidth
         // = 500 / 3 = 166, so only 60 and 100 qualify (totalPassWidth 160). Their props are 0.625
         // and 0.375, summing to 1.0, so they gain 87 and 52 and become 147 and 152. The 1 px lost
         // to truncation goes to the last item below.
         if (availableWidth > 0 && toolbarItemCount > 1) {
            // Step 1: Gather the list of items to include in the distribution pass by computing which items
            // have a measured width less than the average available space per item
            int averageWidth = contentWidth / toolbarItemCount;
            int totalPassWidth = 0;

            for (ToolbarItem item : barItems) {
               int itemWidth = item.getView().getMeasuredWidth();

               if (itemWidth < averageWidth) {
                  totalPassWidth += itemWidth;
               }
            }

            // Step 2: Compute the proportion of space for each item by deducting each item's proportion
            // from a value of 1.0f and summing the total to determine what will be used to share the available space
            if (totalPassWidth > 0) {
               float totalPassWidthProp = 0.0f;

               for (ToolbarItem item : barItems) {
                  int itemWidth = item.getView().getMeasuredWidth();

                  if (itemWidth < averageWidth) {
                     // Narrower items get a larger share, since prop falls as the item's part of
                     // the pass width grows.
                     float prop = 1.0f - (float) itemWidth / totalPassWidth;

                     totalPassWidthProp += prop;
                  }
               }

               // Step 3: Add width to each item based on its proportion of the available space
               for (ToolbarItem item : barItems) {
                  View itemView = item.getView();
                  int itemWidth = itemView.getMeasuredWidth();

                  if (itemWidth < averageWidth) {
                     float prop = 1.0f - (float) itemWidth / totalPassWidth;
                     float propNormalized = prop / totalPassWidthProp;
                     int itemWidthFinal = itemWidth + (int) (availableWidth * propNormalized);

                     itemView.measure(MeasureSpec.makeMeasureSpec(itemWidthFinal, MeasureSpec.EXACTLY), contentHeightMeasureSpec);
                  }
               }

               itemsWidth = totalWidth(barItems);
            }
         }

         int remainingWidth = contentWidth - itemsWidth;
         ArrayList<ToolbarItem> toolbarItems = barItems;

         // The last bar item absorbs whatever is left. That includes truncation remainders, or all
         // the spare width when no item qualified.
         View itemView = toolbarItems.get(toolbarItems.size() - 1).getView();
         int itemWidthFinal = itemView.getMeasuredWidth() + remainingWidth;

         itemView.measure(MeasureSpec.makeMeasureSpec(itemWidthFinal, MeasureSpec.EXACTLY), contentHeightMeasureSpec);
         itemsWidth += remainingWidth;
      }

      // Compute layout height
      int contentViewHeight = MeasureSpec.getSize(contentHeightMeasureSpec);

      // Reports the summed item width with padding and any shown overflow button, resolved against
      // the spec. The merged child states go into both dimensions.
      int measuredWidth = itemsWidth + getPaddingLeft() + getPaddingRight() + (overflowItems.isEmpty() ? 0 : overflowButtonWidth);
      setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, measuredState), resolveSizeAndState(contentViewHeight, heightMeasureSpec, measuredState << MEASURED_HEIGHT_STATE_SHIFT));
   }

   /* #########################################################################
    * Public Methods
    * #########################################################################*/

   /**
    * Set the delegate.
    * @param delegate Delegate.
    */
   public void setDelegate(ToolbarDelegate delegate) {
      this.delegate = delegate;
   }

   /**
    * Set the distribution.
    * @param distribution Distribution.
    */
   public void setDistribution(int distribution) {
      // Anything but 0 or 1 throws before any state changes.
      if (distribution != 0 && distribution != 1) {
         throw new IllegalArgumentException();
      }

      if (this.distribution != distribution) {
         this.distribution = (byte) distribution;

         requestLayout();
      }
   }

   /**
    * Set the item template resource id.
    * @param resourceId Resource id.
    */
   public void setItemTemplateResourceId(int resourceId) {
      // Does not rebuild existing views. It applies from the next setToolbarItems call.
      itemTemplateResourceId = resourceId;
   }

   /**
    * Set to left to right.
    * @param flag Flag for left to right.
    */
   public void setLeftToRight(boolean flag) {
      if (flag != leftToRight) {
         leftToRight = flag;

         requestLayout();
      }
   }

   /**
    * Set the overflow button resource id.
    * @param resourceId Resource id.
    */
   public void setOverflowButtonResourceId(int resourceId) {
      if (resourceId != overflowButtonResourceId) {
         overflowButtonResourceId = resourceId;

         // The old button is removed first because inflateOverflowButton only inflates when no
         // button exists. A resource id of 0 leaves the toolbar without a button.
         if (overflowButton != null) {
            removeView(overflowButton);
            overflowButton = null;
         }

         inflateOverflowButton();
      }
   }

   /**
    * Set the toolbar items.
    * @param items Items.
    */
   public void setToolbarItems(List<ToolbarItem> items) {
      // Validation runs before anything is detached, so a rejected list leaves the current items
      // in place. An item already attached to any toolbar, including this one, is rejected.
      if (items != null) {
         for (ToolbarItem item : items) {
            if (item.getToolbar() != null) {
               throw new IllegalArgumentException();
            }
         }
      }

      // Remove all previous toolbar item views
      for (ToolbarItem toolbarItem : toolbarItems) {
         View v = toolbarItem.getView();

         if (v != null) {
            removeView(v);
         }

         // Detaching lets these items be passed to a toolbar again.
         toolbarItem.setToolbar(null);
      }

      if (items == null || items.isEmpty()) {
         toolbarItems = new ArrayList<ToolbarItem>(0);
         barItems = new ArrayList<ToolbarItem>(0);
      }
      else {
         toolbarItems = new ArrayList<ToolbarItem>(items);
         barItems.clear();
         barItems.ensureCapacity(toolbarItems.size());
         overflowItems.clear();
         overflowItems.ensureCapacity(toolbarItems.size());
      }

      // Sorts the internal copy, so the caller's list order is left alone.
      sortItems(toolbarItems);

      LayoutInflater layoutInflater = LayoutInflater.from(getContext());

      for (ToolbarItem toolbarItem : toolbarItems) {
         // Needs a nonzero item template id, or createItemView throws after the old views were
         // already removed. An item with neither a title resource nor a title gets no view and no
         // menu item.
         View v = createItemView(toolbarItem, layoutInflater);
         MenuItem menuItem = createMenuItem(toolbarItem);

         toolbarItem.setToolbar(this);
         toolbarItem.setView(v);
         toolbarItem.setMenuItem(menuItem);

         if (v != null) {
            addView(v);
         }
      }

      requestLayout();
   }

   /* #########################################################################
    * Private Methods
    * #########################################################################*/

   /**
    * Show the overflow menu.
    */
   private void showOverflowMenu() {
      // Don't show the menu again while one is already being presented
      if (menuController != null) {
         return;
      }

      // Create the overflow menu using the overflow items
      MenuBuilder menuBuilder = MenuBuilder.create();

      for (ToolbarItem item : overflowItems) {
         MenuItem menuItem = item.getMenuItem();
         menuBuilder.addItem(menuItem);
      }

      // Initialize the menu controller
      menuController = new MenuController(menuBuilder);
      // Anchored on the overflow button. This layout receives the completion and clears
      // menuController there.
      menuController.showCentered(overflowButton, this);
   }

   /**
    * Create item view.
    * @param item Item.
    * @param inflater Layout inflater.
    * @return View.
    */
   private View createItemView(ToolbarItem item, LayoutInflater inflater) {
      View view;

      if (itemTemplateResourceId == 0) {
         throw new IllegalArgumentException();
      }

      Button button = (Button) inflater.inflate(itemTemplateResourceId, this, false);

      // A title resource id takes precedence over a plain title.
      if (item.getTitleResId() != 0) {
         button.setText(item.getTitleResId());
      }
      else if (item.getTitle() == null) {
         return null;
      }
      else {
         button.setText(item.getTitle());
      }

      button.setOnClickListener(this);
      button.setTag(item);

      view = button;
      return view;
   }

   /**
    * Create toolbar menu item.
    * @param item Toolbar item.
    * @return Menu item.
    */
   private MenuItem createMenuItem(ToolbarItem item) {
      MenuItem menuItem = null;

      if (item.getTitleResId() != 0) {
         menuItem = MenuItem.withTitleResId(item.getTitleResId());
      }
      else if (item.getTitle() == null) {
         return null;
      }
      else {
         menuItem = MenuItem.withTitle(item.getTitle());
      }

      menuItem.setTag(item);

      return menuItem;
   }

   /**
    * Get first pinned to bar item in the overflow.
    * @return First pinned to bar item in the overflow.
    */
   private ToolbarItem getFirstPinnedToBarItemInOverflow() {
      for (ToolbarItem item : overflowItems) {
         int placement = item.getPlacement();

         // Placement 1 marks an item pinned to the bar.
         if (placement == 1) {
            return item;
         }
      }

      return null;
   }

   /**
    * Measure item width.
    * @param view View.
    * @return Item width.
    */
   private int measureItemWidth(View view) {
      // Includes horizontal margins. The cast needs ToolbarLayoutParams, which checkLayoutParams
      // ensures.
      ViewGroup.MarginLayoutParams params = (ToolbarLayoutParams) view.getLayoutParams();

      return view.getMeasuredWidth() + params.leftMargin + params.rightMargin;
   }

   /**
    * Fit the items to the given width.
    * @param width Width.
    * @return True it fit, else false.
    */
   private boolean fitItemsToWidth(int width) {
      // Frees at least width pixels by moving placement 0 items from the back of the bar to the
      // front of the overflow. Example: asking for 90 with back items of 50 and 60 moves both (90
      // - 50 - 60 = -20) and returns true.
      int length = barItems.size();
      int availableWidth = width;
      int slideIndex = 0;

      // Slide default items from the back into the overflow well
      for (int index = length - 1; index >= 0; index--) {
         ToolbarItem item = barItems.get(index);
         int placement = item.getPlacement();

         if (placement == 0) {
            View view = item.getView();
            availableWidth -= view.getMeasuredWidth();

            barItems.remove(index);

            overflowItems.add(0, item);

            slideIndex++;
            if (availableWidth <= 0) {
               return true;
            }
         }
      }

      // Move everything back; the slid items sit at the front of the overflow well
      for (int index = 0; index < slideIndex; index++) {
         ToolbarItem item = overflowItems.remove(0);

         barItems.add(item);
      }

      // Restored items were appended at the end, so re-sorting puts the bar back in priority
      // order.
      sortItems(barItems);
      return false;
   }

   /**
    * Get the total width.
    * @param items Items.
    * @return Total width.
    */
   private int totalWidth(List<ToolbarItem> items) {
      int totalWidth = 0;

      for (ToolbarItem item : items) {
         // Sums measured widths without margins.
         totalWidth += item.getView().getMeasuredWidth();
      }

      return totalWidth;
   }
}
