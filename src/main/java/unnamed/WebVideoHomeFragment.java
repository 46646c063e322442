/*
 * Home screen with three tabs on top of MediaContentFragment: tab 0 lists videos from
 * "__DAILY_VIDEOS" or from a picked channel, tab 1 is backed by the friends list and device 512,
 * and tab 2 shows "__BOOKMARKED". currentTab is the shared state: createStateForKey,
 * buildOverlayContent, getAllowedActionMask, getRefreshDelay and both key listeners all read it. A
 * tab switch saves the old tab's scroll state, hides progress, sets the data source's filter keys,
 * and then calls selectTab, which updates currentTab before calling setCurrentKey.
 * channelsPresenter and facebookPresenter are non-null only while their menu is open, and each
 * picker callback resets its own field. Sign-in and sign-out notifications are handled by posting
 * small runnables.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.NotificationCenter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebVideoHomeFragment extends MediaContentFragment implements CollectionsPickerListener, SignInListener, View.OnClickListener, FilterSelectionListener, SelectionListener, DeviceErrorCallback, FriendsListener {
   /**
    * Both key receivers are held as fields so onHidden removes the same instances that onVisible
    * added.
    */
   private final KeyEventReceiver channelsTabCallbacks = new ChannelsTabListener(this);
   private final KeyEventReceiver facebookTabCallbacks = new FacebookTabListener(this);
   /**
    * Null means no picker is open. canShowSearch, ChannelsTabListener and updateMultiSelectMode
    * all branch on this field.
    */
   CollectionsPicker channelsPresenter;
   FacebookUserMenu facebookPresenter;
   private SelectionClickListener subheaderHelper;
   private int normalTextColor;
   private int selectedTextColor;
   private TextView titleView;
   private FadingProgressBar progressView;
   /**
    * Range 0 to 2; it indexes tabViews and tabContents, and getDefaultKey returns it as the state
    * key.
    */
   int currentTab = 0;
   /**
    * createState casts entry 2 to ImageView on large screens and to TextView on small ones, so
    * each header layout must supply the matching view type.
    */
   private View[] tabViews = new View[3];
   /**
    * Saved scroll state per tab, written by collapseActionController before a switch and handed
    * back to selectTab.
    */
   private ScrollPosition[] tabContents = new ScrollPosition[3];
   /**
    * Filled by onFriendsResult and cleared by onCloudSignOut. clearPendingItems passes this list
    * to each new FacebookUserMenu.
    */
   private List<AccountInfo> facebookItems = new ArrayList<>();

   /**
    * onNotification dispatches these four names; anything else goes to the superclass.
    */
   public WebVideoHomeFragment() {
      NotificationCenter.getInstance().addObserver(this, "fb.user.did.sign.in");
      NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
      NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.out");
      NotificationCenter.getInstance().addObserver(this, "fb.user.did.sign.out");
   }

   private void selectTab(int index, boolean force, ScrollPosition state) {
      // force re-applies the current tab. For example, with currentTab 1, reloadFacebookIfSelected
      // calls selectTab(1, true, null), which runs setCurrentKey(1, null) again.
      if (index != currentTab || force) {
         currentTab = index;

         setCurrentKey(currentTab, state);
      }
   }

   private void collapseActionController() {
      // This must run before currentTab changes; otherwise the scroll state would be stored under
      // the new tab.
      tabContents[currentTab] = saveScrollState();
   }

   /**
    * Opens the channels picker only if none is open. onCollectionPicked sets the field back to null,
    * so the next call creates a fresh picker.
    */
   final void canShowSearch() {
      if (channelsPresenter == null) {
         channelsPresenter = new CollectionsPicker();
         channelsPresenter.setListener(this);
         channelsPresenter.setDataModel(getCurrentState());
         channelsPresenter.show(tabViews[0]);

         if (isSmallScreen()) {
            channelsPresenter.setMode(6);
            // On small screens, focus returns to the tab view after the picker opens.
            tabViews[0].requestFocus();
         }
      }
   }

   final void onDialogWillHide() {
      if (channelsPresenter != null) {
         channelsPresenter.dismiss();
      }
   }

   final void clearPendingItems() {
      if (facebookPresenter == null) {
         facebookPresenter = new FacebookUserMenu(facebookItems);
         // The casts pick the two setListener overloads, one for each interface this class
         // implements.
         facebookPresenter.setListener((FilterSelectionListener) this);
         facebookPresenter.setListener((SignInListener) this);
         facebookPresenter.setFilter(getCurrentState());
         // The menu is anchored to the tab 1 header view. Because of the null check, a repeat call
         // while the menu is open does nothing.
         facebookPresenter.show(tabViews[1]);

         if (isSmallScreen()) {
            facebookPresenter.setSelectionMode(6);
            tabViews[1].requestFocus();
         }
      }
   }

   final void loadPendingItems() {
      if (facebookPresenter != null) {
         facebookPresenter.dismiss();
      }
   }

   private void updateContentOverlay() {
      // The cloud listener change is made only while LibraryUtils reports a connection.
      if (LibraryUtils.isFacebookConnected()) {
         LibraryUtils.setCloudListener(false, this);
      }
   }

   final void enterSearchMode() {
      reloadBookmarksIfSelected();
   }

   final void exitSearchMode() {
      reloadBookmarksIfSelected();
   }

   final void onCloudSignOut() {
      // The friends are dropped before tab 1's state gets the default share statuses and its label
      // is rebuilt from that state.
      facebookItems.clear();

      // Key 1 is tab 1's state, because getDefaultKey uses the tab index as the key.
      FilterCriteria criteria = getStateFor(1);
      criteria.setShareStatuses(ParticipantUtils.getShareStatusSet());

      ((TextView)tabViews[1]).setText(LibraryUtils.getProviderName(criteria));

      reloadFacebookIfSelected();
   }

   private void reloadFacebookIfSelected() {
      if (currentTab == 1) {
         selectTab(currentTab, true, null);
      }
   }

   private void reloadBookmarksIfSelected() {
      if (currentTab == 2) {
         selectTab(currentTab, true, null);

         reloadBookmarks();
      }
   }

   private void reloadBookmarks() {
      // The data source is narrowed to the current state's single source key with flag 1024, and
      // then reloaded.
      ArrayList<String> keys = new ArrayList<>(1);
      keys.add(getCurrentState().getSourceKey());
      getDataSource().setFilterKeys(keys, 1024);

      reloadAfterChange();
   }

   @Override
   protected boolean supportsAnimation() {
      return false;
   }

   @Override
   protected MediaItemView createMediaCell(Context context, int index, int pos) {
      MediaItemView itemView = super.createMediaCell(context, index, pos);

      itemView.setShowsSharingInfo(true);

      return itemView;
   }

   @Override
   public View createContentView(LayoutInflater inflater, Context context, Bundle data) {
      View view = super.createContentView(inflater, context, data);

      // configure subheader

      subheaderHelper = new SelectionClickListener(this);

      Resources resources = getResources();
      // The two colors are cached here so that createState can restyle the headers on every state
      // change.
      normalTextColor = resources.getColor(R.color.home_menu_text_color_norm);
      selectedTextColor = resources.getColor(R.color.home_menu_text_color_selected);

      titleView = (TextView)view.findViewById(R.id.home_title);
      titleView.setText(R.string.wvc_title);

      tabViews[0] = view.findViewById(R.id.subheader_web_title);
      tabViews[1] = view.findViewById(R.id.subheader_fb_title);
      tabViews[2] = view.findViewById(R.id.subheader_bm_button);

      // All three headers report through subheaderHelper, which leads to onSelectionChanged and
      // then onClick.
      subheaderHelper.bindSelectionListener(tabViews[0], true);
      subheaderHelper.bindSelectionListener(tabViews[1]);
      subheaderHelper.bindSelectionListener(tabViews[2]);

      progressView = (FadingProgressBar)view.findViewById(R.id.progress_view);
      // progress_view is optional in the header layouts here, so the animation setup is skipped
      // when it is missing.
      if (progressView != null) {
         progressView.setShowAnimationDuration(1000);
         progressView.setHideAnimationDuration(200);
      }

      return view;
   }

   @Override
   protected FilterCriteria createStateForKey(Object key) {
      // The key argument is ignored: the tab comes from currentTab, which selectTab sets before
      // calling setCurrentKey. Tab 1 sets no source key, and a tab outside 0 to 2 keeps only the
      // mask.
      FilterCriteria criteria = new FilterCriteria();
      criteria.setFilterMask(65280);

      switch (currentTab) {
         case 0:
            MediaAnalytics.getInstance().setOrigination(6);

            criteria.setSourceKey("__DAILY_VIDEOS");
            criteria.setFilterFlags(1024);
            break;
         case 1:
            MediaAnalytics.getInstance().setOrigination(12);

            criteria.setFilterFlags(512);
            break;
         case 2:
            MediaAnalytics.getInstance().setOrigination(13);

            criteria.setSourceKey("__BOOKMARKED");
            criteria.setFilterFlags(1024);
            break;
      }

      return criteria;
   }

   @Override
   protected void bindCell(MediaItemView itemView, MediaLibraryItem item, int row, int col) {
      super.bindCell(itemView, item, row, col);

      // Cells for shareable items are made non-touchable.
      itemView.setTouchable(!item.isShareable());
   }

   @Override
   public void onCollectionPicked(CollectionsPicker menu, boolean isBack, int type) {
      // The field is cleared before the branches below, so a later canShowSearch can open a fresh
      // picker.
      channelsPresenter = null;

      if (!isBack) {
         // The picked source key is applied, and tab 0 is re-selected with force and an empty
         // scroll position, even when tab 0 was already showing.
         getDataSource().setFilterKeys(Arrays.asList(menu.getDataModel().getSourceKey()), 1024);
         selectTab(0, true, EMPTY_SCROLL_POSITION);
      }

      if (isSmallScreen()) {
         // On small screens, type 4 switches to tab 1 and opens its menu, and type 2 opens the
         // home menu.
         if (type == 4) {
            closeActionMenu();

            clearPendingItems();
         } else if (type == 2) {
            openHomeMenu();
         }
      }
   }

   @Override
   protected void createState(FilterCriteria criteria) {
      // Every text header is reset to the normal color, and the current tab is highlighted
      // afterwards, so exactly one header looks selected.
      for (int index = 0; index < tabViews.length; ++index) {
         if (tabViews[index] instanceof TextView) {
            ((TextView)tabViews[index]).setTextColor(normalTextColor);
         }
      }

      if (!isSmallScreen()) {
         ((ImageView)tabViews[2]).setImageResource(R.drawable.icon_topmenu_bookmarks_normal);
      }

      if (!isSmallScreen() && currentTab == 2) {
         ((ImageView)tabViews[currentTab]).setImageResource(R.drawable.icon_topmenu_bookmarks_select);
      } else {
         ((TextView)tabViews[currentTab]).setTextColor(selectedTextColor);
      }

      // Only tabs 0 and 1 relabel: tab 0 from the source key's category title, and tab 1 from the
      // provider name.
      switch (currentTab) {
         case 0: {
            ((TextView)tabViews[0]).setText(LibraryUtils.getWebCategoryTitle(criteria.getSourceKey()));
            break;
         }
         case 1: {
            ((TextView)tabViews[1]).setText(LibraryUtils.getProviderName(criteria));
            break;
         }
      }
   }

   @Override
   public void onSignIn(FilterMenuPresenter controller) {
      // When connected, a confirm dialog is shown, and its result 1 starts device 512 through
      // SignOutAlertListener. When not connected, updateSelectionTitle starts the detail fetch.
      if (LibraryUtils.isFacebookConnected()) {
         AlertDialogFragment.show(R.string.wvc_fb_alert_signout, R.string.wvc_fb_alert_message, R.string.wvc_fb_alert_signout, R.string.cancel, null, new SignOutAlertListener(this));
      } else {
         updateSelectionTitle();
      }
   }

   /**
    * Mirrors onCollectionPicked for the Facebook menu. On small screens, type 4 goes to bookmarks,
    * and type 2 goes to channels and opens the picker.
    */
   @Override
   public void onFilterSelected(FilterMenuPresenter source, boolean isBack, int type) {
      // The field is cleared first, the same as in onCollectionPicked.
      facebookPresenter = null;

      if (!isBack) {
         selectTab(1, true, EMPTY_SCROLL_POSITION);
      }

      if (isSmallScreen()) {
         if (type == 4) {
            // getCurrentGroup switches to tab 2.
            getCurrentGroup();
         } else if (type == 2) {
            updateMultiSelectMode();

            canShowSearch();
         }
      }
   }

   @Override
   public void onNotification(String name, Object source, Object data) {
      // Fb sign-in refreshes the overlay directly. The other three notifications defer their work
      // through postToApp, and cloud sign-in first refreshes the overlay.
      if (name.equals("fb.user.did.sign.in")) {
         updateContentOverlay();
      } else if (name.equals("cloud.user.did.sign.in")) {
         updateContentOverlay();

         postToApp(new EnterSearchRunnable(this));
      } else if (name.equals("cloud.user.did.sign.out")) {
         postToApp(new ExitSearchRunnable(this));
      } else if (name.equals("fb.user.did.sign.out")) {
         postToApp(new CloudSignOutRunnable(this));
      } else {
         super.onNotification(name, source, data);
      }
   }

   @Override
   public void onFriendsResult(List<AccountInfo> friends, Exception e) {
      // The list is cleared before the result is applied, so a failed fetch leaves it empty rather
      // than stale.
      facebookItems.clear();

      if (e == null) {
         facebookItems.addAll(friends);
      }
   }

   @Override
   protected void onMediaDownloadUpdate(MediaDevice providerDevice, int pkey) {
      super.onMediaDownloadUpdate(providerDevice, pkey);

      // A tab 1 reload happens only for a type 512 device whose state2 is 3.
      if (currentTab == 1 && providerDevice.getType() == 512 && providerDevice.getState2() == 3) {
         reloadAfterChange();
      }
   }

   @Override
   public void onError(MediaDevice callee, Exception e) {
      // Progress is hidden on every report; the fetch started in updateSelectionTitle passes this
      // object as its callback.
      progressView.hide();

      // A null exception from device 512 counts as success: progress is shown again, and tab 1
      // reloads if it is showing.
      if (e == null && callee.getType() == 512) {
         showProgress(true);

         reloadFacebookIfSelected();
      }
   }

   // SelectionListener interface

   @Override
   public void onSelectionChanged(View view, int itemId) {
      // Header selections take the same path as header clicks.
      onClick(view);
   }

   @Override
   protected ActionMenu createSortMenu() {
      ActionMenu menu = super.createSortMenu();

      // Bit 4 is always added to the inherited sort menu flags.
      menu.setFlags(menu.getFlags() | 4);

      return menu;
   }

   @Override
   protected int getHeaderLayoutId() {
      return isSmallScreen() ? R.layout.web_subheader_layout_tv : R.layout.web_subheader_layout;
   }

   @Override
   protected void onSortChanged(int sortType) {
      // Only sort type 2 does something here: it opens the home menu.
      if (sortType == 2) {
         openHomeMenu();
      }
   }

   @Override
   protected void onVisible() {
      // The daily source is restored before super.onVisible runs, so each time the screen becomes
      // visible it starts from that key.
      getDataSource().setFilterKeys(Arrays.asList("__DAILY_VIDEOS"), 1024);

      super.onVisible();

      if (isSmallScreen()) {
         MenuKeyDispatcher.addReceiver(channelsTabCallbacks, 0);
         MenuKeyDispatcher.addReceiver(facebookTabCallbacks, 1);
      }

      updateContentOverlay();
   }

   @Override
   protected Map<String, Object> buildOverlayContent(int mediaCount) {
      // Each field stays null unless a case below sets it, and only non-null values are added to
      // the map.
      Bitmap bitmap = null;
      String tag = null;
      String body = null;
      String button = null;
      Runnable listener = null;
      Resources res = getActivity().getResources();
      Map<String, Object> values = new HashMap<>(8);
      int flags = getCurrentState().getFilterFlags();

      // mediaCount picks the overlay case. Cases 2 on tab 2 and 1 start from the superclass map,
      // and the rest start from an empty map. For example, case 0 on tab 2 on a small screen gives
      // a message naming Build.MODEL, the back-action text and a BookmarksRetryRunnable.
      if (mediaCount == 2) {
         if (currentTab == 2) {
            values = super.buildOverlayContent(mediaCount);

            bitmap = BitmapFactory.decodeResource(res, R.drawable.icon_status_bookmarks);
            tag = res.getString(R.string.cv_co_signeout_title_bookmarks);
         } else if (currentTab == 1) {
            bitmap = BitmapFactory.decodeResource(res, R.drawable.icon_status_facebook);
            tag = res.getString(R.string.cv_co_signedout_title_facebook);
            button = res.getString(R.string.cv_co_signedout_action1_facebook);
            listener = new ConnectFacebookRunnable(this);
         }
      } else if (mediaCount == 0) {
         if (currentTab == 1) {
            bitmap = BitmapFactory.decodeResource(res, R.drawable.icon_status_facebook);
            tag = res.getString(R.string.cv_co_nocontent_title_facebook);
         } else if (currentTab == 2) {
            bitmap = BitmapFactory.decodeResource(res, R.drawable.icon_status_bookmarks);
            tag = res.getString(R.string.cv_co_nocontent_title_bookmarks);
            body = !isSmallScreen() ?
                    res.getString(R.string.cv_co_nocontent_message_bookmarks) :
                    res.getString(R.string.cv_co_nocontent_message_device_name_bookmarks, Build.MODEL);
            button = !isSmallScreen() ?
                    res.getString(R.string.cv_co_nocontent_action1_bookmarks) :
                    res.getString(R.string.cv_co_nocontent_action1_back_tv);
            listener = new BookmarksRetryRunnable(this);
         } else if (currentTab == 0) {
            bitmap = BitmapFactory.decodeResource(res, R.drawable.icon_status_webvideo);
            tag = res.getString(R.string.cv_co_nocontent_title_channels);
            body = res.getString(R.string.cv_co_nocontent_message_channels);
         }
      } else if (mediaCount == 1) {
         values = super.buildOverlayContent(mediaCount);

         if (currentTab == 0 || currentTab == 1) {
            // On tabs 0 and 1, filter flags 512 pick the tab 1 title, and any other value picks
            // the channels title. Tab 2 keeps the superclass map unchanged.
            if (flags == 512) {
               tag = res.getString(R.string.cv_co_disconnected_title_facebook);
            } else {
               tag = res.getString(R.string.cv_co_disconnected_title_channels);
            }
         }
      } else if (mediaCount == 3) {
         if (currentTab == 0) {
            bitmap = BitmapFactory.decodeResource(res, R.drawable.icon_status_webvideo);
            tag = res.getString(R.string.cv_co_nodevices_title_channels);
            body = res.getString(R.string.cv_co_nodevices_message_channels);
         }
      }

      if (bitmap != null || tag != null || body != null || button != null) {
         if (bitmap != null) {
            values.put("IndicatorImage", bitmap);
         }
         if (tag != null) {
            values.put("Title", tag);
         }
         if (body != null) {
            values.put("Message", body);
         }
         if (button != null) {
            values.put("ActionText", button);
         }
         // An action runnable is set only in the cases that also set ActionText.
         if (listener != null) {
            values.put("ActionRunnable", listener);
         }
      }

      return values;
   }

   @Override
   protected BaseMediaFilter createDataSource() {
      return new DailyVideoSource();
   }

   @Override
   protected Object getDefaultKey() {
      // The key equals the tab index, which stays in step with createStateForKey reading
      // currentTab.
      return currentTab;
   }

   @Override
   protected ActionMenu createOverflowMenu() {
      ActionMenu menu = super.createOverflowMenu();

      // Bit 4 is always added; bit 8 is added only on tab 1 while connected.
      int mask = menu.getFlags() | 4;
      if (currentTab == 1 && LibraryUtils.isFacebookConnected()) {
         mask |= 8;
      }

      menu.setFlags(mask);

      return menu;
   }

   @Override
   protected void onHidden() {
      // Removal and cancelling happen only on small screens, matching where onVisible registered
      // the receivers.
      if (isSmallScreen()) {
         MenuKeyDispatcher.removeReceiver(channelsTabCallbacks, 0);
         MenuKeyDispatcher.removeReceiver(facebookTabCallbacks, 1);

         cancelDelayedActions();
      }

      super.onHidden();
   }

   @Override
   public void onClick(View v) {
      // Clicking the current tab 0 or tab 1 opens that tab's menu, and clicking another tab
      // switches to it. Tab 2 always goes through getCurrentGroup.
      if (v == tabViews[0]) {
         if (currentTab == 0) {
            canShowSearch();
         } else {
            updateMultiSelectMode();
         }
      } else if (v == tabViews[1]) {
         if (currentTab == 1) {
            clearPendingItems();
         } else {
            closeActionMenu();
         }
      } else if (v == tabViews[2]) {
         getCurrentGroup();
      } else {
         super.onClick(v);
      }
   }

   @Override
   protected long getRefreshDelay() {
      // Tab 1 refreshes at a much longer interval than the other tabs: 3600000 against 2000.
      return currentTab == 1 ? 3600000L : 2000L;
   }

   public void getCurrentGroup() {
      // The old tab's scroll state is saved, then the bookmark key is set. selectTab skips
      // setCurrentKey when tab 2 is already current.
      collapseActionController();

      showProgress(false);

      getDataSource().setFilterKeys(Arrays.asList("__BOOKMARKED"), 1024);

      selectTab(2, false, tabContents[2]);
   }

   @Override
   protected int getAllowedActionMask() {
      int mask = 0;
      // Each tab has a fixed action mask, and an index outside 0 to 2 allows nothing.
      switch (currentTab) {
         case 0:
            mask = 1;

            break;
         case 1:
            mask = 16777225;

            break;
         case 2:
            mask = 16793601;
            break;
      }

      return mask;
   }

   public void updateMultiSelectMode() {
      collapseActionController();

      showProgress(false);

      // An open picker's source key is used if there is one; otherwise null keys are set. Either
      // way, reloadBookmarks then sets the current state's source key before reloading.
      if (channelsPresenter != null) {
         getDataSource().setFilterKeys(Arrays.asList(channelsPresenter.getDataModel().getSourceKey()), 1024);
      } else {
         getDataSource().setFilterKeys(null, 1024);
      }

      selectTab(0, false, tabContents[0]);

      reloadBookmarks();
   }

   public void closeActionMenu() {
      collapseActionController();

      showProgress(false);

      // Unlike the other tab switches, no filter keys are set before tab 1 is selected.
      selectTab(1, false, tabContents[1]);

      reloadAfterChange();
   }

   public void updateSelectionTitle() {
      MediaDevice device = DeviceManager.getInstance().getDeviceByType(512);
      if (device != null) {
         HashMap<String, Object> params = new HashMap<>();
         // The fetch asks for connection_level 2. The progress shown here is hidden in onError,
         // and nothing happens when no type 512 device is registered.
         params.put("connection_level", 2);

         progressView.show();

         device.fetchDetails(params, this);

         MediaAnalytics.getInstance().reportFacebookSignIn();
      }
   }

   public void expandActionController() {
      MediaDevice device = DeviceManager.getInstance().getDeviceByType(512);
      // Device 512 is started only if one is registered; this is reached after the user confirms
      // the alert from onSignIn.
      if (device != null) {
         device.onStart();
      }
   }
}
