package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.view.DrawerButton;
import com.altarel.IMP.ui.view.ToolbarItem;
import com.altarel.IMP.ui.view.ToolbarLayout;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

/**
 * A media content page that Home shows in its navigation: a MediaContentViewController under a
 * navigation bar (back button and title). Its selection mode shows the page's actions in a
 * toolbar, whose clicks reach onItemClicked, and the number of selected items in the title.
 */
public abstract class MediaContentPageController extends MediaContentViewController
        implements ToolbarLayout.ToolbarDelegate {

    /**
     * The bar at the top of a page: a back button, which pops the page, and the title.
     */
    public static final class NavigationBar extends LinearLayout {
        private final DrawerButton backButton;
        private final TextView titleView;

        public NavigationBar(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            backButton = new DrawerButton(context);
            addView(backButton);
            titleView = new TextView(context);
            titleView.setId(R.id.title);
            addView(titleView);
        }

        public void setTitle(CharSequence title) {
            titleView.setText(title);
        }

        public CharSequence getTitle() {
            return titleView.getText();
        }

        public void setShowsBackIcon(boolean showsBackIcon) {
            backButton.setShowsBackIcon(showsBackIcon);
        }

        public DrawerButton getBackButton() {
            return backButton;
        }
    }

    private NavigationBar navigationBar;
    private ToolbarLayout toolbar;
    private CharSequence pageTitle;

    public final NavigationBar getNavigationBar() {
        return navigationBar;
    }

    public final ToolbarLayout getToolbar() {
        return toolbar;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = super.onCreateContentView(inflater, container, savedInstanceState);
        Context context = inflater.getContext();

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);

        navigationBar = new NavigationBar(context);
        navigationBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectionMode()) {
                    endSelectionMode();
                } else {
                    popTopViewController(true);
                }
            }
        });
        page.addView(navigationBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        toolbar = new ToolbarLayout(context);
        // the selection's actions are header buttons, as OverflowActionController's
        toolbar.setItemTemplateResourceId(R.layout.action_header_button);
        toolbar.setDelegate(this);
        toolbar.setVisibility(View.GONE);
        page.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        page.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return page;
    }

    // Selection mode

    /**
     * Enters selection mode with these actions in the toolbar.
     */
    public void enterSelectionMode(List<ToolbarItem> actions) {
        enterSelectionMode(actions, null);
    }

    /**
     * Enters selection mode with these actions in the toolbar, and selects the entity (when not
     * null).
     */
    public void enterSelectionMode(List<ToolbarItem> actions, MediaEntity firstSelected) {
        if (toolbar != null) {
            toolbar.setToolbarItems(actions);
            toolbar.setVisibility(View.VISIBLE);
        }
        if (navigationBar != null && pageTitle == null) {
            pageTitle = navigationBar.getTitle();
        }
        setSelectionMode(true);
        if (firstSelected != null) {
            selectMediaEntity(firstSelected);
        }
        setSelectionInfoText(getSelectedItemsInfoText());
    }

    /**
     * Leaves selection mode: the selection is cleared and the page title comes back.
     */
    public void endSelectionMode() {
        deselectAll();
        setSelectionMode(false);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        if (navigationBar != null && pageTitle != null) {
            navigationBar.setTitle(pageTitle);
            pageTitle = null;
        }
    }

    /**
     * Shows the text in the title while in selection mode.
     */
    protected void setSelectionInfoText(CharSequence text) {
        if (navigationBar != null && isSelectionMode()) {
            navigationBar.setTitle(text);
        }
    }

    /**
     * "n items selected" for the current selection.
     */
    protected String getSelectedItemsInfoText() {
        Resources resources = getResources();
        int count = getSelection() != null ? getSelection().getItems().size() : 0;
        if (count == 0) {
            return resources.getString(R.string.cv_no_items_selected);
        }
        return resources.getString(count == 1 ? R.string.cv_selected_item : R.string.cv_selected_items, count);
    }

}
