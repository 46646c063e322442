/*
 * A horizontally scrolling tab bar. Tabs are inflated from a template layout into an inner
 * LinearLayout and share its width equally. selectedTabIndex and selectionOffset decide where the
 * indicator is drawn along the bottom edge; a fractional offset slides it toward the next tab. A
 * delegate is told when the selected index changes, and only the index survives a save and restore
 * of instance state.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

public class TabLayout extends HorizontalScrollView implements View.OnClickListener {

    /**
     * When this is null, tab clicks are ignored entirely.
     */
    private Delegate delegate;

    private Paint indicatorPaint;

    private int indicatorColor;

    private int indicatorHeight;

    /**
     * Fraction of the way from the selected tab toward the next one. It is used by onDraw only
     * when it is above 0 and the selected tab is not the last.
     */
    private float selectionOffset = 0;

    /**
     * Starts at -1, so no tab is selected. getChildAt(-1) returns null, which leaves nothing drawn
     * or marked.
     */
    private int selectedTabIndex = -1;

    private int tabTemplateResourceId;

    private LinearLayout tabContainer;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // fillViewport lets the container stretch to the view's width. ViewGroups skip onDraw
        // unless setWillNotDraw(false) is called.
        setFillViewport(true);
        setWillNotDraw(false);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tabContainer.setLayoutParams(params);

        addView(tabContainer);

        // The default indicator height is 2dp converted to pixels. It is used when no attribute
        // overrides it.
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabLayout);

            try {
                // These values are read by index into the TabLayout styleable. A template id of 0
                // makes addTab throw until setTabTemplateResourceId is called. Without attrs,
                // indicatorColor stays 0.
                indicatorHeight = a.getDimensionPixelSize(1, indicatorHeight);
                indicatorColor = a.getColor(0, 0xFFFF0000);

                tabTemplateResourceId = a.getResourceId(16, 0);
            } finally {
                a.recycle();
            }
        }

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
    }

    public Delegate getDelegate() {
        return delegate;
    }

    /**
     * Inflates with this view as parent for layout params, but without attaching. The tab is then
     * added to the container with width 0 and weight 1, so n tabs each get 1/n of the width.
     */
    public View addTab() {
        if (tabTemplateResourceId == 0) {
            throw new IllegalArgumentException();
        }

        View tabView = LayoutInflater.from(getContext()).inflate(tabTemplateResourceId, this, false);

        tabView.setOnClickListener(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.f);
        tabContainer.addView(tabView, params);
        return tabView;
    }

    @Override
    public void onClick(View v) {
        if (delegate != null) {
            selectTabForView(v);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int tabCount = tabContainer.getChildCount();

        if (tabCount == 0) {
            return;
        }

        int height = getHeight();
        indicatorPaint.setColor(indicatorColor);

        // With index -1 or one past the tab count, this is null and no indicator is drawn.
        View selectedTab = tabContainer.getChildAt(selectedTabIndex);

        if (selectedTab == null) {
            return;
        }

        float x1 = selectedTab.getLeft();
        float x2 = selectedTab.getRight();

        // Example: the selected tab spans 0 to 100, the next spans 100 to 200, and the offset is
        // 0.25. Then x1 = 25 and x2 = 125.
        if ((selectionOffset > 0) && (selectedTabIndex < (tabCount - 1))) {
            View nextTab = tabContainer.getChildAt(selectedTabIndex + 1);

            float nextTabX1 = nextTab.getLeft();
            float nextTabX2 = nextTab.getRight();

            x1 = (selectionOffset * nextTabX1) + ((1 - selectionOffset) * x1);
            x2 = (selectionOffset * nextTabX2) + ((1 - selectionOffset) * x2);
        }

        canvas.drawRect(x1, height - indicatorHeight, x2, height, indicatorPaint);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        ss.selectedTabIndex = selectedTabIndex;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState. The index is set directly,
        // without updating each view's selected flag or notifying the delegate.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        selectedTabIndex = ss.selectedTabIndex;
        requestLayout();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setTabTemplateResourceId(int tabTemplateResourceId) {
        this.tabTemplateResourceId = tabTemplateResourceId;
    }

    public int getTabTemplateResourceId() {
        return tabTemplateResourceId;
    }

    /**
     * The label is applied only when the template's root view is a TextView. The tag is set in
     * every case.
     */
    public View addTabWithLabel(int labelResId, Object tag) {
        View tabView = addTab();

        if (tabView instanceof TextView) {
            ((TextView) tabView).setText(labelResId);
        }

        tabView.setTag(tag);
        return tabView;
    }

    public View getSelectedTab() {
        // Returns null for an index at or past the count. -1 passes this check, and getChildAt(-1)
        // returns null.
        return (selectedTabIndex < tabContainer.getChildCount()) ? tabContainer.getChildAt(selectedTabIndex) : null;
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    public int getTabsCount() {
        return tabContainer.getChildCount();
    }

    public void selectTab(int tabIndex) {
        selectTabWithOffset(tabIndex, 0);
    }

    /**
     * A change in offset alone only redraws. A change in index also clears the old tab's selected
     * flag, sets the new one, and notifies the delegate with the new view, which may be null.
     * invalidate runs at most once per call.
     */
    public void selectTabWithOffset(int tabIndex, float offset) {
        boolean redraw = false;

        if (selectionOffset != offset) {
            selectionOffset = offset;
            redraw = true;
        }

        if (selectedTabIndex != tabIndex) {
            View prevSelectedTab = getSelectedTab();

            if (prevSelectedTab != null) {
                prevSelectedTab.setSelected(false);
            }

            selectedTabIndex = tabIndex;

            View selectedTab = getSelectedTab();

            if (selectedTab != null) {
                selectedTab.setSelected(true);
            }

            if (delegate != null) {
                delegate.tabLayoutSelectedTabDidChange(this, selectedTab);
            }

            redraw = true;
        }

        if (redraw) {
            invalidate();
        }
    }

    public void selectTabForView(View tabView) {
        // indexOfChild gives -1 for views outside the container, and those are ignored.
        int tabIndex = tabContainer.indexOfChild(tabView);

        if (tabIndex != -1) {
            selectTab(tabIndex);
        }
    }

    /**
     * selectionOffset is not saved, so a restored view keeps whatever offset it currently has.
     */
    static class SavedState extends BaseSavedState {

        int selectedTabIndex;

        public SavedState(Parcelable p) {
            super(p);
        }

        /**
         * Fields must be read in the same order writeToParcel writes them: the superclass state
         * first, then the index.
         */
        private SavedState(Parcel in) {
            super(in);
            selectedTabIndex = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedTabIndex);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Called from selectTabWithOffset only when the selected index changes, and never for
     * offset-only updates.
     */
    public interface Delegate {

        void tabLayoutSelectedTabDidChange(TabLayout tabLayout, View tabView);
    }
}
