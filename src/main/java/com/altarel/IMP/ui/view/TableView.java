/*
 * Shows sectioned rows from a DataSource in an inner ListView and adds four things on top of it: a
 * table header that slides away during scrolling, a pinned copy of the current section header, a
 * section index at the side, and long-press drag and drop. TableAdapter turns sections into flat
 * list positions, with one extra position for each section header. When a table header view is
 * set, it also adds a leading pseudo-section that holds a spacer row. On each scroll, onScroll
 * reads the list's children, updates the header fields and posts a relayout. onLayout then places
 * every child from those fields. Drag state is shared between the inner list's touch handlers and
 * this view, which draws the drag shadow and reports each step to the delegate.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView-based view that displays sectioned data with floating section headers, an optional table header and a
 * section index.
 */
public final class TableView extends ViewGroup implements AbsListView.OnScrollListener, AbsListView.RecyclerListener
{
    /**
     * Both fields are zero, meaning position 0 with no top offset, so passing this instance to
     * setScrollPosition jumps to the top of the list.
     */
    public static final ScrollPosition DEFAULT_SCROLL_POSITION = new ScrollPosition();

    /**
     * Created once in the constructor and never replaced. It does all row display, recycling and
     * scrolling, and every other child of this view is laid over it.
     */
    private TableListView listView;
    private DataSource dataSource;
    /**
     * Rebuilt by each setDataSource call, so its cached counts and view-type counts start fresh
     * with every new data source. It is null when no data source is set.
     */
    private TableAdapter adapter;
    /**
     * When non-null, this view is laid over the top of the list, and the adapter adds
     * pseudo-section 0, whose single spacer row is as tall as this header.
     */
    private View tableHeaderView;
    /**
     * A separate child of this view, not of the list. It is fetched from the adapter for the
     * current section and laid at headerBottom plus floatingSectionOffset.
     */
    private View floatingSectionHeader;
    private SectionIndexView sectionIndexView;
    private Animator headerAnimator;
    /**
     * These four padding fields hold the padding given to setPadding. The ViewGroup's own padding
     * is forced to zero, so onLayout and the getters read these fields instead.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Measured height of the table header, refreshed in onLayout. It is 0 without a header, and
     * the adapter also uses it as the spacer row's height.
     */
    private int tableHeaderHeight;
    /**
     * Vertical shift of the table header. 0 shows the header fully and -tableHeaderHeight hides it
     * fully. It is written by the animator through setTableHeaderDeltaY, or set directly from the
     * first row's top while the list is at its start.
     */
    private int tableHeaderDeltaY;
    private int floatingSectionHeight;
    /**
     * Y of the table header's bottom edge after the shift, or the top padding alone when there is
     * no header. onScroll looks for the row under this line.
     */
    private int headerBottom;
    /**
     * Flat adapter position of the in-list header row that the floating header mirrors. That row
     * is kept INVISIBLE so it does not show twice. INVALID_POSITION means no floating header.
     */
    private int floatingHeaderPosition;
    /**
     * Last flat position of the mirrored section, header row included, or -1. For a header at 10
     * in a section of five items this is 14.
     */
    private int floatingHeaderEnd;
    /**
     * Zero or negative. It is the number of pixels the floating header is pushed up so that its
     * bottom never goes below the last row of its section.
     */
    private int floatingSectionOffset;
    /**
     * Adapter section under headerBottom, counted with the pseudo-section, or -1 when it is not
     * known.
     */
    private int currentSection;
    /**
     * True while the running headerAnimator is hiding the header. onScroll reads it so it does not
     * restart a hide that is already running.
     */
    private boolean headerAnimatesHidden;
    /**
     * Set while relayoutRunnable is posted, so that many scroll callbacks in one loop iteration
     * post it only once.
     */
    private boolean relayoutPending;
    private boolean needsHeaderRefresh;
    /**
     * Clears relayoutPending before it requests layout, so a later scheduleRelayout can post
     * again.
     */
    private Runnable relayoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            relayoutPending = false;
            requestLayout();
        }
    };
    /**
     * Gates the section index. When it is false, hasSectionIndex is false whatever the data source
     * returns.
     */
    private boolean fastScrollingEnabled;

    /**
     * Called from onScroll, which runs inside the list's own scroll and layout work, so the layout
     * request is posted instead of issued there.
     */
    private void scheduleRelayout()
    {
        // schedule a layout pass on a later iteration of the run loop
        if (!relayoutPending)
        {
            relayoutPending = true;
            post(relayoutRunnable);
        }
    }

    /**
     * Stopping the animator leaves tableHeaderDeltaY at whatever value it last set. Callers that
     * need a definite position set it after calling this.
     */
    private void cancelHeaderAnimation()
    {
        if (headerAnimator != null)
        {
            headerAnimator.cancel();
            headerAnimator = null;
            headerAnimatesHidden = false;
        }
    }

    /**
     * Set the layout padding for the table view. This NOT apply the padding to the header view: your header view
     * should take padding into account if its placement hinges on the value. If your table view contents need left and
     * right padding, consider instead writing code to apply a TouchDelegate to the row views in
     * TableView.DataSource.getRowView(int, int, android.view.View, android.view.ViewGroup), which of course takes
     * horizontal padding into account. Apply that TouchDelegate to your row's left side for left padding, and the
     * right side for right padding.
     *
     * @param left   The left padding, in pixels.
     * @param top    The top padding, in pixels.
     * @param right  The right padding, in pixels.
     * @param bottom The bottom padding, in pixels.
     * @see #setTableHeaderView(int)
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom)
    {
        // The padding values are stored here and forwarded to the list, so rows scroll inside the
        // padding while the header and index are placed by onLayout.
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        // Guards calls made before the constructor has created the list.
        if (listView != null)
        {
            listView.setPadding(left, top, right, bottom);
        }
        // Zeroing the ViewGroup's own padding keeps children from being offset twice. The getters
        // below report the stored values instead.
        super.setPadding(0, 0, 0, 0);
        requestLayout();
    }

    /**
     * Returns the stored value, not the zero set on the ViewGroup itself. The same holds for the
     * three getters that follow.
     */
    @Override
    public int getPaddingLeft()
    {
        return this.paddingLeft;
    }

    @Override
    public int getPaddingTop()
    {
        return this.paddingTop;
    }

    @Override
    public int getPaddingRight()
    {
        return this.paddingRight;
    }

    @Override
    public int getPaddingBottom()
    {
        return this.paddingBottom;
    }

    /**
     * Only the list's clipping follows this value. The ViewGroup's own clipping is left as the
     * constructor set it.
     */
    @Override
    public void setClipToPadding(boolean value)
    {
        if (listView != null)
        {
            listView.setClipToPadding(value);
        }
        clipToPadding = value;
    }

    private boolean clipToPadding;
    /**
     * Screen coordinates of the list's top-left corner. They are refreshed in the list's onLayout
     * while drag and drop is on and no drag is running, and they turn raw touch coordinates into
     * this view's coordinates for the drag shadow.
     */
    private int[] listLocationOnScreen;

    private List<SectionIndexEntry> getSectionIndexEntries()
    {
        if (this.dataSource != null)
        {
            return this.dataSource.getSectionIndexEntries();
        }
        return null;
    }

    private boolean hasSectionIndex()
    {
        // Asks the data source afresh on every call, so the answer follows the current data
        // without any caching.
        List<SectionIndexEntry> entries = this.fastScrollingEnabled ? this.getSectionIndexEntries() : null;
        return entries != null && !entries.isEmpty();
    }

    private void setSectionIndexEntries(List<SectionIndexEntry> sectionIndexEntries)
    {
        // Called only when hasSectionIndex is true, so the list here is non-empty. That makes the
        // last-entry lookup below valid.
        final int numEntries = sectionIndexEntries.size();
        final ArrayList<SectionIndexView.IndexEntry> indexEntries = new ArrayList<>(numEntries);
        SectionIndexView.IndexEntry lastSectionEntry = null;
        // i is advanced inside the loop body, when nextEntry is read, so the loop header has no
        // increment step.
        for (int i = 0; i < numEntries; )
        {
            SectionIndexEntry entry = sectionIndexEntries.get(i);
            // nextEntry is null for the last entry, and buildSectionIndexEntry then measures that
            // entry up to the adapter's count.
            SectionIndexEntry nextEntry = (++i < numEntries) ? sectionIndexEntries.get(i) : null;
            SectionIndexView.IndexEntry indexEntry = this.buildSectionIndexEntry(entry, nextEntry);
            indexEntries.add(indexEntry);
            // A chapter's count is widened to cover every position up to the next chapter. With
            // chapters at positions 0 and 7, the first chapter's count becomes 7.
            if (indexEntry.isChapter)
            {
                if (lastSectionEntry != null)
                {
                    lastSectionEntry.count = indexEntry.position - lastSectionEntry.position;
                }
                lastSectionEntry = indexEntry;
            }
        }

        // The last chapter spans to the end of the last entry. With the last chapter at 7 and a
        // final entry at 9 with count 2, the chapter count is 9 + 2 - 7 = 4.
        if (lastSectionEntry != null)
        {
            SectionIndexView.IndexEntry lastEntry = indexEntries.get(numEntries - 1);
            if (lastEntry != lastSectionEntry)
            {
                lastSectionEntry.count = lastEntry.position + lastEntry.count - lastSectionEntry.position;
            }
        }

        this.sectionIndexView.setIndexEntries(indexEntries);
    }

    private SectionIndexView.IndexEntry buildSectionIndexEntry(SectionIndexEntry sie, SectionIndexEntry nextSie)
    {
        SectionIndexView.IndexEntry indexEntry = new SectionIndexView.IndexEntry();
        // Data-source section numbers are shifted by one when the table header's pseudo-section
        // occupies adapter section 0.
        int headerOffset = (this.tableHeaderView == null) ? 0 : 1;
        // Relies on the adapter's section table, which getCount builds. For section 1 starting at
        // flat position 4 with a header, row 0 maps to 5, and row -1 maps to 4, the header row.
        int position = this.adapter.getPositionForRow(sie.section + headerOffset, sie.row);
        int nextPosition = (nextSie != null) ? this.adapter.getPositionForRow(nextSie.section + headerOffset, nextSie.row) : this.adapter.getCount();
        indexEntry.title = sie.title;
        indexEntry.position = position;
        // An entry's count runs up to the next entry's position. It is clamped to zero when the
        // next entry maps to an earlier or equal position.
        indexEntry.count = Math.max(nextPosition - position, 0);
        indexEntry.isChapter = sie.isChapter;
        return indexEntry;
    }

    private void updateSectionIndex()
    {
        // Each refresh rebuilds every index entry from the data source, so the entries never
        // outlive a data change.
        if (hasSectionIndex())
        {
            this.setSectionIndexEntries(this.getSectionIndexEntries());
        }
        else
        {
            // With no index, it is hidden at once rather than faded, and its entries are cleared.
            fadeSectionIndex(false, false);
            this.sectionIndexView.setIndexEntries(null);
        }
    }

    /**
     * Set by beginDrag and consumed by the list's next onInterceptTouchEvent, which then
     * intercepts that one event so the list keeps the drag's touch stream.
     */
    private boolean dragPending;
    private boolean dragAndDropEnabled;
    private DragAndDropDelegate dragAndDropDelegate;
    /**
     * Moves from DRAG_NONE to DRAG_IN_PROGRESS once a shadow bitmap is obtained. It moves to
     * DRAG_WILL_COMPLETE when the drag ends or is cancelled with the delegate, and back to
     * DRAG_NONE in cancelDrag.
     */
    private DragState dragState = DragState.DRAG_NONE;
    /**
     * Provided by the delegate and recycled in cancelDrag, so the delegate must not use it after a
     * drag ends.
     */
    private Bitmap dragShadowBitmap;
    /**
     * Top-left corner of the shadow in this view's coordinates, which match the list's because the
     * list is laid at 0,0.
     */
    private PointF dragShadowPosition;
    private int dragShadowHeight;
    /**
     * Half the bitmap's width and height, which centres the shadow on the finger.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Created together with longPressHandler and kept after the long press fires, so
     * autoScrollIfNeeded can use it for the whole drag.
     */
    private AutoScroller autoScroller;

    /**
     * Latest event seen by either of the list's touch handlers. scheduleLongPress copies it, and
     * the drag callbacks read it after dispatch.
     */
    private MotionEvent lastMotionEvent;
    /**
     * Raw screen coordinates of the finger during a drag. It exists only between beginDrag and
     * cancelDrag, and findRowUnderPoint stores a reference to it in hitInfo.
     */
    private PointF touchDownPoint;
    private HitInfo hitInfo;
    /**
     * Non-null only while a long press is scheduled and has not fired. The runnable nulls it when
     * it fires, and cancelPendingLongPress nulls it when the press is abandoned.
     */
    private Handler longPressHandler;

    public TableView(Context context)
    {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TableView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        setFocusable(true);
        setWillNotDraw(false);

        // The list must exist before the first setPadding call in the styled-attribute block, so
        // that padding reaches it.
        this.listView = new TableListView(context);
        this.listView.setOnScrollListener(this);
        this.listView.setRecyclerListener(this);
        this.listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        this.listView.setHorizontalScrollBarEnabled(false);
        this.listView.setVerticalScrollBarEnabled(true);
        this.listView.setScrollingCacheEnabled(false);
        this.listView.setFastScrollEnabled(false);
        this.listView.setDividerHeight(0);
        this.listView.setFocusable(true);
        this.listView.setItemsCanFocus(true);
        this.listView.setDivider(null);
        // The list draws no dividers, so rows must carry any separators themselves.
        this.listView.setDividerHeight(0);

        // -1 is MATCH_PARENT in both directions, though onLayout places the list from its measured
        // size.
        this.addView(this.listView, new LayoutParams(-1, -1));

        float density = context.getResources().getDisplayMetrics().density;
        // 150 dp converted to pixels, which autoScrollIfNeeded scales. At density 2 this is 300
        // px.
        this.edgeScrollDistance = (int) (150.0f * density);

        this.listLocationOnScreen = new int[2];
        this.clipToPadding = true;
        // The floating header starts in its empty state, matching what hideFloatingHeader sets.
        this.floatingHeaderPosition = ListView.INVALID_POSITION;
        this.floatingHeaderEnd = -1;
        this.currentSection = -1;

        this.sectionIndexView = new SectionIndexView(context);
        // The index stays hidden until showSectionIndex is called after a fast fling.
        this.sectionIndexView.setVisibility(View.GONE);
        this.sectionIndexView.setTableView(this);
        this.addView(this.sectionIndexView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        if (attrs != null)
        {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TableView, 0, 0);
            try
            {
                // A single dimension acts as the fallback for every side, and each per-side
                // attribute overrides it.
                int paddingAll = a.getDimensionPixelSize(1, 0);
                this.paddingLeft = a.getDimensionPixelSize(2, paddingAll);
                this.paddingTop = a.getDimensionPixelSize(3, paddingAll);
                this.paddingRight = a.getDimensionPixelSize(4, paddingAll);
                this.paddingBottom = a.getDimensionPixelSize(5, paddingAll);
                // This forwards the padding to the list and zeroes the ViewGroup's own padding.
                setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
                this.clipToPadding = a.getBoolean(8, true);
                // Calling the superclass skips this class's override, so the ViewGroup clips to
                // padding while the list gets the styled value.
                super.setClipToPadding(true);
                this.listView.setClipToPadding(this.clipToPadding);

                // Bit flags: the default sets only the bit tested for the vertical bar, so unless
                // styled otherwise the vertical bar is on and the horizontal bar is off.
                int scrollBars = a.getInt(6, 0x200);
                listView.setVerticalScrollBarEnabled((scrollBars & 0x200) != 0);
                listView.setHorizontalScrollBarEnabled((scrollBars & 0x100) != 0);

                listView.setOverScrollMode(a.getInt(18, View.OVER_SCROLL_ALWAYS));

                listView.setFadingEdgeLength(a.getDimensionPixelSize(7, listView.getVerticalFadingEdgeLength()));
                // Only the two tested values enable one fading-edge direction each. Any other
                // value turns off both directions.
                int fadeStyle = a.getInt(20, 0);
                if (fadeStyle == 4096)
                {
                    listView.setVerticalFadingEdgeEnabled(false);
                    listView.setHorizontalFadingEdgeEnabled(true);
                }
                else if (fadeStyle == 8192)
                {
                    listView.setVerticalFadingEdgeEnabled(true);
                    listView.setHorizontalFadingEdgeEnabled(false);
                }
                else
                {
                    listView.setVerticalFadingEdgeEnabled(false);
                    listView.setHorizontalFadingEdgeEnabled(false);
                }
                listView.setCacheColorHint(a.getColor(13, listView.getCacheColorHint()));
                listView.setChoiceMode(a.getInt(16, listView.getChoiceMode()));
                listView.setDrawSelectorOnTop(a.getBoolean(10, false));
                listView.setFastScrollEnabled(a.getBoolean(17, listView.isFastScrollEnabled()));
                listView.setFastScrollAlwaysVisible(a.getBoolean(19, listView.isFastScrollAlwaysVisible()));
                listView.setScrollBarStyle(a.getInt(0, listView.getScrollBarStyle()));
                if (a.hasValue(9))
                {
                    listView.setSelector(a.getDrawable(9));
                }
                listView.setScrollingCacheEnabled(a.getBoolean(11, false));
                listView.setTranscriptMode(a.getInt(12, ListView.TRANSCRIPT_MODE_DISABLED));

                // section index
                this.sectionIndexTop = a.getDimensionPixelSize(27, 0);
                // Insets that move the index's top and bottom edges in from the header and the
                // bottom padding. The index padding below uses the same all-sides fallback as the
                // table padding.
                this.sectionIndexBottomInset = a.getDimensionPixelSize(26, 0);
                int sectionIndexPadding = a.getDimensionPixelSize(28, 0);
                this.sectionIndexView.setPadding(
                    a.getDimensionPixelSize(30, sectionIndexPadding),
                    a.getDimensionPixelSize(32, sectionIndexPadding),
                    a.getDimensionPixelSize(31, sectionIndexPadding),
                    a.getDimensionPixelSize(29, sectionIndexPadding)
                );

                int sectionIndexBackground = a.getResourceId(21, 0);
                this.sectionIndexView.setBackgroundResource(sectionIndexBackground);

                // The section styling must be set first, because the chapter defaults just below
                // read it back.
                this.sectionIndexView.setSectionTextColor(a.getColor(33, Color.WHITE));
                this.sectionIndexView.setSectionHighlightColor(a.getColor(35, Color.BLUE));
                this.sectionIndexView.setSectionTextSize(a.getDimensionPixelSize(34, 18));
                this.sectionIndexView.setSectionSpacing(a.getDimensionPixelSize(36, 18));
                this.sectionIndexView.setChapterTextColor(a.getColor(22, this.sectionIndexView.getSectionTextColor()));
                this.sectionIndexView.setChapterHighlightColor(a.getColor(24, this.sectionIndexView.getSectionHighlightColor()));
                this.sectionIndexView.setChapterTextSize(a.getDimensionPixelSize(23, (int) this.sectionIndexView.getSectionTextSize()));
                this.sectionIndexView.setChapterSpacing(a.getDimensionPixelSize(25, this.sectionIndexView.getSectionSpacing()));
            }
            finally
            {
                // The TypedArray is recycled in finally, so a failing attribute read does not leak
                // it.
                a.recycle();
            }
        }
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(-1, -1);
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p)
    {
        return new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new LayoutParams(this.getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p)
    {
        return p instanceof LayoutParams;
    }

    /**
     * Children show their pressed state at once, without the framework's delay for scrolling
     * containers.
     */
    @Override
    public boolean shouldDelayChildPressedState()
    {
        return false;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(TableView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TableView.class.getName());
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        // Only the list's own state is saved, next to the superclass state. The header shift, the
        // floating header and any drag are rebuilt or dropped after restore.
        return new SavedState(super.onSaveInstanceState(), this.listView.onSaveInstanceState());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // The cast expects the SavedState produced by onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.listView.onRestoreInstanceState(savedState.listState);
    }

    @Override
    public boolean canScrollVertically(int direction)
    {
        return this.listView.canScrollVertically(direction);
    }

    /**
     * The list calls this when a row view enters its recycler, so the data source can reset it
     * before it is handed back as a convertView.
     */
    @Override
    public void onMovedToScrapHeap(View view)
    {
        if (this.dataSource != null)
        {
            this.dataSource.prepareViewForReuse(view);
        }
    }

    /**
     * An inner class rather than a static one, because its touch and layout handlers read and
     * write the table view's drag fields directly.
     */
    private final class TableListView extends ListView
    {
        public TableListView(Context context)
        {
            super(context);
            initTouchState(context);
        }

        /**
         * Absolute vertical velocity, in pixels per second, measured at the last ACTION_UP.
         */
        private float flingVelocity;
        private int maxFlingVelocity;

        private VelocityTracker velocityTracker;
        /**
         * The down point in list coordinates, used only for the slop check in
         * onInterceptTouchEvent. It is a separate object from the outer touchDownPoint.
         */
        private PointF touchDownPoint;
        /**
         * Both hold NaN between gestures, which is set in initTouchState and after UP or CANCEL.
         */
        private float lastY, currentY;
        private float touchDownY;

        private void ensureVelocityTracker()
        {
            if (velocityTracker == null)
            {
                velocityTracker = VelocityTracker.obtain();
            }
        }

        private void recycleVelocityTracker()
        {
            if (velocityTracker != null)
            {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        /**
         * Relink all table rows. This sets each row's previous and next row pointers.
         */
        private void relinkRows()
        {
            if (!dragAndDropEnabled || dragAndDropDelegate == null)
            {
                return;
            }
            // With drag and drop on, every child must be a TableRowView, the spacer row included,
            // or the casts below fail.
            int numRows = this.getChildCount();
            if (numRows != 0)
            {
                TableRowView firstRow = (TableRowView) this.getChildAt(0);
                // Clearing the first row's links drops stale pointers left from its earlier place.
                // Each later row's next link is cleared and then set on the following pass, so the
                // last row ends with a null next link.
                firstRow.setPreviousRow(null);
                firstRow.setNextRow(null);
                TableRowView prevRow = firstRow;

                for (int i = 1; i < numRows; ++i)
                {
                    TableRowView row = (TableRowView) this.getChildAt(i);
                    prevRow.setNextRow(row);
                    row.setPreviousRow(prevRow);
                    row.setNextRow(null);
                    prevRow = row;
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            super.onLayout(changed, l, t, r, b);
            // Skipped while a drag is running, so the row links and listLocationOnScreen stay as
            // they were when the drag began.
            if (dragAndDropEnabled && dragAndDropDelegate != null && dragState != DragState.DRAG_IN_PROGRESS)
            {
                relinkRows();
                this.getLocationOnScreen(listLocationOnScreen);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev)
        {
            if (dragAndDropEnabled && dragAndDropDelegate != null)
            {
                lastMotionEvent = ev;

                switch (ev.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Records the down point for the slop check and starts the 400 ms
                        // long-press timer, which copies this down event.
                        touchDownPoint.x = ev.getX();
                        touchDownPoint.y = ev.getY();
                        scheduleLongPress();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float deltaX = Math.abs(ev.getX() - touchDownPoint.x);
                        float deltaY = Math.abs(ev.getY() - touchDownPoint.y);
                        // A move of more than 28 pixels on either axis ends the gesture's drag
                        // chance. A pending long press is dropped, and a running drag is cancelled
                        // with the delegate.
                        if (deltaX > 28 || deltaY > 28)
                        {
                            if (dragState == DragState.DRAG_IN_PROGRESS)
                            {
                                cancelDragWithDelegate(lastMotionEvent);
                                cancelDrag();
                            }
                            else
                            {
                                cancelPendingLongPress();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragState == DragState.DRAG_IN_PROGRESS)
                        {
                            cancelDragWithDelegate(lastMotionEvent);
                            cancelDrag();
                        }
                        else
                        {
                            cancelPendingLongPress();
                        }
                        break;
                }

                // a drag that just began keeps the touch stream
                boolean intercept = dragPending;
                // Only the event right after beginDrag is intercepted because of the drag. Every
                // other pass resets dragState, and dragPending lasts for that one event only.
                if (!dragPending)
                {
                    dragState = DragState.DRAG_NONE;
                }
                dragPending = false;
                if (!intercept)
                {
                    intercept = super.onInterceptTouchEvent(ev);
                }
                return intercept;
            }

            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            // Track the vertical velocity to show or fade the section index, and forward drag moves.

            boolean enabled = isEnabled();
            // A disabled list does no tracking and no drag handling.
            if (!enabled)
            {
                // A disabled view that is clickable still consumes the touch
                // events, it just doesn't respond to them.
                return isClickable() || isLongClickable();
            }

            final int action = ev.getActionMasked();
            boolean handled = false;
            lastMotionEvent = ev;

            // Every event goes through the velocity tracker, so the UP branch can measure the
            // fling that ends the gesture.
            ensureVelocityTracker();
            velocityTracker.addMovement(ev);
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    currentY = ev.getY();
                    touchDownY = lastY = currentY;
                    break;

                case MotionEvent.ACTION_MOVE:
                {
                    // NaN here means no DOWN reached this handler, for example when the stream
                    // began through interception. Seeding currentY makes the first yDiff zero.
                    if (Float.isNaN(currentY))
                    {
                        currentY = ev.getY();
                    }

                    lastY = currentY;
                    currentY = ev.getY();

                    // 1000 gives pixels per second, capped at the system's maximum fling velocity.
                    velocityTracker.computeCurrentVelocity(1000, (float) maxFlingVelocity);
                    float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                    final float yDiff = currentY - lastY;
                    // Read as (moving and slower than 1000 px/s) or pulling down at the first row
                    // or pulling up at the last row. Any of these hides the index at once.
                    if (Math.abs(yDiff) > 0.f && absVelocityY < 1000.f
                        || getFirstVisiblePosition() == 0 && yDiff > 0.f
                        || getLastVisiblePosition() == adapter.getCount() - 1 && yDiff < 0.f)
                    {
                        fadeSectionIndex(true, false);
                    }

                    // While a drag runs, moves go to the drag code instead of scrolling the list.
                    if (dragState == DragState.DRAG_IN_PROGRESS)
                    {
                        handleDragMove(ev);
                        handled = true;
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                {
                    if (velocityTracker != null)
                    {
                        velocityTracker.computeCurrentVelocity(1000, (float) maxFlingVelocity);
                        flingVelocity = Math.abs(velocityTracker.getYVelocity());
                    }
                    else
                    {
                        flingVelocity = 0;
                    }

                    final float yDiff = currentY - touchDownY;
                    // A release after more than 20 px of travel at over 9250 px/s, not against an
                    // end of the list, shows the index. A 300 px flick at 12000 px/s mid-list
                    // shows it.
                    if (Math.abs(yDiff) > 20.f && flingVelocity > 9250.f
                        && !(getFirstVisiblePosition() == 0 && yDiff > 0.f)
                        && !(getLastVisiblePosition() == adapter.getCount() - 1 && yDiff < 0.f))
                    {
                        showSectionIndex(true);
                    }

                    if (dragState == DragState.DRAG_IN_PROGRESS)
                    {
                        // endDrag sets DRAG_WILL_COMPLETE, so the cancel block that UP falls into
                        // does not also report a cancel.
                        endDrag(ev);
                        handled = true;
                    }
                }
                // fall through
                case MotionEvent.ACTION_CANCEL:
                {
                    // Reached on both UP and CANCEL. It frees the tracker and resets the Y values,
                    // and cancelDrag returns every drag field to idle.
                    recycleVelocityTracker();
                    currentY = lastY = Float.NaN;

                    if (dragState == DragState.DRAG_IN_PROGRESS)
                    {
                        cancelDragWithDelegate(lastMotionEvent);
                        handled = true;
                    }
                    cancelDrag();
                }
            }

            // Events that the drag code did not consume go on to normal ListView scrolling and
            // clicks.
            if (!handled)
            {
                handled = super.onTouchEvent(ev);
            }

            return handled;
        }

        /**
         * Runs from the constructor, before any touch event arrives, so touchDownPoint is never
         * null in onInterceptTouchEvent.
         */
        private void initTouchState(Context context)
        {
            currentY = lastY = Float.NaN;
            touchDownPoint = new PointF();
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        }
    }

    /**
     * This view draws no scroll bars itself, so scroll bar queries and settings here and below are
     * forwarded to the list.
     */
    @Override
    public int getScrollBarStyle()
    {
        return this.listView.getScrollBarStyle();
    }

    @Override
    public boolean isHorizontalScrollBarEnabled()
    {
        return this.listView.isHorizontalScrollBarEnabled();
    }

    @Override
    public boolean isVerticalScrollBarEnabled()
    {
        return this.listView.isVerticalScrollBarEnabled();
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean enabled)
    {
        this.listView.setHorizontalScrollBarEnabled(enabled);
    }

    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l)
    {
        this.listView.setOnCreateContextMenuListener(l);
    }

    @Override
    public void setScrollBarStyle(int style)
    {
        this.listView.setScrollBarStyle(style);
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled)
    {
        this.listView.setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public boolean showContextMenu()
    {
        return this.listView.showContextMenu();
    }

    public View getEmptyView()
    {
        return this.listView.getEmptyView();
    }

    public void setEmptyView(View emptyView)
    {
        this.listView.setEmptyView(emptyView);
    }

    public void setEmptyView(int resourceId)
    {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // The list is passed as parent only to resolve layout parameters, so the empty view is
        // inflated without being attached to anything.
        View emptyView = inflater.inflate(resourceId, this.listView, false);
        this.setEmptyView(emptyView);
    }

    public void setFastScrollingEnabled(boolean enabled)
    {
        // The index is rebuilt or hidden only when the flag actually changes.
        if (this.fastScrollingEnabled != enabled)
        {
            this.fastScrollingEnabled = enabled;
            updateSectionIndex();
        }
    }


    /*
     * Drag and drop support.
     */

    public void setDragAndDropEnabled(boolean enabled)
    {
        // Every drag path checks both this flag and a non-null delegate, so either one alone does
        // nothing.
        this.dragAndDropEnabled = enabled;
    }

    /**
     * Set the delegate to use for drag and drop operations.
     *
     * @param dragAndDropDelegate The delegate, or null.
     */
    public void setDragAndDropDelegate(DragAndDropDelegate dragAndDropDelegate)
    {
        this.dragAndDropDelegate = dragAndDropDelegate;
    }

    public DragAndDropDelegate getDragAndDropDelegate()
    {
        return this.dragAndDropDelegate;
    }

    public static final class ScrollPosition
    {
        public int firstVisiblePosition;
        public int topOffset;
    }

    /**
     * topOffset is the first child's top relative to the list, often negative. First position 12
     * with top -40 restores item 12 with its top 40 px above the list's top. An empty list gives
     * offset 0.
     */
    public ScrollPosition getScrollPosition()
    {
        ScrollPosition scrollPosition = new ScrollPosition();

        int firstVisiblePosition = this.listView.getFirstVisiblePosition();

        View child = this.listView.getChildAt(0);
        int topOffset = 0;
        if (child != null)
        {
            topOffset = child.getTop();
        }
        scrollPosition.firstVisiblePosition = firstVisiblePosition;
        scrollPosition.topOffset = topOffset;

        return scrollPosition;
    }

    /**
     * Scroll to a given table position.
     *
     * @param index The first visible position in the list.
     * */
    @SuppressLint("NewApi")
    public void smoothScrollToPosition(int index, int offset, int duration)
    {
        // A duration of zero or less jumps straight to the position without animation.
        if(duration > 0)
        {
            this.listView.smoothScrollToPositionFromTop(index, offset, duration);
        }
        else
        {
            this.listView.setSelectionFromTop(index, offset);
        }

    }

    public void scrollToOffset(int position, int offset)
    {
        this.smoothScrollToPosition(position, offset, 0);
    }

    public final void scrollToTop()
    {
        this.listView.setSelection(0);
    }

    public void stopScroll()
    {
        // A zero-distance smooth scroll replaces any fling or smooth scroll that is running, which
        // stops the list where it is.
        this.listView.smoothScrollBy(0, 0);
    }

    public void setScrollPosition(ScrollPosition scrollPosition)
    {
        // A null position is ignored.
        if (scrollPosition != null)
        {
            this.scrollToOffset(scrollPosition.firstVisiblePosition, scrollPosition.topOffset);
        }
    }

    public DataSource getDataSource()
    {
        return this.dataSource;
    }

    public void setDataSource(DataSource dataSource)
    {
        // A fresh adapter starts with empty caches, because view-type counts are cached for an
        // adapter's whole lifetime.
        if (dataSource != null)
        {
            this.adapter = new TableAdapter(dataSource);
        }
        else
        {
            this.adapter = null;
        }
        // The animation is cancelled before the shift is zeroed, so the animator cannot write the
        // old value back.
        cancelHeaderAnimation();
        hideFloatingHeader();
        this.currentSection = -1;
        this.tableHeaderDeltaY = 0;
        this.dataSource = dataSource;
        this.listView.setAdapter(adapter);
        // This runs after setAdapter, which reads the adapter's count and so builds the section
        // table that the index entries need.
        updateSectionIndex();

        this.requestLayout();
    }

    /**
     * This sets additional header view that's meant to scroll off the screen as the list scrolls.
     *
     * @param headerView An additional view above the first table row.
     * @see #setPadding(int, int, int, int)
     */
    public void setTableHeaderView(View headerView)
    {
        if (this.tableHeaderView != headerView)
        {
            if (this.tableHeaderView != null)
            {
                this.removeView(this.tableHeaderView);
            }
            this.tableHeaderView = headerView;
            if (this.tableHeaderView != null)
            {
                this.addView(this.tableHeaderView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                // Brought to front so the header draws over the list rows and the spacer row
                // beneath it.
                this.bringChildToFront(this.tableHeaderView);
            }

            // changing the header means the section positions have changed,
            // so reset the table view's data source.
            DataSource dataSource = getDataSource();
            if (dataSource != null)
            {
                // Clearing and then restoring the same data source forces a new adapter, whose
                // sections now include or omit the pseudo-section.
                setDataSource(null);
                setDataSource(dataSource);
                reloadData();
            }
        }
    }

    /**
     * Inflate a layout resource and set it as the table header view.
     *
     * @param headerViewResourceId An additional view to add above the first table row.
     * @see #setPadding(int, int, int, int)
     */
    public void setTableHeaderView(int headerViewResourceId)
    {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // This view is passed as parent only for layout parameters. setTableHeaderView adds the
        // header as a child.
        View view = inflater.inflate(headerViewResourceId, this, false);
        this.setTableHeaderView(view);
    }

    public final int getFlatPosition(int section, int plainPosition)
    {
        // section is an adapter section and gets no pseudo-section shift. plainPosition -1 gives
        // the section's first position, and with no data source the result is 0.
        return ((this.dataSource != null) ? this.adapter.getPositionForRow(section, plainPosition) : 0);
    }

    /**
     * Positions above the visible rows give 0 and positions below them give the list's bottom.
     * With first visible 10, 8 children and position 20, the result is the list's bottom.
     */
    private int getBottomOfRow(int position, int firstVisibleItem, int visibleItemCount)
    {
        final int i = position - firstVisibleItem;
        if (i < 0)
        {
            return 0;
        }
        else if (i >= visibleItemCount)
        {
            return this.listView.getBottom();
        }
        else
        {
            return this.listView.getChildAt(i).getBottom();
        }
    }

    private View getViewForPosition(int position)
    {
        // Returns null for any position not currently on screen, INVALID_POSITION included.
        int i = position - this.listView.getFirstVisiblePosition();
        int childCount = this.listView.getChildCount();
        return ((i >= 0 && i < childCount) ? this.listView.getChildAt(i) : null);
    }

    protected final void scheduleLongPress()
    {
        // The handler and the auto-scroller are created once per gesture. Handler binds to the
        // calling thread's looper, which is the UI thread here.
        if (longPressHandler == null)
        {
            longPressHandler = new Handler();
            autoScroller = new AutoScroller(listView);
        }
        // A copy is needed because the original event is reused after dispatch, while the runnable
        // reads it 400 ms later.
        final MotionEvent downEvent = MotionEvent.obtain(lastMotionEvent);
        longPressHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    beginDrag(downEvent);
                }
                finally
                {
                    // After firing, the handler is released and the copy recycled even if
                    // beginDrag throws. autoScroller is kept for the drag.
                    longPressHandler = null;
                    downEvent.recycle();
                }
            }
        }, 400);
    }

    protected final void cancelPendingLongPress()
    {
        if (longPressHandler != null)
        {
            // Null removes every pending runnable on this handler, which here is only the
            // long-press one.
            longPressHandler.removeCallbacksAndMessages(null);
            longPressHandler = null;
            autoScroller = null;
        }
        // Also clears dragPending, so a rejected or abandoned drag does not make the list
        // intercept the next event.
        dragPending = false;
    }

    /**
     * These three fields track the scroll direction: 1 means moving toward later rows, 2 toward
     * earlier rows, and 0 unknown. -1 values mean no baseline, and they are reset when scrolling
     * goes idle.
     */
    private int lastFirstVisible = -1;
    private int scrollDirection = 0;
    private int lastTop = -1;

    public void reloadData()
    {
        if (this.dataSource == null)
        {
            return;
        }
        // The scroll is stopped first, so a fling does not keep running over rows that are about
        // to change.
        this.stopScroll();
        // The next onScroll then drops the floating header, so it is fetched again from the new
        // data.
        this.needsHeaderRefresh = true;
        if (this.adapter != null)
        {
            // This clears the adapter's count and section table. The view-type counts stay cached.
            this.adapter.notifyDataSetChanged();
        }
        this.updateSectionIndex();

        // Focus is moved only if this view or its list held it, so a reload does not take focus
        // from elsewhere.
        if (this.isFocused() || this.listView.isFocused())
        {
            this.focusFirstVisibleRow();
        }
    }

    private void focusFirstVisibleRow()
    {
        // Focus the first visible row when focus navigation is in use. Post to the looper so that
        // pending updates are applied first.
        if (!AppSettings.getInstance().isFocusNavigationEnabled())
        {
            return;
        }

        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listView.getChildCount() == 0)
                {
                    return;  //We can't focus any views, they're not visible
                }

                int count = listView.getChildCount();
                // Rows are tried top to bottom, and the first one that accepts focus becomes the
                // list's selection.
                for (int i = 0; i < count; ++i)
                {
                    if (listView.getChildAt(i).requestFocus(FOCUS_RIGHT))
                    {
                        listView.setSelection(listView.getFirstVisiblePosition() + i);
                        return;
                    }
                }

                //Nothing on the ListView is able to hold focus, we'll focus the whole list.
                if (listView.requestFocus())
                {
                    // The list took focus itself because no row could hold it.
                    return;
                }

                //Even that didn't work, we'll resort to focusing the parent
                requestFocus();
            }
        });
    }

    /**
     * Get the index of the first visible item.
     *
     * @return The index of the first visible item.
     */
    public int getFirstVisiblePosition()
    {
        return this.listView.getFirstVisiblePosition();
    }

    /**
     * Get the index of the last visible item.
     *
     * @return The index of the last visible item.
     */
    public int getLastVisiblePosition()
    {
        return this.listView.getLastVisiblePosition();
    }

    public List<View> getVisibleTableViewCells()
    {
        final int childCount = this.listView.getChildCount();
        final ArrayList<View> cells = new ArrayList<View>(childCount);
        // The floating header comes first when visible, followed by the list's children top to
        // bottom. The children include the spacer row and the invisible header row under the
        // floating copy.
        if (this.floatingSectionHeader != null && this.floatingSectionHeader.getVisibility() == View.VISIBLE)
        {
            cells.add(this.floatingSectionHeader);
        }
        for (int i = 0; i < childCount; ++i)
        {
            cells.add(this.listView.getChildAt(i));
        }

        return cells;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        final int childCount = this.listView.getChildCount();
        // relink table rows for drag and drop
        if (this.dragAndDropEnabled && this.dragAndDropDelegate != null && this.listView != null)
        {
            // Recycling reorders the children on each scroll, so the drag links are rebuilt here.
            this.listView.relinkRows();
        }

        // Reload the floating section header, if needed.
        if (this.needsHeaderRefresh)
        {
            // The flag is cleared first so that only the first scroll after a reload drops the
            // header.
            this.needsHeaderRefresh = false;
            hideFloatingHeader();
        }

        if (this.adapter == null || childCount == 0)
        {
            // There is no view yet, bail.
            this.currentSection = -1;
            this.hideFloatingHeader();
            return;
        }

        final View firstChildView = this.listView.getChildAt(0);
        int top = firstChildView.getTop();

        // The first callback after idle records a baseline and reports no direction.
        if (lastFirstVisible == -1)
        {
            scrollDirection = 0;
            lastFirstVisible = firstVisibleItem;
            lastTop = top;
        }
        else if (lastFirstVisible != firstVisibleItem)
        {
            // A change of first item sets the direction. The ±10000 top sentinel makes the next
            // same-item move keep that direction: after moving toward earlier rows lastTop is
            // -10000, so any real top reads as direction 2.
            scrollDirection = (lastFirstVisible < firstVisibleItem) ? 1 : 2;
            lastFirstVisible = firstVisibleItem;
            lastTop = (scrollDirection == 2) ? -10000 : 10000;
        }
        else if (top != lastTop)
        {
            // Content moving up, where the top shrinks, means direction 1.
            scrollDirection = (lastTop >= top) ? 1 : 2;
            lastTop = top;
        }

        if (this.tableHeaderView != null)
        {
            // At the list's start, the header follows the spacer row instead of animating. A
            // spacer top of -30 shifts the header up 30 px, and updates stop once the shift
            // reaches 0.
            if (firstVisibleItem == 0 && this.tableHeaderDeltaY != 0)
            {
                this.cancelHeaderAnimation();
                this.tableHeaderDeltaY = top;
                this.scheduleRelayout();
            }
            else if (scrollDirection == 1 && this.tableHeaderDeltaY != -tableHeaderHeight)
            {
                // Start hiding the header unless an animator is already hiding it.
                if (this.headerAnimator == null || this.headerAnimator != null && !this.headerAnimatesHidden)
                {
                    // Moving toward later rows hides the header, unless it is already fully hidden
                    // or an animator is already hiding it.
                    this.animateHeader(true);
                }
            }
        }

        // find the child at the bottom edge of the table header
        int position = firstVisibleItem;
        // Counts the children skipped so far. Ending equal to childCount means no child lies under
        // headerBottom.
        int lastChild = 0;
        while (lastChild < childCount)
        {
            final View child = this.listView.getChildAt(lastChild);
            final int childTop = child.getTop();
            final int childBottom = childTop + child.getHeight();
            // If the first child starts below headerBottom, for example under top padding, the
            // loop stops at that child.
            if (lastChild == 0 && this.headerBottom < childTop)
            {
                break;
            }

            // Stops at the child whose vertical span contains headerBottom. With headerBottom 100
            // and children at 0..60 and 60..130, the second child is chosen.
            if (this.headerBottom >= childTop && this.headerBottom < childBottom)
            {
                break;
            }

            ++position;
            ++lastChild;
        }

        // No child at the header's bottom edge, hide the floating header.
        if (lastChild >= childCount)
        {
            hideFloatingHeader();
            return;
        }

        // The section number includes the pseudo-section when a table header is set.
        this.currentSection = this.adapter.getSectionForPosition(position);

        // The index highlight follows the row under the header's bottom edge.
        this.sectionIndexView.setCurrentPosition(position);
        final int section = this.currentSection;
        // The pseudo-section never has a header, so the floating header is hidden while the spacer
        // row is under the edge.
        final boolean hasHeader = this.adapter.sectionHasHeader(section);
        if (!hasHeader)
        {
            // No header for this section, no work to do.
            hideFloatingHeader();
            return;
        }

        // The floating view is replaced only when the section under the edge changes.
        final int headerPosition = this.adapter.getSectionStartPosition(section);
        if (headerPosition != floatingHeaderPosition)
        {
            showFloatingHeader(headerPosition, section);
        }

        // Reposition the floating header if the next section's header scrolls up.
        int offset = 0;
        // Finds where the mirrored section ends on screen. It gives 0 if that end has scrolled
        // above the visible rows and the list's bottom if it is below them.
        final int bottomOfRow = this.getBottomOfRow(this.floatingHeaderEnd, firstVisibleItem, visibleItemCount);
        if (bottomOfRow < this.headerBottom + floatingSectionHeight)
        {
            // With headerBottom 100, a header height of 40 and the section ending at 120, the
            // offset is 120 - 140 = -20. The floating header then sits at 80..120, flush with its
            // section's end.
            offset = bottomOfRow - (this.headerBottom + floatingSectionHeight);
        }
        // A relayout is scheduled only when the offset changes, so steady scrolling within a
        // section needs no layout.
        if (this.floatingSectionOffset != offset)
        {
            this.floatingSectionOffset = offset;
            this.scheduleRelayout();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (scrollState == SCROLL_STATE_IDLE)
        {
            // Going idle fades the index out over 2000 ms.
            fadeSectionIndex(true, true);
        }
        // A fling toward earlier rows reveals a header that is hidden or partly hidden.
        if (this.tableHeaderView != null && scrollDirection == 2 && scrollState == SCROLL_STATE_FLING && this.tableHeaderDeltaY != 0)
        {
            this.animateHeader(false);
        }
        if (this.dragAndDropEnabled && this.dragAndDropDelegate != null)
        {
            // Any scroll state change drops a pending long press, so scrolling does not turn into
            // a drag.
            cancelPendingLongPress();
            // While the shadow stays past an edge, each state change queues another auto-scroll
            // step and reports the row now under the finger.
            if (dragState == DragState.DRAG_IN_PROGRESS && autoScrollIfNeeded())
            {
                updateDragPosition(lastMotionEvent);
                dragAndDropDelegate.tableViewDidUpdatePositionOnScroll(this, hitInfo.position, hitInfo.view, hitInfo.point);
            }
        }
        // Going idle clears direction tracking, so the next scroll starts from a new baseline.
        if (scrollState == SCROLL_STATE_IDLE)
        {
            scrollDirection = 0;
            lastFirstVisible = -1;
            lastTop = -1;
        }
    }

    /**
     * Scrolling starts only when the shadow crosses the list's top or bottom and the list can
     * still move that way. The step grows with how far the shadow has crossed, measured in half
     * shadow heights.
     */
    private boolean autoScrollIfNeeded()
    {
        final float top = dragShadowPosition.y;
        final float bottom = dragShadowPosition.y + dragShadowHeight;
        final int listViewTop = listView.getTop();
        final int listViewBottom = listView.getBottom();
        if (top < listViewTop)
        {
            if (listView.canScrollVertically(-1))
            {
                // With a shadow 100 px tall (dragOffsetY 50) whose top is 25 px above the list and
                // a distance of 300 px, the step is (25 / 50) * 300 = 150 px upward.
                int scrollAmount = (int) (((listViewTop - top) / dragOffsetY) * edgeScrollDistance);
                autoScroller.setScrollAmount(-scrollAmount);
                this.listView.post(autoScroller);
                return true;
            }
        }
        else if (bottom > listViewBottom)
        {
            if (listView.canScrollVertically(1))
            {
                int scrollAmount = (int) (((bottom - listViewBottom) / dragOffsetY) * edgeScrollDistance);
                autoScroller.setScrollAmount(scrollAmount);
                this.listView.post(autoScroller);
                return true;
            }
        }
        return false;
    }


    void showSectionIndex(boolean fullAlpha)
    {
        if (hasSectionIndex())
        {
            this.sectionIndexView.setIndexVisibility(View.VISIBLE, fullAlpha);
        }
    }

    void fadeSectionIndex(boolean fullAlpha, boolean animated)
    {
        // Always targets GONE. Animated fades take 2000 ms, and otherwise the change is immediate.
        this.sectionIndexView.animateIndexVisibility(View.GONE, fullAlpha, animated ? 2000L : 0L);
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (this.dragState == DragState.DRAG_IN_PROGRESS)
        {
            // The shadow is drawn after all children, so it shows over the rows, the headers and
            // the index.
            canvas.drawBitmap(dragShadowBitmap, dragShadowPosition.x, dragShadowPosition.y, null);
        }
    }

    private void cancelDrag()
    {
        // The drag fields are cleared only when a drag state exists, but any pending long press is
        // dropped on every call.
        cancelPendingLongPress();

        if (dragState != DragState.DRAG_NONE)
        {
            dragState = DragState.DRAG_NONE;
            if (dragShadowBitmap != null)
            {
                // The delegate's bitmap is recycled here, so it must not be drawn again once a
                // drag ends.
                dragShadowBitmap.recycle();
                dragShadowBitmap = null;
            }
            if (hitInfo != null)
            {
                hitInfo.reset();
                hitInfo = null;
            }
            touchDownPoint = null;
            dragShadowPosition = null;
            invalidate();
        }
    }

    private void cancelDragWithDelegate(MotionEvent ev)
    {
        // This does not clear the drag itself. Each caller follows it with cancelDrag, and hitInfo
        // must still be set, which holds while a drag runs.
        dragState = DragState.DRAG_WILL_COMPLETE;
        dragAndDropDelegate.tableViewDidCancelDrag(this, hitInfo.point);
    }

    private void beginDrag(MotionEvent ev)
    {
        // Runs on the long-press timer with a copy of the down event. dragPending makes the list
        // intercept the next event.
        dragPending = true;
        dragShadowPosition = new PointF();
        hitInfo = new HitInfo();
        touchDownPoint = new PointF();

        // The offsets may still hold the previous drag's values at this point. The shadow position
        // is computed again below once the new bitmap's size is known.
        updateDragPosition(ev);
        // see if touch hits a row or not
        findRowUnderPoint(touchDownPoint, hitInfo);
        // if user touched a row that can be dragged
        if (hitInfo.isValid() && dragAndDropDelegate.tableViewShouldBeginDrag(this, hitInfo.position, hitInfo.view, hitInfo.point))
        {
            // The delegate is asked for a shadow only after it has agreed that this row can be
            // dragged.
            dragShadowBitmap = dragAndDropDelegate.tableViewGetDragShadowBitmap(this, hitInfo.position, hitInfo.view, hitInfo.point);
            // If we did not get a drag shadow bitmap abandon the drag
            if (dragShadowBitmap != null)
            {
                dragState = DragState.DRAG_IN_PROGRESS;
                dragShadowHeight = dragShadowBitmap.getHeight();
                dragOffsetX = dragShadowBitmap.getWidth() / 2;
                dragOffsetY = dragShadowHeight / 2;
                // Raw screen coordinates minus the list's screen origin give list coordinates, and
                // subtracting half the size centres the shadow. A raw y of 900, a list at screen y
                // 200 and a shadow 120 tall give 900 - 200 - 60 = 640.
                dragShadowPosition.x = touchDownPoint.x - listLocationOnScreen[0] - dragOffsetX;
                dragShadowPosition.y = touchDownPoint.y - listLocationOnScreen[1] - dragOffsetY;
                invalidate();
            }
            else
            {
                // The delegate has already agreed to the drag, so it is told that the drag was
                // abandoned.
                dragAndDropDelegate.tableViewDidCancelDrag(this, hitInfo.point);
                cancelDrag();
            }
        }
        else
        {
            cancelDrag();
        }
    }

    private void updateDragPosition(MotionEvent ev)
    {
        // Requires the drag objects created in beginDrag, so it is called only between beginDrag
        // and cancelDrag.
        touchDownPoint.x = ev.getRawX();
        touchDownPoint.y = ev.getRawY();
        dragShadowPosition.x = touchDownPoint.x - listLocationOnScreen[0] - dragOffsetX;
        dragShadowPosition.y = touchDownPoint.y - listLocationOnScreen[1] - dragOffsetY;
        findRowUnderPoint(touchDownPoint, hitInfo);
    }

    private void handleDragMove(MotionEvent ev)
    {
        updateDragPosition(ev);
        // Touch updates are reported only when no auto-scroll step runs. During auto-scroll,
        // onScrollStateChanged reports the position instead.
        if (!this.autoScrollIfNeeded())
        {
            dragAndDropDelegate.tableViewDidUpdatePositionOnTouch(this, hitInfo.position, hitInfo.view, hitInfo.point);
        }
        invalidate();
    }

    private void endDrag(MotionEvent ev)
    {
        // WILL_COMPLETE keeps the cancel block, which ACTION_UP falls into, from also reporting a
        // cancel.
        dragState = DragState.DRAG_WILL_COMPLETE;
        dragAndDropDelegate.tableViewDidEndDrag(this, hitInfo.position, hitInfo.view, hitInfo.point);
    }

    private void findRowUnderPoint(PointF touchPoint, HitInfo info)
    {
        // figure out which row is being touched
        final int childCount = this.listView.getChildCount();
        // The visible children are scanned top to bottom, and the first one that contains the
        // point wins.
        View child = null;
        int position = ListView.INVALID_POSITION;
        int i = 0;
        while (i < childCount)
        {
            child = this.listView.getChildAt(i);
            if (UIUtils.isPointInView(child, touchPoint.x, touchPoint.y))
            {
                position = this.getFirstVisiblePosition() + i;
                break;
            }
            i++;
        }

        if (position != ListView.INVALID_POSITION)
        {
            info.view = child;
            info.position = position;
            // This stores the same PointF, not a copy, so later calls to updateDragPosition change
            // hitInfo.point as well.
            info.point = touchPoint;
        }
        else
        {
            info.reset();
        }
    }

    private void hideFloatingHeader()
    {
        if (this.floatingSectionHeader != null)
        {
            // The floating view stays a child of this view, just GONE, until showFloatingHeader
            // removes it.
            this.floatingSectionHeader.setVisibility(View.GONE);
        }
        // The in-list header row that was kept INVISIBLE is restored if it is still on screen.
        final View oldHeaderView = this.getViewForPosition(this.floatingHeaderPosition);
        if (oldHeaderView != null)
        {
            oldHeaderView.setVisibility(View.VISIBLE);
        }
        this.floatingHeaderPosition = ListView.INVALID_POSITION;
        this.floatingHeaderEnd = -1;
        this.floatingSectionOffset = 0;
    }

    private void showFloatingHeader(int headerPosition, int section)
    {
        // show the newly visible header
        if (this.floatingHeaderPosition != ListView.INVALID_POSITION)
        {
            // The previous header row becomes visible again before another row takes its place.
            final View oldHeaderView = this.getViewForPosition(this.floatingHeaderPosition);
            if (oldHeaderView != null)
            {
                oldHeaderView.setVisibility(View.VISIBLE);
            }
        }

        this.floatingHeaderPosition = headerPosition;
        // Section item counts include the header row, so a header at 10 in a section of five items
        // ends at 14.
        this.floatingHeaderEnd = headerPosition + this.adapter.getSectionItemCount(section) - 1;
        final View headerRowView = this.getViewForPosition(this.floatingHeaderPosition);
        if (headerRowView != null)
        {
            // The in-list header row keeps its space but draws nothing, so only the floating copy
            // shows.
            headerRowView.setVisibility(View.INVISIBLE);
        }

        // update the floating header
        if (this.floatingSectionHeader != null)
        {
            // Each section change fetches a new floating view and removes the old one.
            this.removeView(this.floatingSectionHeader);
            this.floatingSectionHeader = null;
        }

        // Fetched with no convertView, so the floating view never shares a view with the list's
        // recycler.
        this.floatingSectionHeader = this.adapter.getSectionHeaderViewFor(section, null, this.listView);
        if (this.floatingSectionHeader != null)
        {
            this.floatingSectionHeader.setVisibility(View.VISIBLE);
            this.addView(this.floatingSectionHeader);
            this.measureFloatingHeader();
            if (this.tableHeaderView != null)
            {
                // Keeps the drawing order: table header over the floating header, and the index
                // over both.
                this.bringChildToFront(this.tableHeaderView);
            }
            this.bringChildToFront(this.sectionIndexView);
        }
    }

    private void animateHeader(boolean hide)
    {
        this.cancelHeaderAnimation();
        if (hide)
        {
            // Property name "tableHeaderDeltaY" drives the public setter and getter below by name,
            // so they must keep those names. Each animation starts from the current shift, so
            // reversing mid-way continues from where the header is.
            this.headerAnimator = ObjectAnimator.ofInt(this, "tableHeaderDeltaY", new int[] {this.tableHeaderDeltaY, -tableHeaderHeight});
        }
        else
        {
            this.headerAnimator = ObjectAnimator.ofInt(this, "tableHeaderDeltaY", new int[] {this.tableHeaderDeltaY, 0});
        }
        // Each show or hide takes 120 ms.
        this.headerAnimator.setDuration(120L);
        this.headerAnimator.addListener(new Animator.AnimatorListener()
        {

            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Animator calls onAnimationEnd after a cancel as well as after completion, so the
                // field is cleared either way.
                TableView.this.headerAnimator = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
        });

        // Recorded before start, so onScroll sees the direction as soon as the animator exists.
        this.headerAnimatesHidden = hide;
        this.headerAnimator.start();
    }

    public void setTableHeaderDeltaY(int deltaY)
    {
        if (this.tableHeaderDeltaY != deltaY)
        {
            // Layout is requested directly, not posted, because the animator calls this once per
            // frame.
            this.tableHeaderDeltaY = deltaY;
            this.requestLayout();
        }
    }

    public int getTableHeaderDeltaY()
    {
        return this.tableHeaderDeltaY;
    }

    public View getTableHeaderView()
    {
        return this.tableHeaderView;
    }

    private void measureFloatingHeader()
    {
        if (floatingSectionHeader != null)
        {
            // An unspecified height lets the header take its natural height.
            int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            // Subtract the list's horizontal padding from the width.
            int w = Math.max(listView.getMeasuredWidth() - listView.getPaddingLeft() - listView.getPaddingRight(), 0);
            // Width is the list width minus its horizontal padding, matching the span onLayout
            // gives the floating header. A 400 px list with 16 px padding on each side gives 368.
            measureChild(floatingSectionHeader, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The list decides this view's size. The other children are measured to fit inside it.
        measureChild(this.listView, widthMeasureSpec, heightMeasureSpec);
        int childState = listView.getMeasuredState();
        int measuredState = combineMeasuredStates(0, childState);
        int measuredWidth = Math.max(0, this.listView.getMeasuredWidth());
        // Height is never below the suggested minimum, and width gets the same clamp just after.
        int measuredHeight = Math.max(Math.max(0, this.listView.getMeasuredHeight()), getSuggestedMinimumHeight());
        int requiredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());

        // budget space for the floating header and the table header if present
        if (this.tableHeaderView != null)
        {
            // The header gets the exact final width and at most the full height.
            measureChild(this.tableHeaderView, MeasureSpec.makeMeasureSpec(requiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
        }

        this.measureFloatingHeader();
        // The index is measured with AT_MOST bounds, so it takes its own preferred width.
        measureChild(this.sectionIndexView, MeasureSpec.makeMeasureSpec(requiredWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
        int measuredHeightAndState = resolveSizeAndState(measuredHeight, heightMeasureSpec, measuredState << 16);
        setMeasuredDimension(resolveSizeAndState(requiredWidth, widthMeasureSpec, measuredState), measuredHeightAndState);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int left = this.paddingLeft;
        final int top = this.paddingTop;
        int right = this.paddingRight;
        int bottom = this.paddingBottom;

        final int width = this.listView.getMeasuredWidth();
        final int height = this.listView.getMeasuredHeight();
        // The list fills the view from 0,0 and handles the padding itself.
        this.listView.layout(0, 0, width, height);

        if (this.tableHeaderView != null)
        {
            this.tableHeaderHeight = this.tableHeaderView.getMeasuredHeight();
            // The header spans the full width and ignores horizontal padding. Its top moves with
            // tableHeaderDeltaY.
            this.tableHeaderView.layout(0, top + this.tableHeaderDeltaY, width, top + this.tableHeaderDeltaY + this.tableHeaderHeight);
            // Moves with the header's shift, so while the header is hidden the floating header
            // sits at the top padding.
            this.headerBottom = top + this.tableHeaderDeltaY + this.tableHeaderHeight;
        }
        else
        {
            this.tableHeaderHeight = 0;
            this.headerBottom = top;
        }

        if (this.floatingSectionHeader != null)
        {
            this.floatingSectionHeight = this.floatingSectionHeader.getMeasuredHeight();
            // The floating header is laid inside the horizontal padding, just below the header,
            // and shifted up by floatingSectionOffset.
            this.floatingSectionHeader.layout(left, this.headerBottom + this.floatingSectionOffset, width - right, this.headerBottom + this.floatingSectionOffset + this.floatingSectionHeight);
        }

        // The parameters are reused as locals. The index's left edge sits at the list's right
        // edge.
        l = width;
        r = width + this.sectionIndexView.getMeasuredWidth();
        // Uses the header height, not its shift, so the index stays put while the header slides.
        // Top padding 0, a 120 px header and an inset of 8 give a top of 128.
        t = top + this.tableHeaderHeight + this.sectionIndexTop;
        b = height - bottom - this.sectionIndexBottomInset;
        this.sectionIndexView.layout(l, t, r, b);
    }

    /**
     * Both values are read from styled attributes. They default to 0.
     */
    private int sectionIndexTop;
    private int sectionIndexBottomInset;

    /**
     * Set to 150 dp in pixels by the constructor.
     */
    private int edgeScrollDistance;

    /**
     * A reused holder for the row under the finger. reset clears it when no row is hit.
     */
    private static final class HitInfo
    {
        View view;
        int position;
        PointF point;

        public void reset()
        {
            this.view = null;
            this.position = ListView.INVALID_POSITION;
            this.point = null;
        }

        /**
         * Valid only when a row was found and a point is recorded.
         */
        public boolean isValid()
        {
            return this.view != null && this.position != ListView.INVALID_POSITION && this.point != null;
        }
    }

    /**
     * The delegate's calls come in this order: tableViewShouldBeginDrag, then
     * tableViewGetDragShadowBitmap, then any number of position updates from touch or auto-scroll,
     * and finally either tableViewDidEndDrag or tableViewDidCancelDrag.
     */
    public interface DragAndDropDelegate
    {

        /**
         * Return a bitmap of the specified row, to be used for drag and drop shadow.
         *
         * @param tableView      The table.
         * @param position       The row index.
         * @param rowView        The row's view.
         * @param touchDownPoint The point that was touched down on the view.
         * @return The bitmap used for the drag and drop shadow for the given row.
         */
        public abstract Bitmap tableViewGetDragShadowBitmap(TableView tableView, int position, View rowView, PointF touchDownPoint);

        /**
         * Determine whether user can drag a row.
         *
         * @param tableView      The table.
         * @param position       The row index.
         * @param rowView        The row's view.
         * @param touchDownPoint The point that was touched down on the view.
         * @return <b>true</b> if user can drag the row, <b>false</b> if dragging should be prohibited.
         */
        public abstract boolean tableViewShouldBeginDrag(TableView tableView, int position, View rowView, PointF touchDownPoint);

        /**
         * Called on touch move events, if the (optional) auto scrolling feature of the table does not apply.
         *
         * @param tableView                 The table.
         * @param position                  The row index.
         * @param rowView                   The row's view.
         * @param touchDownPoint            The point that was touched down on the view.
         */
        public abstract void tableViewDidUpdatePositionOnTouch(TableView tableView, int position, View rowView, PointF touchDownPoint);

        /**
         * Called on auto scroll events, if the (optional) auto scrolling feature of the table applies.
         *
         * @param tableView                 The table.
         * @param position                  The row index.
         * @param rowView                   The row's view.
         * @param touchDownPoint            The point that was touched down on the view.
         */
        public abstract void tableViewDidUpdatePositionOnScroll(TableView tableView, int position, View rowView, PointF touchDownPoint);

        /**
         * Notify drag and drop cancellation.
         *
         * @param tableView            The table.
         * @param touchDownPoint The position of user's finger touch.
         */
        public abstract void tableViewDidCancelDrag(TableView tableView, PointF touchDownPoint);

        /**
         * Notify drag and drop completion.
         *
         * @param tableView                The table.
         * @param position                 The row index.
         * @param rowView                  The row's view.
         * @param touchDownPoint           The point that was touched down on the view.
         */
        public abstract void tableViewDidEndDrag(TableView tableView, int position, View rowView, PointF touchDownPoint);

    }

    /**
     * Flattens sections into list positions. With a table header, position 0 is the spacer row,
     * and data section 0 (a header and 2 rows) takes positions 1 to 3.
     */
    private final class TableAdapter extends BaseAdapter
    {
        /**
         * Negative means stale. The two view-type counts are cached for the adapter's lifetime and
         * are not reset by the notify methods.
         */
        private int cachedCount = -1;
        private int rowViewTypeCount = -1;
        private int sectionHeaderViewTypeCount = -1;
        /**
         * Per-section sizes built by getCount. The position lookups below all read it.
         */
        private SectionData[] sectionData;
        private DataSource dataSource;

        public TableAdapter(DataSource dataSource)
        {
            this.dataSource = dataSource;
        }

        @Override
        public int getCount()
        {
            // A negative cachedCount means the section table is stale. Counts include one extra
            // row per section header. For sections of 3 rows with a header and 2 rows without,
            // that gives 4 + 2 = 6. Every position lookup reads sectionData, so getCount
            // must run after each notify before any of them.
            if(this.cachedCount < 0)
            {
                this.cachedCount = 0;
                int numSections = this.getSectionCount();
                this.sectionData = new SectionData[numSections];

                for (int i = 0; i < numSections; ++i)
                {
                    int numRows = this.getRowCountForSection(i);
                    boolean hasHeader = this.sectionHasHeader(i);
                    if (hasHeader)
                    {
                        ++numRows;
                    }
                    this.sectionData[i] = new SectionData();
                    this.sectionData[i].rowCount = numRows;
                    this.sectionData[i].hasHeader = hasHeader;
                    this.cachedCount += numRows;
                }
            }
            return this.cachedCount;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // The cache is cleared before observers are notified, so the count the list reads
            // while handling the notification rebuilds the table from the new data.
            this.cachedCount = -1;
            this.sectionData = null;
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated()
        {
            this.cachedCount = -1;
            this.sectionData = null;
            super.notifyDataSetInvalidated();
        }

        public int getSectionForPosition(int position)
        {
            int section = 0;

            final int length = this.sectionData.length;

            // Walks the sums of section sizes. With sizes 4 and 2, position 5 passes both starts,
            // 0 and 4, and gives section 1, while position 3 passes only 0 and gives section 0.
            for (int i = 0; i <= position && section <= length; i += this.sectionData[section].rowCount, ++section)
            {
            }
            return section - 1;
        }

        /**
         * See {@link android.widget.Adapter#getItem(int)}.
         *
         * @return null.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Item ids are simply the flat positions.
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            int section = this.getSectionForPosition(position);
            if (this.isSectionHeaderPosition(position))
            {
                // Header types come after every row type. With 4 row types, header type 1 becomes
                // view type 5.
                return this.getSectionHeaderType(section) + rowViewTypeCount;
            }
            else
            {
                return this.getRowViewTypeFor(section, this.getRowInSection(position));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            final int section = this.getSectionForPosition(position);
            int convertViewType = -1;
            if (convertView != null)
            {
                // Each view is tagged with its type in getView. A convertView is handed on only
                // when its tag matches the type needed here.
                Object tag = convertView.getTag(R.id.tv_view_type);
                if (tag instanceof Integer)
                {
                    convertViewType = (Integer) tag;
                }
            }

            if (this.isSectionHeaderPosition(position))
            {
                if (this.sectionHasHeader(section))
                {
                    final int type = this.getSectionHeaderType(section) + rowViewTypeCount;
                    View recycledView = (type == convertViewType) ? convertView : null;
                    view = this.getSectionHeaderViewFor(section, recycledView, parent);
                    if (view != null)
                    {
                        // The header row under the floating copy is kept INVISIBLE when rebound,
                        // so it never shows twice.
                        if (position == floatingHeaderPosition)
                        {
                            view.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        // set the view's type based on the header type so subsequent calls to
                        // getView can try to recycle the view
                        view.setTag(R.id.tv_view_type, Integer.valueOf(type));
                    }
                }
            }
            else
            {
                final int row = this.getRowInSection(position);
                final int type = this.getRowViewTypeFor(section, row);
                // A convertView of another type is replaced by null, so the data source always
                // receives a matching view or none.
                View recycledView = (type == convertViewType) ? convertView : null;
                view = this.getRowViewFor(section, row, recycledView, parent);
                if (view != null)
                {
                    // set the view's type based on the row type so subsequent calls to
                    // getView can try to recycle the view
                    view.setTag(R.id.tv_view_type, Integer.valueOf(type));
                }
            }

            return view;
        }

        /**
         * Get the number of rows in a given section.
         * This number includes the section header.
         *
         * @param section The section index.
         * @return The number of rows in the section, including a section header.
         */
        public int getSectionItemCount(int section)
        {
            return this.sectionData[section].rowCount;
        }

        public int getSectionStartPosition(int section)
        {
            int position = 0;
            int length = sectionData.length;
            // Sums the sizes of earlier sections. With sizes 4 and 2, section 1 starts at 4, and
            // any section past the end gives the total, 6.
            for (int i = 0; i < Math.min(length, section); ++i)
            {
                position += this.sectionData[i].rowCount;
            }
            return position;
        }


        public int getPositionForRow(int section, int plainPosition)
        {
            int sectionPosition = this.getSectionStartPosition(section);
            if (plainPosition > -1)
            {
                // A section header shifts rows down by one. Row 0 of a section starting at 4 with
                // a header maps to 5.
                return (this.sectionData[section].hasHeader ? sectionPosition + plainPosition + 1 : sectionPosition + plainPosition);
            }
            // Any negative row maps to the section's first position, which is its header row when
            // there is one.
            return sectionPosition;
        }

        @Override
        public final int getViewTypeCount()
        {
            // Row types come first, followed by header types, which matches the offset used in
            // getItemViewType.
            return this.getRowViewTypeCount() + this.getSectionHeaderViewTypeCount();
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isEmpty()
        {
            // This rebuilds the section table when it is stale.
            return this.getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Header rows cannot be selected or clicked, which is why areAllItemsEnabled returns
            // false.
            return !this.isSectionHeaderPosition(position);
        }

        private int getRowCountForSection(int section)
        {
            if (tableHeaderView == null)
            {
                // Without a table header, adapter sections match data-source sections one to one.
                return this.dataSource.getNumberOfRowsForSection(section);
            }

            // header view is present so section indexes are one less than that
            // used by the data source
            if (section > 0)
            {
                return this.dataSource.getNumberOfRowsForSection(section - 1);
            }
            else
            {
                // header pseudo section accounts for a single row
                return 1;
            }
        }

        private int getSectionCount()
        {
            int numSections = this.dataSource.getNumberOfSections();
            if (tableHeaderView != null)
            {
                // One extra section for the spacer row under the table header.
                ++numSections;
            }
            return numSections;
        }

        private boolean sectionHasHeader(int section)
        {
            if (tableHeaderView == null)
            {
                return this.dataSource.hasHeaderForSection(section);
            }

            // header view is present so section indexes are one less than that
            // used by the data source
            if (section > 0)
            {
                return this.dataSource.hasHeaderForSection(section - 1);
            }
            else
            {
                // header pseudo section will not have a section header
                return false;
            }
        }

        private int getSectionHeaderType(int section)
        {
            // Only header positions reach this, and the pseudo-section has no header, so with a
            // table header the section is always above 0.
            return this.dataSource.getSectionHeaderViewType((tableHeaderView == null) ? section : section - 1);
        }

        private View getRowViewFor(int section, int row, View convertView, ViewGroup parent)
        {
            if (tableHeaderView == null)
            {
                return this.dataSource.getRowView(section, row, convertView, parent);
            }

            // header view is present so section indexes are one less than that
            // used by the data source
            if (section > 0)
            {
                return this.dataSource.getRowView(section - 1, row, convertView, parent);
            }
            else
            {
                // return a dummy view in order to pad the list view
                if (convertView == null)
                {
                    convertView = new TableRowView(parent.getContext());
                    convertView.setPadding(0, 0, 0, 0);
                    // A TableRowView as tall as the table header, so the first data row starts
                    // below the overlaid header and relinkRows can cast it.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(-1, tableHeaderHeight, 0));
                }
                return convertView;
            }
        }

        private View getSectionHeaderViewFor(int section, View convertView, ViewGroup parent)
        {
            if (tableHeaderView == null)
            {
                return this.dataSource.getSectionHeaderView(section, convertView, parent);
            }

            // header view is present so section indexes are one less than that
            // used by the data source
            if (section > 0)
            {
                return this.dataSource.getSectionHeaderView(section - 1, convertView, parent);
            }
            else
            {
                // header frame takes the role of the section header
                return null;
            }
        }

        private int getRowViewTypeCount()
        {
            if (this.rowViewTypeCount < 0)
            {
                // Read once per adapter. With a table header, one extra type is added for the
                // spacer row.
                this.rowViewTypeCount = this.dataSource.getRowViewTypeCount();
                // if header view is present, a dummy section makes room for the header view
                if (tableHeaderView != null)
                {
                    ++this.rowViewTypeCount;
                }
            }

            return this.rowViewTypeCount;
        }

        /**
         * The spacer row uses the last row type, read from the cached field that getViewTypeCount
         * fills.
         */
        private int getRowViewTypeFor(int section, int row)
        {
            if (tableHeaderView == null)
            {
                return this.dataSource.getRowViewType(section, row);
            }

            // header view is present so section indexes are one less than that
            // used by the data source
            if (section > 0)
            {
                return this.dataSource.getRowViewType(section - 1, row);
            }
            else
            {
                // dummy section type will have the last row type
                return this.rowViewTypeCount - 1;
            }
        }

        public int getRowInSection(int position)
        {
            final int section = this.getSectionForPosition(position);
            int rowInSection = position - this.getSectionStartPosition(section);

            // account for the row that contains the section header if present
            if (this.sectionData[section].hasHeader)
            {
                // For a section starting at 4 with a header, position 6 is row 1, and the header
                // position itself gives -1.
                --rowInSection;
            }

            return rowInSection;
        }

        private int getSectionHeaderViewTypeCount()
        {
            if (this.sectionHeaderViewTypeCount < 0)
            {
                this.sectionHeaderViewTypeCount = this.dataSource.getSectionHeaderViewTypeCount();
            }
            return this.sectionHeaderViewTypeCount;
        }

        public boolean isSectionHeaderPosition(int position)
        {
            int section = this.getSectionForPosition(position);
            boolean hasSectionHeader = this.sectionData[section].hasHeader;
            int sectionPosition = this.getSectionStartPosition(section);
            // True only for a section's first position, and only if that section has a header.
            return hasSectionHeader && sectionPosition == position;
        }

        private final class SectionData
        {
            /**
             * The row count includes the header row when hasHeader is set.
             */
            public int rowCount;
            public boolean hasHeader;
        }

    }

    /**
     * section uses data-source numbering, and buildSectionIndexEntry shifts it past the
     * pseudo-section. A negative row points at the section's first position, and isChapter makes
     * the entry's count span up to the next chapter.
     */
    public static final class SectionIndexEntry
    {
        public String title;
        public int section;
        public int row;
        public boolean isChapter;
    }

    /**
     * Every section number passed to the data source uses its own numbering, without the table
     * header's pseudo-section.
     */
    public interface DataSource
    {

        /**
         * Return the number of sections.
         */
        public abstract int getNumberOfSections();

        /**
         * Return the number of rows in the given section.
         */
        public abstract int getNumberOfRowsForSection(int section);

        /**
         * Return type count for the header of given section.
         */
        public abstract int getSectionHeaderViewTypeCount();

        /**
         * Return header view type for given section.
         */
        public abstract int getSectionHeaderViewType(int section);

        /**
         * Return all section index entries
         */
        public abstract List<SectionIndexEntry> getSectionIndexEntries();

        /**
         * Return type count for rows.
         */
        public abstract int getRowViewTypeCount();

        /**
         * Return type for given row.
         */
        public abstract int getRowViewType(int section, int row);

        /**
         * Inform the DataSource that the given View is about to be reused (recycled).
         */
        public abstract void prepareViewForReuse(View view);

        /**
         * Return header view for the given section.
         */
        public abstract View getSectionHeaderView(int section, View reusableView, ViewGroup viewGroup);

        /**
         * Return row view for given position.
         */
        public abstract View getRowView(int section, int row, View reusableView, ViewGroup viewGroup);

        /**
         * Return whether header view for given section is present or not.
         */
        public abstract boolean hasHeaderForSection(int section);

    }

    /**
     * Wraps the list's saved state together with the superclass state.
     */
    static class SavedState extends BaseSavedState
    {
        private Parcelable listState;

        SavedState(Parcelable superState, Parcelable listState)
        {
            super(superState);
            this.listState = listState;
        }

        private SavedState(Parcel in)
        {
            super(in);
            // Reads the list state in the same order that writeToParcel wrote it.
            this.listState = in.readParcelable(null);
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeParcelable(this.listState, flags);
        }

        /**
         * Android's Parcelable protocol needs this static CREATOR field to rebuild SavedState from
         * a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in) { return new SavedState(in); }

            public SavedState[] newArray(int size) {return new SavedState[size];}
        };
    }

    /**
     * Posted to the list, and each run scrolls by the amount most recently set.
     */
    private static final class AutoScroller implements Runnable
    {

        private TableListView listView;
        private int scrollAmount;

        public AutoScroller(TableListView listView)
        {
            this.listView = listView;
        }

        public void setScrollAmount(int scrollAmount)
        {
            this.scrollAmount = scrollAmount;
        }

        @Override
        public void run()
        {
            // A duration of 0 applies the whole step at once.
            listView.smoothScrollBy(scrollAmount, 0);
        }
    }

    /**
     * DRAG_WILL_COMPLETE marks a drag that was already reported as ended or cancelled, just before
     * cancelDrag clears it.
     */
    private enum DragState
    {
        DRAG_NONE, DRAG_IN_PROGRESS, DRAG_WILL_COMPLETE,
    }
}
