package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out child 0 as a hero spanning numberOfHeroColumns by numberOfHeroRows cells at the top
 * left. The children after it fill the remaining columns beside the hero, row by row.
 */
public class CellGridLayout extends ViewGroup {
	// {{ constructors
	public CellGridLayout(Context context) {
		super(context);
		initDefaults(context);
	}

	// }}

	private void initDefaults(Context context) {
		cellAspectRatio = 1.0f;
		numberOfColumns = 3;
		numberOfHeroColumns = 2;
		numberOfHeroRows = 2;
		
		// The layout is focusable, but its children are offered focus before the layout itself.
		setFocusable( true );
		setDescendantFocusability( ViewGroup.FOCUS_AFTER_DESCENDANTS );
	}

	/**
	 * @return A layout params set to fill parent.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
	    return new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}
	
	/**
	 * @return The cell aspect ratio (cell height relative to cell width).
	 */
	public float getCellAspectRatio() {
		return cellAspectRatio;
	}

	/**
	 * @return The column spacing, this padding is <em>between</em> columns.
	 */
	public int getColumnSpacing() {
		return columnSpacing;
	}

	/**
	 * @return The number of columns.
	 */
	public int getNumberOfColumns() {
		return numberOfColumns;
	}

	/**
	 * @return The number of columns to override for the hero.
	 */
	public int getNumberOfHeroColumns() {
		return numberOfHeroColumns;
	}

	/**
	 * @return The number of rows to override for the hero.
	 */
	public int getNumberOfHeroRows() {
		return numberOfHeroRows;
	}

	/**
	 * @return The row spacing, this padding is <em>between</em> rows.
	 */
	public int getRowSpacing() {
		return rowSpacing;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int yOffset = getPaddingTop();
		int heroWidth = 0;
		int cellHeight = 0;
		
		// Cells per row beside the hero. With the defaults of 3 and 2 this is 1.
		int n = numberOfColumns - numberOfHeroColumns;

		// position hero
		int xOffset = getPaddingLeft();
		int childIndex = 0;

		// Only the hero and the next numberOfHeroRows * n children get positioned here. Any later
		// children keep whatever bounds they already had.
		if (getChildCount() != 0) {
			// Child sizes come from onMeasure, so a measure pass must run before layout.
			View child = getChildAt(childIndex ++);
			heroWidth = child.getMeasuredWidth();
			int heroHeight = child.getMeasuredHeight();

			child.layout(xOffset, yOffset, xOffset + heroWidth, yOffset + heroHeight);

			// position remaining children
			for (int row = 0; row < numberOfHeroRows; row ++) {
				// Each row restarts one column spacing to the right of the hero.
				xOffset = getPaddingLeft() + heroWidth;
				xOffset += columnSpacing;

				for (int column = 0; column < n && childIndex < getChildCount(); column ++) {
					child = getChildAt(childIndex ++);
					int childWidth = child.getMeasuredWidth();
					cellHeight = child.getMeasuredHeight();

					child.layout(xOffset, yOffset, xOffset + childWidth, yOffset + cellHeight);
					xOffset += childWidth;
					xOffset += columnSpacing;
				}
				
				// Rows advance by the height of the last child placed in the row, plus rowSpacing.
				yOffset += cellHeight;
				yOffset += rowSpacing;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// measure cell size
		if (widthMode == MeasureSpec.EXACTLY) {
			widthSize = MeasureSpec.getSize(widthMeasureSpec);
		} else {
			// Without an exact width, the width falls back to the widest child's measured width.
			widthSize = 0;
			
			for (int i = 0, n = getChildCount(); i < n; i ++) {
				View child = getChildAt(i);

				child.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), widthMode),
							  MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				widthSize = Math.max(widthSize, child.getMeasuredWidth());
			}
		}

		int cellWidth = 0;
		int cellHeight = 0;
		
		if (getChildCount() > 0) {
			// Example: width 300, no padding, 3 columns and spacing 10 give (300 - 20) / 3 = 93 by
			// integer division. An aspect ratio of 1.0 then gives a cellHeight of 93.
			int totalColumnSpacing = columnSpacing * (numberOfColumns - 1);
			cellWidth = widthSize - (getPaddingLeft() + getPaddingRight() + totalColumnSpacing);
			
			cellWidth /= numberOfColumns;
			cellWidth = Math.max(cellWidth, 0);
			cellHeight = (int) Math.ceil(cellWidth * cellAspectRatio);
		}

		// compute hero width and height
		int heroWidth = 0;
		int heroHeight = 0;

		if (getChildCount() > 0) {
			// Spacing counts only between hero columns, so 2 columns of 93 with spacing 10 give
			// 196. Hero height follows the same rule using rows and rowSpacing.
			int numberOfHeroColumnSpacingColumns = Math.max(numberOfHeroColumns - 1, 0);
			heroWidth = numberOfHeroColumns * cellWidth + columnSpacing * numberOfHeroColumnSpacingColumns;

			int numberOfRowSpacingRows = Math.max(numberOfHeroRows - 1, 0);
			heroHeight = numberOfHeroRows * cellHeight + rowSpacing * numberOfRowSpacingRows;
		}

		// measure hero
		if (getChildCount() > 0) {
			// The hero is measured exactly to its span, and every other child gets exactly one
			// cell.
			View child = getChildAt(0);
			child.measure(MeasureSpec.makeMeasureSpec(heroWidth, MeasureSpec.EXACTLY),
						  MeasureSpec.makeMeasureSpec(heroHeight, MeasureSpec.EXACTLY));

			// measure remaining children
			for (int i = 1; i < getChildCount(); i ++) {
				child = getChildAt(i);
				child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
							  MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
			}
		}

		// compute desired width
		int desiredWidth = 0;
		desiredWidth += getPaddingLeft();

		if (getChildCount() > 0) {
			// Same example: 196 + 10 + 93 = 299, one pixel short of 300 because the cell width was
			// rounded down.
			int n = numberOfColumns - numberOfHeroColumns;

			desiredWidth += heroWidth;
			desiredWidth += columnSpacing * n;
			desiredWidth += cellWidth * n;
		}
		
		desiredWidth += getPaddingRight();

		// compute desired height
		int desiredHeight = 0;
		
		if (heightMode == MeasureSpec.EXACTLY) {
			desiredHeight = heightSize;
		} else {
			// Without an exact height, the height is the hero height plus vertical padding.
			desiredHeight += getPaddingTop() + heroHeight + getPaddingBottom();

			if (heightMode == MeasureSpec.AT_MOST) {
				desiredHeight = Math.min(desiredHeight, heightSize);
			}
		}
		
		// clamp desired dimensions to specified widths and heights
		int actualWidth = desiredWidth;

		if (widthMode != MeasureSpec.EXACTLY) {
			if (widthMode == MeasureSpec.AT_MOST) {
				actualWidth = Math.min(actualWidth, widthSize);
			}
		} else {
			actualWidth = widthSize;
		}

		setMeasuredDimension(actualWidth, desiredHeight);
	}

