/*
 * Draws a two-line cell straight onto the canvas, with no child views, in one of two layouts
 * chosen by style: style 0 is the list cell and every other value is the hero cell. The
 * constructor runs initWithStyle, which fills static bitmaps and pixel sizes on first use and then
 * builds paints for this instance; every later pass reads them. onMeasure and onDraw each dispatch
 * on style to a matching pair, measureStandard/drawStandard or measureHero/drawHero, and measuring
 * also records actionAreaWidth. Setters that change text or icons request a layout, while those
 * that only change appearance just redraw.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.altarel.RealPlayerCloud.R;

/**
 *  View used for displaying two line cells.
 *  
 */
public class TwoLineCellView extends View
{
	// {{ Constructors
	public TwoLineCellView(final Context context, int style)
	{
		super(context);		
		// initWithStyle must run before any measure or draw, because it creates the paints and,
		// for the first instance, loads the static bitmaps and sizes those passes read.
		initWithStyle(context, style);		
	}
	// }}
	
	// {{ Implementation: View
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// There are no children to place, so a layout pass only schedules a redraw; onDraw then
		// re-ellipsizes the text against the new bounds.
		invalidate();
	}
	
	/**
	 * Only style 0 measures as a list cell; every other value, including the appearance codes
	 * passed to setAppearance, measures as a hero cell.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if( style == STYLE_LIST_CELL ) {
			measureStandard(widthMeasureSpec, heightMeasureSpec);
		}
		else {
			measureHero(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * Hands the draw routine the content box inside the padding. For example, a 300 px wide view
	 * with 16 px left and 8 px right padding gives left 16 and width 276.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int left, top;
		int rightPadding, bottomPadding;
		int width, height;
		// left/top/bottom/right padding
		left = this.getPaddingLeft();
		top = this.getPaddingTop();
		rightPadding = this.getPaddingRight();
		bottomPadding = this.getPaddingBottom();
		// the width/height excluding padding bounds
		width = Math.max( getWidth() - left - rightPadding, 0);		
		height = Math.max( getHeight() - top - bottomPadding, 0);		
		
		// Uses the same style test as onMeasure, so a cell is always drawn with the layout it was
		// measured for.
		if( style == STYLE_LIST_CELL ) {
			drawStandard( canvas, left, top, width, height );
		}
		else {
			drawHero( canvas, left, top, width, height );			
		}
	}
	// }}

	// {{ Public interface
	/**
	 * @param bounds
	 *            Receives the computed bounds.
	 */
	public void computeActionBounds( Rect bounds) {
		// Fills bounds with a strip along the bottom of the whole view, not the padded box. Its
		// height is the larger info or subtitle text size, truncated, plus actionAreaExtra, and it
		// is inset by horizontalInset at each side and bottomInset at the bottom. For example, a
		// 200x100 view with text sizes 14 and 12, insets 6 and extra 7 gives bottom 94, top 73,
		// left 6 and right 194. Before layout the width and height are 0.
		float textHeight;
		int actionAreaHeight;

		textHeight = Math.max( infoPaint.getTextSize(), subtitlePaint.getTextSize());
		actionAreaHeight = (int) textHeight + actionAreaExtra;

		bounds.bottom = getHeight() - bottomInset;
		bounds.top = bounds.bottom - actionAreaHeight;
		bounds.left = horizontalInset;
		bounds.right = getWidth() - horizontalInset;
	}
	
	public boolean isGroup() {
		return group;
	}

	/**
	 * Holds the value from the last measure pass: 0 for list cells, twice the wider action bitmap
	 * for hero cells, and 0 before any measure.
	 */
	public int getActionAreaWidth() {
		return actionAreaWidth;
	}
	
	public String getInfoText() {
		return infoText;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public String getTitle() {
		return title;
	}	
		
	/**
	 * Sets the action icon in its highlighted state.
	 * Only hero cells (any style other than STYLE_LIST_CELL) are redrawn.
	 * @param activated - if TRUE the highlighted action icon is drawn, if FALSE reverted to normal
	 */
	public void setActionIconHighlighted( boolean activated ) {

		// Only drawHero reads the highlight flag, so list cells just store it without a redraw.
		if( activated != actionIconHighlighted) {
			actionIconHighlighted = activated;
			// no need for layout change, but need to refresh the UI state
			if( style != STYLE_LIST_CELL ) {
				invalidate();		
			}
		}
	}

	/**
	 * Whether or not to draw the bottom row of text and icons.
	 * @param hidden TRUE if the subtitle, info, and location icons are to be hidden.
	 */
	public void setBottomRowHidden( boolean hidden) {
		// Only redraws, because neither measure routine reads bottomRowHidden; the measured height
		// still includes the bottom row.
		if( hidden != bottomRowHidden) {
			bottomRowHidden = hidden;
			invalidate();
		}
	}
	
	/**
	 * @param bitmap
	 *            Optional bitmap drawn next to the info text.
	 */
	public void setInfoLocationIcon( Bitmap bitmap) {
		// Compares by reference, so passing the same bitmap again does nothing. Only the hero
		// routines read this icon, but a layout is requested in every style.
		if( bitmap != infoLocationIcon) {
			infoLocationIcon = bitmap;
			requestLayout();
		}
	}
	
	public void setInfoText( String text ) {
		// Compares by reference, so an equal but distinct string still triggers a relayout. Null
		// is stored as an empty string so that measuring and drawing can call length() directly.
		if( text != infoText ) {
			infoText = text != null ? text : "";
			requestLayout();
		}
	}		
	
	/**
	 * Display as group
	 * @param group - true if displayed as group
	 */
	public void setIsGroup( boolean group ) {
		// Because group starts false and this runs only on a change, the non-group branch applies
		// only when leaving group mode; until the first call, colors come from initWithStyle. List
		// cells swap both the background drawable and the title color, while hero cells change
		// only the subtitle color.
		if( group != this.group ) {
			this.group = group;
			// style 
			if( group ) {
				if( this.style == STYLE_LIST_CELL ) {
					// white background
					setBackgroundDrawable( ThumbnailOverlays.createWhiteBackground() );
					titlePaint.setColor( 0xFF555555 /* #555555 */ );
				}
				subtitlePaint.setColor( 0xFF00A1FF /* #00a1ff  */);
			}
			else {
				if( this.style == STYLE_LIST_CELL ) {
					// black background
					setBackgroundDrawable( ThumbnailOverlays.createBlackOverlay() );
					titlePaint.setColor( Color.WHITE );
					subtitlePaint.setColor( 0xFF8C8C8C /* #8c8c8c  */);
				}
				else {
					subtitlePaint.setColor( 0xff929292 /* #929292 */);
				}
			}
			
			invalidate();
		}
	}	
	
	/**
	 * Read by both styles. When it is null, list cells use the overlay height for the bottom-row
	 * height, and hero cells treat the icon as zero size.
	 */
	public void setLocationIcon( Bitmap bitmap) {
		if( bitmap != locationIcon) {
			locationIcon = bitmap;
			requestLayout();			
		}
	}

	/**
	 * Whether or not to display the action icon.
	 * @param shows true to show the action icon
	 */
	public void setShowsActionIcon( boolean shows) {
		// Only redraws: measureHero reserves the action bitmap's size whatever this flag says. In
		// compact mode no action icon or arrow is drawn even when the flag is true.
		if( shows != showsActionIcon) {
			showsActionIcon = shows;
			invalidate();
		}
	}	
	
	/**
	 * Follows the same reference-compare and null-to-empty rules as setInfoText.
	 */
	public void setSubtitle( String text ) {
		if( text != subtitle ) {
			subtitle = text != null ? text : "";
			requestLayout();
		}
	}	

	/**
	 * Follows the same reference-compare and null-to-empty rules as setInfoText, and the title is
	 * measured in both styles.
	 */
	public void setTitle( String text ) {
		if( text != title ) {
			title = text != null ? text : "";
			requestLayout();
		}
	}

	/**
	 * Use this value to move the title up or down vertically.
	 *
	 * @param y The amount to move the title vertically
	 */
	public void setTitleOffsetY( int y) {
		// Only drawHero adds this to the title baseline, so positive values move the title down;
		// neither measure routine reads it.
		if( titleOffsetY != y) {
			titleOffsetY = y;
			invalidate();
		}
	}	
	
	// }}	
	
	// {{ Protected/private methods
	private void measureStandard(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Sizes a list cell from its content along each axis whose spec is not EXACTLY. The width
		// is the wider of the title row and the bottom row, and the height stacks the title line
		// above the bottom row.
		int widthMode, heightMode, measuredWidth, measuredHeight;
		int maxWidth, maxHeight;
		
		widthMode = MeasureSpec.getMode(widthMeasureSpec);
		heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// The title row is the title plus the overlay arrow, except in compact mode. The bottom
		// row always adds infoTextGap, subtitleIconGap and the icon's right inset, even when the
		// texts or the icon are absent.
		if( widthMode != MeasureSpec.EXACTLY) {
			float contentLeftWidth = 0.0f;
			float contentRightWidth = 0.0f;
			boolean hasTitle = title.length() > 0;
			boolean hasInfoText = infoText.length() > 0;
			boolean hasSubtitle = subtitle.length() > 0;
			float infoTextWidth = 0.0f;
			float locationIconWidth = 0.0f;
			float subtitleWidth = 0.0f;
			float titleWidth = 0.0f;
			
			if( hasTitle ) {
				titleWidth = titlePaint.measureText(title);
			}
			if( hasInfoText ) {
				infoTextWidth = infoPaint.measureText(infoText);
			}
			if( hasSubtitle ) {
				subtitleWidth = subtitlePaint.measureText(subtitle);
			}
			if( locationIcon != null ) {
				locationIconWidth = locationIcon.getWidth();
			}
	
			contentLeftWidth += titleWidth;
			if( ! compact ) {
				contentLeftWidth += overlayArrow.getWidth();
			}
			
			// For example, title 120 plus arrow 24 gives 144, while info 40 + 6 + subtitle 80 + 6
			// + icon 16 + 2 gives 150. With 10 px padding on each side the width is 170.
			contentRightWidth += infoTextWidth + infoTextGap + subtitleWidth;
			contentRightWidth += subtitleIconGap + locationIconWidth + locationIconRightInset;			
			
			// default width is computed from available text width + left padding
			maxWidth = (int) (getPaddingLeft() + 0 + Math.max(contentLeftWidth, contentRightWidth));
			// add padding on the right
			maxWidth = maxWidth + getPaddingRight();
			// at least minimum width
			maxWidth = Math.max( maxWidth, getSuggestedMinimumWidth());				
			// AT_MOST caps the content width at the offered size; UNSPECIFIED takes the content
			// width as it is.
			if( widthMode == MeasureSpec.AT_MOST) {
				measuredWidth = Math.min(maxWidth, measuredWidth);
			}
			else {
				measuredWidth = maxWidth;
			}
		}
		
		// The bottom row is as tall as the larger of its text line (text size plus
		// textBaselineOffset, counting the info line only when info text exists) and the icon plus
		// its bottom inset. Without an icon, the overlay height takes the icon's place.
		if( heightMode != MeasureSpec.EXACTLY) {
			float boxIconHeight;
			
			if( this.infoText.length() > 0 ) {
				maxHeight = (int) (infoPaint.getTextSize() + textBaselineOffset);
				maxHeight += 0;
			}
			else {
				maxHeight = 0;
			}
			
			maxHeight = Math.max( maxHeight, (int)(subtitlePaint.getTextSize() + textBaselineOffset) );
			
			// Height of the location icon, or the overlay height
			// if there is no location icon.
			if( locationIcon != null ) {
				boxIconHeight = locationIcon.getHeight();
			}
			else {
				boxIconHeight = ThumbnailOverlays.getOverlayHeight(style);
			}
			
			maxHeight = (int)Math.ceil( maxHeight );
			maxHeight = Math.max( maxHeight, (int)(boxIconHeight + locationIconBottomInset) );
				
			// add padding for title
			maxHeight += (int)Math.ceil( titlePaint.getTextSize() + titleTopInset);
			// For example, subtitle 12 + 8 gives 20, which beats icon 16 + 2; adding title 16 + 2,
			// a gap of 4 and 8 px padding top and bottom makes 58.
			maxHeight += titleSubtitleGap;       		
			// add padding
			maxHeight += getPaddingTop() + 0;
			maxHeight += getPaddingBottom();
	
			// at least minimum height
			maxHeight = Math.max( maxHeight,  getSuggestedMinimumHeight() );
			
			if( heightMode == MeasureSpec.AT_MOST) {
				measuredHeight = Math.min( maxHeight, measuredHeight );
			}
			else {
				measuredHeight = maxHeight;
			}
		}
	
		// List cells reserve no action area, so every measure resets the value that
		// getActionAreaWidth reports.
		actionAreaWidth = 0;
		setMeasuredDimension( measuredWidth, measuredHeight );
	}
	
	
	/**
	 * Initializes paints, padding and the shared resources for the given style.
	 */
	private void initWithStyle(final Context context, int style)
	{
		// Sets style, turns the action icon on and sets compact from the device-type check. It
		// then loads the statics once, applies padding for the style and builds new paints for
		// this instance.
		final Resources resources = context.getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		
		this.style = style;
		showsActionIcon = true;
		compact = DeviceType.getInstance().isTv();
        // overlayArrow marks whether the statics are loaded, since it is the first one
        // loadResources assigns. Later instances skip decoding and keep the Resources and metrics
        // of the first instance.
        if( overlayArrow == null ) {
        	loadResources(resources, metrics);
        }
	
		if( this.style == STYLE_LIST_CELL ) {
			// List cells use a separate left padding and the shared padding on the other three
			// sides; all other styles use expandedPadding on every side. The padding is fixed here
			// from the construction style, and setAppearance leaves it unchanged.
			this.setPadding(paddingLeft, padding, padding, padding);
		}
		else {
			this.setPadding(expandedPadding, expandedPadding, expandedPadding, expandedPadding);
		}

		// Creates one dithered bitmap paint per instance, using source-over blending, for every
		// bitmap drawn in either style.
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		
		// The title, subtitle and info paints take their color and pixel size from the style: list
		// cells draw white text, and other styles draw the title and info in black.
		titlePaint = new TextPaint( Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		if( this.style == STYLE_LIST_CELL ) {			
			titlePaint.setColor(Color.WHITE);
			titlePaint.setTextSize( resources.getDimensionPixelSize(R.dimen.mv_s_title_spec) );
		}
		else {
			titlePaint.setColor( 0xff000000 /* #000000 */ );
			titlePaint.setTextSize( resources.getDimensionPixelSize(R.dimen.mv_e_title_spec) );
		}
		
		subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		if( this.style == STYLE_LIST_CELL ) {
			subtitlePaint.setColor(Color.WHITE);
			// setAlpha must come after setColor, because setColor replaces the alpha along with
			// the color.
			subtitlePaint.setAlpha(140);
			subtitlePaint.setTextSize( resources.getDimensionPixelSize(R.dimen.mv_s_subtitle_spec) );
		}
		else {
			subtitlePaint.setColor( 0xff929292 /* #929292 */);
			subtitlePaint.setTextSize( resources.getDimensionPixelSize(R.dimen.mv_e_subtitle_spec) );
		}
		
		infoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		if( this.style == STYLE_LIST_CELL ) {
			infoPaint.setColor(Color.WHITE);	
			infoPaint.setTextSize( resources.getDimensionPixelSize(R.dimen.mv_s_info_spec) );
		}
		else {
			infoPaint.setColor( 0xff000000 /* #000000 */ );
			infoPaint.setTextSize( resources.getDimensionPixelSize(R.dimen.mv_e_info_spec) );
		}
		
		
		// The strings start empty rather than null, so even the first measure can call length().
		title = "";
		subtitle = "";
		infoText = "";
	}
	
	private void loadResources(Resources resources, DisplayMetrics metrics) {
		// Decodes the three shared bitmaps and turns fixed dip values into pixels with the display
		// metrics. The int cast truncates, so 6 dip at density 1.5 gives 9 px, and 7 dip at 1.33
		// gives 9 px from 9.31.
		overlayArrow = BitmapFactory.decodeResource(resources, R.drawable.icon_overlay_arrow);
		actionNormalBitmap = BitmapFactory.decodeResource(resources, R.drawable.icn_list_view_action_normal);
		actionHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.icn_list_view_action_highlight);
		
		padding = resources.getDimensionPixelSize(R.dimen.mv_s_padding);
		paddingLeft = resources.getDimensionPixelSize(R.dimen.mv_s_padding_left);
		subtitleIconGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
		
		titleSubtitleGap = resources.getDimensionPixelSize(R.dimen.mv_s_title_subtitle_gap);
		infoTextGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);		
		titleTopInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
		textBaselineOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);		
		locationIconRightInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);		
		locationIconBottomInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);	
		
		horizontalInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
		bottomInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
		actionAreaExtra = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, metrics);				
		
		expandedPadding = resources.getDimensionPixelSize(R.dimen.mv_e_padding);					
		actionIconGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
		locationSubtitleGap = resources.getDimensionPixelSize(R.dimen.mv_e_loc_icon_subtitle_gap);	
		groupSubtitleGap = resources.getDimensionPixelSize(R.dimen.mv_e_loc_icon_group_subtitle_gap);
		infoIconGap = resources.getDimensionPixelSize(R.dimen.mv_e_loc_icon_infotext_gap);
		
		subtitleInfoGap = resources.getDimensionPixelSize(R.dimen.mv_e_subtitle_info_gap);
		bottomPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
	}
	
	/**
	 * Standard style list cell
	 */
	private void drawStandard( Canvas canvas, int left, int top, int width, int height ) 
	{
		// Draws the title line at the top and, unless the bottom row is hidden, the info text,
		// subtitle and location icon along the bottom.
		boolean hasInfoText = infoText.length() > 0;
		boolean hasSubtitle = subtitle.length() > 0;
		float maxTitleWidth;
		CharSequence text;
		float titleBaseline;
	
		// The arrow's width is taken from the title's space whenever the cell is not compact, even
		// when showsActionIcon is false.
		maxTitleWidth = Math.max( width - ( compact ? 0 : overlayArrow.getWidth() ), 0 );
		text = TextUtils.ellipsize( title, titlePaint, maxTitleWidth,TextUtils.TruncateAt.END );
		// The baseline sits one text size below top plus titleTopInset, using the info size when
		// info text exists and is larger. For example, top 8, inset 2, title 16 and info 18 give a
		// baseline of 28.
		titleBaseline = top + titleTopInset + Math.max( titlePaint.getTextSize(), hasInfoText ? infoPaint.getTextSize() : 0);		
		canvas.drawText(text, 0, text.length(), left, titleBaseline, titlePaint);
		
		if( showsActionIcon && !compact ) {
			canvas.drawBitmap(overlayArrow, left + width - overlayArrow.getWidth(), top, bitmapPaint );

		}
	
		// Returning here skips the whole bottom row but keeps the title and arrow already drawn.
		if( bottomRowHidden ) {
			return;
		}
		
		float subtitleOffsetX = 0.0f;
		
		// draw the info text
		if( hasInfoText  ) {
			// Info text and subtitle share one baseline, textBaselineOffset above the content
			// bottom; the subtitle starts after the measured info text plus infoTextGap.
			canvas.drawText( infoText, left, top + height - textBaselineOffset, infoPaint );
			subtitleOffsetX = infoPaint.measureText( infoText) + infoTextGap;
		}		
		
		int locationIconWidth;
		int locationIconHeight;
		
		if( locationIcon != null ) {
			locationIconWidth = locationIcon.getWidth();
			locationIconHeight = locationIcon.getHeight();
		}
		else {
			// no location icon: use the overlay height
			locationIconWidth = 0;
			locationIconHeight = ThumbnailOverlays.getOverlayHeight( style );			
		}
		
		// draw the subtitle text
		if( hasSubtitle ) {
			float maxWidth;
			
			// The subtitle gets the content width minus the info text, the icon and its gap and
			// inset, floored at 0. For example, 276 − 46 (info 40 + gap 6) − 16 − 8 leaves 206.
			maxWidth = Math.max(
					width - locationIconWidth - subtitleOffsetX
						- ( locationIcon != null ? subtitleIconGap + locationIconRightInset : 0 ),
					0 );
			text = TextUtils.ellipsize( subtitle, subtitlePaint, maxWidth, 
					TextUtils.TruncateAt.END );
			
			canvas.drawText( text, 0, text.length(), left + subtitleOffsetX, 
					top + height - textBaselineOffset, 
					subtitlePaint );		
		}
		
		if( locationIcon != null ) {
			// Puts the icon in the bottom-right corner, pulled in by its right and bottom insets.
			canvas.drawBitmap( locationIcon, 
					left + width - locationIconRightInset - locationIconWidth, 
					top + height - locationIconBottomInset - locationIconHeight, bitmapPaint);		
		}	
	}
		
	/**
	 * Draws the hero style cell.
	 */
	private void drawHero( Canvas canvas, int left, int top, int width, int height )
	{
		// Builds a hero cell with the action icon at the top right and the title beside it. From
		// the bottom up come an info row and a subtitle row, each pairing a centered icon with its
		// text.
		CharSequence text;
		int textLength;
		
		Rect bounds = new Rect();
		float locationIconHeight;
		float locationIconWidth;
		float maxWidth;

		float infoBoxHeight;
		float infoBoxIconWidth;
		float infoBoxIconHeight;
		
		float boxIconBaseline;
		float boxIconWidth;
		// distance of the subtitle row from the bottom row
		float subtitleRowOffset;
		float subtitleTextHeight;
		float infoTextHeight;
		
		boolean hasSubtitle;
		boolean hasInfoText;
		float baseline;
		int rightInsetWidth;
		
		// location and info icons
		if( infoLocationIcon != null ) {
			infoBoxIconWidth = infoLocationIcon.getWidth();
			infoBoxIconHeight = infoLocationIcon.getHeight();
		}
		else {		
			infoBoxIconWidth = 0;
			infoBoxIconHeight = 0;
		}
		
		if( locationIcon != null ) {
			locationIconWidth = locationIcon.getWidth();
			locationIconHeight = locationIcon.getHeight();		
		}
		else {
			locationIconWidth = 0;
			locationIconHeight = 0;
		}
		
		// Both icons are centered in one column as wide as the wider icon, and both text rows
		// start after that column.
		boxIconWidth = Math.max( locationIconWidth, infoBoxIconWidth );
		
		hasSubtitle = subtitle.length() > 0;
		hasInfoText = infoText.length() > 0;		
	
		// Row heights use the glyph bounds of a lowercase letter rather than the paint's text
		// size, so icons and text are centered on that smaller height.
		subtitlePaint.getTextBounds( "a", 0, 1, bounds );
		subtitleTextHeight = bounds.height();
		infoPaint.getTextBounds( "a", 0, 1, bounds );
		infoTextHeight = bounds.height();
		
		// Draw the action icon first since the title will need
		// the icon's size
		rightInsetWidth = 0;
		if( showsActionIcon && ! compact ) {
			Bitmap actionBitmap;
			
			if( actionIconHighlighted ) {
				actionBitmap = actionHighlightBitmap;
			}
			else {
				actionBitmap = actionNormalBitmap;
			}
			rightInsetWidth = actionBitmap.getWidth();
			canvas.drawBitmap( actionBitmap, 
				left + width - rightInsetWidth, top, 
				bitmapPaint);
		}
	
		// draw title
		maxWidth = Math.max( width - rightInsetWidth - actionIconGap, 0 );
		// The title is ellipsized to the width left of the action icon, and its baseline is one
		// text size below the top plus titleOffsetY.
		text = TextUtils.ellipsize( title, titlePaint, maxWidth, 
				TextUtils.TruncateAt.END );
		textLength = text.length();
		baseline = top + titlePaint.getTextSize() + titleOffsetY;		
		canvas.drawText( text, 0, textLength, left, baseline , titlePaint );
	
		// subtitleRowOffset lifts the subtitle above the info row. It stays 0, putting the
		// subtitle on the bottom line, only when there is no info text and the bottom row is
		// shown.
		subtitleRowOffset = 0.0f;
		if( hasInfoText ) {
			float textOffset;
			
			infoBoxHeight = Math.max( infoBoxIconHeight, infoTextHeight );
			
			// Centers the icon and text in a box as tall as the taller one; for example, icon 20
			// and text 10 give a box of 20, with the text raised 5 and the icon offset 0.
			textOffset = ( infoBoxHeight - infoTextHeight ) / 2.0f;
			boxIconBaseline = ( infoBoxHeight - infoBoxIconHeight ) / 2.0f;
			
			// When the bottom row is hidden the info row is not drawn, but its height still feeds
			// subtitleRowOffset, so the subtitle stays in place.
			if( ! bottomRowHidden ) {
				baseline = top + height - bottomPadding - textOffset;
				
				// Here maxWidth holds the info text's x position: after the icon column and
				// infoIconGap.
				maxWidth = left + boxIconWidth + infoIconGap;
				if( infoLocationIcon != null ) {
					canvas.drawBitmap( infoLocationIcon, 
							left + (boxIconWidth - infoBoxIconWidth) / 2.0f, 
							top + height - bottomPadding - infoBoxIconHeight + boxIconBaseline, 
							bitmapPaint);
				}
				canvas.drawText( infoText, maxWidth, baseline, infoPaint );
			}
		
			subtitleRowOffset = infoBoxHeight + subtitleInfoGap;
		}
		else if( bottomRowHidden ) {
			// With no info text but a hidden bottom row, the subtitle is raised by its own row
			// height plus subtitleInfoGap.
			subtitleRowOffset = Math.max( locationIconHeight, subtitleTextHeight ) + subtitleInfoGap;
		}
		
		// Display location icon and subtitle
		if( hasSubtitle ) {
			float boxGap;
			float boxHeight;
			
			boolean group = this.group;
			float textOffset;
			
			boxHeight = Math.max( locationIconHeight, subtitleTextHeight );
			textOffset = ( boxHeight - subtitleTextHeight ) / 2.0f;
			boxIconBaseline = ( boxHeight - locationIconHeight ) / 2.0f;		
			
			// Groups use groupSubtitleGap between the icon column and the subtitle; other cells
			// use locationSubtitleGap.
			boxGap = group ? groupSubtitleGap : locationSubtitleGap;
			float left1 = left + boxIconWidth + boxGap;
			baseline = top + height - bottomPadding - subtitleRowOffset - textOffset;
			if( locationIcon != null ) {				
				canvas.drawBitmap( locationIcon, 
					    left + ( boxIconWidth - locationIconWidth ) / 2.0f, 
					    top + height - bottomPadding - subtitleRowOffset - locationIconHeight + boxIconBaseline, 
						bitmapPaint);
			}
			
			// The subtitle width leaves room for the action icon, the icon column and the gap,
			// floored at 0.
			maxWidth = Math.max( width - rightInsetWidth - boxIconWidth - boxGap, 0 );
			text = TextUtils.ellipsize( subtitle, subtitlePaint, maxWidth, 
					TextUtils.TruncateAt.END );
			textLength = text.length();
			canvas.drawText( text, 0, textLength, left1, baseline, subtitlePaint );
		}
	}
	
	/**
	 * Hero style cell
	 */
	private void measureHero( int widthMeasureSpec, int heightMeasureSpec )
	{
		// For each axis whose spec is not EXACTLY, sizes a hero cell from its content. The width
		// is the widest of three rows: action bitmap plus title, location icon plus gap plus
		// subtitle, and info icon plus infoIconGap plus info text.
		int widthMode, heightMode, measuredWidth, measuredHeight;
		float maxWidth, maxHeight;

		int actionBitmapWidth;

		widthMode = MeasureSpec.getMode(widthMeasureSpec);
		heightMode = MeasureSpec.getMode(heightMeasureSpec);

		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Always reserves the wider of the two action bitmaps, whatever showsActionIcon or the
		// highlight state says.
		actionBitmapWidth = Math.max( actionHighlightBitmap.getWidth(), actionNormalBitmap.getWidth() );

		if( widthMode != MeasureSpec.EXACTLY ) {
			float boxIconBoxWidth;
			float infoWidth, subtitleWidth;
			float leftWidth, rightWidth;
			float locationIconWidth;
			
			boolean hasSubtitle;
			boolean hasInfoText;
			float boxGap;
			float infoTextWidth;

			locationIconWidth = locationIcon != null ? locationIcon.getWidth() : 0;
			boxIconBoxWidth = infoLocationIcon != null ? infoLocationIcon.getWidth() : 0;

			subtitleWidth = 0;
			infoWidth = 0;
	
			hasInfoText = infoText.length() > 0;
			hasSubtitle = subtitle.length() > 0;
	
			if( hasSubtitle ) {
				subtitleWidth = subtitlePaint.measureText(subtitle);
			}
	
			if( hasInfoText ) {
				infoWidth = infoPaint.measureText(infoText);
			}
	
			infoTextWidth = boxIconBoxWidth + infoIconGap + infoWidth;
			boxGap = group ? groupSubtitleGap : locationSubtitleGap;
	
			// For example, action 32 + title 150 gives 182, beating icon 16 + gap 6 + subtitle 120
			// = 142 and info 0 + 4 + 60 = 64. With 12 px padding on each side the width is 206.
			leftWidth = actionBitmapWidth + titlePaint.measureText(title);
			rightWidth = locationIconWidth + boxGap + subtitleWidth;
			maxWidth = Math.max( leftWidth, rightWidth );
			maxWidth = Math.max( maxWidth, infoTextWidth );	
			// add padding
			maxWidth += 0;
			// add padding to left and right side
			maxWidth += getPaddingLeft() + getPaddingRight();
			// at least minimum width
			maxWidth = Math.max( maxWidth, getSuggestedMinimumWidth() );		
	
			if( widthMode == MeasureSpec.AT_MOST ) {
				measuredWidth = Math.min( (int)maxWidth, measuredWidth );
			}
			else {
				measuredWidth = (int)maxWidth;
			}
		}
	
		if( heightMode != MeasureSpec.EXACTLY ) {
			boolean	hasSubtitle;
			boolean hasInfo;
			
			float actionBitmapHeight;
			float infoTextSize;
			float subtitleSize;
			float locationIconHeight;
			float boxHeight;
			float boxIconBoxHeight;
			
			actionBitmapHeight = Math.max( actionHighlightBitmap.getHeight(), 
					actionNormalBitmap.getHeight() );		
	
			locationIconHeight = 0.0f;
			if( locationIcon != null) {
				locationIconHeight = locationIcon.getHeight();
			}
	
			boxIconBoxHeight = 0.0f;
			if( infoLocationIcon != null ) {
				boxIconBoxHeight = infoLocationIcon.getHeight();
			}
			else {
				// Without an info icon, the info row uses the overlay height for this style.
				boxIconBoxHeight = ThumbnailOverlays.getOverlayHeight(style);
			}
			
			hasInfo = infoText.length() > 0;
			infoTextSize = hasInfo ? infoPaint.getTextSize() : 0.0f;
	
			hasSubtitle = subtitle.length() > 0;
			subtitleSize = hasSubtitle ? subtitlePaint.getTextSize() : 0;
			
			maxHeight = 0.0f;
			// add padding
			maxHeight += getPaddingTop();
			// title height
			maxHeight += (int)Math.ceil( Math.max( titlePaint.getTextSize(), actionBitmapHeight ) );
			// Each row that exists adds the taller of its text size and icon, rounded up, and
			// subtitleInfoGap is added only when both rows exist. For example, padding 12 + 12,
			// title max(18, 32), subtitle max(14, 16), info max(12, 20) and gap 4 give 96.
			if( subtitleSize > 0 ) {
				boxHeight = Math.max( subtitleSize, locationIconHeight );
				// subtitle and location icon
				maxHeight += (int)Math.ceil( boxHeight );
			}
			if( infoTextSize > 0) {
				boxHeight = Math.max( infoTextSize, boxIconBoxHeight );
				// infotext and location icon
				maxHeight += (int)Math.ceil( boxHeight );
			}
			if( subtitleSize > 0 && infoTextSize > 0 ) {
				maxHeight += subtitleInfoGap;
			}
			// add padding
			maxHeight += getPaddingBottom();
			// at least min height
			maxHeight = Math.max( maxHeight, getSuggestedMinimumHeight());
	
			if( heightMode == MeasureSpec.AT_MOST ) {
				measuredHeight = Math.min( (int)maxHeight, measuredHeight );
			}
			else {
				measuredHeight = (int)maxHeight;
			}
		}
	
		// Set on every hero measure, even when the width spec was EXACTLY.
		actionAreaWidth = actionBitmapWidth * 2;
		setMeasuredDimension( measuredWidth, measuredHeight );
	}
	// }}
		
	// {{ Private & Protected data
	// style for standard list cells
	private final static int STYLE_LIST_CELL = 0;
	
	// style determining the appearance
	private int style;
	
	// use compact render
	private boolean compact;

	// bitmap paint, dithered, used for drawing bitmaps
	private Paint bitmapPaint;
	
	/**
	 * Read through getActionAreaWidth and set only by the measure routines.
	 */
	private int actionAreaWidth;

	/**
	 * Created for each instance, so color changes from setIsGroup affect only this cell.
	 */
	private TextPaint titlePaint;
	private TextPaint subtitlePaint;
	private TextPaint infoPaint;

	/**
	 * Used only by drawHero.
	 */
	private int titleOffsetY;

    private boolean actionIconHighlighted;

    /**
     * locationIcon serves the subtitle row in both styles; infoLocationIcon serves only the hero
     * info row.
     */
    private Bitmap locationIcon;
    private Bitmap infoLocationIcon;
    private boolean showsActionIcon;
    private boolean bottomRowHidden;
	private boolean group;

	/**
	 * These are never null after construction, because every setter maps null to an empty string.
	 */
	private String title;
	private String subtitle;
	private String infoText;
	
	/**
	 * Shared by every instance; while overlayArrow is null the statics below have not been loaded.
	 */
	private static Bitmap overlayArrow = null;	
	private static Bitmap actionNormalBitmap;
	private static Bitmap actionHighlightBitmap;
	
	// style for hero cells
	private final static int STYLE_HERO = 1;
	
	/**
	 * Pixel sizes filled once by loadResources and read by every instance.
	 */
	private static int padding, paddingLeft;

	private static int titleSubtitleGap;
	private static int infoTextGap;
	private static int locationIconRightInset;
	private static int locationIconBottomInset;
	private static int subtitleIconGap;
	private static int titleTopInset;

	private static int textBaselineOffset;

	private static int horizontalInset;
	private static int bottomInset;
	private static int actionAreaExtra;

    private static int expandedPadding;
    private static int actionIconGap;
    private static int locationSubtitleGap;
    private static int groupSubtitleGap;
    private static int infoIconGap;
    private static int subtitleInfoGap;
    private static int bottomPadding;
	
	// }}

	/**
	 * 0 shows the item lines (title, subtitle, info), 1 a group's, 2 a description in the
	 * subtitle line.
	 */
	public void setAppearance( int appearance ) {
		// Changing the style switches which measure and draw routines run, but the paints and
		// padding keep the values initWithStyle chose for the construction style.
		if ( this.style != appearance ) {
			this.style = appearance;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * The description shown in the second line (appearance 2).
	 */
	public void setDescription( String description ) {
		// Stored as the subtitle, so it follows setSubtitle's null and relayout rules and is drawn
		// wherever the subtitle is.
		setSubtitle( description );
	}
}
