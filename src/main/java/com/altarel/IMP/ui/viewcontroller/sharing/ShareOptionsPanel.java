/*
 * A ViewGroup that shows share options in one of three modes: 0 is a single row of icon items with
 * a "more" button, 1 is a ListView of vertical items, and 2 is a GridView of grid items. Content
 * is built lazily: invalidate clears the contentBuilt flag, and the next onMeasure or onLayout
 * removes every child and rebuilds it for the current mode. In mode 0, measuring splits the
 * options into an inline prefix and an overflow remainder, which layout then places and the "more"
 * button hands to a modal picker. A selection reaches the registered handler either from an item
 * click or from a picker result of 1.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.ui.viewcontroller.ImageHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

public class ShareOptionsPanel extends ViewGroup implements View.OnClickListener
{
    /**
     * May be null; every click path checks it before calling, so clicks made before a handler is
     * set are dropped.
     */
    protected ShareOptionClickHandler clickHandler;
    private int gridPadding = 0;
    private int gridSpacing = 0;
    private List<ShareOption> options = new ArrayList<ShareOption>();
    private List<ShareOption> inlineOptions = new ArrayList<ShareOption>();
    private List<ShareOption> overflowOptions = new ArrayList<ShareOption>();
    /**
     * Read by the measure, layout and build switches: 0 is the overflow row, 1 the list and 2 the
     * grid.
     */
    private int layoutMode;
    private ListView listView;
    private GridView gridView;
    private View moreButton;
    /**
     * Set true only by buildContent. It is set false by invalidate and by detaching, which makes
     * the next measure or layout rebuild all children.
     */
    private boolean contentBuilt;

    public static interface ShareOptionClickHandler
    {
        public void onOptionSelected(ShareOption option);
    }

    public ShareOptionsPanel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // With null attrs, as from the one-argument constructor, layoutMode stays 0 (overflow row)
        // and the grid padding and spacing stay 0.
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShareOptionsPanel);

            try
            {
                Resources res = context.getResources();

                // Uses attribute index 0 of the styleable and falls back to 1 (list mode) when it
                // is not set in XML.
                this.layoutMode = a.getInt(0, 1);
                this.gridPadding = res.getDimensionPixelSize(R.dimen.grid_mode_padding_top_bottom);
                this.gridSpacing = res.getDimensionPixelSize(R.dimen.grid_mode_vertical_spacing);
            }
            finally
            {
                // Recycling in finally returns the TypedArray even when a dimension lookup throws.
                a.recycle();
            }
        }
    }

    public ShareOptionsPanel(Context context)
    {
        this(context, null);
    }

    public ShareOptionsPanel(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Only modes 0, 1 and 2 are accepted. The call to invalidate drops the built content and the
     * layout request makes the next measure rebuild the children for the new mode.
     */
    public void setContentLayoutMode(int layoutMode)
    {
        switch (layoutMode)
        {
            case 1:
            case 2:
            case 0:
                this.layoutMode = layoutMode;
                break;
            default:
                throw new IllegalArgumentException("Invalid layout mode: " + layoutMode);
        }

        invalidate();
        requestLayout();
    }

    public int getContentLayoutMode()
    {
        return this.layoutMode;
    }

    public void setShareOptionClickHandler(ShareOptionClickHandler handler)
    {
        this.clickHandler = handler;
    }

    /**
     * Options are appended, and duplicates are kept. The call to invalidate drops the built content,
     * so the next measure or layout builds items for the new options too.
     */
    public void addOptions(List<ShareOption> options)
    {
        this.options.addAll(options);

        invalidate();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Only options sorted into the inline or overflow lists by the last overflow measure have
        // their view references released here.
        for (ShareOption option : this.inlineOptions)
        {
            option.setView(null);
        }

        for (ShareOption option : this.overflowOptions)
        {
            option.setView(null);
        }

        this.inlineOptions.clear();
        this.overflowOptions.clear();
        // Clearing the split lists and the flag means a reattached panel rebuilds its children and
        // re-sorts the options.
        this.contentBuilt = false;

        super.onDetachedFromWindow();
    }

    @Override
    public void invalidate()
    {
        // Every invalidate call, including a plain redraw request, discards the built content, so
        // the next measure or layout removes and recreates all children.
        this.contentBuilt = false;

        super.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Building must come first because the measure methods read listView, gridView, moreButton
        // and the option views that the build creates.
        if (!this.contentBuilt)
        {
            buildContent();
        }

        switch (this.layoutMode)
        {
            case 0:
                measureOverflow(widthMeasureSpec, heightMeasureSpec);
                return;

            case 1:
                measureList(widthMeasureSpec, heightMeasureSpec);
                return;

            case 2:
                measureGrid(widthMeasureSpec, heightMeasureSpec);
                return;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // invalidate can clear the flag between measure and layout, so layout checks it as well
        // before touching the mode's children.
        if (!this.contentBuilt)
        {
            buildContent();
        }

        switch (this.layoutMode)
        {
            case 0:
                layoutOverflow(left, top, right, bottom);
                return;

            case 1:
                layoutList(left, top, right, bottom);
                return;

            case 2:
                layoutGrid(left, top, right, bottom);
                return;
        }
    }

    private void buildContent()
    {
        // Children from a previous mode are dropped here. The listView, gridView and moreButton
        // objects themselves are kept and reused across builds.
        removeAllViews();

        switch (this.layoutMode)
        {
            case 0:
                buildOverflowView();
                break;

            case 1:
                buildListView();
                break;

            case 2:
                buildGridView();
                break;
        }

        this.contentBuilt = true;
    }

    public void onClick(View v)
    {
        // The tag is the ShareOption that each create method stores on its item view.
        if (this.clickHandler != null)
        {
            ShareOption option = (ShareOption) v.getTag();

            this.clickHandler.onOptionSelected(option);
        }
    }

    /**
     * Builds a list-mode row. The icon and tint are optional, but labelResourceId is unboxed, so
     * it must be non-null. This row's view is not stored on the option.
     */
    private View createVerticalItem(ShareOption option, ViewGroup root)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.options_panel_item_vertical_mode, root, false);

        ImageView icon = (ImageView) view.findViewById(com.adobe.android.ui.R.id.image);
        Integer iconId = option.getIconResourceId();

        if (iconId != null)
        {
            icon.setImageDrawable(ImageHelper.getDrawable(getResources(), iconId.intValue()));
        }

        Integer tintId = option.getIconTint();

        if (tintId != null)
        {
            ImageHelper.applyTint(icon, tintId.intValue());
        }

        ((TextView) view.findViewById(R.id.label)).setText(option.labelResourceId.intValue());

        view.setTag(option);
        view.setOnClickListener(this);

        return view;
    }

    /**
     * Builds a row item for the overflow mode. The image is made non-clickable so that taps reach
     * the item view and its listener.
     */
    private View createHorizontalItem(ShareOption option, ViewGroup root)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.options_panel_item_horizontal_mode, root, false);

        ImageView button = (ImageView) view.findViewById(R.id.image_button);

        button.setClickable(false);

        Integer iconId = option.getIconResourceId();

        if (iconId != null)
        {
            button.setImageDrawable(ImageHelper.getDrawable(getResources(), iconId.intValue()));
        }

        Integer tintId = option.getIconTint();

        if (tintId != null)
        {
            ImageHelper.applyTint(button, tintId.intValue());
        }

        option.setView(view);
        view.setTag(option);
        view.setOnClickListener(this);

        return view;
    }

    /**
     * Builds a grid cell with an optional icon and tint and a required label, and stores the cell
     * view on the option.
     */
    private View createGridItem(ShareOption option, ViewGroup root)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.options_panel_item_grid_mode, root, false);

        ImageView button = (ImageView) view.findViewById(com.adobe.android.ui.R.id.image);

        button.setClickable(false);

        Integer iconId = option.getIconResourceId();

        if (iconId != null)
        {
            button.setImageDrawable(ImageHelper.getDrawable(getResources(), iconId.intValue()));
        }

        Integer tintId = option.getIconTint();

        if (tintId != null)
        {
            ImageHelper.applyTint(button, tintId.intValue());
        }

        ((TextView) view.findViewById(R.id.label)).setText(option.labelResourceId.intValue());

        option.setView(view);
        view.setTag(option);
        view.setOnClickListener(this);

        return view;
    }

    /**
     * Lets the list size itself from the parent's specs, then grows the result to at least the
     * suggested minimum. getMeasuredState packs the height flag 16 bits lower, so state << 16
     * lifts it to where resolveSizeAndState reads it for the height.
     */
    private void measureList(int widthMeasureSpec, int heightMeasureSpec)
    {
        measureChild(this.listView, widthMeasureSpec, heightMeasureSpec);

        int w = this.listView.getMeasuredWidth();
        int h = this.listView.getMeasuredHeight();
        int state = combineMeasuredStates(0, this.listView.getMeasuredState());
        h = Math.max(h, getSuggestedMinimumHeight());

        setMeasuredDimension(
                resolveSizeAndState(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec, state),
                resolveSizeAndState(h, heightMeasureSpec, state << 16));
    }

    /**
     * Same sizing rule as measureList, applied to the GridView.
     */
    private void measureGrid(int widthMeasureSpec, int heightMeasureSpec)
    {
        measureChild(this.gridView, widthMeasureSpec, heightMeasureSpec);

        int w = this.gridView.getMeasuredWidth();
        int h = this.gridView.getMeasuredHeight();
        int state = combineMeasuredStates(0, this.gridView.getMeasuredState());
        h = Math.max(h, getSuggestedMinimumHeight());

        setMeasuredDimension(
                resolveSizeAndState(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec, state),
                resolveSizeAndState(h, heightMeasureSpec, state << 16));
    }

    /**
     * Example: an AT_MOST width of 300 with 10px padding on each side gives maxWidth 280. Three
     * 100px items sum to 100, 200 and 300, so A and B go inline and C overflows. B then moves to
     * the front of the overflow list, leaving inline [A] and overflow [B, C]. With an UNSPECIFIED
     * width, every option goes inline.
     */
    private void measureOverflow(int widthMeasureSpec, int heightMeasureSpec)
    {
        // An unspecified width lets each item and the "more" button take their natural width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int maxWidth = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE - getPaddingLeft() - getPaddingRight()
                : Math.max(View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0);

        measureChild(this.moreButton, widthSpec, heightMeasureSpec);

        // Every option item is measured at exactly the "more" button's height, so the row has one
        // uniform height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(this.moreButton.getMeasuredHeight(), View.MeasureSpec.EXACTLY);

        int state = combineMeasuredStates(0, this.moreButton.getMeasuredState());

        this.overflowOptions.clear();
        this.inlineOptions.clear();

        // tw only grows, so once one option exceeds maxWidth every later option overflows as well,
        // and the inline list is always a prefix of options.
        int tw = 0;

        for (ShareOption option : this.options)
        {
            View view = option.getView();

            measureChild(view, widthSpec, heightSpec);
            state = combineMeasuredStates(state, view.getMeasuredState());

            tw += view.getMeasuredWidth();

            if (tw <= maxWidth)
            {
                this.inlineOptions.add(option);

            }
            else
            {
                this.overflowOptions.add(option);
            }
        }

        // the last inline option makes room for the "more" button
        if (!this.overflowOptions.isEmpty() && !this.inlineOptions.isEmpty())
        {
            this.overflowOptions.add(0, this.inlineOptions.remove(this.inlineOptions.size() - 1));
        }

        int w = widthMeasureSpec;

        // The panel's height is the "more" button's height, resolved against the parent's height
        // spec.
        setMeasuredDimension(w, resolveSizeAndState(View.MeasureSpec.getSize(heightSpec), heightMeasureSpec, state << 16));
    }

    private void layoutList(int l, int t, int r, int b)
    {
        // The layout arguments are in the parent's coordinates, so r - l and b - t are this
        // panel's own width and height.
        this.listView.layout(getPaddingLeft(), getPaddingTop(), r - l, b - t);
    }

    private void layoutGrid(int l, int t, int r, int b)
    {
        this.gridView.layout(getPaddingLeft(), getPaddingTop(), r - l, b - t);
    }

    private void layoutOverflow(int l, int t, int r, int b)
    {
        boolean showingOverflow = !this.overflowOptions.isEmpty();

        int top = getPaddingTop();
        int left = getPaddingLeft();

        // Inline items are placed left to right from the left padding, each at its measured size,
        // with no gaps between them.
        for (ShareOption option : this.inlineOptions)
        {
            View view = option.getView();

            int tw = view.getMeasuredWidth();

            view.layout(left, top, left + tw, top + view.getMeasuredHeight());

            left += tw;
        }

        // th is the button's width and tv its height. Both are used to pin or park it in the
        // branch below.
        int th = this.moreButton.getMeasuredWidth();
        int tv = this.moreButton.getMeasuredHeight();

        if (showingOverflow)
        {
            // With overflow present, the "more" button is pinned to the right edge. Otherwise it
            // is parked just past the right edge, where it is not visible.
            this.moreButton.layout(r - l - th, top, r - l, top + tv);

        }
        else
        {
            this.moreButton.layout(r - l, top, r - l + th, top + tv);
        }

        // overflow items are placed outside the visible area
        for (ShareOption option : this.overflowOptions)
        {
            View view = option.getView();

            // Overflow views stay attached as children, positioned past the right edge, so they
            // need no re-inflation when they move inline.
            view.layout(r - l, top, r - l + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
    }

    /**
     * The ListView is reused across builds. Its old rows are removed, and a fresh adapter is
     * installed so it reads the current options.
     */
    private void buildListView()
    {
        if (this.listView == null)
        {
            this.listView = new ListView(getContext());

        }
        else
        {
            this.listView.removeAllViewsInLayout();
        }

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the list takes the full width and wraps its
        // height.
        this.listView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));

        this.listView.setDivider(null);

        this.listView.setAdapter(new ShareOptionsAdapter());

        addView(this.listView);
    }

    /**
     * The GridView is created once and reused. Each build re-adds it and reapplies its settings
     * and a fresh adapter.
     */
    private void buildGridView()
    {
        if (this.gridView == null)
        {
            this.gridView = new GridView(getContext());
        }

        addView(this.gridView);

        // -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
        this.gridView.setBackgroundColor(-1);

        // -1 is GridView.AUTO_FIT and 2 is STRETCH_COLUMN_WIDTH: the grid fits as many columns as
        // the width allows and stretches them to fill the row.
        this.gridView.setNumColumns(-1);

        this.gridView.setStretchMode(2);

        this.gridView.setPadding(0, this.gridPadding, 0, this.gridPadding);

        this.gridView.setVerticalSpacing(this.gridSpacing);

        this.gridView.setAdapter(new ShareOptionsAdapter());
    }

    /**
     * The "more" button and its listener are created once. Each build then inflates a new row view
     * for every option, replacing the view stored on that option.
     */
    private void buildOverflowView()
    {
        if (this.moreButton == null)
        {
            this.moreButton = createMoreButton(this);

            this.moreButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Each tap creates a new picker. It receives the overflow list computed by the
                    // most recent measure.
                    final ShareOptionsPickerViewController picker = new ShareOptionsPickerViewController();

                    picker.setOptions(ShareOptionsPanel.this.overflowOptions);

                    picker.showModal(new ViewController.PresentationCompletionHandler()
                    {
                        public void viewControllerDidFinishPresentation(ViewController viewController, int result)
                        {
                            // Only a result of 1 counts as a selection, and the handler is read
                            // again at completion time. Any other result, or a handler cleared
                            // meanwhile, ignores the picker's choice.
                            if ((result == 1) && (ShareOptionsPanel.this.clickHandler != null))
                            {
                                ShareOptionsPanel.ShareOptionClickHandler handler = ShareOptionsPanel.this.clickHandler;

                                handler.onOptionSelected(picker.getSelectedOption());
                            }
                        }
                    });
                }
            });
        }

        addView(this.moreButton);

        for (ShareOption option : this.options)
        {
            // createHorizontalItem already stores the view, tag and a listener on the item. The
            // lines below set them again, and this listener replaces the panel's own.
            View v = createHorizontalItem(option, this);

            option.setView(v);

            v.setTag(option);

            v.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (ShareOptionsPanel.this.clickHandler != null)
                    {
                        ShareOption option = (ShareOption) view.getTag();

                        ShareOptionsPanel.this.clickHandler.onOptionSelected(option);
                    }
                }
            });
            // Every option is added as a child, even those that will overflow. layoutOverflow
            // places the overflowing ones past the right edge.
            addView(v);
        }
    }

    /**
     * The "more" view gets no tag. Its taps are handled by the listener set in buildOverflowView,
     * not by onClick.
     */
    private View createMoreButton(ViewGroup root)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.options_panel_item_more_horizontal_mode, root, false);

        ImageView imageButton = (ImageView) view.findViewById(R.id.image_button);

        imageButton.setClickable(false);

        imageButton.setImageDrawable(ImageHelper.getDrawable(getResources(), R.drawable.icn_sharing_more));

        return view;
    }

    /**
     * Reads the live options list on each call. A new adapter is installed on every build.
     */
    private class ShareOptionsAdapter
            implements ListAdapter
    {
        private ShareOptionsAdapter() {}

        public boolean areAllItemsEnabled()
        {
            return true;
        }

        public boolean isEnabled(int position)
        {
            return true;
        }

        public int getCount()
        {
            return ShareOptionsPanel.this.options.size();
        }

        public Object getItem(int index)
        {
            return ShareOptionsPanel.this.options.get(index);
        }

        /**
         * Item ids are their positions, and hasStableIds reports them as stable.
         */
        public long getItemId(int index)
        {
            return index;
        }

        public boolean hasStableIds()
        {
            return true;
        }

        /**
         * convertView is ignored, so a new view is inflated for every call. Mode 1 yields vertical
         * rows, and any other mode yields grid cells.
         */
        public View getView(int index, View convertView, ViewGroup root)
        {
            if (ShareOptionsPanel.this.layoutMode == 1)
            {
                return ShareOptionsPanel.this.createVerticalItem(ShareOptionsPanel.this.options.get(index), root);
            }

            return ShareOptionsPanel.this.createGridItem(ShareOptionsPanel.this.options.get(index), root);
        }

        public int getItemViewType(int i)
        {
            return 0;
        }

        public int getViewTypeCount()
        {
            return 1;
        }

        public boolean isEmpty()
        {
            return ShareOptionsPanel.this.options.isEmpty();
        }

        /**
         * Observers are not kept, so the list or grid sees option changes only when a build
         * installs a fresh adapter.
         */
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {}

        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {}
    }
}