	/**
	 * @param aspectRatio
	 *            The new cell aspect ratio.
	 */
	public void setCellAspectRatio(float aspectRatio) {
		// Changes of 0.1 or less are ignored. For example, going from 1.0 to 1.05 keeps 1.0 and
		// requests no layout.
		if (Math.abs(aspectRatio - cellAspectRatio) > 0.1) {
			cellAspectRatio = aspectRatio;
			requestLayout();
		}
	}

	/**
	 * @param columnSpacing
	 *            The new column spacing.
	 */
	public void setColumnSpacing(int columnSpacing) {
		if (columnSpacing != this.columnSpacing) {
			// As in the other setters, the comparison runs before clamping. A negative value
			// therefore still requests a layout and stores 0.
			this.columnSpacing = Math.max(columnSpacing, 0);
			requestLayout();
		}
	}

	/**
	 * @param numberOfColumns
	 *            The new number of columns.
	 */
	public void setNumberOfColumns(int numberOfColumns) {
		if (numberOfColumns != this.numberOfColumns) {
			this.numberOfColumns = Math.max(numberOfColumns, 0);
			requestLayout();
		}
	}

	/**
	 * @param numberOfHeroColumns
	 *            The new number of columns to override for the hero.
	 */
	public void setNumberOfHeroColumns(int numberOfHeroColumns) {
		if (numberOfHeroColumns != this.numberOfHeroColumns) {
			this.numberOfHeroColumns = Math.max(numberOfHeroColumns, 0);
			requestLayout();
		}
	}

	/**
	 * @param numberOfHeroRows
	 *            The new number of rows to override for the hero.
	 */
	public void setNumberOfHeroRows(int numberOfHeroRows) {
		if (numberOfHeroRows != this.numberOfHeroRows) {
			this.numberOfHeroRows = Math.max(numberOfHeroRows, 0);
			requestLayout();
		}
	}

	/**
	 * @param rowSpacing
	 *            The new row spacing.
	 */
	public void setRowSpacing(int rowSpacing) {
		if (rowSpacing != this.rowSpacing) {
			this.rowSpacing = Math.max(rowSpacing, 0);
			requestLayout();
		}
	}

	private float cellAspectRatio;
	private int columnSpacing;
	private int numberOfColumns;
	private int numberOfHeroColumns;
	private int numberOfHeroRows;
	private int rowSpacing;
}
