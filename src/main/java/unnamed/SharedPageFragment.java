/*
 * Content page listing type-8 device items filtered by share status, with a title view that opens
 * a ParticipantShareList filter popup. updateSelectionTitle creates the popup and holds it in
 * controller until expandActionController dismisses it or onFilterSelected drops it. On small
 * screens, SharingListener drives the popup from the menu key through collapseActionController and
 * expandActionController. onKeyChanged rebuilds the title from the default key's filter and sets
 * filterIsMe, which picks the allowed action mask and the analytics origination.
 * buildOverlayContent fills the signed-out, disconnected and empty-state overlays.
 */
package unnamed;

import com.altarel.util.NotificationCenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedPageFragment extends MediaContentFragment implements
        View.OnClickListener, FilterSelectionListener {

    /**
     * Once true, closeActionMenu does nothing more for this instance.
     */
    private boolean firstVisitDone;
    /**
     * Registered with MenuKeyDispatcher only while the page is visible on a small screen.
     */
    private final KeyEventReceiver sharingListener;
    /**
     * Non-null while a filter popup is open; updateSelectionTitle creates one only when this is
     * null.
     */
    private ParticipantShareList controller;
    TextView titleView;
    /**
     * Set by onKeyChanged and read by getAllowedActionMask.
     */
    private boolean filterIsMe;

    public SharedPageFragment() {
        sharingListener = new SharingListener(this);
        // The sign-in notice is not handled in onNotification here, so it falls through to the
        // superclass.
        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
    }

    /**
     * True only when a popup exists and is showing.
     */
    final boolean collapseActionController() {
        return (controller != null) && (controller.isShowing());
    }

    /**
     * Changes the default key's state to the cloud share set, then sets the key again to apply it.
     */
    final void updateMultiSelectMode() {
        Object currentKey = getDefaultKey();
        FilterCriteria state = getStateFor(currentKey);
        state.setShareStatuses(ParticipantUtils.getCloudShareSet());
        setCurrentKey(currentKey);
    }

    /**
     * First-visit handling. Small screens only record the visit. Larger screens read the
     * preference and, on the first visit ever, record it and tap the title after 650 ms to open
     * the filter popup.
     */
    private void closeActionMenu() {
        if (!firstVisitDone) {
            if (isSmallScreen()) {
                firstVisitDone = true;
                AppUtils.setBooleanPreference("rp_shared_page_first_visit_done", firstVisitDone);
            } else {
                firstVisitDone = AppUtils.getBooleanPreference("rp_shared_page_first_visit_done", false);
                if (!firstVisitDone) {
                    firstVisitDone = true;
                    AppUtils.setBooleanPreference("rp_shared_page_first_visit_done", firstVisitDone);
                    new Handler().postDelayed(new ClickRunnable(this), 650L);
                }
            }
        }
    }

    final void updateSelectionTitle() {
        // Needs a cloud sign-in and no popup already open, so repeated taps never stack popups.
        if (LibraryUtils.isCloudSignedIn() && (controller == null)) {
            controller = new ParticipantShareList();
            controller.setFilter(getCurrentState());
            controller.setListener(this);
            controller.show(titleView);
            // On small screens the popup is put in selection mode 6 and focus moves to the title.
            if (isSmallScreen()) {
                controller.setSelectionMode(6);
                titleView.requestFocus();
            }

        }
    }

    /**
     * Does nothing when no popup is open; otherwise dismisses it and clears the reference so a new
     * one can be made.
     */
    final void expandActionController() {
        if (controller != null) {
            controller.dismiss();
            controller = null;
        }
    }

    @Override
    protected MediaItemView createMediaCell(Context context, int style,
            int mode) {
        MediaItemView cell = super.createMediaCell(context, style, mode);
        // Cells here show sharing info for share state 4.
        cell.setShowsSharingInfo(true);
        cell.setShareStateToShow(4);
        return cell;
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater,
            Context context, Bundle bundle) {
        View result = super.createContentView(layoutInflater, context, bundle);

        titleView = (TextView) result.findViewById(R.id.home_title);
        // Makes the title a focusable button whose taps reach onClick and open the filter popup.
        titleView.setBackgroundResource(R.drawable.bkg_popup_menu_button);
        titleView.setFocusable(true);
        titleView.setOnClickListener(this);

        return result;
    }

    @Override
    protected FilterCriteria createStateForKey(Object key) {
        // New keys start on device type 8 with the personal share set; onVisible and
        // updateMultiSelectMode can later switch to the cloud share set.
        FilterCriteria state = new FilterCriteria();
        state.setDeviceType(8);
        state.setShareStatuses(ParticipantUtils.getPersonalShareSet());
        return state;
    }

    @Override
    public void onFilterSelected(FilterMenuPresenter presenter, boolean selected,
            int order) {
        // The popup ended itself, so the reference is dropped to let updateSelectionTitle open a
        // new one.
        controller = null;
        if (!selected) {
            // A deselection applies the current key again with EMPTY_SCROLL_POSITION.
            setCurrentKey(getCurrentKey(), EMPTY_SCROLL_POSITION);
        }
        // On small screens, order 4 opens the sort menu and order 2 the home menu; other orders do
        // nothing more.
        if (isSmallScreen()) {
            if (order == 4) {
                openSortMenu();
            } else if (order == 2) {
                openHomeMenu();
            }
        }
    }

    @Override
    public void onNotification(String event, Object data, Object sender) {
        if (event.equals("cloud.user.did.sign.out")) {
            // The refresh runs later through postToApp, not inside this notification call.
            postToApp(new RefreshRunnable(this));
        } else {
            super.onNotification(event, data, sender);
        }
    }

    @Override
    protected void onSortChanged(int mode) {
        if (mode == 2) {
            updateSelectionTitle();
        }
    }

    @Override
    protected void onVisible() {
        FilterCriteria state = getCurrentState();
        // A positive monitor count switches the current filter to the cloud share set before the
        // superclass shows the page.
        if (LibraryCountMonitor.getInstance().getCount() > 0) {
            state.setShareStatuses(ParticipantUtils.getCloudShareSet());
        }
        if (isSmallScreen()) {
            // Paired with removeReceiver in onHidden, so key handling is active only while
            // visible.
            MenuKeyDispatcher.addReceiver(sharingListener, 0);
        }
        super.onVisible();
        closeActionMenu();
    }

    @Override
    protected Map<String, Object> buildOverlayContent(int type) {
        String text;
        Resources resources = getActivity().getResources();
        Map<String, Object> overlay = super.buildOverlayContent(type);
        // Each known type sets a sharing title; types 2 and 0 also add the sharing icon, and only
        // type 0 adds a share action.
        if (type == 2) {
            Bitmap icon = BitmapFactory.decodeResource(resources,
                    R.drawable.icon_status_sharing);
            overlay.put("IndicatorImage", icon);
            overlay.put("Title", resources
                    .getString(R.string.cv_co_signedout_title_sharing));
        } else if (type == 1) {
            overlay.put("Title", resources
                    .getString(R.string.cv_co_disconnected_title_sharing));
        } else if (type == 0) {
            // Group 2 uses the by-me empty text, and any other group uses the to-me text.
            int mode = getCurrentGroup();
            Bitmap icon = BitmapFactory.decodeResource(resources,
                    R.drawable.icon_status_sharing);
            overlay.put("IndicatorImage", icon);
            text = (mode == 2) ? resources
                    .getString(R.string.cv_co_nocontent_title_sharing_byme)
                    : resources
                            .getString(R.string.cv_co_nocontent_title_sharing_tome);
            overlay.put("Title", text);
            overlay.put("ActionText", resources
                    .getString(R.string.cv_co_nocontent_action_share));
            overlay.put("ActionRunnable", new ShareHelpRunnable(this));
            // Origination 4 becomes 10 for group 2 and 11 otherwise; any other origination is left
            // as it is.
            if (MediaAnalytics.getInstance().getOrigination() == 4) {
                if (mode == 2) {
                    MediaAnalytics.getInstance().setOrigination(10);
                } else {
                    MediaAnalytics.getInstance().setOrigination(11);
                }
            }
        }
        // Every overlay, including unknown types, takes the title view as its default focus.
        overlay.put("DefaultFocusable", titleView);
        return overlay;
    }

    @Override
    protected void onKeyChanged(Object key) {
        super.onKeyChanged(key);
        Resources resources = getActivity().getResources();
        // The title always comes from the default key's state, not from the key passed in.
        FilterCriteria state = getStateFor(getDefaultKey());
        List<String> names = state.getSharedByNames();
        String title = null;
        // A shared-by name wins and is formatted into the shared-by string. Otherwise the first
        // condition's share mode picks the me name for mode 2, or the everyone name for any other
        // mode.
        if (names.size() > 0) {
            title = names.get(0);
            title = String.format(resources
                    .getString(R.string.svc_shared_by), title);
        } else {
            Iterator<MediaFilter> iterator = state.getConditions().iterator();
            // next() throws NoSuchElementException if the state has no conditions.
            MediaFilter info = iterator.next();
            int mode = ParticipantUtils.getShareMode(info);
            if (mode == 2) {
                title = resources.getString(R.string.sh_me_filter_name);
            } else {
                title = resources.getString(R.string.sh_everyone_filter_name);
            }
        }
        // The final text decides: an exact match with the me name sets filterIsMe and origination
        // 10, and any other text clears it and sets 11.
        if (title != null) {
            if (title.equals(resources.getString(R.string.sh_me_filter_name))) {
                filterIsMe = true;
                MediaAnalytics.getInstance().setOrigination(10);
            } else {
                filterIsMe = false;
                MediaAnalytics.getInstance().setOrigination(11);
            }
        }
        titleView.setText(title);
    }

    @Override
    protected Object getDefaultKey() {
        return Integer.valueOf(8);
    }

    @Override
    protected void onHidden() {
        if (isSmallScreen()) {
            MenuKeyDispatcher.removeReceiver(sharingListener, 0);
        }
        super.onHidden();
    }

    @Override
    public void onClick(View view) {
        if (view == titleView) {
            // Taps on the title open the filter popup; other views go to the superclass.
            updateSelectionTitle();
        } else {
            super.onClick(view);
        }
    }

    public int getCurrentGroup() {
        int result;
        // Reads the share mode of the default key's first condition, as onKeyChanged does; the
        // same empty-condition rule applies.
        FilterCriteria state = getStateFor(getDefaultKey());
        MediaFilter filter = state.getConditions().iterator().next();
        result = ParticipantUtils.getShareMode(filter);
        return result;
    }

    @Override
    protected int getAllowedActionMask() {
        // The me mask 2097227 contains every bit of 11 plus more, so the me filter allows a
        // superset of actions.
        return filterIsMe ? 2097227 : 11;
    }
}
