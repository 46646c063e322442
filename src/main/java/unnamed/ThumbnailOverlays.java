/*
 * Caches the bitmaps used as thumbnail overlays and empty tiles, and builds simple background,
 * overlay and border drawables. Bitmaps are decoded once from resources: either loadBitmaps is
 * called directly, or every bitmap getter first calls ensureLoaded, which loads them from App's
 * resources on first use. The overlay arrays are indexed by style, with 0 for the normal drawable
 * and 1 for its dark variant. getOverlayBitmapWithFlags picks a single overlay from an item's
 * level flags by a fixed priority, while getOverlaysByType returns every matching overlay keyed by
 * flag bit. The drawable factories build a new object on every call.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

/**
 * This is a static utility class that helps decide what overlays to show on
 * thumbnails in lists and grids.
 * 
 */
public final class ThumbnailOverlays {
	/**
	 * Each overlay array holds two bitmaps, indexed by style (0 normal, 1 dark), so the style
	 * passed to the getters must be 0 or 1.
	 */
	private static Bitmap[] cameraRollOverlays = null;
	private static Bitmap[] cameraCloudOverlays = null;
	private static Bitmap[] cloudOverlays = null;
	private static Bitmap[] tabletCloudOverlays = null;
	private static Bitmap[] tabletOverlays = null;
	private static Bitmap[] tabletConnectOverlays = null;
	private static Bitmap[] pcOverlays = null;
	private static Bitmap[] pcCloudOverlays = null;
	private static Bitmap[] bookmarkOverlays = null;
	private static Bitmap[] facebookOverlays = null;
	private static Bitmap[] webVideosOverlays = null;
	private static Bitmap missingVideoBitmap = null;
	/**
	 * Three empty-tile images, indexed by view mode 0 to 2. A null value here also serves
	 * ensureLoaded as the not-yet-loaded marker.
	 */
	private static Bitmap emptyTileBitmaps[] = null;
	/**
	 * For each style, holds the height of the tallest overlay bitmap of that style, recomputed on
	 * every loadBitmaps call.
	 */
	private static int overlayHeights[];
	private static Bitmap collectionBitmap = null;
	private static Bitmap folderBitmap = null;

	/**
	 * Provides a max width for popup menus.
	 */
	public static int getPopupMenuMaxWidth(Resources res) {
		// Takes 80% of the shorter screen side (85% on phones), capped by the popup_menu_max_width
		// dimension. For example, a 1080x1920 phone gives 1080 * 0.85 = 918 px, unless the
		// dimension is smaller.
		DisplayMetrics metrics = res.getDisplayMetrics();
		int absMaxWidth = res.getDimensionPixelSize(R.dimen.popup_menu_max_width);

		double widthFactor = 0.8;
		if (DeviceType.getInstance().isPhone()) {
			widthFactor = 0.85;
		}

		int maxWidth = Math.min((int) (Math.min(metrics.widthPixels, metrics.heightPixels) * widthFactor),
				absMaxWidth);

		return maxWidth;
	}

	/**
	 * Loads the bitmaps from the app's resources the first time a getter needs them, so that App
	 * does not have to load them (and depend on this class) when it starts.
	 */
	private static void ensureLoaded() {
		// emptyTileBitmaps is assigned after every other field in loadBitmaps, so a non-null value
		// means the other bitmaps were assigned before it.
		if (emptyTileBitmaps == null) {
			loadBitmaps(App.getInstance().getResources());
		}
	}

	/**
	 * The style argument is not read; one bitmap serves both styles.
	 */
	public static Bitmap getMissingVideoBitmap(int style) {
		ensureLoaded();
		return missingVideoBitmap;
	}

