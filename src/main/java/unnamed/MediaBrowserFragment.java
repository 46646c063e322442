/*
 * Shows the media library as an adapter-style list whose first row is a hero row and whose later
 * rows are tiles. There are two layouts: a list (one hero cell, then rows of getColumnCountValue()
 * cells) or a hero grid whose first row packs the hero cell with (columns - heroColumns) *
 * heroRows small cells. getCount, getItemViewType and buildRow share the same item-offset
 * arithmetic over getDisplayedItems(), so a change to one must be matched in the others; in view
 * mode 1 all three defer to the superclass. updateLayoutForConfiguration picks the layout through
 * setHeroGrid or setCellAspectRatio, both of which reset the scroll position. The data comes from
 * a SelectionListFilter with a limit of 3 that includes action tiles, and sign-in and transfer
 * notifications are posted to the app as CloudSignInTask and CloudItemCheckTask instead of being
 * handled inline.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

public class MediaBrowserFragment extends MediaContentFragment
{
	// -----------------------------------------------------------------------------
	// section: constants
	// -----------------------------------------------------------------------------

	// the mode of presentation
	private static int MODE_LIST        = 0;
	private static int MODE_HERO_GRID   = 1;

	// -----------------------------------------------------------------------------
	// section: variables
	// -----------------------------------------------------------------------------

	private int             layoutMode;                             // the layout mode
	/**
	 * Read only by createContainer in list mode, where it is passed to each TileLayout.
	 */
	private float           cellAspectRatio;                        // the cell aspect ratio
	/**
	 * Clamped to zero or more by setHeroGrid; read by getCount, buildRow, getGridView and
	 * createContainer, whose row arithmetic must agree.
	 */
	private int             heroRows, heroColumns;                  // how many hero rows/columns to show in grid mode

	private TextView titleView;
	
	// -----------------------------------------------------------------------------
	// section: fragment life-cycle
	// -----------------------------------------------------------------------------

	public MediaBrowserFragment()
	{
		// listen for cloud notifications
		NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
		// Both names are matched in onNotification; every other name it receives goes to the
		// superclass.
		NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
	}

	/**
	 * Maps the action tile's name to a home navigation call; a name not listed here does nothing.
	 */
	private void openSpecialItem(MediaItem item)
	{
		String action = CustomActionItems.getActionNameOf(item);
		if (action.equals("CloudSignIn"))
		{
			navigateHomeBack();
		}
		else if (action.equals("RecordVideo"))
		{
			hideHomeNavigation();
		}
		else if (action.equals("ViewWebVideos"))
		{
			openHomeThree();
		}
		else if (action.equals("ViewAllVideos"))
		{
			openHomeFour();
		}
		else if (action.equals("Transfer"))
		{
			openHomeFive();
		}
	}

	/**
	 * Runs the entry's call to action by CTA state: states 1 and 2 play it and differ only in the
	 * boolean passed, state 3 processes it without a listener, and any other state is a no-op.
	 */
	private void applyDisplayMode(MediaLibraryItem entry)
	{
		MediaItemManager manager = MediaItemManager.getInstance();
		switch (MediaCtaHelper.getCtaState(entry))
		{
			case 1:
				manager.playItem(entry, true);
				break;
			
			case 2:
				manager.playItem(entry, false);
				break;
			
			case 3:
				manager.processItem(entry, (OperationListener) null);
				break;

			default:
				break;
		}
	}

	/**
	 * Linear scan of the displayed items; a null id never matches, and neither does an entry whose
	 * id is null. Used by CloudItemCheckTask.
	 */
	boolean containsItemWithKey(String globalPersistentId)
	{
		for (MediaLibraryItem entry : getDisplayedItems())
			if (globalPersistentId != null && globalPersistentId.equals(entry.getGlobalPersistentId())) // action tiles have none
				return true;
		return false;
	}

	/**
	 * Builds or reuses the list-mode hero row: a fresh row gets a container holding one cell, and
	 * a recycled row reuses its first child. The cell is bound to the first displayed item
	 * whatever i is, which fits because getItemViewType marks only row 0 as type 1.
	 */
	private View getHeroView(int i, int j, View view1)
	{
		ViewGroup view = null;
		MediaItemView cell = null;
		
		// create the row
		if (view1 == null)
		{
			Activity activity = getActivity();
			view = createContainer(activity, i);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 1));
			cell = createMediaCell(activity, i, 0);
			view.addView(cell);
		}
		else
		{
			view = (ViewGroup)view1;
			cell = (MediaItemView) view.getChildAt(0);
		}
		
		// bind
		bindCell(cell, getDisplayedItems().get(0), i, 0);
		return view;
	}
	
	private boolean hasExtraItems(String actionName)
	{
		// The CloudSignIn tile counts as having extras unconditionally, so refreshItem removes it
		// on every call; for other actions, extras exist when more items are displayed than the
		// filter's limit, e.g. 4 displayed against a limit of 3.
		boolean hasExtra = true;
		
		if (!actionName.equals("CloudSignIn"))
		{
			// The cast relies on createDataSource returning a SelectionListFilter.
			int count = ((SelectionListFilter)getDataSource()).getLimit();
			hasExtra = getDisplayedItems().size() > count;
		}
		
		return hasExtra;
	}

	private void refreshItem(String actionName)
	{
		if (hasExtraItems(actionName))
			CustomActionItems.removeActionItem(actionName);
	}
	
	/**
	 * Builds or reuses the hero-grid first row. A fresh row gets one hero cell plus heroRows *
	 * (columns - heroColumns) small cells, e.g. 5 columns with a 3x2 hero gives 1 + 2 * 2 = 5
	 * children.
	 */
	private View getGridView(int i, int j, View view1)
	{
		ViewGroup view = null;		
		List<MediaLibraryItem> items = getDisplayedItems();
		int n = items.size();
		
		// create the row
		if (view1 == null)
		{
			Activity activity = getActivity();
			// A negative difference adds no small cells.
			int columns = getColumnCountValue() - heroColumns;
			view = createContainer(activity, i);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 1));
		
			// build children
			view.addView(createMediaCell(activity, i, 0));
			for (int y = 0; y < heroRows; y++)
			{
				for (int x = 0; x < columns; x++)
					view.addView(createMediaCell(activity, i, x));
			}
		}
		else
			view = (ViewGroup)view1;
		
		// bind children
		bindCell((MediaItemView)view.getChildAt(0), items.get(0), i, 0);
		// j1 moves in step with x, so child x shows item x. Children past the end of the list are
		// made INVISIBLE rather than removed, which keeps the grid's shape. Only child 0 goes
		// through this class's bindCell and gets the hero look; the others use super.bindCell.
		for (int x = 1, j1 = 1, k = view.getChildCount(); x < k; x++)
		{
			MediaItemView cell = (MediaItemView)view.getChildAt(x);
			if (j1 < n)
			{
				super.bindCell(cell, items.get(j1), i, x);			
				cell.setVisibility(ViewGroup.VISIBLE);
			}
			else
				cell.setVisibility(ViewGroup.INVISIBLE);
			j1++;
		}

		return view;
	}	

	/**
	 * Called from CloudSignInTask; removes the CloudSignIn tile, since hasExtraItems reports
	 * extras for it unconditionally.
	 */
	final void getCurrentGroup()
	{
		refreshItem("CloudSignIn");
	}
	
	// -----------------------------------------------------------------------------
	// section: implementation
	// -----------------------------------------------------------------------------
	
	@Override
	protected boolean hasAlternativeOptions()
	{
		return false;
	}

	@Override
	protected boolean shouldShowAppLogo()
	{
		return isSmallScreen();
	}

	/**
	 * Maps each list row to a starting item offset. In list mode, row 0 is hero item 0 and row r >
	 * 0 starts at (r - 1) * c + 1, e.g. c = 3 puts row 2 at item 4. In grid mode, row 0 holds (c -
	 * heroColumns) * heroRows + 1 items, so with c = 5 and a 3x2 hero, row 1 starts at 5 and row 2
	 * at 10.
	 */
	@Override
	public View buildRow(int listRow, int rowOffset, View convertView)
	{
		View view = null;
		
		if (getViewMode() == 1)
		{
			view = super.buildRow(listRow, rowOffset, convertView);
		}
		else
		{
			if (layoutMode == MODE_LIST)			
			{
				if (getItemViewType(listRow) == 1)
					view = getHeroView(listRow, rowOffset, convertView);
				else
				{
					int offset = (listRow - 1) * getColumnCountValue() + 1;
					view = super.buildRow(listRow, offset, convertView);
				}
			}
			else
			{
				if (getItemViewType(listRow) == 1)
					view = getGridView(listRow, rowOffset, convertView);
				else
				{
					int c = getColumnCountValue();
					int offset = c * (listRow - 1) + ((c - heroColumns) * heroRows + 1);
					view = super.buildRow(listRow, offset, convertView);
				}

			}
		}
		
		return view;
	}

	@Override
	public final View createContentView(LayoutInflater inflater, Context context, Bundle bundle)
	{
		View view = super.createContentView(inflater, context, bundle);
		
		// The layout built by the superclass must contain home_title.
		titleView = (TextView)view.findViewById(com.altarel.RealPlayerCloud.R.id.home_title);
		titleView.setText(com.altarel.RealPlayerCloud.R.string.rvc_title);
		
		// build custom action Items
		CustomActionItems.addCustomActionItems();

		return view;
	}

	@Override
	protected FilterCriteria createStateForKey(Object key)
	{
		// The key argument is not read, so every key yields the same criteria, sorted on
		// MediaItem.sortKey like the overflow menu.
		FilterCriteria state = new FilterCriteria();
		state.setMask(0xff00);
		state.setMode(0);
		state.setFlags(9791);
		state.setMask(0xff00ff00);
		state.setSort(new MediaSort(MediaItem.sortKey, false));
		return state;	
	}

	// -----------------------------------------------------------------------------
	// section: business logic
	// -----------------------------------------------------------------------------

	public void setCellAspectRatio(float aspectRatio)
	{
		// Switches to list mode and resets the scroll position; the ratio takes effect when
		// createContainer builds a TileLayout.
		cellAspectRatio = aspectRatio;
		layoutMode = MODE_LIST;
		resetScrollToTop();
	}

	public void setHeroGrid(int columns, int rows)
	{
		// Negative counts are clamped to 0; a 0x0 hero leaves the first grid row holding only the
		// hero item.
		heroColumns = Math.max(columns, 0);
		heroRows = Math.max(rows, 0);
		layoutMode = MODE_HERO_GRID;
		resetScrollToTop();
	}

	@Override
	protected void onCellClicked(MediaItemView cell, int transferState)
	{
		boolean isEditMode = isMultiSelectMode();
		final MediaLibraryItem mediaEntity = cell.getMediaEntity();

		// The order of checks matters. Outside multi-select mode, shareable entities open their
		// action and a transferState of 2 runs the CTA with analytics trigger source 9; every
		// other click, including any click in multi-select mode, goes to the superclass. The cast
		// assumes shareable entities are MediaItem instances.
		if (mediaEntity.isShareable() && !isEditMode)
		{
			openSpecialItem((MediaItem)mediaEntity);
		}
		else if (transferState == 2 && !isEditMode)
		{
			MediaAnalytics.getInstance().setTriggerSource(9);
			applyDisplayMode(mediaEntity);
		}
		else
			super.onCellClicked(cell, transferState);
	}

	@Override
	protected void updateLayoutForConfiguration(Configuration config)
	{
		super.updateLayoutForConfiguration(config);

		// Large screens get a 3x2 hero grid in landscape and a list with 11:16 cells in portrait;
		// small screens get the 3x2 grid in both orientations; other sizes get a list with 0.75
		// cells. The superclass is updated first.
		if (isLargeScreen()) {
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				setHeroGrid(3, 2);
			else
				setCellAspectRatio(11f/16f);
		} 
		else if (isSmallScreen()) {
			setHeroGrid(3, 2);

		} 
		else {
			setCellAspectRatio(0.75f);
		}
	}

	// -----------------------------------------------------------------------------
	// section: Observer
	// -----------------------------------------------------------------------------
	
	@Override
	public void onNotification(String name, Object observee, Object extra)
	{
		if ("cloud.user.did.sign.in".equals(name))
		{
			// The work is posted through postToApp instead of running inside the notification
			// callback.
			postToApp(new CloudSignInTask(this));
		}
		// the newer transfers post their Transfer under the same name: only the older tasks are read here
		else if (name == "transfer.state.change" && extra instanceof TransferTask && ((TransferTask)extra).getState() == 7)
		{
			// The id is captured now; CloudItemCheckTask compares it later against whatever is
			// displayed when it runs.
			String globalPersistentId = ((TransferTask)extra).getMediaItem().getGlobalPersistentId();
			postToApp(new CloudItemCheckTask(this, globalPersistentId));
		}
		else
			super.onNotification(name, observee, extra);
	}
	
	// -----------------------------------------------------------------------------
	// section: cell manipulation
	// -----------------------------------------------------------------------------

	// create a media cell
	protected MediaItemView createMediaCell(Context context, int listRow, int rowOffset)
	{
		return super.createMediaCell(context, listRow, rowOffset);
	}

	// create the container for an row
	protected ViewGroup createContainer(Context context, int listRow)
	{
		// List mode takes the superclass row layout, which must be a TileLayout, and gives it this
		// fragment's aspect ratio. Grid mode builds a CellGridLayout from the column and hero
		// counts and uses getListPaddingLeft() as row spacing; it also uses that value as bottom
		// padding, but only for rows below getRowCount().
		ViewGroup container;
		if (layoutMode == MODE_LIST)
		{
			TileLayout tileLayout = (TileLayout)super.createRowLayout(context, listRow);
			container = tileLayout;
			tileLayout.setCellAspectRatio(cellAspectRatio);
		}
		else
		{
			int count = getRowCount();
			CellGridLayout gridLayout = new CellGridLayout(context);
			container = gridLayout;
			gridLayout.setNumberOfColumns(getColumnCountValue());
			gridLayout.setColumnSpacing(getColumnSpacing());
			gridLayout.setRowSpacing(getListPaddingLeft());
			gridLayout.setCellAspectRatio(getCellAspectRatio());
			gridLayout.setNumberOfHeroColumns(heroColumns);
			gridLayout.setNumberOfHeroRows(heroRows);
			if (listRow < count)
				gridLayout.setPadding(0, 0, 0, getListPaddingLeft());
		}

		return container;
	}
	
	// bind the cell to a media entry
	protected void bindCell(MediaItemView cell, MediaLibraryItem mediaEntry, int listRow, int rowOffset)
	{
		// The hero look is applied only in view mode 0 and only to non-shareable entries, with the
		// CTA state choosing the title and both icon variants. Otherwise setHero(false) clears it,
		// which matters when a recycled cell was a hero before.
		int viewMode = getViewMode();			
		boolean isShared = mediaEntry.isShareable();
		
		// bind
		super.bindCell(cell, mediaEntry, listRow, rowOffset);

		// update the hero state base on media entry type
		if (viewMode == 0 && !isShared)
		{
			int state = MediaCtaHelper.getCtaState(mediaEntry);
			cell.setTransferDisplayOptions(1);
			cell.setHeroTitle(MediaCtaHelper.getCtaLabel(state));
			cell.setHeroIcon(MediaCtaHelper.getCtaIcon(state, false), false);
			cell.setHeroIcon(MediaCtaHelper.getCtaIcon(state, true), true);
			cell.setHero(true);
		}
		else
			cell.setHero(false);
	}

	// -----------------------------------------------------------------------------
	// fragment life-cycle
	// -----------------------------------------------------------------------------

	@Override
	protected void onVisible()
	{
		// Scrolls to the top before the superclass handles becoming visible.
		scrollToTop();
		super.onVisible();
	}
	
	// -----------------------------------------------------------------------------
	// basefragment strategy
	// -----------------------------------------------------------------------------

	@Override
	public int getCount()
	{
		// Counts list rows, not items. In list mode, 8 items in 3 columns give rows = 7 / 3 = 2;
		// since 7 > 6 the leftover item adds a row, and the hero row makes 4. In grid mode, 5
		// columns with a 3x2 hero put 5 items in the first row, so 12 items leave 7: one full row,
		// one partial row and the first row, 3 in all.
		int count = 0;
		
		if (getViewMode() == 1)
			count = super.getCount();
		else
		{
			int size = getDisplayedItems().size();
			if (size == 0)
				count = 0;
			else if (size == 1)
				count = 1;
			else if (layoutMode == MODE_LIST)
			{
				int columns = getColumnCountValue();
				int rows = (size - 1) / columns;
				count = size - 1 > columns * rows ? rows + 1 + 1 : rows + 1;
			}
			else
			{
				int columns = getColumnCountValue();
				int heroItems = (columns - heroColumns) * heroRows + 1;
				int normalItems = Math.max(size - heroItems, 0);
				int rows = normalItems / columns;
				count = normalItems > columns * rows ? rows + 1 + 1 : rows + 1;
			}
		}
		
		return count;
	}

	@Override
	public int getItemViewType(int position)
	{
		// the first row is the hero row
		int type = 1;
		
		// Outside view mode 1 only types 0 and 1 occur, matching the count of 2 that
		// getViewTypeCount reports.
		if (getViewMode() == 1)
			type = super.getItemViewType(position);
		else if (position != 0)
			type = 0;
		
		return type;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return getViewMode() == 1 ? super.getViewTypeCount() : 2;
	}

	// -----------------------------------------------------------------------------
	// fragment implementation
	// -----------------------------------------------------------------------------

	@Override
	protected BaseMediaFilter createDataSource()
	{
		// hasExtraItems compares the displayed count against this limit of 3; action items are
		// included so the CustomActionItems tiles appear in the list.
		SelectionListFilter filter = new SelectionListFilter();
		filter.setLimit(3);
		filter.setMediaFilter(null, 1024);
		filter.setAutoUpdate(true);
		filter.setIncludeActionItems(true);
		return filter;
	}

	@Override
	protected Object getDefaultKey()
	{
		return 0;
	}
	
	// mask of the actions allowed on the items
	@Override
	protected int getAllowedActionMask()
	{
		return 18875081;
	}

	@Override
	protected ActionMenu createOverflowMenu()
	{
		ActionMenu menu = super.createOverflowMenu();
		menu.setSortField(MediaItem.sortKey);
		return menu;
	}
}
