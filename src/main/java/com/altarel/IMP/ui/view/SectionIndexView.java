/*
 * Entries given to setIndexEntries are laid out top to bottom from the top padding. Each row is as
 * tall as its kind's text size plus its spacing, and onDraw, rowHeight and entryAt all follow that
 * layout. setCurrentPosition picks the highlighted entry. onTouchEvent maps a touch height to an
 * entry, scrolls the attached TableView to that entry's position and makes it current. The width
 * comes from the widest title, and the height is whatever the parent offers.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The fast-scroll index at the side of a TableView: one title per index entry, top to bottom.
 * Chapter entries and section entries have their own colours, sizes and spacing; the entry that
 * holds the table's current position is highlighted. Touching an entry scrolls the table to it.
 */
public final class SectionIndexView extends View {

    /**
     * An entry covers table positions from position up to position + count, and a count below 1
     * counts as 1. Position 10 with count 3 covers 10, 11 and 12.
     */
    public static final class IndexEntry {
        public String title;
        public int position;
        public int count;
        public boolean isChapter;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<IndexEntry> entries = new ArrayList<IndexEntry>();
    private TableView tableView;
    private int currentPosition;

    private int sectionTextColor = Color.WHITE;
    private int sectionHighlightColor = Color.BLUE;
    private float sectionTextSize = 18;
    private int sectionSpacing = 18;
    private int chapterTextColor = Color.WHITE;
    private int chapterHighlightColor = Color.BLUE;
    private float chapterTextSize = 18;
    private int chapterSpacing = 18;

    public SectionIndexView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    public void setIndexEntries(List<IndexEntry> entries) {
        // Null becomes an empty list, so the loops need no null check. The list is kept as given,
        // and getIndexEntries returns that same list.
        this.entries = entries != null ? entries : new ArrayList<IndexEntry>();
        // The titles decide the measured width, so a new list needs a new measure as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    public List<IndexEntry> getIndexEntries() {
        return entries;
    }

    public void setCurrentPosition(int position) {
        // It redraws only on a change, since onTouchEvent calls this on every move.
        if (currentPosition != position) {
            currentPosition = position;
            invalidate();
        }
    }

    public void setIndexVisibility(int visibility, boolean fullAlpha) {
        // Cancelling a running fade keeps its end action from changing the visibility later.
        animate().cancel();
        setAlpha(fullAlpha ? 1f : 0.5f);
        setVisibility(visibility);
    }

    /**
     * Fades the index to the visibility over duration milliseconds (at once for 0).
     */
    public void animateIndexVisibility(final int visibility, boolean fullAlpha, long duration) {
        animate().cancel();
        // Only hiding fades. Showing, or a duration of 0 or less, sets visibility and alpha at
        // once. A fade leaves alpha at 0 and only sets the visibility at its end, and
        // setIndexVisibility restores the alpha the next time the index is shown.
        if (duration <= 0 || visibility == VISIBLE) {
            setIndexVisibility(visibility, fullAlpha);
            return;
        }
        animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(visibility);
            }
        });
    }

    public void setSectionTextColor(int color) { sectionTextColor = color; }
    public int getSectionTextColor() { return sectionTextColor; }
    public void setSectionHighlightColor(int color) { sectionHighlightColor = color; }
    public int getSectionHighlightColor() { return sectionHighlightColor; }
    public void setSectionTextSize(float size) { sectionTextSize = size; }
    public float getSectionTextSize() { return sectionTextSize; }
    public void setSectionSpacing(int spacing) { sectionSpacing = spacing; }
    public int getSectionSpacing() { return sectionSpacing; }
    public void setChapterTextColor(int color) { chapterTextColor = color; }
    public void setChapterHighlightColor(int color) { chapterHighlightColor = color; }
    public void setChapterTextSize(float size) { chapterTextSize = size; }
    public void setChapterSpacing(int spacing) { chapterSpacing = spacing; }

    /**
     * This must add up the same steps that onDraw moves y by, or touches would land on the wrong
     * entry.
     */
    private float rowHeight(IndexEntry entry) {
        return entry.isChapter ? chapterTextSize + chapterSpacing : sectionTextSize + sectionSpacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (IndexEntry entry : entries) {
            paint.setTextSize(entry.isChapter ? chapterTextSize : sectionTextSize);
            if (entry.title != null) {
                widest = Math.max(widest, paint.measureText(entry.title));
            }
        }
        // Rounding up keeps a fractional text width from clipping the widest title.
        int width = (int) Math.ceil(widest) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paint is centre-aligned, so x is the middle of the padded width.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float y = getPaddingTop();
        for (IndexEntry entry : entries) {
            boolean current = currentPosition >= entry.position && currentPosition < entry.position + Math.max(entry.count, 1);
            paint.setTextSize(entry.isChapter ? chapterTextSize : sectionTextSize);
            if (entry.isChapter) {
                paint.setColor(current ? chapterHighlightColor : chapterTextColor);
            } else {
                paint.setColor(current ? sectionHighlightColor : sectionTextColor);
            }
            // y moves to the text's baseline first and then past the spacing. With section size
            // 18, spacing 18 and no top padding, the first two baselines fall at 18 and 54.
            y += entry.isChapter ? chapterTextSize : sectionTextSize;
            if (entry.title != null) {
                canvas.drawText(entry.title, x, y, paint);
            }
            y += entry.isChapter ? chapterSpacing : sectionSpacing;
        }
    }

    /**
     * The entry at a height of the view, null outside the entries.
     */
    IndexEntry entryAt(float y) {
        // Rows are walked as onDraw lays them out. A y above the top padding or below the last row
        // gives null.
        float top = getPaddingTop();
        for (IndexEntry entry : entries) {
            float bottom = top + rowHeight(entry);
            if (y >= top && y < bottom) {
                return entry;
            }
            top = bottom;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no entries, the touch is left for the views behind.
        if (entries.isEmpty()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            IndexEntry entry = entryAt(event.getY());
            if (entry != null && tableView != null) {
                tableView.scrollToOffset(entry.position, 0);
                setCurrentPosition(entry.position);
            }
            // Down and move are consumed even off the entries, so the rest of the gesture still
            // comes here.
            return true;
        }
        // Up and cancel are consumed to end the gesture, and any other action is not.
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }
}
