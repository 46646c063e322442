/*
 * Shows a story's scenes as a grid where the user selects, reorders by drag and drop, trims,
 * duplicates, removes or adds scenes, all on a working copy of the theme's scene selection list.
 * setVideoStory must run before the view is shown; after each edit, refreshDataStructures rebuilds
 * mScenes (grid order) and mSelection (selected segments) from mWorkingSceneSelectionList. The
 * TableView pulls rows through the DataSource methods, which cut mScenes into rows of
 * mNumberOfDisplayedColumns cells, and reports drag events that rebind cells live and finally
 * reorder mScenes and the working list. Selection, trim and add changes recompute the story
 * duration and, for accounts that are neither unlimited type, may start a purchase flow whose
 * cancel path undoes the change. After dismissal, callers read the working list, counters and
 * flags through the getters.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.curation.selection.CurationSelector;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.MediaContainer;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.SegmentExtractor;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.realtimes.extraction.ExtractionSettings;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.menu.MenuBuilder;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.IMP.ui.view.TableRowView;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.MediaItemDownloadViewController;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ToastUtils;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RealTimesContentFilterViewController
    extends ViewController
    implements TableView.DataSource, TableView.DragAndDropDelegate, View.OnClickListener
{
	/**
	 * AppSettings keys; once showTip sets one to true, that tip is not shown again.
	 */
	private static final String sFirstTimeEntryPref = "RealTimesContentFilterViewController.firstEntry";
	private static final String sTapPencilTipPref = "RealTimesContentFilterViewController.tapPencilPref";
	/**
	 * canShowTapPencilTip looks only at this many leading scenes when searching for a video.
	 */
	private static final int TAP_PENCIL_SCENE_COUNT_THRESHOLD = 6;

	/**
	 * Cells per grid row, set by computeListViewLayoutParametersFromScreenConfiguration and used
	 * by every conversion between a flat item index and a row and column.
	 */
	private int mNumberOfDisplayedColumns;
	/**
	 * Display position where the dragged scene was last bound; updateItemsBinding returns early
	 * while the touch stays on that position.
	 */
	private int mOldCurrentItemPosition;
	/**
	 * Size of the working list at the last refreshDataStructures; drag code uses it as the upper
	 * bound for valid item indices.
	 */
	private int mScenesCount;
	private long mCurrentlyDisplayedDuration;

	private static final int SHADOW_IMAGE_ALPHA = 255;
	/**
	 * Static, and written in onCreateContentView, so the static getDragShadowBitmap uses the
	 * values from the most recently created view.
	 */
	private static int s_shadowBorderColor;
	private static int s_shadowBorderWidth;

	/**
	 * Grid order of segments, kept index-aligned with mWorkingSceneSelectionList by
	 * refreshDataStructures, so it can hold null wherever an entry has no segment.
	 */
	private List<Segment> mScenes;

	/**
	 * The theme's own list; it is only read, by hasSelectionChanged, as the baseline for
	 * comparison.
	 */
	private List<SceneSelection> mSelectedScenes;
	/**
	 * Copy the user edits; the caller reads it back through getWorkingContentSelectionList.
	 */
	private List<SceneSelection> mWorkingSceneSelectionList;
	private Set<Segment> mSelection = new HashSet<Segment>();
	private DragInfo mCurrentDragInfo;
	private DragInfo mSourceDragInfo;
	private View mCurrentView;
	private int mSourceItemPosition;
	private boolean mIsInitializing;
	private boolean mIsOrderChanged = false;
	private TableView mTableView;
	private TextView mVideoDurationText;
	private TextView mSelectionInfoText;
	private RealTimesGroup mStory;
	private Theme mTheme;

	/**
	 * Exists only during a drag session, from tableViewGetDragShadowBitmap until cleanupDragInfo.
	 */
	private DragAndDropOrderList mDragSessionItemsOrder;
	private boolean mIsAnyItemSelected;
	/**
	 * Built only when the analysis setting is on; bindCellViewToScene reads it only in that case.
	 */
	private Set<MediaItem> mDuplicateItems;
	private boolean mShowsAnalysisData = false;
	private boolean mIsSelectionChanged;
	/**
	 * Newest-first history of selected scenes; undoLastSelection pops from the front and
	 * deselectScene removes a scene wherever it sits.
	 */
	private Deque<Segment> mLastSelectedScenes = new LinkedList<Segment>();
	/**
	 * updateSelectionInfo runs the duration limit check only when this is true, so a deselect
	 * never starts the purchase flow.
	 */
	private boolean mIsLastExecutedSelectAction;
	private RealTimesRemixController mRealTimesRemixControllerInstance;
	/**
	 * Stays null until a purchase flow finishes with a result code other than 2.
	 */
	private Integer mPurchaseResult;
	private Map<String, MediaItem> mDownloadedItemsByGpid = new HashMap<String, MediaItem>();

	public static final String SHOW_ANALYSIS_ON_TILES_SETTING_NAME = "setting_show_analysis_on_tiles";
	/**
	 * Usage counters, exposed to the caller only through the getters at the end.
	 */
	private int mTrimCount = 0;
	private int mDuplicateSceneCount = 0;
	private int mAddPhotoCounter = 0;
	private int mAddVideoCounter = 0;
	private int mRemovePhotoCounter = 0;
	private int mRemoveVideoCounter = 0;
	/**
	 * Extra milliseconds that getDurationLimit adds to the limit before a purchase is offered.
	 */
	private static final long sDurationLimitExcess = 4000;

	/**
	 * Location of a touch point in the grid: row view, cell view, row, column and flat item index,
	 * with -1 or null meaning unset; getDragInfo fills all five only when the point lies in a cell
	 * that holds a scene.
	 */
	public static class DragInfo
	{
		public TableRowView rowView;
		public View childView;
		public int rowIndex;
		public int columnIndex;
		public int itemIndex;

		public void invalidate()
		{
			rowView = null;
			childView = null;
			rowIndex = -1;
			columnIndex = -1;
			itemIndex = -1;
		}

		public boolean isValid()
		{
			return rowView != null && childView != null && rowIndex != -1 && columnIndex != -1 && itemIndex != -1;
		}
	}

	/**
	 * Doubly linked list of scene indices that records the order scenes are shown in during a
	 * drag, so updateItemsBinding can map display position k to scene index getKeyAt(k); positions
	 * count from mFirst and every lookup walks the list.
	 */
	private static class DragAndDropOrderList
	{
		@SuppressWarnings("unused")
		private static class Node
		{
			Node prev;
			Node next;
			int key;

			public Node(int key)
			{
				this.key = key;
			}
		}

		private Node mFirst;
		private Node mLast;

		/**
		 * Walks from the head and throws IndexOutOfBoundsException for a negative position or one
		 * at or past the size, so it never returns null.
		 */
		private Node getNodeAt(int position)
		{
			int i = 0;
			Node node = mFirst;

			while (node != null)
			{
				if (i == position)
				{
					return node;
				}

				i++;
				node = node.next;
			}

			throw new IndexOutOfBoundsException("getNodeAt: " + position);
		}

		private boolean isEmpty()
		{
			return mFirst == null;
		}

		/**
		 * Saves next before each unlink because remove(Node) rewires the neighbouring links.
		 */
		public void clear()
		{
			Node next;
			Node node = mFirst;

			while (node != null)
			{
				next = node.next;
				remove(node);
				node = next;
			}

			mFirst = null;
			mLast = null;
		}

		public int getKeyAt(int position)
		{
			int i = 0;
			Node node = mFirst;

			while (node != null)
			{
				if (i == position)
				{
					return node.key;
				}

				i++;
				node = node.next;
			}

			throw new IndexOutOfBoundsException("getKeyAt: " + position);
		}

		/**
		 * Appends at the tail; on the first insert both mFirst and mLast become the new node.
		 */
		public void insert(int key)
		{
			Node node = new Node(key);

			if (isEmpty())
			{
				assignFirst(node);
			}
			else
			{
				mLast.next = node;
				node.prev = mLast;
			}

			mLast = node;
		}

		/**
		 * Puts key at position + 1, for example [0, 1, 2] with insertAfter(1, 9) becomes [0, 1, 9,
		 * 2]; mLast moves when inserting after the tail.
		 */
		public void insertAfter(int position, int key)
		{
			Node node = getNodeAt(position);

			if (node == null)
			{
				node = mLast;
			}

			Node nodeToInsert = new Node(key);
			Node oldNext = node.next;

			if (oldNext != null)
			{
				oldNext.prev = nodeToInsert;
				nodeToInsert.next = oldNext;
			}

			node.next = nodeToInsert;
			nodeToInsert.prev = node;

			if (node == mLast)
			{
				mLast = nodeToInsert;
			}
		}

		/**
		 * Puts key at position and shifts the old node right, for example [0, 1, 2] with
		 * insertBefore(0, 9) becomes [9, 0, 1, 2], and mFirst is updated.
		 */
		public void insertBefore(int position, int key)
		{
			Node node = getNodeAt(position);

			if (node == null)
			{
				node = mFirst;
			}

			Node nodeToInsert = new Node(key);
			Node oldPrev = node.prev;

			if (oldPrev != null)
			{
				oldPrev.next = nodeToInsert;
				nodeToInsert.prev = oldPrev;
			}

			nodeToInsert.next = node;
			node.prev = nodeToInsert;

			if (node == mFirst)
			{
				mFirst = nodeToInsert;
			}
		}

		/**
		 * Unlinks the first node holding key; keys stay unique because
		 * tableViewGetDragShadowBitmap inserts each index once and updateItemsBinding removes a
		 * key before reinserting it.
		 */
		public void remove(int key)
		{
			if (isEmpty())
			{
				return;
			}

			Node node = mFirst;

			while (node != null)
			{
				if (node.key == key)
				{
					break;
				}

				node = node.next;
			}

			remove(node);
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			Node node = mFirst;

			sb.append("[ ");

			while (node != null)
			{
				sb.append(node.key);
				node = node.next;

				if (node != null)
				{
					sb.append(", ");
				}
			}

			sb.append(" ]");

			return sb.toString();
		}

		private void assignFirst(Node node)
		{
			mFirst = node;
		}

		/**
		 * Fixes mFirst or mLast when the node is at an end and otherwise bridges its neighbours;
		 * the removed node's own links are left untouched.
		 */
		private void remove(Node node)
		{
			if (node == mFirst)
			{
				assignFirst(node.next);
			}
			else
			{
				node.prev.next = node.next;
			}

			if (node == mLast)
			{
				mLast = node.prev;
			}
			else
			{
				node.next.prev = node.prev;
			}
		}
	}

	@Override
	public int getModalTheme()
	{
		return R.style.Theme_RPC_Light_Dialog_Phone;
	}

	/**
	 * Drops the story, theme and scene references but keeps the working list, so the caller can
	 * still read it; the null check skips all of this when setVideoStory was never called.
	 */
	@Override
	protected void willDismiss(int result)
	{
		if (mSelectedScenes != null)
		{
			mSelectedScenes = null;
			mStory = null;
			mTheme = null;
			mSelection.clear();
			mScenes.clear();
			mScenes = null;
		}
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.realtimes_content_filter_dialog, container, false);

		Resources resources = getResources();

		// Tapping the duration area builds a remix controller, keeps it for
		// getRealTimesRemixControllerInstance and offers duration choices.
		rootView.findViewById(R.id.video_duration_info_container).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				final RealTimesRemixController realTimesRemixController = new RealTimesRemixController(mStory, resources);
				mRealTimesRemixControllerInstance = realTimesRemixController;

				List<AlertPresenter.DurationChoice> durationChoices = realTimesRemixController.getDurationChoices();
				showSelectStoryDurationDialog(getResources().getString(R.string.video_duration_title), resources.getString(R.string.set_video_duration_info), durationChoices,
					true, new PresentationCompletionHandler()
					{
						@Override
						public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
						{
							AlertPresenter alertPresenter = (AlertPresenter)viewController;
							AlertPresenter.DurationChoice durationChoice = alertPresenter.getSelectedChoice();

							// A choice is applied only when its duration differs from the theme
							// target; with result 1 (the OK button added in
							// showSelectStoryDurationDialog) and a passing account check, the
							// whole controller dismisses with -1.
							if (durationChoice != null)
							{
								if (mTheme.getTargetDuration() != realTimesRemixController.getDurationValue(durationChoice.getKey()))
								{
									realTimesRemixController.setTargetDurationKey(durationChoice.getKey());

									if (resultCode == 1)
									{
										if (realTimesRemixController.validateCurrentDurationForAccountType() == true)
										{
											RealTimesContentFilterViewController.this.dismiss(-1);
										}
									}
								}
							}
						}
					});
			}
		});

		// Must run before the table view asks for rows, since getNumberOfRowsForSection divides by
		// the column count.
		computeListViewLayoutParametersFromScreenConfiguration(resources.getConfiguration());

		s_shadowBorderColor = resources.getColor(R.color.accent_on_light);
		s_shadowBorderWidth = resources.getDimensionPixelSize(R.dimen.shadow_bitmap_border);

		mTableView = (TableView)rootView.findViewById(R.id.list_view);
        mTableView.setDataSource(this);
        mTableView.setDragAndDropDelegate(this);
        mTableView.setDragAndDropEnabled(true);

		mVideoDurationText = (TextView)rootView.findViewById(R.id.video_duration);
		rootView.findViewById(R.id.back_button).setOnClickListener(this);

		TextView pageTitle = ((TextView)rootView.findViewById(com.facebook.core.R.id.title));
		pageTitle.setText(R.string.select_scenes);

		Button doneButton = (Button)rootView.findViewById(R.id.right_button);
		doneButton.setText(R.string.done);
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setOnClickListener(this);

		Button addMoreButton = (Button)rootView.findViewById(R.id.add_more_button);
		if (AppConfiguration.getInstance().isAddMoreEnabled())
		{
			addMoreButton.setVisibility(View.VISIBLE);
			addMoreButton.setOnClickListener(this);
		}
		else
		{
			addMoreButton.setVisibility(View.GONE);
		}

		// Reads mWorkingSceneSelectionList, so setVideoStory has to be called before the view is
		// created.
		validateButtons();

		// Read once per view creation; the duplicate set is built only when this setting is on.
		mShowsAnalysisData = AppSettings.getBoolean(SHOW_ANALYSIS_ON_TILES_SETTING_NAME, false);
		if (mShowsAnalysisData)
		{
			calculateAnalysisInformation();
		}

		return rootView;
	}

	@Override
	protected void onVisible()
	{
		super.onVisible();

		// While this is true the duration checks reached from updateSelectionInfo skip the
		// purchase trigger; the tip runs 200 ms later, after the flag is already reset.
		mIsInitializing = true;
		updateSelectionInfo();
		reloadData();
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				showTip();
			}
		}, 200);

		mIsInitializing = false;
	}

	/**
	 * Detaches the data source while the column count changes so rows are not requested with the
	 * old layout, then restores the scroll position and reloads.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		TableView.ScrollPosition scrollPosition = null;

		if (mTableView != null)
		{
			scrollPosition = mTableView.getScrollPosition();
			mTableView.setDataSource(null);
		}

		computeListViewLayoutParametersFromScreenConfiguration(newConfig);

		if (mTableView != null)
		{
			mTableView.setDataSource(this);
			mTableView.setScrollPosition(scrollPosition);

			reloadData();
		}
	}

	@Override
	public int getNumberOfSections()
	{
		return 1;
	}

	@Override
	public int getSectionHeaderViewTypeCount()
	{
		return 0;
	}

	@Override
	public int getSectionHeaderViewType(int i)
	{
		return 0;
	}

	@Override
	public View getSectionHeaderView(int i, View view, ViewGroup viewGroup)
	{
		return null;
	}

	@Override
	public List<TableView.SectionIndexEntry> getSectionIndexEntries()
	{
		return null;
	}

	/**
	 * Ceiling division: 7 scenes in 3 columns gives 2 full rows holding 6 cells, and 6 < 7 adds a
	 * third row.
	 */
	@Override
	public int getNumberOfRowsForSection(int i)
	{
		int numberOfCells = mScenes.size();
		int numberOfRows = (numberOfCells / mNumberOfDisplayedColumns);
		int numberOfCellsInRows = numberOfRows * mNumberOfDisplayedColumns;

		if (numberOfCellsInRows < numberOfCells)
		{
			numberOfRows++;
		}

		return numberOfRows;
	}

	@Override
	public boolean hasHeaderForSection(int i)
	{
		return false;
	}

	@Override
	public int getRowViewTypeCount()
	{
		return 1;
	}

	@Override
	public int getRowViewType(int i, int j)
	{
		return 0;
	}

	/**
	 * Builds or reuses a row of mNumberOfDisplayedColumns card views whose first cell is scene
	 * rowIndex * columns; for example, row 2 with 3 columns and 7 scenes binds scene 6 and hides
	 * the cells for 7 and 8. Hidden cells use INVISIBLE, so they still take up space.
	 */
	@Override
	public View getRowView(int sectionIndex, int rowIndex, View view, ViewGroup container)
	{
		Resources resources = getResources();
		int numberOfCells = mScenes.size();
		TableRowView rowView;
		int cellIndex = rowIndex * mNumberOfDisplayedColumns;

		if (view == null)
		{
			FragmentActivity activity = getActivity();
			rowView = new TableRowView(activity);

			rowView.setColumnSpacing(resources.getDimensionPixelSize(R.dimen.mcv_grid_padding_h));
			rowView.setCellAspectRatio(1.0f);
			rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

			for (int i = 0; i < mNumberOfDisplayedColumns; i++)
			{
				VideoStorySceneCardView cellView = newCellView(activity, rowView);

				rowView.addView(cellView);
			}
		}
		else
		{
			rowView = (TableRowView)view;
		}

		for (int i = 0; i < mNumberOfDisplayedColumns; i++)
		{
			VideoStorySceneCardView cellView = (VideoStorySceneCardView)(rowView.getChildAt(i));

			if (cellIndex < numberOfCells)
			{
				Segment scene = mScenes.get(cellIndex);
				bindCellViewToScene(cellView, scene);
				cellView.setVisibility(View.VISIBLE);
			}
			else
			{
				cellView.setVisibility(View.INVISIBLE);
			}

			cellIndex++;
		}

		// After the loop cellIndex is one past the row's last cell, so it reaches numberOfCells
		// only on the final row, which gets no bottom padding.
		rowView.setPadding(0, 0, 0, (cellIndex >= numberOfCells) ? 0 : resources.getDimensionPixelSize(R.dimen.mcv_grid_padding_v));

		return rowView;
	}

	/**
	 * Cancels pending image loads and clears the row's neighbour links, which updateItemsBinding
	 * follows, so a recycled row is not linked to its old neighbours.
	 */
	@Override
	public void prepareViewForReuse(View view)
	{
		cancelImageLoading(view);

		if (view instanceof TableRowView)
		{
			TableRowView rowView = (TableRowView)view;

			rowView.setPreviousRow(null);
			rowView.setNextRow(null);
		}
	}

	@Override
	public boolean tableViewShouldBeginDrag(TableView tableView, int i, View view, PointF pointF)
	{
		return view instanceof TableRowView;
	}
	
	/**
	 * Starts a drag session: finds the touched cell, seeds the order list with 0..mScenesCount-1,
	 * hides the source cell and returns its image with a border; returns null when the point is
	 * not on a scene cell.
	 */
	@Override
	public Bitmap tableViewGetDragShadowBitmap(TableView tableView, int i, View view, PointF pointF)
	{
		mSourceDragInfo = new DragInfo();
		mCurrentDragInfo = new DragInfo();
		
        getDragInfo((TableRowView)view, i, pointF, mSourceDragInfo);

		if (mSourceDragInfo.isValid())
		{
			mDragSessionItemsOrder = new DragAndDropOrderList();
			mSourceItemPosition = mSourceDragInfo.itemIndex;
			
			for (int j = 0; j < mScenesCount; j++)
			{
				mDragSessionItemsOrder.insert(j);
			}
			
			mOldCurrentItemPosition = mSourceItemPosition;
			mCurrentView = mSourceDragInfo.childView;
			mCurrentView.setVisibility(View.INVISIBLE);
			
			return getDragShadowBitmap(mSourceDragInfo.childView);
		}

		return null;
	}

	/**
	 * Recomputes the cell under the finger and rebinds the preview when it lands on a scene cell.
	 */
	@Override
	public void tableViewDidUpdatePositionOnTouch(TableView tableView, int i, View view, PointF pointF)
	{
		if (view != null && view instanceof TableRowView)
		{
			getDragInfo((TableRowView)view, i, pointF, mCurrentDragInfo);
	        
	        if (mCurrentDragInfo.isValid())
	        {
	   			updateItemsBinding();
	        }
		}
	}

	/**
	 * Same as the touch update, for positions reached by auto-scrolling during a drag.
	 */
	@Override
	public void tableViewDidUpdatePositionOnScroll(TableView tableView, int i, View view, PointF pointF)
	{
		if (view != null && view instanceof TableRowView)
		{
			getDragInfo((TableRowView)view, i, pointF, mCurrentDragInfo);
	        
	        if (mCurrentDragInfo.isValid())
	        {
	   			updateItemsBinding();
	        }
		}
	}
	
	/**
	 * Turns source and drop cells into flat indices and moves the segment in mScenes; for example,
	 * with 3 columns, row 0 column 1 (index 1) dropped on row 1 column 2 (index 5) removes at 1
	 * and inserts at 5, and an index at or past the count appends. The working list is then
	 * reordered to match, and reloadData rebinds every visible cell from mScenes, replacing the
	 * preview bindings.
	 */
	@Override
	public void tableViewDidEndDrag(TableView tableView, int i, View view, PointF pointF)
	{
		getDragInfo((TableRowView)view, i, pointF, mCurrentDragInfo);
		
		if (mCurrentView != null)
		{
			mCurrentView.setVisibility(View.VISIBLE);
		}
		
		int dropIndex = -1;
		int dragIndex = -1;

		if (mCurrentDragInfo.isValid() && mSourceDragInfo.isValid())
		{
			int dragRowIndex = mSourceDragInfo.rowIndex;
			int dropRowIndex = mCurrentDragInfo.rowIndex;
			int dragColumnIndex = mSourceDragInfo.columnIndex;
			int dropColumnIndex = mCurrentDragInfo.columnIndex;

			dragIndex = dragRowIndex * mNumberOfDisplayedColumns + dragColumnIndex;
			dropIndex = dropRowIndex * mNumberOfDisplayedColumns + dropColumnIndex;
			Segment sceneToMove = mScenes.get(dragIndex);
			mScenes.remove(dragIndex);

			if (dropIndex >= mScenesCount)
			{
				mScenes.add(sceneToMove);
			}
			else
			{
				mScenes.add(dropIndex, sceneToMove);
			}

			updateWorkingSceneSelectionListOrder();
		}

		reloadData();

		cleanupDragInfo();
	}

	/**
	 * Shows the hidden cell again and rebinds from mScenes; the scene order is unchanged.
	 */
	@Override
	public void tableViewDidCancelDrag(TableView tableView, PointF pointF)
	{
		if (mCurrentView != null)
		{
			mCurrentView.setVisibility(View.VISIBLE);
		}
		
		reloadData();
		
		cleanupDragInfo();
	}

	/**
	 * Draws the view into a bitmap, then onto a larger one filled with the border color and offset
	 * by the border width on each side, so a 100x100 view with a 4 px border gives 108x108; the
	 * intermediate bitmap is recycled and the caller receives the bordered one.
	 */
	public static Bitmap getDragShadowBitmap(View view)
	{
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
	
		// Layout and render view into bmp.
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		view.draw(c);
		
		Paint shadowPaint = new Paint(Paint.DITHER_FLAG);
		shadowPaint.setColor(s_shadowBorderColor);
		shadowPaint.setAlpha(SHADOW_IMAGE_ALPHA);
		shadowPaint.setStyle(Paint.Style.FILL);
		
		Paint p = new Paint(Paint.DITHER_FLAG);
		p.setAlpha(SHADOW_IMAGE_ALPHA);

		Rect r = new Rect(0, 0, b.getWidth() + 2 * s_shadowBorderWidth, b.getHeight() + 2 * s_shadowBorderWidth);
		Bitmap bmp = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
		Canvas c2 = new Canvas(bmp);
		c2.drawRect(r, shadowPaint);
		c2.drawBitmap(b, s_shadowBorderWidth + 0, s_shadowBorderWidth + 0, p);

		// clean up our own place.
		b.recycle();

		return bmp;
	}

	/**
	 * Invalidates first, so any miss leaves dragInfo invalid; the flat index is cellIndex + i *
	 * childCount, so row 2 column 1 with 3 cells per row is 7, and a hit cell at or past
	 * mScenesCount is ignored.
	 */
	private void getDragInfo(TableRowView rowView, int i, PointF locationPoint, DragInfo dragInfo)
	{
		// invalidate and break execution, if there is no row view
		//
		dragInfo.invalidate();

		if (rowView == null)
		{
			return;
		}

        int numberOfCells = rowView.getChildCount();

        // loop over all cells in row view
        for (int cellIndex = 0; cellIndex < numberOfCells; cellIndex++)
        {
        	int cellPos = cellIndex + i * numberOfCells;

        	View cellView = rowView.getChildAt(cellIndex);

            if (UIUtils.isPointInView(cellView, locationPoint.x, locationPoint.y) && cellPos < mScenesCount)
            {
				dragInfo.rowView = rowView;
				dragInfo.childView = cellView;
                dragInfo.rowIndex = i;
                dragInfo.columnIndex = cellIndex;
				dragInfo.itemIndex = cellPos;
                return;
            }
        }
	}

	/**
	 * presentTileContextMenuFromView uses this to offer removal of a real-media scene only when
	 * more than one working entry has an available segment; the loop returns as soon as the second
	 * is counted.
	 */
	private boolean moreThenOneAvailableItemPresent()
	{
		int availableItemsCount = 0;

		for (SceneSelection scene : mWorkingSceneSelectionList)
		{
			if (scene.isSegmentAvailable())
			{
				availableItemsCount++;

				if (availableItemsCount > 1)
				{
					return true;
				}
			}
		}

		return 	(availableItemsCount > 1) ? true : false;
	}

	/**
	 * The cell's scene is read when the click happens, because cells are rebound on reuse and
	 * during drags; a content tap toggles selection and then rebinds all rows.
	 */
	private VideoStorySceneCardView newCellView(final Context context, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		VideoStorySceneCardView cellView = (VideoStorySceneCardView)inflater.inflate(R.layout.video_story_scene_card, parent, false);

		cellView.setOnContentClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Segment scene = cellView.getScene();

				if (mSelection.contains(scene))
				{
					deselectScene(scene);
				}
				else
				{
					selectScene(scene);
				}

				reloadData();
			}
		});

		cellView.setOnEditClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				presentTileContextMenuFromView(cellView, cellView.getScene());
			}
		});

		return cellView;
	}

	/**
	 * Passes only photo scenes' media items to the CurationSelector and stores the items it
	 * reports as duplicates.
	 */
	private void calculateAnalysisInformation()
	{
		CurationSelector curationSelector = new CurationSelector();

		List<MediaItem> mediaItems = new ArrayList<MediaItem>();

		for (Segment scene : mScenes)
		{
			if (scene.isPhoto())
			{
				mediaItems.add(scene.getMediaItem());
			}
		}

		mDuplicateItems = new HashSet<MediaItem>();

		Iterator iterator = curationSelector.select(mediaItems).duplicatesIterator();

		while (iterator.hasNext())
		{
			((Set)mDuplicateItems).add(iterator.next());
		}
	}

	private void cancelImageLoading()
	{
		if (mTableView != null)
		{
			for (View view : mTableView.getVisibleTableViewCells())
			{
				cancelImageLoading(view);
			}
		}
	}

	/**
	 * Clears all drag session state, so the next drag starts from tableViewGetDragShadowBitmap
	 * with fresh objects.
	 */
	private void cleanupDragInfo()
	{
		if (mCurrentDragInfo != null)
		{
			mCurrentDragInfo.invalidate();
			mCurrentDragInfo = null;
		}
		
		if (mSourceDragInfo != null)
		{
			mSourceDragInfo.invalidate();
			mSourceDragInfo = null;
		}

		if (mDragSessionItemsOrder != null)
		{
			mDragSessionItemsOrder.clear();
			mDragSessionItemsOrder = null;
		}
	}

	/**
	 * Phones get 3 columns in portrait and 5 in landscape, other devices 4 and 6; any orientation
	 * other than landscape counts as portrait.
	 */
	private void computeListViewLayoutParametersFromScreenConfiguration(Configuration configuration)
	{
		boolean isPortrait = (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE);

		mNumberOfDisplayedColumns = isPhone() ? (isPortrait ? 3 : 5) : (isPortrait ? 4 : 6);
	}

	/**
	 * Clears and refills mScenes and mSelection from the working list, keeping mScenes
	 * index-aligned with it; it must follow every change to the working list, since the grid and
	 * drag code read only mScenes and mScenesCount.
	 */
	private void refreshDataStructures()
	{
		mSelection.clear();
		mScenes.clear();
		int size = mWorkingSceneSelectionList.size();

		for (int i = 0; i < size; ++i)
		{
			SceneSelection sceneSelection = mWorkingSceneSelectionList.get(i);
			Segment segment = sceneSelection.getSegment();

			if (segment != null && sceneSelection.isSelected())
			{
				mSelection.add(segment);
			}

			mScenes.add(segment);
		}

		mScenesCount = size;
	}

	/**
	 * Uses the photo or video copy constructor and returns null for a scene that is neither.
	 */
	private Segment copyOfSegment(Segment scene)
	{
		if (scene.isPhoto())
		{
			return new PhotoSegment((PhotoSegment)scene);
		}

		if (scene.isVideo())
		{
			return new VideoSegment((VideoSegment)scene);
		}

		return null;
	}

	/**
	 * Pushes the scene on the undo history before selectionDidChange, so a cancelled purchase in
	 * the duration check can pop it.
	 */
	private void selectScene(Segment scene)
	{
		mIsLastExecutedSelectAction = true;
		mLastSelectedScenes.addFirst(scene);
		mSelection.add(scene);
		selectionDidChange(mSelection);

		if (scene.isPhoto())
		{
			mAddPhotoCounter++;
		}

		if (scene.isVideo())
		{
			mAddVideoCounter++;
		}
	}

	private void deselectScene(Segment scene)
	{
		mIsLastExecutedSelectAction = false;
		mLastSelectedScenes.remove(scene);
		mSelection.remove(scene);
		selectionDidChange(mSelection);

		if (scene.isPhoto())
		{
			mRemovePhotoCounter++;
		}

		if (scene.isVideo())
		{
			mRemoveVideoCounter++;
		}
	}

	/**
	 * Inserts an unselected copy right after the first entry whose segment equals the scene; for
	 * example, a match at index 2 puts the copy at index 3.
	 */
	private void duplicateScene(Segment scene)
	{
		int index = 0;

		while (index < mWorkingSceneSelectionList.size())
		{
			if (mWorkingSceneSelectionList.get(index).getSegment().equals(scene))
			{
				break;
			}

			index++;
		}

		mWorkingSceneSelectionList.add(index + 1, new SceneSelection(copyOfSegment(scene), false));

		refreshDataStructures();
		updateSelectionInfo();
		reloadData();

		mDuplicateSceneCount++;
	}

	/**
	 * Removes only the first matching entry, and leaves the list unchanged when none matches, then
	 * rebuilds the grid.
	 */
	private void removeScene(Segment scene)
	{
		int index = 0;

		while (index < mWorkingSceneSelectionList.size())
		{
			if (mWorkingSceneSelectionList.get(index).getSegment().equals(scene))
			{
				break;
			}

			index++;
		}

		if (index < mWorkingSceneSelectionList.size())
		{
			mWorkingSceneSelectionList.remove(index);
		}

		refreshDataStructures();
		updateSelectionInfo();
		reloadData();
	}

	/**
	 * Menu levels 0, 1 and 2 mean edit, duplicate and remove and are dispatched in the completion
	 * listener; edit needs real media that AppConfiguration allows editing, and remove is always
	 * offered for scenes without real media.
	 */
	private void presentTileContextMenuFromView(final VideoStorySceneCardView cellView, final Segment scene)
	{
		MenuBuilder menuBuilder = MenuBuilder.create();

		if (scene.hasRealMedia() && AppConfiguration.getInstance().canEditItem(scene.getMediaItem()))
		{
			menuBuilder.addItem(scene.isVideo() ? R.string.ss_set_scene_start_end_time : R.string.ss_edit_photo, 0);
		}

		if (scene.hasRealMedia())
		{
			menuBuilder.addItem(scene.isVideo() ? R.string.ss_duplicate_video_scene : R.string.ss_duplicate_photo, 1);
		}

		if (!scene.hasRealMedia() || moreThenOneAvailableItemPresent())
		{
			menuBuilder.addItem(R.string.ss_remove_from_story, 2);
		}

		MenuController menuController = new MenuController(menuBuilder);

		menuController.showAtOffset(cellView, cellView.getContextMenuAlignOffsetX() - cellView.getWidth() / 2, cellView.getContextMenuAlignOffsetY() - cellView.getHeight() / 2,
			Gravity.CENTER, new MenuController.CompletionListener()
			{
				@Override
				public void menuControllerDidComplete(MenuController menuController, MenuItem menuItem, int resultCode)
				{
					if (menuItem != null)
					{
						switch (menuItem.getLevel())
						{
							case 0:
								editScene(scene);
								break;

							case 1:
								duplicateScene(scene);
								break;

							case 2:
								removeScene(scene);
								break;
						}
					}
				}
			});
	}

	/**
	 * Only video scenes are passed on; photo scenes are left unchanged.
	 */
	private void editScene(Segment scene)
	{
		if (scene.isVideo())
		{
			editVideo((VideoSegment)scene);
		}
	}

	/**
	 * Trims at once when the item is local; otherwise downloads it first, records it by global id,
	 * swaps it into matching entries and then trims. Any result other than 1 ends without
	 * trimming.
	 */
	private void editVideo(final VideoSegment scene)
	{
		MediaItem item = scene.getMediaItem();

		if (item != null)
		{
			if (item.isLocallyAvailable())
			{
				doTrimming(scene);
			}
			else
			{
				final MediaItemDownloadViewController mediaItemDownloadController = new MediaItemDownloadViewController();

				mediaItemDownloadController.setItem(item);
				mediaItemDownloadController.setDevice(DeviceManager.getInstance().getDevice(1));
				mediaItemDownloadController.setMessageResId(R.string.ss_download_dialog_title);

				mediaItemDownloadController.showModal(new PresentationCompletionHandler()
				{
					@Override
					public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
					{
						if (resultCode == 1)
						{
							List<?> downloadedItems = ((MediaItemDownloadViewController)viewController).getCompletedItems();
							// Only the first completed item is used.
							MediaItem downloadedItem = (MediaItem)downloadedItems.get(0);
							mDownloadedItemsByGpid.put(downloadedItem.getGlobalPersistentId(), downloadedItem);
							assignDownloadedItemToSceneSelection(downloadedItem);
							doTrimming(scene);
						}
					}
				});
			}
		}
	}

	/**
	 * Copies the trimmer's start, source duration and duration onto the same segment object, so
	 * the working list entry changes in place. mTrimCount counts trimmer openings, whether or not
	 * the user confirms.
	 */
	private void doTrimming(final VideoSegment scene)
	{
		final SceneTrimmerViewController sceneTrimmer = new SceneTrimmerViewController();

		sceneTrimmer.setScene(scene);

		sceneTrimmer.showModal(new PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
			{
				if (resultCode == 1)
				{
					VideoSegment withUpdates = ((SceneTrimmerViewController)viewController).getScene();

					scene.setSourceStartTime(withUpdates.getSourceStartTime());
					scene.setSourceDuration(withUpdates.getSourceDuration());
					scene.setDuration(withUpdates.getDuration());
					scene.setUserCreated(true);

					// Runs before refreshDataStructures; calculateStoryDuration reads the working
					// list directly, so it already sees the new duration.
					validateDurationForAccountTypeOnSceneDurationChange(scene);

					refreshDataStructures();
					updateSelectionInfo();
					reloadData();

				}
			}
		});

		mTrimCount++;
	}

	/**
	 * A size difference counts as a change; otherwise entries are compared by index with equals,
	 * skipping pairs where either side has no available segment.
	 */
	private boolean hasSelectionChanged()
	{
		boolean changed = false;

		if (mSelectedScenes.size() != mWorkingSceneSelectionList.size())
		{
			changed = true;
		}
		else
		{
			for (int i = 0; i < mSelectedScenes.size(); i++)
			{
				SceneSelection originalScene = mSelectedScenes.get(i);
				SceneSelection newScene = mWorkingSceneSelectionList.get(i);

				if (originalScene.isSegmentAvailable() && newScene.isSegmentAvailable())
				{
					if (originalScene.equals(newScene))
					{
						continue;
					}
					else
					{
						changed = true;
						break;
					}
				}
			}
		}

		return changed;
	}

	/**
	 * Order matters: the working list flags are updated first because updateSelectionInfo and
	 * validateButtons both read them.
	 */
	protected void selectionDidChange(Set<Segment> selection)
	{
		updateWorkingContentSelectionListSelection();
		updateSelectionInfo();
		validateButtons();
	}

	/**
	 * The duration text is made INVISIBLE rather than GONE when nothing is selected.
	 */
	private void updateSelectionInfo()
	{
		mIsSelectionChanged = hasSelectionChanged();

		int selectionCount = mSelection.size();

		if (mIsLastExecutedSelectAction)
		{
			validateDurationForAccountTypeOnSelectionChange();
		}

		mCurrentlyDisplayedDuration = calculateStoryDuration();

		if (selectionCount > 0)
		{
			mVideoDurationText.setText(getString(R.string.video_duration_info, getFormatedDurationString(mCurrentlyDisplayedDuration)));
			mVideoDurationText.setVisibility(View.VISIBLE);
		}
		else
		{
			mVideoDurationText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Starts at 6500 ms and adds each selected, available scene's duration minus 1000 ms, so two
	 * selected 5000 ms scenes give 6500 + 4000 + 4000 = 14500.
	 */
	private long calculateStoryDuration()
	{
		long currentTimelineDuration = 6500L;

		for (SceneSelection selection : mWorkingSceneSelectionList)
		{
			if (selection.isSegmentAvailable() && selection.isSelected())
			{
				currentTimelineDuration += (selection.getSegment().getDuration() - 1000L);
			}
		}

		return currentTimelineDuration;
	}

	/**
	 * Truncates to whole seconds and omits minutes when they are zero: 14500 gives "14 sec" with
	 * the localized unit, and 125000 gives 2 min 5 sec.
	 */
	private String getFormatedDurationString(long duration)
	{
		duration /= 1000;
		long seconds = duration % 60;
		duration /= 60;
		long minutes = duration;

		StringBuilder stringBuilder = new StringBuilder();

		if (minutes != 0)
		{
			stringBuilder.append(minutes);
			stringBuilder.append(getString(R.string.unit_min));
			stringBuilder.append(" ");
		}

		stringBuilder.append(seconds).append(" " + getString(R.string.unit_sec));

		return stringBuilder.toString();
	}

	/**
	 * Back dismisses with 0; done dismisses with 1 only when validateButtons found a selected
	 * entry with a media item, and otherwise shows an alert.
	 */
	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();

		switch (viewId)
		{
			case R.id.back_button:
				dismiss(0);
				break;

			case R.id.right_button:
				if (!mIsAnyItemSelected)
				{
					showNoItemsSelectedAlert();
				}
				else
				{
					dismiss(1);
				}

				break;

			case R.id.add_more_button:
				addMoreItems();
				break;
		}
	}

	/**
	 * Only sets mIsAnyItemSelected, true when some selected entry's segment has a media item; no
	 * view is changed here.
	 */
	private void validateButtons()
	{
		mIsAnyItemSelected = false;

		for (SceneSelection scene : mWorkingSceneSelectionList)
		{
			if (scene.getSegment().getMediaItem() != null && scene.isSelected())
			{
				mIsAnyItemSelected = true;
				break;
			}
		}
	}

	private void showNoItemsSelectedAlert()
	{
		AlertPresenter.showAlert(R.string.rt_content_selector_no_items_selected_alert_title, R.string.rt_content_selector_no_items_selected_alert_message,
			R.string.dialog_button_ok, new PresentationCompletionHandler()
			{
				@Override
				public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
				{
				}
			});
	}

	/**
	 * Excludes items already in the story by global id; on OK it collects the picked items,
	 * resolving container titles that have no override, and adds them.
	 */
	private void addMoreItems()
	{
		Set<String> gpids = new HashSet<String>();

		for (SceneSelection sceneSelection : mWorkingSceneSelectionList)
		{
			gpids.add(sceneSelection.getSegment().getMediaItemGpid());
		}

		AddToRealTimesViewController addController = new AddToRealTimesViewController();
		addController.setExcludedGlobalPersistentIDs(gpids);
		addController.setScrollToDate(mStory.getDefaultScrollDate());

		addController.showModal(new PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
			{
				if (resultCode == 1)
				{
					Collection<MediaItem> selectedItems = new ArrayList<MediaItem>();
					Iterator<MediaEntity> iterator = addController.getSelection().getItems().iterator();

					while (iterator.hasNext())
					{
						MediaItem item = (MediaItem)iterator.next();

						if (item.isContainer())
						{
							MediaContainer container = (MediaContainer)(MediaEntity)item;

							if (container.getTitleOverride() == null)
							{
								container.resolveTitle();
							}
						}
						selectedItems.add(item);
					}

					addItemsToWorkingContentSelectionList(selectedItems);
				}
			}
		});
	}

	/**
	 * Applies to accounts that are neither unlimited type and is skipped during initialization;
	 * over the limit it offers a purchase whose cancel undoes the most recent selection.
	 */
	private void validateDurationForAccountTypeOnSelectionChange()
	{
		User.AccountType accountType = UIUtils.getAccountType();
		boolean isFreeAccount = (accountType != User.AccountType.UNLIMITED && accountType != User.AccountType.UNLIMITED_STORIES);

		if (!mIsInitializing && isFreeAccount)
		{
			long duration = calculateStoryDuration();

			if (duration > getDurationLimit(accountType))
			{
				Runnable onCancel = new Runnable()
				{
					@Override
					public void run()
					{
						undoLastSelection();
					}
				};

				showPremiumTriggerIfNeeded(onCancel, duration, accountType);
			}
		}
	}

	/**
	 * Same check after a trim; cancelling deselects the trimmed scene.
	 */
	private void validateDurationForAccountTypeOnSceneDurationChange(final VideoSegment scene)
	{
		User.AccountType accountType = UIUtils.getAccountType();
		boolean isFreeAccount = (accountType != User.AccountType.UNLIMITED && accountType != User.AccountType.UNLIMITED_STORIES);

		if (!mIsInitializing && isFreeAccount)
		{
			long duration = calculateStoryDuration();

			if (duration > getDurationLimit(accountType))
			{
				Runnable onCancel = new Runnable()
				{
					@Override
					public void run()
					{
						deselectScene(scene);
						reloadData();
					}
				};

				showPremiumTriggerIfNeeded(onCancel, duration, accountType);
			}
		}
	}

	/**
	 * Same check after adding items; cancelling deselects added entries from last to first until
	 * the duration fits getDurationLimitOverage, which has no extra allowance.
	 */
	private void validateDurationForAccountTypeOnAddMore(final List<SceneSelection> addedContentSelectionList)
	{
		final User.AccountType accountType = UIUtils.getAccountType();
		boolean isFreeAccount = (accountType != User.AccountType.UNLIMITED && accountType != User.AccountType.UNLIMITED_STORIES);

		if (!mIsInitializing && isFreeAccount)
		{
			long duration = calculateStoryDuration();

			if (duration > getDurationLimit(accountType))
			{
				Runnable onCancel = new Runnable()
				{
					@Override
					public void run()
					{
						long finalDuration = getDurationLimitOverage(accountType);
						int index = addedContentSelectionList.size() - 1;

						while (index >= 0)
						{
							if (calculateStoryDuration() > finalDuration)
							{
								addedContentSelectionList.get(index).setSelected(false);
								index--;
							}
							else
							{
								break;
							}
						}

						// The flag stops updateSelectionInfo from running the duration check again
						// while the grid is rebuilt.
						mIsInitializing = true;
						refreshDataStructures();
						updateSelectionInfo();
						reloadData();
						mIsInitializing = false;
					}
				};

				showPremiumTriggerIfNeeded(onCancel, duration, accountType);
			}
		}
	}

	/**
	 * True when creation times never decrease along the list; empty and single-entry lists count
	 * as sorted.
	 */
	public boolean isWorkingSceneSelectionListSorted()
	{
		SceneSelection buffer = null;

		for (SceneSelection selection : mWorkingSceneSelectionList)
		{
			if (buffer != null)
			{
				if (buffer.getSegment().getCreationTime() > selection.getSegment().getCreationTime())
				{
					return false;
				}
			}

			buffer = selection;
		}

		return true;
	}

	/**
	 * Extracts segments off the UI thread, touching only the task's own fields there, then changes
	 * the working list in onPostExecute and appends new entries as selected. It re-sorts with the
	 * theme comparator only when the list was already in creation order, so a manual order is
	 * kept.
	 */
	private void addItemsToWorkingContentSelectionList(final Collection<MediaItem> itemsToAdd)
	{
		new AsyncTask<Void, Void, Void>()
		{
			Segment leastRecent;
			List<SceneSelection> addedSceneSelectionList = new ArrayList<SceneSelection>(itemsToAdd.size());

			@Override
			protected Void doInBackground(Void... params)
			{
				Collection<Segment> scenes = extractBestSegment(itemsToAdd);

				for (Segment scene : scenes)
				{
					SceneSelection curSceneSelection = new SceneSelection(scene, true);
					addedSceneSelectionList.add(curSceneSelection);

					if (leastRecent == null)
					{
						leastRecent = scene;
					}
					else
					{
						if (scene.getCreationTime() < leastRecent.getCreationTime())
						{
							leastRecent = scene;
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				boolean isSorted = isWorkingSceneSelectionListSorted();
				mWorkingSceneSelectionList.addAll(addedSceneSelectionList);

				if (isSorted)
				{
					Collections.sort(mWorkingSceneSelectionList, Theme.sceneSelectionComparator);
				}

				validateDurationForAccountTypeOnAddMore(addedSceneSelectionList);

				// The duration check has already run just above, so the flag suppresses a second
				// one during the rebuild.
				mIsInitializing = true;
				refreshDataStructures();
				updateSelectionInfo();
				reloadData();
				mIsInitializing = false;

				scrollSceneToVisible(leastRecent);

				// Counts the picked items, not the segments extracted from them.
				showToastMessage(itemsToAdd.size());
			}

		}.execute();
	}

	/**
	 * Finds the scene's row as index / columns, so index 7 with 3 columns scrolls to row 2; a
	 * scene not found in mScenes does nothing.
	 */
	private void scrollSceneToVisible(Segment scene)
	{
		if (scene == null || mTableView == null)
		{
			return;
		}

		int offsetPosition = -1;
		int segmentIndex = 0;

		for (Segment segment : mScenes)
		{
			if (segment.equals(scene))
			{
				offsetPosition = segmentIndex / mNumberOfDisplayedColumns;
				break;
			}

			segmentIndex++;
		}

		if (offsetPosition == -1)
		{
			return;
		}

		mTableView.scrollToOffset(offsetPosition, 0);
	}

	/**
	 * Video items go through SegmentExtractor, and each photo item becomes one PhotoSegment.
	 */
	private Collection<Segment> extractBestSegment(Collection<MediaItem> mediaItems)
	{
		ArrayList<MediaItem> videos = new ArrayList<MediaItem>();
		List<MediaItem> photos = new ArrayList<MediaItem>();

		filterVideosAndPhotos(mediaItems, videos, photos);

		Collection<Segment> scenes = new ArrayList<Segment>();

		scenes.addAll(new SegmentExtractor(5000L, 5000L, -1L, ExtractionSettings.getDefault(), null).extract(videos));

		for (MediaItem photo : photos)
		{
			scenes.add(new PhotoSegment(photo));
		}

		return scenes;
	}

	/**
	 * Items whose isSelectable is true go to the video list; of the rest, items whose isPurchased
	 * is true go to the photo list, and all others are dropped.
	 */
	private void filterVideosAndPhotos(Collection<MediaItem> mediaItems, Collection<MediaItem> videos, Collection<MediaItem> photos)
	{
		for (MediaItem item : mediaItems)
		{
			if (item.isSelectable())
			{
				videos.add(item);
			}
			else if (item.isPurchased())
			{
				photos.add(item);
			}
		}
	}

	/**
	 * Moves source index i in the order list to the current position, then rebinds visible cells
	 * forward from the current cell through next rows and backward through previous rows to
	 * preview the drop; mScenes is unchanged until the drag ends. For example, [0, 1, 2, 3] with
	 * source 1 moved from position 1 to 3 becomes [0, 2, 3] after remove and [0, 2, 3, 1] after
	 * insertAfter(2, 1).
	 */
	private void updateItemsBinding()
	{
		if (mOldCurrentItemPosition == mCurrentDragInfo.itemIndex)
		{
			return;
		}
		
		// The previously hidden cell is shown because it will now hold another scene; the cell at
		// the new position is hidden at the end.
		mCurrentView.setVisibility(View.VISIBLE);
		
		int currentItemPosition = mCurrentDragInfo.itemIndex;
		int i = mSourceItemPosition;
		
		mDragSessionItemsOrder.remove(i);

		if (currentItemPosition > mOldCurrentItemPosition)
		{
			mDragSessionItemsOrder.insertAfter(currentItemPosition - 1, i);
		}
		else
		{
			mDragSessionItemsOrder.insertBefore(currentItemPosition, i);
		}

		// bind the dragged scene to the current cell, then fill the following cells

		TableRowView curRowView = mCurrentDragInfo.rowView;
		int curItemIndex = mCurrentDragInfo.itemIndex + 1;
		boolean skipCurrent = false;
		int curNumberOfCells = 0;
		VideoStorySceneCardView cellView;
				
		while (curRowView != null)
		{
			cancelImageLoading(curRowView);
			// The first row pass starts after the current column, and later rows start at column
			// 0.
			int j = skipCurrent ? 0 : mCurrentDragInfo.columnIndex + 1;
			curNumberOfCells = curRowView.getChildCount();

			if (!skipCurrent)
			{
				cellView = (VideoStorySceneCardView)curRowView.getChildAt(mCurrentDragInfo.columnIndex);
				bindCellViewToScene(cellView, mScenes.get(i));
				mCurrentView = cellView;
			}

			skipCurrent = true;

			while (j < curNumberOfCells && curItemIndex < mScenesCount)
			{
				cellView = (VideoStorySceneCardView)curRowView.getChildAt(j);
				bindCellViewToScene(cellView, mScenes.get(mDragSessionItemsOrder.getKeyAt(curItemIndex)));

				j++;
				curItemIndex++;
			}

			curRowView = curRowView.getNextRow();
			
			if (curRowView == null)
			{
				break;
			}
		}
		
		// fill the cells before the current cell

		curRowView = mCurrentDragInfo.rowView;
        // Walks display positions backward from the one before the current cell, carrying k across
        // rows to position 0.
        int j = mCurrentDragInfo.columnIndex - 1;
		int k = mCurrentDragInfo.itemIndex - 1;
				
		while (curRowView != null)
		{
			cancelImageLoading(curRowView);
			while (j >= 0 && k >= 0)
			{
				cellView = (VideoStorySceneCardView)curRowView.getChildAt(j);
				bindCellViewToScene(cellView, mScenes.get(mDragSessionItemsOrder.getKeyAt(k)));
				
				j--;
				k--;
			}

			curRowView = curRowView.getPreviousRow();
			
			if (curRowView == null)
			{
				break;
			}

			j = curRowView.getChildCount() - 1;
		}
		
		mCurrentView.setVisibility(View.INVISIBLE);
		mOldCurrentItemPosition = currentItemPosition;
	}
	
	/**
	 * The duplicate flag and analysis data are shown only for photo scenes when the analysis
	 * setting is on; the selected state comes from mSelection.
	 */
	private void bindCellViewToScene(final VideoStorySceneCardView cellView, Segment scene)
	{
		if (mShowsAnalysisData && scene.isPhoto())
		{
			cellView.setIsDuplicate(mDuplicateItems.contains(scene.getMediaItem()));
			cellView.setShowsAnalysisData(true);
		}
		else
		{
			cellView.setIsDuplicate(false);
			cellView.setShowsAnalysisData(false);
		}

		cellView.setScene(scene);
		cellView.setSelected(mSelection.contains(scene));
	}

	private void cancelImageLoading(View view)
	{
		if (view instanceof ImageCancelable)
		{
			((ImageCancelable)view).cancelImageLoading();
		}
	}

	private void reloadData()
	{
		if (mTableView != null)
		{
			mTableView.reloadData();
		}
	}

	/**
	 * Sets each working entry's flag from mSelection membership.
	 */
	private void updateWorkingContentSelectionListSelection()
	{
		for (SceneSelection sceneSelection : mWorkingSceneSelectionList)
		{
			sceneSelection.setSelected(mSelection.contains(sceneSelection.getSegment()));
		}
	}

	/**
	 * Builds a separate working list of SceneSelection objects made with the copy constructor, so
	 * selection flags change on the copies and not on the theme's list.
	 */
	public void setVideoStory(RealTimesGroup story)
	{
		mStory = story;
		mTheme = story.getOrCreateTheme();
		mScenes = new LinkedList<Segment>();
		mSelectedScenes = mTheme.getSceneSelectionList();
		mWorkingSceneSelectionList = new ArrayList<SceneSelection>();

		for (SceneSelection selection : mSelectedScenes)
		{
			mWorkingSceneSelectionList.add(new SceneSelection(selection));
		}

		refreshDataStructures();
	}

	/**
	 * Maps each segment to its index in mScenes, then swaps entries until position i holds the
	 * entry whose segment is at index i; for example, mScenes [B, A, C] and working list [A, B, C]
	 * need one swap of 1 and 0. This needs segments that are distinct as map keys.
	 */
	private void updateWorkingSceneSelectionListOrder()
	{
		int i;
		HashMap<Segment, Integer> currentCursorForScene = new HashMap<Segment, Integer>();
		int cursor = 0;

		for (Segment scene : mScenes)
		{
			currentCursorForScene.put(scene, cursor);
			cursor++;
		}
		
		for (i = 0; i < mWorkingSceneSelectionList.size(); i++)
		{
			int curCursor = currentCursorForScene.get(mWorkingSceneSelectionList.get(i).getSegment()); 
			
			while (curCursor != i)
			{
				swapWorkingContentSelectionList(curCursor, i);
				curCursor = currentCursorForScene.get(mWorkingSceneSelectionList.get(i).getSegment());
			}
		}
	}

	/**
	 * Any swap marks the order as changed for isOrderChanged.
	 */
	private void swapWorkingContentSelectionList(int index1, int index2)
	{
		SceneSelection buffer = null;

		buffer = mWorkingSceneSelectionList.get(index1);
		mWorkingSceneSelectionList.set(index1, mWorkingSceneSelectionList.get(index2));
		mWorkingSceneSelectionList.set(index2, buffer);
		mIsOrderChanged = true;
	}

	/**
	 * Replaces the media item on every available entry with the same global id, duplicated scenes
	 * included.
	 */
	protected void assignDownloadedItemToSceneSelection(MediaItem downloadedItem)
	{
		if (downloadedItem == null)
		{
			return;
		}

		for (SceneSelection sceneSelection : mWorkingSceneSelectionList)
		{
			if (sceneSelection.isSegmentAvailable())
			{
				MediaEntity item = sceneSelection.getSegment().getMediaItem();

				if (downloadedItem.getGlobalPersistentId().equals(item.getGlobalPersistentId()))
				{
					sceneSelection.getSegment().setMediaItem(downloadedItem);
				}
			}
		}
	}

	/**
	 * Pops the newest selection and deselects it; an empty history does nothing.
	 */
	protected void undoLastSelection()
	{
		Segment scene = mLastSelectedScenes.pollFirst();

		if (scene != null)
		{
			deselectScene(scene);
			reloadData();
		}
	}

	/**
	 * A premium account or premium story uses Theme.getMaxDuration, otherwise the story length
	 * limit; either one gets the 4000 ms extra.
	 */
	private long getDurationLimit(User.AccountType accountType)
	{
		return ((accountType == User.AccountType.PREMIUM || mStory.isPremium()) ? Theme.getMaxDuration() : Theme.getStoryLengthLimit()) + sDurationLimitExcess;
	}

	/**
	 * Same premium test without the extra, and the non-premium case uses getStoryDurationLimit.
	 */
	private long getDurationLimitOverage(User.AccountType accountType)
	{
		return (accountType == User.AccountType.PREMIUM || mStory.isPremium()) ? Theme.getMaxDuration() : Theme.getStoryDurationLimit();
	}

	/**
	 * The handler receives button code 1 for OK and 0 for cancel.
	 */
	private void showSelectStoryDurationDialog(final String title, final String message, final List<AlertPresenter.DurationChoice> choices,
		final boolean hideDisabledChoices, final PresentationCompletionHandler handler)

	{
		// post the dialog presentation through the application
		App.getInstance().postOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertPresenter alertPresenter = new AlertPresenter();

				alertPresenter.setTitle(title);
				alertPresenter.addButton(R.string.ok, 1);
				alertPresenter.addButton(R.string.dialog_button_cancel, 0);
				alertPresenter.setMessage(message);
				alertPresenter.setChoices(choices);
				alertPresenter.setExclusive(hideDisabledChoices);
				alertPresenter.showModal(handler);
			}
		});
	}

	/**
	 * English locale only; the counter starts at 1 and is tested before it increments, so scenes 1
	 * to 6 are examined and the seventh stops the loop.
	 */
	private boolean canShowTapPencilTip()
	{
		if (!IMPUtil.isEnglishLocale())
		{
			return false;
		}

		int count = 1;

		for (Segment scene : mScenes)
		{
			if ((count++) > TAP_PENCIL_SCENE_COUNT_THRESHOLD)
			{
				break;
			}

			if (scene.isVideo())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * The first visit shows only the first-time tip; the pencil tip can appear on a later visit,
	 * once.
	 */
	private void showTip()
	{
		if (!AppSettings.getBoolean(sFirstTimeEntryPref, false))
		{
			AppSettings.setBoolean(sFirstTimeEntryPref, true);
			ToastUtils.show(getActivity(), R.string.rt_content_selector_first_time_tip);
		}
		else if (!AppSettings.getBoolean(sTapPencilTipPref, false) && canShowTapPencilTip())
		{
			AppSettings.setBoolean(sTapPencilTipPref, true);
			ToastUtils.show(getActivity(), R.string.rt_content_selector_tap_pencil_tip);
		}
	}

	/**
	 * A count of zero shows no toast.
	 */
	private void showToastMessage(int count)
	{
		String message = null;

		if (count == 1)
		{
			message = getResources().getString(R.string.one_item_added);
		}
		else if (count > 1)
		{
			message = getResources().getString(R.string.n_item_added, count);
		}

		if (message != null)
		{
			ToastUtils.show(getActivity(), message);
		}
	}

	/**
	 * Continues only for FREE over the limit, PREMIUM with UIUtils.isFreeAccount over the limit,
	 * or UNKNOWN, and stops when the story is premium and within the limit. Result 2 runs
	 * onCancel; any other result is stored, and 0 marks the story premium.
	 */
	private void showPremiumTriggerIfNeeded(final Runnable onCancel, final long duration, final User.AccountType accountType)
	{
		if (accountType == User.AccountType.UNLIMITED || accountType == User.AccountType.UNLIMITED_STORIES)
		{
			return;
		}

		if (accountType == User.AccountType.FREE && duration > getDurationLimit(accountType))
		{

		}
		else if (accountType == User.AccountType.PREMIUM && UIUtils.isFreeAccount() && duration > getDurationLimit(accountType))
		{

		}
		else if (accountType == User.AccountType.UNKNOWN)
		{

		}
		else
		{
			return;
		}

		if (mStory.isPremium() && duration <= getDurationLimit(accountType))
		{
			return;
		}

		// Plan 3 when the duration exceeds Theme.getMaxDuration, otherwise plan 2.
		int defaultPlan = (duration > Theme.getMaxDuration()) ? 3 : 2;

		new PurchaseFlow(defaultPlan, new PurchaseViewController.PurchaseFinishListener()
		{
			@Override
			public void purchaseViewDidFinish(int resultCode)
			{
				if (resultCode == 2)
				{
					if (onCancel != null)
					{
						onCancel.run();
					}
				}
				else
				{
					mPurchaseResult = resultCode;

					if (mPurchaseResult == 0)
					{
						mStory.setPremiumFlag(true);
					}
				}
			}
		}).start();
	}

	public RealTimesRemixController getRealTimesRemixControllerInstance()
	{
		return mRealTimesRemixControllerInstance;
	}

	public Integer getPurchaseResult()
	{
		return mPurchaseResult;
	}

	public Map<String, MediaItem> getDownloadedItemsByGpid()
	{
		return mDownloadedItemsByGpid;
	}

	/**
	 * True when either the content comparison or a drag reorder found a change.
	 */
	public boolean isSelectionChanged()
	{
		return (mIsSelectionChanged || mIsOrderChanged);
	}

	public List<SceneSelection> getWorkingContentSelectionList()
	{
		return mWorkingSceneSelectionList;
	}

	public int getTrimCount()
	{
		return mTrimCount;
	}

	public int getDuplicateSceneCount()
	{
		return mDuplicateSceneCount;
	}

	public int getAddPhotoCount()
	{
		return mAddPhotoCounter;
	}

	public int getAddVideoCount()
	{
		return mAddVideoCounter;
	}

	public int getRemovePhotoCount()
	{
		return mRemovePhotoCounter;
	}

	public int getRemoveVideoCount()
	{
		return mRemoveVideoCounter;
	}

	public boolean isOrderChanged()
	{
		return mIsOrderChanged;
	}
}
