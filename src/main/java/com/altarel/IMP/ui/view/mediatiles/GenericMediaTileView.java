package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.TileIcons;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealPlayerCloud.R;

import unnamed.TwoLineCellView;
import unnamed.ThumbnailOverlays;
import com.altarel.util.DateFormatter;
import com.altarel.util.URL;

import java.util.Date;
import java.util.List;

/**
 * GenericMediaTileView class -
 * 
 * One of two main views for building media element tiles. This tile view has
 * two modes of operation, depending on whether it displays a group or a
 * single item card.  
 */
public final class GenericMediaTileView extends MediaTileBase implements View.OnKeyListener,
	ImageCancelable {

	private static Bitmap iconSelectSelected;
	private static Bitmap iconSelectDisabled;
	private static Bitmap iconNoConnection;

	// Defines the width and height of the sharer images
	private static int imageWidthSpec;
	private static int imageHeightSpec;
	
	private static int onePixelPx;
	private static int actionPaddingRight;
	private static int actionPaddingTop;
	
	// Defines the dimensions of the progress view
	private static int progressHeight;
	private static int progressSideInset;
	private static int progressBottomInset;
	
	private ImageView[] imageViews; // stacked images
	private ImageView badgeView; // the sharer's badge image
	private int playIconX; // the play arrow X point
	private int playIconY; // the play arrow Y point
	private byte imageCount; // the number of image views in use
	private TextView titleView; // the sharer's name view
	private TwoLineCellView tileBody; // the tile's text body

	// Paint used for the tint color of a tile
	private Paint tintPaint;
	
	// Paint used for the text displayed over the tint of a tile
	private Paint overlayTextPaint;

	// X,Y point of the text displayed over the background and color tint of a tile
	private int overlayTextX;
	private int overlayTextY;
	
	// Visibility / show states
	private boolean progressVisible;
	private boolean showsSharingInfo; // determines if sharing information should be shown
	
	// The progressView, which shows the element's transfer progress
	private MediaTransferProgressView progressView;

	private String overlayText; // rendered in the +n case, the text in the middle of the tint
	private int actionIconX; // X point of the selection icon, shown when user is selecting
	private int actionIconY; // Y point of the selection icon, shown when user is selecting 
	private boolean showsDate; // whether the date is shown
	private byte dateToShow; // 0 = release date, 1 = library insertion, 2 = last modification, 3 = shared date
	private String datePrefix; // prefix prepended to formatted dates
	private int expandToMoreCount; // The +n count displayed in the tint area
	private boolean shouldShowLocationIcon; // whether item tiles show the location icon
	private ShareEvent socialContext; // Define the media item's sharer

	// No connection view
	private EmptyStateView noConnectionView;
	
	
	
	/**
	 * Construct a new media tile view given the context
	 * @param context the view's context
	 */
	public GenericMediaTileView(Context context) {
		super(context);
		
		init(context);
	}


	/**
	 * Loads the shared bitmaps and dimensions
	 * @param resources the resources to load from
	 * @param metrics the display metrics to use when loading the resources
	 */
	public static void loadResources(Resources resources, DisplayMetrics metrics) {
		iconSelectSelected = BitmapFactory.decodeResource(
				resources, R.drawable.icn_select_select);
		iconSelectDisabled = BitmapFactory.decodeResource(
				resources, R.drawable.icn_select_disabled);
		iconNoConnection = BitmapFactory.decodeResource(
				resources, R.drawable.icn_noconnection);
		
		int size = 
			resources.getDimensionPixelSize(R.dimen.mv_s_sharer_image_size);
		imageWidthSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		imageHeightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		
		// Truncated to whole pixels, so at density 0.75 this is 0 px.
		onePixelPx = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, metrics);

		actionPaddingRight = 
				resources.getDimensionPixelSize(R.dimen.mv_s_action_padding_right);
		actionPaddingTop = 
				resources.getDimensionPixelSize(R.dimen.mv_s_action_padding_top);
		
		progressHeight = 
				resources.getDimensionPixelSize(R.dimen.mv_s_progress_height);

		progressSideInset = 
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

		progressBottomInset = 
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
	}
	
	/**
	 * Creates the tile's paints and subviews
	 * @param context
	 */
	private void init(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		// Rounded up, so 6 dp at density 1.33 (7.98 px) becomes 8 px.
		int paddingLeft = (int)Math.ceil(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics));
		
		showsDate = true;
		dateToShow = 0;
		datePrefix = "";
		
		// Load the resources if not already loaded
		if (null == iconSelectDisabled) {
			loadResources(resources, metrics);
		}
		
		// Create the tint and overlay text paints
		tintPaint = new Paint(Paint.DITHER_FLAG);
		overlayTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		overlayTextPaint.setColor(0xffffffff);
		overlayTextPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mv_s_desc_spec));
		
		// Create the image view array
		imageViews = new ImageView[3];
		// Children are drawn in the order they are added. Filling the array from the end adds
		// imageViews[2] first and imageViews[0] last, so view 0 is drawn on top of the stack. The
		// badge, title, progress and no-connection views are added afterwards and draw above all
		// images.
		for (int index = imageViews.length - 1; index >= 0; --index) {
			imageViews[index] = new ImageView(context);
			imageViews[index].setContentMode(2);
			imageViews[index].setVisibility(View.GONE);
			addView(imageViews[index]);
		}

		imageViews[0].getImageRequestOptions().setFlags(9);
		
		// Create the tile body view
		tileBody = new TwoLineCellView(context, 0);
		tileBody.setBackgroundDrawable(ThumbnailOverlays.createBlackOverlay()); // its white lines read on any picture
		setBackgroundColor(0);
		addView(tileBody);
		
		// Create the media transfer progress view
		progressView = new MediaTransferProgressView(context);
		progressView.setShowsCancelIcon(true);
		progressView.setVisibility(View.GONE);
		addView(progressView);
		
		// Create the sharer's title view
		titleView = new TextView(context);		
		titleView.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, 
				resources.getDimensionPixelSize(R.dimen.mv_s_sharer_spec));
		titleView.setTextColor(0xffffffff);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setPadding(paddingLeft,0,0,0);
		titleView.setVisibility(View.GONE);
		addView(titleView);
		
		// Create the sharer's badge view
		badgeView = new ImageView(context);
		badgeView.setBadgeLocation(0);
		badgeView.setVisibility(View.GONE);
		addView(badgeView);
		
		// Create the no connection empty state view
		noConnectionView = new EmptyStateView(context);
		noConnectionView.setIcon(iconNoConnection);
		noConnectionView.setTitle(resources.getString(R.string.cv_co_noconnection_title));
		noConnectionView.setDescription(
				resources.getString(R.string.cv_co_noconnection_description));
		noConnectionView.setVisibility(View.GONE);
		addView(noConnectionView);
		
		setOnKeyListener(this);
	}

	@Override
	public void cancelImageLoading() {
		for (ImageView aImageView : imageViews) {
			if (aImageView != null) {
				aImageView.cancelImageLoading();
			}
		}
	}

	/**
	 * Picks the date to display.
	 * 
	 * @param entity the media element
	 * @return the relevant date
	 */
	private Date pickDate(MediaEntity entity) {
		// Values 0 to 3 select release, insertion, modification and shared dates. Any other value
		// gives null, which formats as an empty string.
		switch (dateToShow) {
		case 0:
			return entity.getReleaseDate();
		case 1:
			return entity.getLibraryInsertionDate();
		case 2:
			return entity.getLastModificationDate();
		case 3:
			return entity.getSharedDate();
		}
		
		return null;
	}
	
	/**
	 * Picks the date to display for story videos; the library insertion
	 * choice falls back to the release date
	 * @param entity the media element
	 * @return the relevant date
	 */
	private Date pickShareDate(MediaEntity entity) {
		// Unlike pickDate, choice 1 returns the release date here.
		switch (dateToShow) {
		case 0:
		case 1:
			return entity.getReleaseDate();
		case 2:
			return entity.getLastModificationDate();
		case 3:
			return entity.getSharedDate();
		}
		
		return null;
	}
	
	/**
	 * Formats the appropriate 'date' for representing a media element's date
	 * @param entity the media element
	 * @return the formated date
	 */
	private String formatDate(MediaEntity entity) {
		Date date = pickDate(entity);
		if (date != null) {
			return datePrefix + DateFormatter.getInstance().getDateFormat().format(date);
		}
		
		return "";
	}
	
	/**
	 * Formats the appropriate 'date' for representing a media item's date
	 * @param item the media item
	 * @return the formated date
	 */
	private String formatItemDate(MediaItem item) {
		Date date = pickShareDate(item);
		if (date != null) {
			return datePrefix + DateFormatter.getInstance().getDateFormat().format(date);
		}
		
		return "";
	}
	
	/**
	 * Returns the bitmap for the badge view
	 * 
	 * @return the badge view's bitmap, null if not present
	 */
	public Bitmap getBadge() {
		return badgeView.getBadge();
	}

	/**
	 * Gets the prefix to use before a date.
	 * 
	 * @return the date prefix
	 */
	public String getDatePrefix() {
		return datePrefix;
	}

	/**
	 * Returns which date should be displayed.
	 * 
	 * @return the date that should be displayed
	 */
	public int getDateToShow() {
		return dateToShow;
	}
	
	/**
	 * Returns the number of items to expand to more
	 * @return Returns the number of items to expand to more
	 */
	public int getExpandToMoreCount() {
		return this.expandToMoreCount;
	}

	/**
	 * Gets the tile's progress view.
	 * 
	 * @return the property
	 */
	@Override
	protected MediaTransferProgressView getProgressView() {
		return progressView;
	}

	/**
	 * Gets the tile's ShareEvent
	 * @return the item's share event
	 */
	public ShareEvent getSocialContext() {
		return socialContext;
	}

	/**
	 * Determines whether the overlay over the tile is visible.
	 * 
	 * @return true if the overlay is visible, false otherwise
	 */
	public boolean isOverlayVisible() {
		return section != null;
	}

	/**
	 * View.OnKeyListener implementation; handles key events.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Reacts only to the first key-down. Auto-repeats are ignored so holding a key triggers a
		// single tap.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && 
				(event.getRepeatCount() == 0)) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				return handleTap(0);
			case KeyEvent.KEYCODE_MENU:
				if (!mediaEntity.isDownloaded()) {
					return handleTap(1);
				}
				else {
					return false;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Set the bitmap for the badge view
	 * 
	 * @param bitmap the bitmap to set for the badge view
	 */
	public void setBadge(Bitmap bitmap) {
		badgeView.setBadge(bitmap);
	}

	/**
	 * Sets the prefix to prepend before the date on the element.
	 * 
	 * @param datePrefix the prefix to use when formatting the item's date
	 */
	public void setDatePrefix(String datePrefix) {
		this.datePrefix = datePrefix;
	}

	/**
	 * Sets which date should be displayed.
	 * 
	 * @param dateToShow the date to display
	 */
	public void setDateToShow(int dateToShow) {
		// The value is narrowed to a byte, so only -128 to 127 are kept. For example, 256 is
		// stored as 0.
		this.dateToShow = (byte)dateToShow;
	}
	
	/**
	 * Sets the number of items to expand to more
	 * @param expandToMoreCount the number of items to expand to more
	 */
	public void setExpandToMoreCount(int expandToMoreCount) {
		this.expandToMoreCount = expandToMoreCount;
	}

	/**
	 * Sets whether the progress view is visible.
	 * 
	 * @param progressVisible the visibility of the progress view
	 */
	public void setProgressVisible(boolean progressVisible) {
		// This acts only on a real change. Hiding the bar resets its progress to 0 so a reused
		// tile starts empty. requestLayout is needed because the bar is positioned in
		// onLayoutContent only while progressVisible is set.
		if (this.progressVisible != progressVisible) {
			this.progressVisible = progressVisible;
			
			if (progressVisible) {
				progressView.setVisibility(View.VISIBLE);
				tileBody.setBottomRowHidden(true);
			}
			else {
				progressView.setVisibility(View.GONE);
				progressView.setProgress(0);
				tileBody.setBottomRowHidden(false);
			}
			
			requestLayout();
		}
	}
	
	/**
	 * Sets whether the location icon should be shown on item tiles
	 * @param shouldShowLocationIcon Whether the location icon should be shown
	 */
	public void setShouldShowLocationIcon(boolean shouldShowLocationIcon) {
		this.shouldShowLocationIcon = shouldShowLocationIcon;
	}
	
	/**
	 * Sets whether the element's date is shown.
	 * @param showsDate true to show the element's date, otherwise, false
	 */
	public void setShowsDate(boolean showsDate) {
		this.showsDate = showsDate;
	}	

	/**
	 * Show the element's sharing information (sharer's name and profile picture)
	 * @param showsSharingInfo true to show the information, otherwise, false
	 */
	public void setShowsSharingInfo(boolean showsSharingInfo) {
		this.showsSharingInfo = showsSharingInfo;
	}
	
	/**
	 * Sets the social context
	 * @param socialContext the social context event to set
	 */
	public void setSocialContext(ShareEvent socialContext) {
		this.socialContext = socialContext;
	}

	@Override
	protected void drawContent(Canvas canvas, int visibleLeft, int visibleTop, 
			int visibleRight, int visibleBottom) {
		int tintColor = getCurrentTintColor();
		if (tintColor != 0) {
			tintPaint.setColor(tintColor);
			tintPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(getCurrentTintRect(), tintPaint);
		}
				
		Bitmap icon = getCurrentPlayIcon();
		if (icon != null) {
			canvas.drawBitmap(icon, playIconX, playIconY, null);
		}
		
		icon = getCurrentActionIcon();
		if (icon != null) {
			canvas.drawBitmap(icon, actionIconX, actionIconY, null);
		}
		
		if (section != null) {
			overlayTextPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(overlayText, overlayTextX, overlayTextY, overlayTextPaint);
		}
	}

	@Override
	protected void bindEntity(MediaEntity entity) {
		// Reset the overlay context
		overlayText = null;
		if (entity instanceof MediaItem) {
			bindItem((MediaItem) entity);
		}
		else if (entity instanceof MediaItemGroup) {
			bindGroup((MediaItemGroup) entity);
		}
		else {
			throw new IllegalArgumentException();
		}
		
		// When the tile is shared, show the sharer's badge and name
		if (showsSharingInfo) {
			updateBadge(entity);
		}
		else {
			// With sharing info off, the badge bitmap is cleared as well as hidden, so a reused
			// tile shows no old sharer.
			badgeView.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			setBadge(null);
		}
	}

	@Override
	protected void onStateChanged(int state) {
		invalidate();
	}

	/**
	 * Binds the tile to the group.
	 * 
	 * @param group the group
	 */
	private void bindGroup(MediaItemGroup group) {
		boolean isStack = group.isStack();
		int itemCount = group.getItemCount();

		Resources resources = getResources();
		
		// Stacks request one cover and other groups request three. The list may still hold fewer
		// URLs, or none.
		List<URL> imageURLs = group.getThumbnailURLs(isStack ? 1 : 3);
		
		// Determine the number of items visible in the "preview"
		int previewCount = imageURLs.size();
		// The count is fixed at 1 or 3 whatever the number of URLs returned, so layout always
		// positions every layer of a three-image group.
		imageCount = (byte)(isStack ? 1 : 3);

		if (isStack) {
			for (int index = 1; index < imageViews.length; ++index) {
				imageViews[index].setVisibility(View.GONE);
			}
			
			if (previewCount > 0) {
				imageViews[0].setImageURL(imageURLs.get(0));
			}
			else {
				imageViews[0].setImageURL(null);
			}
			imageViews[0].setPlaceholderBackgroundColor(0xffdddddd);
			imageViews[0].setBorderWidth(0);
			imageViews[0].setVisibility(View.VISIBLE);
		}
		else {
			for (int index = 0; index < imageCount; ++index) {
				URL imageURL = null;
				if (previewCount > 0) {
					// Missing covers repeat the available ones. With 2 URLs the three views get
					// URLs 0, 1, 0. With no URLs every view gets null and shows only its
					// placeholder color.
					imageURL = imageURLs.get(index % previewCount);
				}
				
				imageViews[index].setPlaceholderBackgroundColor(TileIcons.getPlaceholderColor(index));
				imageViews[index].setImageURL(imageURL);
				imageViews[index].setBorderWidthDips(2.5f);
				imageViews[index].setVisibility(View.VISIBLE);
			}
		}
		
		if (isStack) {
			String description = group.getDescription();
			// Falls back to the title when the description is null or empty.
			if (description == null || description.length() <= 0) {
				description = group.getTitle();
			}
			
			tileBody.setVisibility(View.VISIBLE);
			tileBody.setAppearance(2);
			tileBody.setDescription(description);
			tileBody.setTitle(null);
			// Any count other than 1 uses the plural string, including 0.
			tileBody.setSubtitle(String.format((itemCount != 1) ? 
					resources.getString(R.string.cv_group_items) : 
					resources.getString(R.string.cv_group_item), itemCount));
			
			if (showsDate) {
				tileBody.setInfoText(formatDate(group));
			}
			else {
				tileBody.setInfoText(null);
			}
			tileBody.setLocationIcon(null);
			tileBody.setInfoLocationIcon(null);
		}
		else {
			tileBody.setVisibility(View.VISIBLE);
			tileBody.setAppearance(1);
			tileBody.setDescription(null);
			tileBody.setTitle(group.getTitle());
			tileBody.setSubtitle(String.format((itemCount != 1) ? 
					resources.getString(R.string.cv_group_items) : 
					resources.getString(R.string.cv_group_item), itemCount));
			tileBody.setInfoText(null);
			tileBody.setLocationIcon(
					TileIcons.getGroupLocationIcon(group.getLocation(), 0));
			tileBody.setInfoLocationIcon(null);
		}
		
		noConnectionView.setVisibility(View.GONE);
		setId(R.id.album_tile);
	}

	@Override
	protected boolean canBindEntity(MediaEntity entity) {
		return entity instanceof MediaItem || entity instanceof MediaItemGroup;
	}
	
	/**
	 * Binds the tile to the media item.
	 * 
	 * @param item the item
	 */
	private void bindItem(MediaItem item) {
		boolean isImage = item.isPhoto();
		boolean isVideo = item.isVideo();
		boolean isStoryVideo = item.isStoryVideo();
		boolean isDownloaded = item.isDownloaded();
		
		// Set the background to allow images to flow through
		setBackgroundColor(0);
		
		// Hides the extra layers because a tile reused from a group may still show them.
		for (int index = 1; index < imageViews.length; ++index) {
			imageViews[index].setVisibility(View.GONE);
		}

		imageViews[0].setVisibility(View.VISIBLE);
		imageViews[0].setPlaceholderBackgroundColor(0xffdddddd);
		imageViews[0].setImageURL(item.getThumbnailURL());
		imageViews[0].setBorderWidth(0);
		imageCount = 1;
		
		tileBody.setAppearance(0);
		// Downloaded items hide the body completely and clear its texts.
		if (!isDownloaded) {
			item.getTitle();
			
			tileBody.setDescription(null);
			tileBody.setTitle(item.getTitle());
			tileBody.setVisibility(View.VISIBLE);
			
			String dateText = "";
			// Story videos always show a date, even when showsDate is false.
			if (isStoryVideo) {
				dateText = formatItemDate(item);
			}
			else if (showsDate) {
				dateText = formatDate(item);
			}
			
			tileBody.setSubtitle(dateText);
			tileBody.setInfoText("");
			tileBody.setLocationIcon(
					shouldShowLocationIcon ? TileIcons.getItemLocationIcon(item, 0, iconContext) : null);
			tileBody.setInfoLocationIcon(null);
		}
		else {
			tileBody.setVisibility(View.GONE);
			tileBody.setSubtitle(null);
			tileBody.setInfoText(null);
			tileBody.setLocationIcon(null);
			tileBody.setInfoLocationIcon(null);
		}
		
		noConnectionView.setVisibility(shouldShowNoConnection() ? View.VISIBLE : View.GONE);
		
		if (isImage) {
			setId(R.id.photo_tile);
		}
		else if (isStoryVideo) {
			setId(R.id.story_video_tile);
		}
		else if (isVideo) {
			setId(R.id.video_tile);
		}
	}
	

	@Override
	protected void bindSectionItem(Section section, MediaItem item) {
		// Reset the state of all layers but the first
		for (int index = 1; index < imageViews.length; ++index) {
			imageViews[index].setVisibility(View.GONE);
		}

		imageViews[0].setImageURL(item.getThumbnailURL());
		imageViews[0].setPlaceholderBackgroundColor(0xffdddddd);
		imageViews[0].setBorderWidth(0);
		imageViews[0].setVisibility(View.VISIBLE);
		imageCount = 1;

		// The +n count is read at bind time, so setExpandToMoreCount must be called before binding
		// to take effect.
		overlayText = getResources().getString(R.string.x_items_more, expandToMoreCount);

		tileBody.setVisibility(View.GONE);
		noConnectionView.setVisibility(View.GONE);
	}

	/**
	 * Handles cancelable changes.
	 * 
	 * @param isCancelable the cancelable state
	 */
	@Override
	protected void onCancelableChanged(boolean isCancelable) {
		progressView.setShowsCancelIcon(isCancelable);
		invalidate();
	}

	/**
	 * Lays out the image views when in the stack configuration.
	 * 
	 * @param boundsLeft the left of the bounds
	 * @param boundsTop the top of the bounds
	 * @param boundsWidth the bounds' width
	 * @param boundsHeight the bounds' height
	 */
	private void layoutImageStack(
			int boundsLeft, int boundsTop, int boundsWidth, int boundsHeight) {
		// Each stacked layer is shifted by 3% of the bounds per step, rounded up to whole pixels.
		// With three layers, view 0 is inset two steps from the right and top, so it sits at the
		// bottom left. View 2 is inset two steps from the left and bottom, so it sits at the top
		// right. Every layer keeps the same size, the bounds minus two steps.
		float dx = boundsWidth * 0.01f * 3f;
		float dy = boundsHeight * 0.01f * 3f;
		
		int count = imageCount;
		for (int index = 0; index < count; ++index) {
			int deltaIndex = count - 1 - index;
			
			int left = boundsLeft + (int)Math.ceil(dx * index);
			int right = boundsLeft + boundsWidth - (int)Math.ceil(dx * deltaIndex);
			int top = boundsTop + (int)Math.ceil(dy * deltaIndex);
			int bottom = boundsTop + boundsHeight - (int)Math.ceil(dy * index);
			
			imageViews[index].layout(left, top, right, bottom);
		}
	}

	/**
	 * Handles visibility changes.
	 * 
	 * @param isVisible the tile's visibility
	 * @param isViewVisible the view's visibility
	 */
	@Override
	protected void onVisibilityChanged(boolean isVisible, boolean isViewVisible) {
		// The progress bar follows the tile's visibility, and hiding it also resets its progress.
		setProgressVisible(isVisible);
	}

	@Override
	protected void onMeasureContent(int widthSpec, int heightSpec) {
		int wrapSpec = 
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		
		int modeWidth = MeasureSpec.getMode(widthSpec);
		int sizeWidth = MeasureSpec.getSize(widthSpec);
		
		for (int index = 0; index < imageCount; ++index) {
			imageViews[index].measure(widthSpec, heightSpec);
		}
		
		noConnectionView.measure(widthSpec, heightSpec);

		titleView.measure(
				MeasureSpec.makeMeasureSpec((int)(sizeWidth * 0.5f), MeasureSpec.AT_MOST), wrapSpec);
		badgeView.measure(imageWidthSpec, imageHeightSpec);

		// Without an exact width, the body is measured unconstrained to its natural width.
		if (modeWidth != MeasureSpec.EXACTLY) {
			widthSpec = wrapSpec;
		}
		tileBody.measure(widthSpec, wrapSpec);
		
		progressView.measure(wrapSpec, wrapSpec);
		
		// Only the first image and the body determine the tile size. The stacked layers, badge and
		// progress bar do not.
		int width = Math.max(imageViews[0].getMeasuredWidth(), tileBody.getMeasuredWidth());
		int height = Math.max(imageViews[0].getMeasuredHeight(), 
					tileBody.getMeasuredHeight());
		
		setMeasuredDimension(width + 0, height + 0);
	}
	
	@Override
	protected void onLayoutContent(int left, int top, int width, int height) {
		ImageView imageView;
		int tileBodyHeight = tileBody.getMeasuredHeight();
		int tileBodyWidth = width;
		
		imageView = imageCount > 0 ? imageViews[0] : null;
		
		prepareLayout();
		
		if (imageCount == 1) {
			imageViews[0].layout(left, top, left + width, top + height);
		}
		else {
			// This branch also runs when imageCount is 0 after resetState. The stack layout then
			// positions no views.
			layoutImageStack(left, top, width, height);
		}
		
		Bitmap icon = getCurrentPlayIcon();
		if (icon != null) {
			MediaEntity entity = this.mediaEntity;
			boolean isStoryVideo = entity != null && entity.isStoryVideo();
			
			if (isStoryVideo) {
				playIconX = left + (width / 2)  - (icon.getWidth() / 2);
				playIconY = top + (height / 2) - (icon.getHeight() / 2);
			}
			else {
				// Non-story videos centre the play icon on the first image view, which may be
				// shifted within the tile. Story videos centre it on the whole tile.
				playIconX = imageView.getLeft() +  (imageView.getWidth() - icon.getWidth()) / 2;
				playIconY = imageView.getTop() + (imageView.getHeight() - icon.getHeight()) / 2;
			}
		}
		
		// Does the tile show an image stack?
		boolean isImageStack = (imageCount > 1);
		if (isImageStack) {
			// This reads the width that layoutImageStack has just assigned, so the images must be
			// laid out before this point. Under a stack the tile body and the action icon follow
			// view 2's width rather than the full tile width.
			tileBodyWidth = imageViews[2].getWidth();
		}
		
		// If there's an action icon, position it
		icon = getCurrentActionIcon();
		if (icon != null) {
			int imageWidth = icon.getWidth();
			int offset = 0;
			
			if (isImageStack) {
				// This pushes the action icon down by the height the stack gives up, two vertical
				// steps.
				offset = height - imageViews[2].getHeight();
			}
			
			actionIconX = left + tileBodyWidth - imageWidth - actionPaddingRight;
			actionIconY = top + actionPaddingTop + offset;
		}
		
		// Position the overlay text
		if (section != null) {
			// These are view-relative coordinates, and drawContent centres the text horizontally.
			// The y value is the text baseline, so the text sits just above the vertical centre.
			overlayTextX = width / 2;
			overlayTextY = height / 2;
		}
		
		tileBody.layout(
				left, top + height - tileBodyHeight, 
				left + tileBodyWidth, top + height);
				
		// If the progress view is visible, position it
		if (progressVisible) {
			// Positions come from the view's own width and height, ignoring the left and top
			// offsets. The bar sits 5 dp in from both sides and the bottom.
			int progressLeft = progressSideInset;
			int progressRight = getWidth() - progressSideInset;
			int progressBottom = getHeight() - progressBottomInset;
			int progressTop = progressBottom - progressHeight;
			
			progressView.layout(progressLeft, progressTop, progressRight, progressBottom);
		}
		
		// If the sharer's badge is visible, position it
		if (badgeView.getVisibility() == View.VISIBLE) {
			// When the first image has a border, the badge is moved in by 1 dp so it sits inside
			// the border.
			boolean isBadged = ((imageView != null) && (imageView.getBorderWidth() > 0));
			int inset = 0;
			if (isBadged) {
				inset += onePixelPx;
			}
			
			int x = (imageView != null) ? (imageView.getLeft() + inset) : left;
			int y = (imageView != null) ? (imageView.getTop() + inset) : top;

			int textWidth = titleView.getMeasuredWidth();
			int textHeight = titleView.getMeasuredHeight();
			int iconWidth = badgeView.getMeasuredWidth();
			int iconHeight = badgeView.getMeasuredHeight();
			
			// Vertically centres the name against the badge. A 40 px badge with 20 px text gives
			// 10. The value goes negative when the text is taller.
			int dx = (iconHeight - textHeight) / 2;
			
			badgeView.layout(x, y, x + iconWidth, y + iconHeight);
			titleView.layout(x + iconWidth, y + dx, x + iconWidth + textWidth, y + dx + textHeight);
		}
		
		if (noConnectionView.getVisibility() == View.VISIBLE) {
			noConnectionView.layout(left, top, left + width, top + height);
		}
		invalidate();
	}
	
	@Override
	protected int hitTestPart(float x, float y) {
    	int width = getWidth();
    	int height = getHeight();
    	
		// Returns -1 outside the view, 1 for the action icon, 2 for the progress cancel zone and 0
		// for the rest of the tile.
		if (x < 0 || x >= width || y < 0 || y >= height) {
			return -1;
		}			
		
		// If there is a visible action icon, see if we're on it
		Bitmap icon = getCurrentActionIcon();

		if (null != icon) {
			// The hit area for the action icon is a square at the top-right corner of the tile,
			// twice the icon's larger side. A 24 by 24 icon gives a 48 px square. It is tested
			// before the progress view, so it wins where the two overlap.
			int radius = Math.max(icon.getWidth(), icon.getHeight()) * 2;
			
			if ((width - radius <= x) && (x < width) && 
					(0.0f <= y) && (y < radius)) {
				return 1;
			}
		}
		
		// If the progress view is visible, see if we are on it (or near it)
		if ((progressView.getVisibility() == View.VISIBLE) && 
				progressView.isCancelIconShown()) {
			int radius = progressView.getHeight();
			
			// The cancel zone runs from two progress heights left of the view's right edge to one
			// height past it, and one height above and below. A 4 px tall bar gives a zone from
			// right - 8 to right + 4.
			if (progressView.getRight() - (radius * 2) <= x && (x < (progressView.getRight() + radius)) && 
					(progressView.getTop() - radius) <= y && (y < progressView.getBottom() + radius)) {
				return 2;
			}
		}
		
		return 0;
	}
	
	/**
	 * Updates the sharer's badge and name texts
	 * @param entity the media item
	 */
	private void updateBadge(MediaEntity entity) {
		boolean isItemEntity = entity instanceof MediaItem; 
		boolean shouldShowInfo = false;
		
		if (isItemEntity == true) {
			MediaItem mediaItem = (MediaItem)entity;
			URL url = mediaItem.getSharerImageURL();
			if (url != null) {				
				badgeView.setImageURL(url);
				badgeView.setPlaceholderImage(PlaceholderImages.getSharerPlaceholder());
				titleView.setText(mediaItem.getSharerName());
				shouldShowInfo = true;
			}
		}
		if (shouldShowInfo == true) {
			titleView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
		}
		else {
			titleView.setVisibility(View.GONE);
			badgeView.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Gets the action icon, based on context and state
	 * 
	 * @return the icon bitmap
	 */
	private Bitmap getCurrentActionIcon() {
		// The selection icon is shown only for an enabled, bound, non-section tile while selection
		// mode is on.
		if (!isEnabled() || mediaEntity == null || section != null || !isInSelectionMode()) {
			return null;
		}

		return isSelected() ? iconSelectSelected : iconSelectDisabled;
	}
	
	/**
	 * Gets the icon to use for designating the item as a video.
	 * 
	 * @return the icon bitmap
	 */
	private Bitmap getCurrentPlayIcon() {
		MediaEntity entity = mediaEntity;
		if (entity == null || section != null || 
				!entity.isVideo()) {
			return null;
		}

		// Flag 0x100 selects the alternate play icon
		MediaItem item = (MediaItem)mediaEntity;
		return 0 != (item.getFlags() & 0x100) ?
				TileIcons.getSecondaryPlayIcon(false) : TileIcons.getPlayIcon(false);
	}

	/**
	 * Gets the tint color to use for the tile overlay.
	 * 
	 * @return the tint color
	 */
	private int getCurrentTintColor() {
		// The checks apply in order: a disabled tile always gets a light wash, and selection mode
		// on a plain tile gets none. Section tiles keep a dark tint even when not pressed, so the
		// white overlay text stays on a dark background.
		if (!isEnabled()) {
			return 0x60ffffff;
		}
		else if (isInSelectionMode() && section == null) {
			return 0x00000000;
		}
		else if (getTouchedPart() == 0) {
			// Part 0 is the tile body as reported by hitTestPart, so pressing the body darkens the
			// tile.
			return section != null ? 0x80000000 : 0x40000000;
		}
		else {
			return section != null ? 0x90000000 : 0x00000000;
		}
	}

	/**
	 * Gets the tint rectangle to use for the tile overlay and tint color.
	 * 
	 * @return the tint rectangle
	 */
	private Rect getCurrentTintRect() {
		int right = getWidth();
		int bottom = getHeight();
		
		return new Rect(0, 0, right, bottom);
	}
	
	/**
	 * Resets the tile to its empty state
	 */
	@Override
	protected void resetState() {
		super.resetState();
		
		// A count of 0 makes layout position no image views until the tile is bound again.
		imageCount = 0;
		
		tileBody.setAppearance(0);
		tileBody.setDescription(null);
		tileBody.setTitle(null);
		tileBody.setSubtitle(null);
		tileBody.setInfoText(null);
		tileBody.setLocationIcon(null);
		tileBody.setInfoLocationIcon(null);
		
		badgeView.setImage(null);
		badgeView.setPlaceholderImage(null);
		titleView.setText(null);
		
		setBadge(null);
		setId(R.id.empty_tile);
	}
}