	public static Bitmap getTileBitmap(int viewMode, int filterId) {
		ensureLoaded();
		Bitmap image = null;

		// A view mode outside 0 to 2 returns null. Filter id 1 always maps to the missing-video
		// image, so, for example, (2, 5) gives the third empty tile, while (2, 1) gives the
		// missing-video bitmap.
		if (viewMode >= 0 && viewMode <= 2) {
			if (filterId == 1) {
				image = missingVideoBitmap;
			} else {
				image = emptyTileBitmaps[viewMode];
			}
		}

		return image;
	}

	public static Bitmap getOverlayBitmap(MediaItem item, int style) {
		return getOverlayBitmapWithFlags(item, style, 0);
	}

	public static Bitmap getOverlayBitmapWithFlags(MediaItem item, int style, int flags) {
		ensureLoaded();
		// if we have real flags, use them. if not, use given flags
		int importState =  item.getLevelFlags();
		if (importState == 0) {
			importState = flags;
		}
		
		boolean cloud =		(importState & 8) != 0;
		boolean device =	(importState & 3) != 0;
		boolean tc =		(importState & 0x10) != 0;
		boolean pc =		(importState & 4) != 0;		
		boolean facebook =	(importState & 0x200) != 0;
		boolean webVideos =	(importState & 0x400) != 0;
		boolean bookmarked =item.isBookmarked();
		int deviceLoc =		item.getLocalFileLocation();
		
		// Shared items never show a cloud badge, even when the cloud bit is set.
		if(ParticipantUtils.isSharedItem(item)) {
			cloud = false;
		}

		Bitmap bitmap = null;

		// The checks run in priority order and the first match wins. For example, 8|1 with
		// location bit 8 gives the camera-cloud overlay, and 8|4 skips this check because of the
		// pc bit and lands on pc-cloud. Bookmark beats the 0x200 and 0x400 bits, and if nothing
		// matches the result is null.
		if (bitmap == null && cloud && !device && !pc) {
			bitmap = cloudOverlays[style];
		}
		if (bitmap == null && cloud && device) {
			if ((deviceLoc & 8) != 0) {
				bitmap = cameraCloudOverlays[style];
			} else {
				bitmap = tabletCloudOverlays[style];
			}
		}
		if (bitmap == null && !cloud && device) {
			if ((deviceLoc & 8) != 0) {
				bitmap = cameraRollOverlays[style];
			} else {
				bitmap = tabletOverlays[style];
			}
		}
		if (bitmap == null && pc && !device) {
			if (cloud) {
				bitmap = pcCloudOverlays[style];
			} else {
				bitmap = pcOverlays[style];
			}
		}
		if (bitmap == null && tc && !cloud && !device) {
			bitmap = tabletConnectOverlays[style];
		}
		if (bitmap == null && bookmarked) {
			bitmap = bookmarkOverlays[style];
		}
		if (bitmap == null && facebook && !cloud && !device && !tc && !pc) {
			bitmap = facebookOverlays[style];
		}
		if (bitmap == null && webVideos && !cloud && !device && !tc && !pc	&& !facebook) {
			bitmap = webVideosOverlays[style];
		}

		return bitmap;
	}
		
	/**
	 * Unlike the single-overlay method, a zero flag value counts as on-device and there is no
	 * fallback flags argument. Cloud is never merged with device or pc here. For example, 8|4
	 * yields {4: pc, 8: cloud}; bookmarks are not included.
	 */
	public static SparseArray<Bitmap> getOverlaysByType(MediaItem item, int style) {
		ensureLoaded();
		SparseArray<Bitmap> out = new SparseArray<Bitmap>();
		int importState =  item.getLevelFlags();
		
		boolean cloud =		(importState & 8) != 0;
		boolean device =	importState == 0 || (importState & 3) != 0;			
		boolean tc =		(importState & 0x10) != 0;
		boolean pc =		(importState & 4) != 0;		
		boolean facebook =	(importState & 0x200) != 0;
		boolean webVideos =	(importState & 0x400) != 0;
		int deviceLoc =		item.getLocalFileLocation();
		
		if(ParticipantUtils.isSharedItem(item)) {
			cloud = false;
		}
									
		// Keys are the flag bits. They are appended out of ascending order, and SparseArray.append
		// falls back to a sorted insert when a key is lower than the last one.
		if (cloud) {
			out.append(8, cloudOverlays[style]);
		}
		if (device) {
			if ((deviceLoc & 8) != 0) {
				out.append(3, cameraRollOverlays[style]);
			} else {
				out.append(3, tabletOverlays[style]);
			}
		}
		if (tc) {
			out.append(16, tabletConnectOverlays[style]);
		}
		if (pc) {
			out.append(4, pcOverlays[style]);
		}		
		if (facebook) {
			out.append(512, facebookOverlays[style]);
		}		
		if (webVideos) {
			out.append(1024, webVideosOverlays[style]);
		}			
		
		return out;
	}
		
