/*
 * Lists the results of one fixed query, the types from getMediaTypesToQuery, local and remote,
 * grouped by date. They are shown as a table whose sections are date groups and whose rows each
 * hold getNumberOfDisplayedColumns tiles. Every data source method reads getCurrentQueryResults,
 * so counts and bindings follow the latest result. A tile tap reaches onClick, which flips that
 * entity's selection and reloads the table; getRowView then redraws each tile's selected state
 * from the selection. A pending scroll date is applied once, when a query first ends with results.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.view.MediaSectionHeaderView;
import com.altarel.IMP.ui.view.TableRowView;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.view.mediatiles.MediaTileBase;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.RealPlayerCloud.R;

import java.util.Date;
import java.util.List;

/**
 * A modal picker of media: the query's items in a grid of tiles under date sections, always in
 * selection mode, where a tap selects or deselects a tile. Subclasses give the layout (with a
 * list_view), the media types to list and the buttons that dismiss it; the caller reads
 * getSelection() when it finishes.
 */
public abstract class MediaSelectionViewController extends MediaContentViewController
        implements MediaTileBase.TileClickHandler {

    /**
     * The only query key; getDefaultQueryDescriptorForKey builds the same descriptor for any key
     * it is given.
     */
    private static final Object DEFAULT_QUERY_KEY = "selection";

    /** The date the list opens at once the first results are in; null opens at the top. */
    private Date mScrollToDate;

    /** Photos and videos. */
    protected int getMediaTypesToQuery() {
        return 130816;
    }

    /** Opens the list at the section holding this date. */
    public void setScrollToDate(Date date) {
        mScrollToDate = date;
    }

    @Override
    protected Object getDefaultQueryDescriptorKey() {
        return DEFAULT_QUERY_KEY;
    }

    @Override
    protected MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object key) {
        MediaContentQueryDescriptor descriptor = new MediaContentQueryDescriptor();
        descriptor.setMediaTypes(getMediaTypesToQuery());
        descriptor.setGroupsByDate(true);
        descriptor.setIncludesLocal(true);
        descriptor.setIncludesRemote(true);
        return descriptor;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateContentView(inflater, container, savedInstanceState);
        // Turned on right after the view is built, so the first rows already bind as selectable
        // tiles.
        setSelectionMode(true, false);
        return view;
    }

    @Override
    protected void onQueryDidEnd(MediaContentQuery query, MediaContentQueryResult queryResult, Exception queryException, int queryProgress) {
        super.onQueryDidEnd(query, queryResult, queryException, queryProgress);
        // Runs only for a query that ended without error and with results. The field is cleared
        // before scrolling, so later queries ending (refreshes) do not jump back to the date.
        if (mScrollToDate != null && queryException == null && !queryResult.isEmpty()) {
            Date date = mScrollToDate;
            mScrollToDate = null;
            scrollToMediaItemWithReleaseDate(date);
        }
    }

    /** "n items selected" for the current selection. */
    protected String getSelectedItemsInfoText() {
        Resources resources = getResources();
        // With no selection the count is 0, which gives the "no items" text rather than a number.
        int count = getSelection() != null ? getSelection().size() : 0;
        if (count == 0) {
            return resources.getString(R.string.cv_no_items_selected);
        }
        return resources.getString(count == 1 ? R.string.cv_selected_item : R.string.cv_selected_items, count);
    }

    /** The section's title and subtitle; the header's tag holds its section index. */
    protected void bindSectionHeaderView(MediaSectionHeaderView sectionHeaderView, int section) {
        Section mediaSection = getCurrentQueryResults().getSection(section);
        sectionHeaderView.setTitle(mediaSection.getTitle());
        sectionHeaderView.setSubtitle(mediaSection.getSubtitle());
        // Boxed as an Integer, so code reading the tag must cast it back to get the section index.
        sectionHeaderView.setTag(Integer.valueOf(section));
    }

    @Override
    public void onClick(View view, int clickType) {
        GenericMediaTileView tile = (GenericMediaTileView) view;
        MediaEntity mediaEntity = tile.getMediaEntity();
        // Taps on tiles with no entity, or on entities that cannot be selected, change nothing and
        // skip the reload.
        if (mediaEntity == null || !isMediaEntitySelectable(mediaEntity)) {
            return;
        }
        if (isMediaEntitySelected(mediaEntity)) {
            deselectMediaEntity(mediaEntity);
        } else {
            selectMediaEntity(mediaEntity);
        }
        // The reload rebinds the rows, which is how the tapped tile shows its new selected state.
        reloadData();
    }

    // Table data source: the results in rows of tiles under one header a section

    @Override
    public boolean hasHeaderForSection(int section) {
        MediaContentQueryResult queryResult = getCurrentQueryResults();
        // The same answer for every section: headers appear only when the result is sectioned and
        // not empty.
        return queryResult.isSectioned() && !queryResult.isEmpty();
    }

    @Override
    public int getNumberOfSections() {
        MediaContentQueryResult queryResult = getCurrentQueryResults();
        // An empty result reports no sections at all, whatever its section count says.
        return queryResult.isEmpty() ? 0 : queryResult.getSectionCount();
    }

    @Override
    public int getNumberOfRowsForSection(int sectionIndex) {
        int sectionSize = getCurrentQueryResults().getSection(sectionIndex).getCount();
        int numColumns = getNumberOfDisplayedColumns();
        // Rounds up so a partly filled last row is still counted: 7 items in 3 columns give (7 +
        // 2) / 3 = 3 rows, and 6 items give 2.
        return (sectionSize + numColumns - 1) / numColumns;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public View getSectionHeaderView(int section, View view, ViewGroup container) {
        MediaSectionHeaderView headerView;
        if (view == null) {
            headerView = (MediaSectionHeaderView) LayoutInflater.from(getActivity()).inflate(R.layout.photo_video_section_header, container, false);
        } else {
            headerView = (MediaSectionHeaderView) view;
        }
        bindSectionHeaderView(headerView, section);
        return headerView;
    }

    @Override
    public View getRowView(int sectionIndex, int rowIndex, View view, ViewGroup container) {
        int numColumns = getNumberOfDisplayedColumns();
        ViewGroup rowView;
        if (view == null) {
            // A new row gets one cell per displayed column; a recycled row is reused with the
            // cells it already holds.
            rowView = newRowView(getActivity());
            for (int i = 0; i < numColumns; i++) {
                rowView.addView(newCellView(getActivity()));
            }
        } else {
            rowView = (ViewGroup) view;
        }
        List<MediaEntity> entities = getCurrentQueryResults().getEntities(sectionIndex);
        // The first entity of this row: row 2 with 3 columns starts at entity 6, then the loop
        // moves through 6, 7 and 8.
        int index = rowIndex * numColumns;
        for (int i = 0; i < numColumns; i++, index++) {
            GenericMediaTileView cellView = (GenericMediaTileView) rowView.getChildAt(i);
            cellView.beginBinding();
            if (index < entities.size()) {
                MediaEntity entity = entities.get(index);
                boolean selectable = isMediaEntitySelectable(entity);
                // The tile takes the device type mask of the descriptor behind the current
                // results.
                cellView.setDeviceTypeMask(getCurrentQueryResultsDescriptor().getDeviceTypeMask());
                cellView.setMediaEntity(entity);
                cellView.setEnabled(selectable);
                cellView.setTouchable(selectable);
                cellView.setSelectable(selectable);
                // Unselectable entities are never drawn as selected, even when they are in the
                // selection.
                cellView.setSelected(selectable && isMediaEntitySelected(entity));
                cellView.setVisibility(View.VISIBLE);
            } else {
                // Past the end of the section: keeps its width so a short row lines up.
                cellView.setVisibility(View.INVISIBLE);
            }
            cellView.endBinding();
        }
        return rowView;
    }

    @Override
    public void prepareViewForReuse(View view) {
        // Image loading for the view stops before the view is bound to another entity.
        cancelImageLoading(view);
    }

    private GenericMediaTileView newCellView(Context context) {
        GenericMediaTileView view = new GenericMediaTileView(context);
        view.setClickable(true);
        // Every tile reports its clicks to this controller's onClick.
        view.setOnClickHandler(this);
        view.setShowsDate(false);
        view.setShowsSharingInfo(false);
        return view;
    }

    private ViewGroup newRowView(Context context) {
        TableRowView rowView = new TableRowView(context);
        rowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowView.setColumnSpacing(getResources().getDimensionPixelSize(R.dimen.mcv_grid_padding_h));
        // An aspect ratio of 1 makes every cell square, with the grid's horizontal padding between
        // columns.
        rowView.setCellAspectRatio(1.0f);
        return rowView;
    }
}
