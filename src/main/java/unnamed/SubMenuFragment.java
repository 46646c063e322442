/*
 * Fragment base that renders either a root page or an expanded page for one media group, decided
 * by whether setGroup was called before createContentView. The expanded page hides the root
 * overlay, shows the group title and a back button that pops this fragment off its parent
 * NavigationFragment, then calls onViewReady; the root page uses the home title and calls
 * onViewInflated. Opening a group pushes a fragment built by the subclass's createContent onto the
 * same parent, so the parent dialog must be a NavigationFragment.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.RealPlayerCloud.R;

public abstract class SubMenuFragment extends MediaContentFragment {

    private TextView titleView;
    private Button backButton;
    private MediaItemGroup group;

    public SubMenuFragment() {
    }
	
    @Override
    public final View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
        View result = super.createContentView(inflater, context, savedInstanceState);
        if (group != null) {
            ViewGroup rootOverlay = (ViewGroup) result.findViewById(R.id.root_overlay);
            ViewGroup expandedOverlay = (ViewGroup) result.findViewById(R.id.expanded_overlay);
            rootOverlay.setVisibility(View.GONE);
            expandedOverlay.setVisibility(View.VISIBLE);
            titleView = (TextView) result.findViewById(R.id.page_title);
            titleView.setText(group.getTitle());
            backButton = (Button) result.findViewById(R.id.back_button);
            backButton.setOnClickListener(new BackClickListener(this));

			// Small screens show the alternative options label when the layout has one, hide the
			// separator and blank the back button text; the separator is not null-checked, so the
			// layout must contain it.
			if (isSmallScreen()) {
				TextView alternativeOptions = (TextView)result.findViewById(R.id.alternative_options_view);
				if (alternativeOptions != null) {
					alternativeOptions.setVisibility(View.VISIBLE);
					setSortLabel(alternativeOptions);
				}
				
				result.findViewById(R.id.vertical_separator).setVisibility(View.GONE);
				backButton.setText("");
			}
			
            onViewReady(result, inflater, context, savedInstanceState);
        }
        else {
            titleView = (TextView) result.findViewById(R.id.home_title);
            onViewInflated(result, inflater, context, savedInstanceState);
        }
        return result;
    }

    protected void onViewInflated(View result, LayoutInflater inflater, Context context, Bundle savedInstanceState) {
    }

    protected void onViewReady(View result, LayoutInflater inflater, Context context, Bundle savedInstanceState) {
    }

    protected final void setGroup(MediaItemGroup value) {
        group = value;
    }

    protected abstract BaseDialog createContent(MediaLibraryItem item);

    @Override
    public boolean onPopupActionSelected(MediaActionManager controller, MenuItem value) {
        // Only action id 4194304 is handled, opening the first selected item; others return false
        // for the caller to handle.
        if (value != null && value.getId() == 4194304) {
            openGroup(controller.getSelection().getFirst());
            return true;
        }
        return false;
    }

    protected final boolean applyState(boolean animate) {
        return updateSelectionTitle().popFragment(animate);
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        BaseDialog dlg = getParentDialog();
        // On a small screen in group mode, if the parent navigation is no longer visible, it is
        // reset to its root without animation.
        if (isSmallScreen() && updateMultiSelectMode() && dlg instanceof NavigationFragment) {
            NavigationFragment root = (NavigationFragment) dlg;
            if (root != null && !root.isVisible()) {
                root.popToRoot(false);
            }
        }
    }

    public final void openGroup(final MediaLibraryItem item) {
        updateSelectionTitle().pushFragment(createContent(item), true);
    }

    @Override
    protected void onSearchEntered() {
        // The back button exists only in group mode, hence the null check; it stays disabled while
        // a search is active.
        if (backButton != null) {
            backButton.setEnabled(false);
        }
    }

    @Override
    protected void onSearchExited() {
        if (backButton != null) {
            backButton.setEnabled(true);
        }
    }

    protected final MediaItemGroup getCurrentGroup() {
        return group;
    }

    protected final boolean updateMultiSelectMode() {
        // True in group mode.
        return group != null;
    }

    protected final TextView closeActionMenu() {
        // Returns the page_title or home_title view found in createContentView, or null before
        // that runs.
        return titleView;
    }

    @Override
    public boolean isBackAllowed() {
        // During search or multi-select the base class decides; otherwise back pops this fragment
        // and returns the pop result.
        return isSearchActive() || isMultiSelectMode() ? super.isBackAllowed() : expandActionController();
    }

    protected final NavigationFragment updateSelectionTitle() {
        return (NavigationFragment) getParentDialog();
    }

    protected final boolean expandActionController() {
        return applyState(true);
    }
}