	public static int getOverlayHeight(int style) {
		ensureLoaded();
		// Returns the tallest overlay in the given style, which is useful for reserving a fixed
		// badge height.
		return overlayHeights[style];
	}

	/**
	 * Loads the various bitmaps that serve as overlays.
	 * 
	 * @param resources
	 *            the resources object for this application
	 */
	public static void loadBitmaps(Resources resources) {
		// A fresh zero array, so heights are recomputed from scratch rather than kept from an
		// earlier call.
		overlayHeights = new int[2];

		cameraRollOverlays = new Bitmap[2];
		cameraRollOverlays[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_cameraroll);
		cameraRollOverlays[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_cameraroll_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], cameraRollOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], cameraRollOverlays[1].getHeight());

		cameraCloudOverlays = new Bitmap[2];
		cameraCloudOverlays[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_camera_cloud);
		cameraCloudOverlays[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_camera_cloud_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], cameraCloudOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], cameraCloudOverlays[1].getHeight());

		cloudOverlays = new Bitmap[2];
		cloudOverlays[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_cloud);
		cloudOverlays[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_cloud_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], cloudOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], cloudOverlays[1].getHeight());

		tabletCloudOverlays = new Bitmap[2];
		tabletCloudOverlays[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet_cloud);
		tabletCloudOverlays[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet_cloud_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], tabletCloudOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletCloudOverlays[1].getHeight());

		tabletOverlays = new Bitmap[2];
		tabletOverlays[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet);
		tabletOverlays[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], tabletOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletOverlays[1].getHeight());

		tabletConnectOverlays = new Bitmap[2];
		tabletConnectOverlays[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet_connect);
		tabletConnectOverlays[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_tablet_connect_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], tabletConnectOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletConnectOverlays[1].getHeight());

		pcOverlays = new Bitmap[2];
		pcOverlays[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_pc);
		pcOverlays[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_pc_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], pcOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], pcOverlays[1].getHeight());

		pcCloudOverlays = new Bitmap[2];
		pcCloudOverlays[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_pc_cloud);
		pcCloudOverlays[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_pc_cloud_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], pcCloudOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], pcCloudOverlays[1].getHeight());

		bookmarkOverlays = new Bitmap[2];
		bookmarkOverlays[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_bookmark);
		bookmarkOverlays[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_bookmark_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], bookmarkOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], bookmarkOverlays[1].getHeight());
		
		facebookOverlays = new Bitmap[2];
		facebookOverlays[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_facebook);
		facebookOverlays[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_facebook_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], facebookOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], facebookOverlays[1].getHeight());

		webVideosOverlays = new Bitmap[2];
		webVideosOverlays[0] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_web_videos);
		webVideosOverlays[1] = BitmapFactory.decodeResource(resources, R.drawable.icn_overlay_web_videos_dark);
		overlayHeights[0] = Math.max(overlayHeights[0], webVideosOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], webVideosOverlays[1].getHeight());

		// The collection, folder and missing-video images do not count toward overlayHeights.
		collectionBitmap = BitmapFactory.decodeResource(resources, R.drawable.icn_collection);
		folderBitmap = BitmapFactory.decodeResource(resources, R.drawable.icn_folder);
		missingVideoBitmap = BitmapFactory.decodeResource(resources, R.drawable.missing_video);

		// Must stay last, because ensureLoaded tests this field to decide whether loading is still
		// needed.
		emptyTileBitmaps = new Bitmap[3];
		emptyTileBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.tile_empty_video_01);
		emptyTileBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.tile_empty_video_02);
		emptyTileBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.tile_empty_video_03);
	}

	/**
	 * Provides a bitmap that represents either a collection or a folder.
	 * 
	 * @param id
	 *            the id of the browse category being viewed, used for
	 *            determining whether to show a collection or a folder.
	 * @return the appropriate bitmap
	 */
	public static Bitmap getCollectionOrFolderBitmap(int id) {
		ensureLoaded();
		// Category id 8 gives the collection image; every other id gives the folder image.
		return (id == 8) ? collectionBitmap : folderBitmap;
	}

	/**
	 * Produces a drawable with a black overlay on it.
	 * 
	 * @return the drawable.
	 */
	public static Drawable createBlackOverlay() {
		ColorDrawable image = new ColorDrawable(Color.BLACK);
		// An alpha of 144 out of 255 gives roughly 56% opacity over the opaque color.
		image.setAlpha(144);

		return image;
	}

	/**
	 * Produces a drawable with a blue overlay on it.
	 * 
	 * @return the drawable
	 */
	public static Drawable createBlueOverlay() {
		ColorDrawable image = new ColorDrawable(0xFF00A1FF);
		image.setAlpha(144);

		return image;
	}

	/**
	 * Produces a drawable representing a white background.
	 * 
	 * @return the drawable
	 */
	public static Drawable createWhiteBackground() {
		return new ColorDrawable(Color.WHITE);
	}

	/**
	 * Produces a drawable representing a light gray background.
	 * 
	 * @return the drawable
	 */
	public static Drawable createLightGrayBackground() {
		return new ColorDrawable(0xFFC8C8C8);
	}

	/**
	 * Creates a drawable representing a dark gray overlay.
	 * 
	 * @return the drawable
	 */
	public static Drawable createDarkGrayOverlay() {
		ColorDrawable image = new ColorDrawable(0xFFAAAAAA);
		// An alpha of 200 of 255 makes this gray more opaque than the black and blue overlays.
		image.setAlpha(200);

		return image;
	}

	/**
	 * Creates a drawable representing a semi-transparent shadow.
	 * 
	 * @return the drawable.
	 */
	public static Drawable createShadowDrawable() {
		PillDrawable image = new PillDrawable(0xFF000000);
		// Uses the same 144 alpha as the black overlay, applied to a PillDrawable.
		image.setAlpha(144);

		return image;
	}

	/**
	 * Creates a drawable representing a border for selected items.
	 * 
	 * @return the drawable.
	 */
	public static Drawable createSelectedBorder() {
		// Converts 2 dp to pixels using the app's display metrics; for example, a density of 3.0
		// gives a 6 px stroke.
		float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, App.getInstance().getResources()
				.getDisplayMetrics());
		return new BorderDrawable(0xFFE2E2E2, 0xFFCCCCCC, 4, stroke);
	}

	/**
	 * Creates a drawable representing a light gray border used around normal
	 * items.
	 * 
	 * @return the drawable.
	 */
	public static Drawable createNormalBorder() {
		float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, App.getInstance().getResources()
				.getDisplayMetrics());
		// Differs from the selected border only in its first color, white instead of light gray.
		return new BorderDrawable(0xFFFFFFFF, 0xFFCCCCCC, 4, stroke);
	}

	/**
	 * Creates a drawable for the thick blue focus ring.
	 * 
	 * @return the drawable.
	 */
	public static Drawable getFocusRing() {
		// Fetches the ring from resources each time it is called.
		return App.getInstance().getResources().getDrawable(R.drawable.focus_ring_thick_blue);
	}
}
