/*
 * A mutable model of a popup menu: an ordered list of MenuItem objects plus a title, a subtitle,
 * colours, widths, dividers and a background. Most setters compare the new value with the stored
 * one and, only when it differs, call dispatchChange. That call uses flag 1 for a change to the
 * item list, 2 for an appearance change, and 4 (from notifyItemChanged) for a change to one item's
 * display. dispatchChange forwards the flags to the MenuPresenter attached through setPresenter,
 * or ORs them together between beginBatch and endBatch. Style values are read once into static
 * fields by loadResources and shared by every menu, and the two factory methods apply them as
 * presets.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

public class Menu {
   private static boolean resourcesLoaded;
   
   /**
    * Style values that loadResources reads from the App singleton's resources. They are shared by
    * every Menu, and the factory methods copy them into each new menu.
    */
   private static int defaultMinWidth;
   
   private static int textColor;
   
   private static Drawable dropdownBackground;
   
   private static Drawable defaultDivider;
   
   /**
    * Assigned -1 by loadResources, and used as the title and subtitle colour of player menus.
    */
   private static int unsetColor;
   
   private static Drawable playerBackground;
   
   private static Drawable playerDivider;
   
   /**
    * Attached by MenuPresenter.show and cleared by its dismiss. While it is null and no batch is
    * open, dispatchChange drops every change.
    */
   private MenuPresenter presenter;

   // A beginBatch()/endBatch() pair collects the change flags and defers the
   // notification of the presenter until the call to endBatch().
   private boolean deferred;
   
   /**
    * Bitwise OR of every flag dispatched while deferred. For example, an insertItem (1) followed
    * by a setTitle (2) leaves 3 for endBatch to deliver.
    */
   private int pendingChanges;
   
   private int minWidth;
   
   /**
    * Starts at Integer.MAX_VALUE in the constructor, and is handed unchanged to the popup by the
    * presenter.
    */
   private int maxWidth;

   /**
    * Each item in this list has this menu as its listener. insertItem, removeItem and clear keep
    * that pairing, and the pairing stops an item from sitting in two menus at once.
    */
   private ArrayList<MenuItem> items;
   
   /**
    * Never null: both the constructor and setTitle replace null with "".
    */
   private String title;
   
   private String subtitle;
   
   /**
    * Stays 0 unless a factory method or a setter assigns a colour.
    */
   private int titleColor;
   
   private int subtitleColor;

   private View auxView;

   /**
    * When set, the presenter moves this view into the header placeholder in place of a generated
    * title header.
    */
   private View headerView;

   private boolean showDividers;
   
   private Drawable dividerDrawable;

   private Drawable popupBackground;

   /**
    * The presenter shows the popup's arrow only when the menu is a drop-down and this flag is set.
    */
   private boolean expandToFill;

   private int maxHeight;

   /**
    * -1 means no preference. The presenter focuses Math.max(0, selectedIndex) when it shows the
    * menu.
    */
   private int selectedIndex;

   public Menu() {
      this("");
   }

   public Menu(String title) {
      // The shared static styles must exist before any factory method reads them, so they are
      // loaded before the first menu is built.
      if (!resourcesLoaded) {
         loadResources();
      }
      
      if (title == null) {
         title = "";
      }
      
      this.title = title;
      this.subtitle = "";
      this.items = new ArrayList<MenuItem>();
      this.maxWidth = Integer.MAX_VALUE;
      this.maxHeight = Integer.MAX_VALUE;
      this.selectedIndex = -1;
   }

   /**
    * The setter calls dispatch changes, but nothing is notified yet because no presenter has been
    * attached to a new menu.
    */
   public static Menu createDefaultMenu() {
      Menu menu = new Menu();
      menu.setMinWidth(defaultMinWidth);
      menu.setTitleColor(textColor);
      menu.setSubtitleColor(textColor);
      menu.setPopupBackground(dropdownBackground);
      menu.setShowDividers(true);
      menu.setDividerDrawable(defaultDivider);
      menu.setExpandToFill(true);
      return menu;
   }

   /**
    * Same as the default preset, but with player drawables and the -1 colour. It leaves
    * expandToFill false, so a drop-down player menu shows no arrow.
    */
   public static Menu createPlayerMenu() {
      Menu menu = new Menu();
      menu.setMinWidth(defaultMinWidth);
      menu.setTitleColor(unsetColor);
      menu.setSubtitleColor(unsetColor);
      menu.setPopupBackground(playerBackground);
      menu.setShowDividers(true);
      menu.setDividerDrawable(playerDivider);
      return menu;
   }

   /**
    * Depends on App.getInstance() already holding resources, so no Menu can be built before the
    * application object exists.
    */
   private static void loadResources() {
      Resources r = App.getInstance().getResources();
      defaultMinWidth = r.getDimensionPixelSize(R.dimen.menu_min_width);
      textColor = r.getColor(R.color.grey_444444);
      dropdownBackground = r.getDrawable(R.drawable.dropdown_bkg);
      defaultDivider = r.getDrawable(R.drawable.div_menu);
      unsetColor = -1;
      playerBackground = r.getDrawable(R.drawable.dropdown_player_bkg);
      playerDivider = r.getDrawable(R.drawable.div_menu_dark);
   }

   /**
    * Matches by identity or equals. A null tag matches the first item whose tag is null. Only a
    * caller whose argument has static type Object, or some type other than MenuItem, reaches this
    * overload instead of indexOf(MenuItem).
    */
   public int indexOf(Object tag) {
      int n = items.size();
      for (int i = 0; i < n; i++) {
         Object tag2 = items.get(i).getTag();
         if (tag == tag2 || (tag != null && tag.equals(tag2))) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Items added without an explicit id get id 0.
    */
   public MenuItem addItem(int titleStringId) {
      return addItem(titleStringId, 0);
   }

   /**
    * Resolves the string resource through the App singleton before delegating to the String
    * overload.
    */
   public MenuItem addItem(int titleStringId, int id) {
      App app = App.getInstance();
      return addItem(app.getResources().getString(titleStringId), id);
   }

   public MenuItem addItem(int titleStringId, int id, Object tag) {
      App app = App.getInstance();
      return addItem(app.getResources().getString(titleStringId), id, tag);
   }

   public MenuItem addItem(String title) {
      return addItem(title, 0);
   }

   /**
    * The id is stored through setId. indexOfId and findItemById match it against
    * getId, so the two must stay paired.
    */
   public MenuItem addItem(String title, int id) {
      MenuItem item = MenuItem.createItem(title);
      item.setId(id);
      addItem(item);
      return item;
   }

   public MenuItem addItem(String title, int id, Object tag) {
      MenuItem item = MenuItem.createItem(title);
      item.setId(id);
      item.setTag(tag);
      addItem(item);
      return item;
   }

   /**
    * Central routing point for change notifications. Inside a batch it only records the flags.
    * Outside one, it calls presenter.onMenuChanged with the flags and the changed item (null for
    * whole-menu changes).
    */
   void dispatchChange(int flags, MenuItem sender) {
      if (deferred) {
         pendingChanges |= flags;
      }
      else {
         if (presenter != null) {
            presenter.onMenuChanged(this, flags, sender);
         }
      }
   }

   public void setPresenter(MenuPresenter presenter) {
      this.presenter = presenter;
   }

   /**
    * Appends the item at the end by inserting it at the current size.
    */
   public void addItem(MenuItem item) {
      insertItem(item, items.size());
   }

   /**
    * Rejects null, and rejects an item whose listener is already set, meaning it already belongs
    * to some menu. If the index is out of range, ArrayList.add throws before the listener is set,
    * so the item stays unattached.
    */
   public void insertItem(MenuItem item, int index) {
      if (item == null) {
         throw new NullPointerException();
      }
      if (item.getListener() != null) {
         throw new IllegalArgumentException();
      }
      
      items.add(index, item);
      item.setListener(this);
      dispatchChange(1, null);
   }

   /**
    * Drawables are compared by reference, so an equal but different Drawable instance still counts
    * as a change.
    */
   public void setPopupBackground(Drawable drawable) {
      if (popupBackground != drawable) {
         popupBackground = drawable;
         dispatchChange(2, null);
      }
   }
   
   public void setAuxView(View view) {
      if (this.auxView != view) {
         this.auxView = view;
         dispatchChange(2, null);
      }
   }
   
   public void setExpandToFill(boolean expandToFill) {
      if (this.expandToFill != expandToFill) {
         this.expandToFill = expandToFill;
         dispatchChange(2, null);
      }
   }
   
   public MenuItem addTitledItem(int titleStringId) {
      App app = App.getInstance();
      return addTitledItem(app.getResources().getString(titleStringId));
   }
   
   public MenuItem findItem(Object tag) { 
      int index = indexOf(tag);
      return (index != -1) ? items.get(index) : null;
   }
   
   public MenuItem addTitledItem(String string) {
      MenuItem item = MenuItem.createHeader(string);
      addItem(item);
      return item;
   }
   
   /**
    * Does nothing for null or for an item owned by another menu. The listener is cleared so the
    * item can later be inserted elsewhere.
    */
   public void removeItem(MenuItem item) {
      if (item != null && item.getListener() == this) {
         item.setListener(null);
         items.remove(item);
         dispatchChange(1, null);
      }
   }

   public void setDividerDrawable(Drawable drawable) {
      if (this.dividerDrawable != drawable) {
         this.dividerDrawable = drawable;
         dispatchChange(2, null);
      }
   }
   
   public void setHeaderView(View view) {
      if (headerView != view) {
         headerView = view;
         dispatchChange(2, null);
      }
   }
   
   public void setShowDividers(boolean showDividers) {
      if (this.showDividers != showDividers) {
         this.showDividers = showDividers;
         dispatchChange(2, null);
      }
   }

   /**
    * Uses ArrayList.indexOf, which compares with equals and returns -1 when the item is absent.
    */
   public int indexOf(MenuItem item) {
      return items.indexOf(item);
   }
   
   /**
    * A null title is searched as "", so it finds the first item with empty text.
    */
   public int indexOfTitle(String title) {
      if (title == null) {
         title = "";
      }
      
      int n = items.size();
      for (int i = 0; i < n; i++) {
         if (title.equals(items.get(i).getText())) {
            return i;
         }
      }
      return -1;
   }
   
   /**
    * Throws IndexOutOfBoundsException for an index outside 0..size()-1.
    */
   public MenuItem getItem(int index) {
      return items.get(index);
   }
   
   /**
    * Detaches every item before emptying the list. Flag 1 is dispatched even when the menu was
    * already empty.
    */
   public void clear() {
      for (MenuItem item : items) {
         item.setListener(null);
      }
      items.clear();
      dispatchChange(1, null);
   }

   public int size() {
      return items.size();
   }
   
   /**
    * Returns the first match. Items added without an id all share id 0, so indexOfId(0) finds the
    * earliest of them.
    */
   public int indexOfId(int id) {
      int n = items.size();
      for (int i = 0; i < n; i++) {
         if (id == items.get(i).getId()) {
            return i;
         }
      }
      return -1;
   }
   
   public MenuItem findItemById(int id) {
      int index = indexOfId(id);
      return (index != -1) ? items.get(index) : null;
   }
   
   /**
    * Returns a new ArrayList, so callers can modify the result without affecting this menu.
    */
   public List<MenuItem> getItems() {
      return new ArrayList<MenuItem>(items);
   }
   
   public void setTitleResource(int titleId) {
      setTitle(App.getInstance().getResources().getString(titleId));
   }
   
   /**
    * Called by MenuItem when its content changes in a way that requires the presentation to be
    * updated. (As opposed to a change involving the menu's contents, such as a new item being
    * added.)
    * 
    * @param item The MenuItem that has changed.
    */
   void notifyItemChanged(MenuItem item) {
      // Flag 4 alone makes the presenter skip a rebuild, but inside a batch it is ORed with other
      // flags.
      dispatchChange(4, item);
   }
   
   // ========================================================================
   // Customization
   // ========================================================================

   public void setTitle(String title) {
      if (title == null) {
         title = "";
      }
      // String equality, not identity, decides whether a change is dispatched.
      if (!title.equals(this.title)) {
         this.title = title; 
         dispatchChange(2, null);
      }
   }

   public void setSubtitle(String subtitle) {
      if (subtitle == null) {
         subtitle = "";
      }
      if (!subtitle.equals(this.subtitle)) {
         this.subtitle = subtitle; 
         dispatchChange(2, null);
      }
   }

   public void setMinWidth(int minWidth) {
      if (this.minWidth != minWidth) {
         this.minWidth = minWidth; 
         dispatchChange(2, null);
      }
   }

   public void setMaxWidth(int maxWidth) {
      if (this.maxWidth != maxWidth) {
         this.maxWidth = maxWidth; 
         dispatchChange(2, null);
      }
   }

   public void setTitleColor(int titleColor) {
      if (this.titleColor != titleColor) {
         this.titleColor = titleColor;
         dispatchChange(2, null);
      }
   }

   public void setSubtitleColor(int subtitleColor) {
      if (this.subtitleColor != subtitleColor) {
         this.subtitleColor = subtitleColor;
         dispatchChange(2, null);
      }
   }

   /**
    * Sets the preferred selected index. This does not actually change the index. It provides a way
    * for an application to specify the index of the item to be selected initially when the menu is
    * shown. 
    * 
    * @param index Sets the preferred selectedIndex.
    */
   public void setSelectedIndex(int index) {
      // Only stored, with no dispatch. It takes effect the next time a presenter shows the menu.
      selectedIndex = index;
   }
   
   // ========================================================================
   // Accessors
   // ========================================================================

   /**
    * Returns the menu's title.
    * 
    * @return The menu's title.
    */
   public String getTitle() {
      return title;
   }
   
   public int getTitleColor() {
      return titleColor;
   }
   
   /**
    * Returns the menu's subtitle.
    * 
    * @return The menu's subtitle.
    */
   public String getSubtitle() {
      return subtitle;
   }
   
   public int getSubtitleColor() {
      return subtitleColor;
   }

   public int getMinWidth() {
      return minWidth;
   }
   
   public int getMaxWidth() {
      return maxWidth;
   }
   
   public View getAuxView() {
      return auxView;
   }
   
   public View getHeaderView() {
      return headerView;
   }

   /**
    * Returns the selected item index, or -1 if no selected index is set.
    * 
    * @return The selected item index, or -1 if no selected index is set.
    */
   public int getSelectedIndex() {
      return selectedIndex;
   }
   
   public Drawable getPopupBackground() {
      return popupBackground;
   }

   public boolean isExpandToFill() {
      return expandToFill;
   }
   
   public Drawable getDividerDrawable() {
      return dividerDrawable;
   }
   
   public boolean isShowDividers() {
      return showDividers;
   }
   
   // ========================================================================
   // Dynamic update
   // ========================================================================

   public void beginBatch() {
      // Resets pendingChanges, so a second beginBatch before endBatch discards the flags gathered
      // so far.
      deferred = true;
      pendingChanges = 0;
   }

   /**
    * Does nothing without an open batch. After a batch it dispatches pendingChanges even when that
    * value is 0.
    */
   public void endBatch() {
      if (deferred) {
         // deferred must be cleared first; otherwise dispatchChange would only OR the flags back
         // into pendingChanges.
         deferred = false;
         dispatchChange(pendingChanges, null);
         pendingChanges = 0;
      }
   }
}
