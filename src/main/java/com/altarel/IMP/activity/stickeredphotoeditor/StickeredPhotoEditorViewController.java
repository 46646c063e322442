/*
 * Runs a full-screen editor where the user places stickers on one photo, moves, pinches and
 * rotates them, drops them to delete them, pans and zooms the photo, shares the result and exports
 * it as a picture. Touches reach onTouch and are buffered until a hit test picks either an overlay
 * or a photo cell, and picks either the tap/scroll detector or the scale-plus-rotation pair; the
 * buffered events are then replayed. gestureMode, selectedOverlay and selectedStickerIndex carry
 * that choice across the gesture callbacks. setProject must run before the view is created,
 * because onCreateContentView reads the document status. onVisible locks portrait and may open the
 * sticker picker, willDismiss saves the project according to its status, and onHidden reports
 * tracking data and restores the orientation.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.altarel.IMP.activity.photocollageeditor.TouchHandler;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.ActivityStateManager;
import com.altarel.IMP.ui.menu.MenuBuilder;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ToastUtils;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.sharing.ShareSupport;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Implements every listener and callback interface itself, so this one object receives the clicks,
 * menu results, raw touches, gesture callbacks, photo-view delegate and data-source calls, and
 * layout notifications.
 */
public final class StickeredPhotoEditorViewController extends ViewController implements View.OnClickListener, MenuController.CompletionListener, View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, RotationDetector.RotationListener, StickeredPhotoView.Delegate, StickeredPhotoView.DataSource, ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * NEW makes onVisible open the sticker picker on its own after a short delay; EDIT leaves it
	 * closed. The field defaults to NEW.
	 */
	public enum InvocationContext {
		EDIT,
		NEW
	}

    private StickeredPhotoView collageView;
    private StickeredPhotoOverlayEditorView overlayEditor;
    private int originalOrientation;
    private View contentView;

    /**
     * Private copy made in setProject; all edits, exports and saves work on this copy, not on the
     * model the caller passed in.
     */
    private EditorModel document;

    private static final long FADE_ANIM_DURATION = 250;
    private static final long UI_REPEAT_DELAY = 50;

    // UI elements
    private ImageButton overflowButton;

    // UI state
    private LongPressGestureDetector touchDetector;
    private QuickScaleDetector scaleDetector;
    private TouchHandler primaryTouchHandler;
    private RotationDetector rotationDetector;
    private TouchHandler secondaryTouchHandler;
    private Handler longPressHandler;
    /**
     * Set by setDirty; it only returns to false when setProject receives status 64. willDismiss
     * reads it only to decide whether a status-64 project is saved again.
     */
    private boolean dirty;
    /**
     * Becomes true in saveProject once the media library call returns, even if the image request
     * that follows it throws.
     */
    private boolean saved;
    /**
     * Enables the save-as-photo menu item; saveAsPhoto clears it when an export starts and sets it
     * again if that export fails.
     */
    private boolean hasEdits;
    private int addedStickerCount;
    private HashSet<String> stickerNames = new HashSet<>();
    private StickeredPhotoExporter saveTask;
    // only for Edit sticker
    private StickeredPhotoOverlay selectedOverlay;
    private float grabAngle;

    /**
     * 0 right after a touch goes down or handlers are chosen, 1 once a scroll moves an overlay or
     * pans the photo, 2 after a tap on an overlay, 3 during a pinch; the up handler and the fling
     * and scale callbacks branch on it.
     */
    private int gestureMode;
    /**
     * 0 when no bar fade is running, 1 during a fade-in, 2 during a fade-out; showBottomBar and
     * hideBottomBar return early when their own fade is already running.
     */
    private int bottomBarState;
    private int editSource;
    private int changeCount;
    private View bottomBar;
    private InvocationContext invocationContext = InvocationContext.NEW;
    /**
     * Copies made with MotionEvent.obtain before a handler is chosen; each copy must be recycled,
     * which clearPendingTouches does.
     */
    private List<MotionEvent> pendingTouchEvents = new ArrayList<>(16);
    private EditTracker editTracker = new EditTracker();
    /**
     * Raw screen position of the first finger, used for the hit test when the gesture resolves.
     */
    private final Point touchDownPoint = new Point();
    /**
     * Holds the cell id from collageView.getCellIdAt for the current gesture, or -1 when no cell
     * was hit or when an overlay was hit first; it is reset to -1 on every up or cancel.
     */
    private int selectedStickerIndex = -1;

    /**
     * willDismiss saves only while this is true.
     */
    private boolean shouldPromptSave = true;

    /**
     * Cancels the pending 90 ms decision timer and recycles every buffered copy before clearing
     * the list; without the recycle the obtained events would not be returned to the pool.
     */
    private void clearPendingTouches() {
        if (longPressHandler != null) {
            longPressHandler.removeCallbacksAndMessages(null);
            longPressHandler = null;
        }

        for (MotionEvent ev : pendingTouchEvents) {
            ev.recycle();
        }

        pendingTouchEvents.clear();
    }

    private void setLowProfileUi() {
        int uiFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        getView().setSystemUiVisibility(getView().getSystemUiVisibility() | uiFlags);
    }

    /**
     * Side length of the square canvas: the shorter view side minus padding on both sides. Phones
     * use no padding, so a 1080x1920 view gives 1080; on a tablet with 40 px padding the same view
     * gives 1000.
     */
    private int getCanvasSize() {
        int padding = isPhone() ? 0 : getResources().getDimensionPixelSize(
                isLandscape() ? R.dimen.spvc_land_table_padding_h :
                        R.dimen.spvc_port_table_padding_h);
        return Math.min(getView().getWidth(), getView().getHeight()) - padding * 2;
    }

    private boolean isBottomBarVisible() {
        // Counts as visible only when fully opaque, so during a fade this returns false and the up
        // handler in onTouch starts a fade-in.
        return (bottomBar.getVisibility() == View.VISIBLE && bottomBar.getAlpha() == 1f);
    }

    /**
     * Exports a copy of the document, so the user can keep editing during the export. The height
     * is fixed at 1600 and the width follows the photo aspect ratio, so an aspect of 0.75 gives
     * 1200x1600. hasEdits is cleared and saveTask set, which disables the menu item until the
     * export ends.
     */
    private void saveAsPhoto() {
        EditorModel newModel = new EditorModel(document);
        hasEdits = false;
        changeCount++;

        int quadDim = 1600;
        int w = (int) (collageView.getAspectRatio() * 1600);
        int h = quadDim;

        saveTask = new StickeredPhotoExporter(getActivity(), newModel, w, h);
        saveTask.startExport(false, null, new StickeredPhotoExporter.ExportListener() {
            @Override
            public void onExportComplete(final StickeredPhotoExporter exporter, final EditorModel document, final MediaItem item, final Throwable error) {
                // The result is handled on the UI thread because it shows a toast and changes
                // state that the menu reads.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            ToastUtils.showToast(getActivity(), R.string.stickered_photo_editor_save_as_photo_done_toast);
                        } else {
                            Logger.info("RP-Application", "save as photo failed: " + error);
                            hasEdits = true;
                        }

                        saveTask = null;
                    }
                });
            }
        });
    }

    private void showShareDialog() {
        final ShareViewController shareController = new ShareViewController();

        shareController.setDocument(document);

        shareController.setShowHeader(true);
        shareController.setCancelable(true);
        shareController.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                setLowProfileUi();
                // Acts only on result 1; an error shows an alert, otherwise the exported item goes
                // to a MediaActionViewController to purchase and share it.
                if (result == 1) {
                    if (shareController.getError() != null) {
                        AlertPresenter.showAlert(R.string.actionmanager_errortitle_share, R.string.actionmanager_errortitle_share, R.string.ok, null);
                    } else {
                        MediaItem item = shareController.getItem();
                        MediaActionViewController actionController = new MediaActionViewController();
                        actionController.setSelection(new Selection(item), null);
                        actionController.purchaseAndShare();
                    }
                }
            }
        });
    }

    /**
     * Always returns true, so the back key and the back button always dismiss; for status 2 or 16
     * it first sets shouldPromptSave so that willDismiss saves the project.
     */
    private boolean canLeave() {
        int status = document.getStatus();

        if (status == 2 || status == 16) {
            shouldPromptSave = true;
        }

        return true;
    }

    private void showOverflowMenu() {
        MenuBuilder menuBuilder = MenuBuilder.create();
        // Level 1 is the value menuControllerDidComplete checks before it calls saveAsPhoto; the
        // item is enabled only when there are edits and no export is running.
        MenuItem saveMenu = menuBuilder.addItem(R.string.collage_editor_save_as_photo, 1);
        saveMenu.setEnabled(hasEdits && saveTask == null);
        MenuController menuController = new MenuController(menuBuilder);
        menuController.showCentered(overflowButton, this);
    }

    private boolean showFirstZoomTipIfNeeded() {
        // A missing flag reads as true; the tip shows while the flag is true and the flag is then
        // stored as false, so later calls return false.
        boolean done = AppSettings.getBoolean("collage.editor.first.panzoom.tip.done", true);
        if (done) {
            AppSettings.setBoolean("collage.editor.first.panzoom.tip.done", false);

            ToastUtils.showToast(getActivity(), R.string.collage_editor_first_zoom_pan_tip);
            return true;
        }

        return false;
    }

    /**
     * On result 1, adds the chosen sticker to the document layout at position 0.5, 0.5 with scale
     * 0.33 on both axes, marks the document dirty and reloads the overlay editor. It also counts
     * the addition and records the sticker name for tracking; setPresenting runs for every result.
     */
    private void showStickerPicker() {
        final StickerPickerViewController picker = new StickerPickerViewController();

        picker.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                setLowProfileUi();

                if (result == 1) {
                    setDirty(true);

                    StickerSelection selection = picker.getSelection();
                    StickeredPhotoOverlay overlay = new StickerOverlay(selection);

                    OverlayLayout layout = document.getOverlayLayout();

                    overlay.setScaleX(0.33f);
                    overlay.setScaleY(0.33f);
                    overlay.setPosX(0.5f);
                    overlay.setPosY(0.5f);

                    layout.add(overlay);

                    overlayEditor.reloadOverlays();

                    editTracker.setEdited(true);

                    ++addedStickerCount;
                    StickerItem stickerItem = picker.getItem();
                    if (stickerItem != null) {
                        // The set drops repeated names, while addedStickerCount counts every
                        // addition, so adding the same sticker twice gives a count of 2 and one
                        // name.
                        stickerNames.add(getString(stickerItem.getNameResId()));
                    }
                }

                editTracker.setPresenting(true);
            }
        });
    }

    /**
     * Refreshes the photo view first, then hands the overlay editor the document layout so that
     * the overlays shown are the ones that get saved.
     */
    private void reloadData() {
        collageView.reload();
        overlayEditor.setLayout(document.getOverlayLayout());
    }

    @Override
    public void menuControllerDidComplete(MenuController menuController, MenuItem selectedItem, int which) {
        setLowProfileUi();

        if (which != 0) {
            return;
        }
        if (selectedItem.getLevel() == 1) {
            saveAsPhoto();
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        if (canLeave()) {
            dismiss();
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_button) {
            if (canLeave()) {
                dismiss();
            }
        } else if (id == R.id.share_button) {
            showShareDialog();
        } else if (id == R.id.app_bar_overflow_button) {
            showOverflowMenu();
        } else if (id == R.id.stickers_button) {
            showStickerPicker();
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickered_photo_editor_layout, viewGroup, false);

        contentView = view.findViewById(R.id.content_view);

        bottomBar = view.findViewById(R.id.bottom_bar);

        view.findViewById(R.id.back_button).setOnClickListener(this);

        overflowButton = (ImageButton) view.findViewById(R.id.app_bar_overflow_button);
        overflowButton.setOnClickListener(this);
        overlayEditor = (StickeredPhotoOverlayEditorView) view.findViewById(R.id.overlay_editor);
        overlayEditor.setOnTouchListener(this);
        collageView = (StickeredPhotoView) view.findViewById(R.id.collage_view);
        collageView.setDataSource(this);
        collageView.setDelegate(this);
        collageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        view.findViewById(R.id.stickers_button).setOnClickListener(this);
        ImageButton shareButton = (ImageButton) view.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);

        touchDetector = new LongPressGestureDetector(getContext(), this);
        touchDetector.setIsLongpressEnabled(true);
        scaleDetector = new QuickScaleDetector(getContext(), this);
        scaleDetector.setQuickScaleEnabled(false);
        rotationDetector = new RotationDetector(this);

        // Share is hidden and the overflow menu disabled only when both platform sharing and the
        // configured share option are off.
        if (!ShareSupport.isAvailable() && !AppConfiguration.getInstance().isShareEnabled()) {
            shareButton.setVisibility(View.GONE);
            overflowButton.setEnabled(false);
        }

        // track template usage
        editTracker.reset();

        // Records the template kind for tracking: 2 as Suggested, 64 as Saved, 16 as Ad_Hoc; any
        // other status records nothing.
        int status = document.getStatus();
        switch (status) {
            case 2:
                editTracker.recordTemplate("Suggested");
                break;
            case 64:
                editTracker.recordTemplate("Saved");
                break;
            case 16:
                editTracker.recordTemplate("Ad_Hoc");
                break;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears first, so buffered events are recycled and the decision timer cannot call
        // hitTestAt after the views below are set to null.
        clearPendingTouches();

        collageView = null;
        overflowButton = null;
        overlayEditor = null;
        contentView = null;
		bottomBar = null;
		
        super.onDestroyView();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Resets the photo zoom only when the hit test found a photo cell rather than an overlay.
        if (selectedStickerIndex != -1) {
            return collageView.resetZoom();
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings the photo only after a scroll (mode 1) that started on a photo cell.
        if (gestureMode == 1 && selectedStickerIndex != -1) {
            return collageView.fling(velocityX, velocityY);
        }
        return false;
    }

    @Override
    public void onGlobalLayout() {
        // Maps the photo view bounds from contentView coordinates into the overlay editor's
        // coordinates, so overlays stay aligned with the photo after each layout pass.
        Rect r = new Rect(collageView.getLeft(), collageView.getTop(), collageView.getRight(), collageView.getBottom());
        r = UIUtils.offsetRectRelativeTo(r, contentView, overlayEditor);

        overlayEditor.setOffsets(r.left, r.top, r.right, r.bottom);
    }

    @Override
    protected void onHidden() {
        // Sends the tracking data, resets the sticker count for the next showing, and undoes what
        // onVisible did: it posts the resume notification, deactivates the state manager, restores
        // the saved orientation and makes the system UI visible again.
        editTracker.setSource(editSource);
        editTracker.setChanged(changeCount > 0);
        editTracker.isNewEdit();
        editTracker.setEdited(changeCount > 0 && editTracker.isNewEdit());
        editTracker.setStickerNames(stickerNames);
        editTracker.setAddedStickerCount(addedStickerCount);
        EventTracker.getInstance().trackStickeredPhoto(editTracker);

        collageView.cancelImageLoading();

        addedStickerCount = 0;

        NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);

        ActivityStateManager.getInstance().deactivate();

        getActivity().setRequestedOrientation(originalOrientation);
        getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        super.onHidden();
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scaling happens only after onScaleBegin has claimed the gesture as mode 3.
        if (!(gestureMode == 3)) {
            return false;
        }
        if (selectedOverlay != null) {
            // scale the selected overlay
            float sf = detector.getScaleFactor();
            // Pushes the factor slightly further from 1 in the same direction: 1.1 becomes about
            // 1.10088 and 0.9 becomes about 0.89928.
            sf = sf < 1f ? sf / 1.0008f : sf * 1.0008f;
            if (isBottomBarVisible()) {
                hideBottomBar(FADE_ANIM_DURATION);
            }
            overlayEditor.scaleOverlay(selectedOverlay, sf);
            setDirty(true);
            return true;
        } else if (selectedStickerIndex != -1) {
            // zoom the photo
            float sf = detector.getScaleFactor();
            // With no overlay hit, zooms the photo around the pinch focus point.
            return collageView.zoomBy(sf, detector.getFocusX(), detector.getFocusY());
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Claims the pinch only when no other gesture has set a mode; returning false makes the
        // detector ignore this scale gesture.
        if (gestureMode == 0) {
            gestureMode = 3;
            return true;
        }

        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (gestureMode == 3) {
            gestureMode = 0;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // An overlay takes priority over the photo. Mode 1 set here is what lets an up event
        // delete an overlay dropped in the delete range.
        if (selectedOverlay != null) {
            gestureMode = 1;
            if (isBottomBarVisible()) {
                hideBottomBar(FADE_ANIM_DURATION);
            }

            if (document.getOverlayLayout().contains(selectedOverlay)) {
                overlayEditor.reorderOverlays();
            }

            // GestureDetector passes the distance as the previous position minus the current one,
            // so the values are opposite to the finger's motion.
            overlayEditor.moveOverlay(selectedOverlay, distanceX, distanceY);

            setDirty(true);

            return true;
        }

        if (selectedStickerIndex != -1) {
            gestureMode = 1;
            return collageView.panBy(distanceX, distanceY);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (selectedOverlay != null && document.getOverlayLayout().contains(selectedOverlay)) {
            overlayEditor.reorderOverlays();
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Records a tap on an overlay only when no scroll or pinch has already set a mode.
        if (selectedOverlay != null && gestureMode == 0) {
            gestureMode = 2;

            if (document.getOverlayLayout().contains(selectedOverlay)) {
                overlayEditor.reorderOverlays();
            }
        }

        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // stop flinging if any
                collageView.stopFling();

                // Each new gesture starts with no mode and no handlers, and drops any events left
                // from an earlier gesture.
                gestureMode = 0;
                primaryTouchHandler = null;
                secondaryTouchHandler = null;
                touchDownPoint.x = (int) event.getRawX();
                touchDownPoint.y = (int) event.getRawY();
                clearPendingTouches();
                startLongPressTimer(event);
            } break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                if (primaryTouchHandler == null) {
                    int touchX = (int) (event.getRawX());
                    int touchY = (int) (event.getRawY());
                    int anchorX = touchDownPoint.x;
                    int anchorY = touchDownPoint.y;
                    hitTestAt((touchX + anchorX) / 2, (touchY + anchorY) / 2);
                    replayPendingTouches(true);
                }
            } break;
        }

        // Once handlers are chosen, events go straight to them; until then a copy is buffered for
        // replay.
        if (primaryTouchHandler != null) {
            primaryTouchHandler.onTouchEvent(event);
            if (secondaryTouchHandler != null) {
                secondaryTouchHandler.onTouchEvent(event);
            }
        } else {
            pendingTouchEvents.add(MotionEvent.obtain(event));
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A gesture that ends before the timer fires is resolved here, so a quick tap still
            // reaches the tap callbacks; if handlers were already chosen, the buffer is just
            // dropped.
            if (primaryTouchHandler == null) {
                hitTestAt(touchDownPoint.x, touchDownPoint.y);
                replayPendingTouches(false);
            } else {
                clearPendingTouches();
            }

            // Only an overlay that was dragged (mode 1) and released, not cancelled, in the delete
            // range is removed from the layout.
            if (selectedOverlay != null && gestureMode == 1 && action == MotionEvent.ACTION_UP) {
                // check for position and delete
                if (overlayEditor.isWithinRange(selectedOverlay)) {
                    document.getOverlayLayout().remove(selectedOverlay);

                    overlayEditor.onOverlayUpdated(selectedOverlay);

                    setDirty(true);
                }
            }

            // show bottom bar
            bottomBar.animate().cancel();
            if (!isBottomBarVisible()) {
                showBottomBar(FADE_ANIM_DURATION);
            }

            // Clearing the selection makes the next gesture start with a fresh hit test.
            selectedOverlay = null;
            selectedStickerIndex = -1;
        }

        return true;
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        EventTracker.getInstance().startEvent("Stickered_Photo");

        ActivityStateManager.getInstance().activate();

        NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);

        Activity activity = getActivity();
        originalOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        reloadData();

        // show first time zoom tip. this is shown once
        long delay = showFirstZoomTipIfNeeded() ? 1000 : UI_REPEAT_DELAY;

        setLowProfileUi();

        if (invocationContext == InvocationContext.NEW) {
            contentView.postDelayed(() -> {
                if (contentView != null && isVisible()) {
                    showStickerPicker();
                }
            }, delay);
        }
    }

    @Override
    protected void willDismiss(int result) {
        boolean newTemplate = document.getStatus() == 64;

        boolean hasStickers = document.getStickerCount() > 0;

        if (shouldPromptSave && (newTemplate || hasStickers)) {
            int status = document.getStatus();

            switch (status) {
                case 64:
                    if (dirty) {
                        saveProject(64);
                    }
                    break;

                case 16:
                    saveProject(16);
                    break;

                case 2:
                    saveProject(2);
                    break;

                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Marks the document as status 64, gives it a generated title and a new creation date when it
     * was 16, then updates the library entry when the original status was 64 and adds a new entry
     * otherwise. It then requests the rendered image at canvas size, ignores the result, and
     * sleeps the calling thread for 100 ms. Any exception is only logged.
     */
    private void saveProject(int origStatus) {
        try {
            if (document.getStatus() == 16) {
                document.setCreationDate(new Date());
            }

            document.setStatus(64);
            document.setTitle(ImageManager.generateName(document, System.currentTimeMillis()));

            document.prepareForSave();

            List<EditorModel> items = new ArrayList<EditorModel>();
            items.add(document);

            // A project saved before (status 64) is updated, a new one is added.
            if (origStatus == 64) {
                MediaLibrary.getInstance().saveEntitiesSafely(items);
            } else {
                MediaLibrary.getInstance().addEntities(items);
            }

            saved = true;

            int sz = getCanvasSize();

            ImageManager.getInstance().requestImage(document.getImageId(),
                    sz, sz, 1,
                    null, new ImageRequestListener() {

                        @Override
                        public void imageRequestDidComplete(ImageRequest request, Image image, Throwable error) {

                        }
                    });

            Thread.sleep(100);
        } catch (Exception e) {
            Logger.info("RP-Application", "saved failed: " + e);
        }
    }

    public boolean isSaved() {
        return saved;
    }

    /**
     * The parameter is the fade duration, for example 250 ms from FADE_ANIM_DURATION; 0 or less
     * shows the bar at once at full alpha.
     */
    private void showBottomBar(long delay) {
        if (bottomBarState == 1) {
            return;
        }
        bottomBar.animate().cancel();
        bottomBarState = 0;
        if (delay > 0) {
            bottomBarState = 1;
            bottomBar.setVisibility(View.VISIBLE);

            bottomBar.animate()
                    .alpha(1.f)
                    .setDuration(delay)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            bottomBarState = 0;
                        }
                    });
        } else {
            bottomBar.setAlpha(1.f);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the model. Status 2 or 16 starts dirty and 64 starts clean; any other status throws.
     * document is assigned first because setDirty calls document.markDirty. hasEdits starts true,
     * so save-as-photo is enabled from the start.
     */
    public void setProject(EditorModel model) {
        document = new EditorModel(model);

        int status = document.getStatus();

        switch (status) {
        case 2:
        case 16:
            setDirty(true);
            break;
        case 64:
            setDirty(false);
            break;
        default:
            throw new IllegalArgumentException();
        }

        hasEdits = true;
    }

    /**
     * Overlays take priority; the photo cell is looked up only when no overlay is under the point.
     * grabAngle keeps the overlay's rotation at grab time for onRotation.
     */
    private boolean hitTestAt(int x, int y)
    {
        selectedStickerIndex = -1;
        selectedOverlay = overlayEditor.findOverlayAtScreen(x, y);
        grabAngle = selectedOverlay != null ? selectedOverlay.getRotation() : 0f;

        if (selectedOverlay == null) {
            selectedStickerIndex = collageView.getCellIdAt(x, y);
        }

        return selectedOverlay != null || selectedStickerIndex != -1;
    }

    @Override
    public float getAspectRatio(StickeredPhotoView collageView) {
        return document.getPhotoState().getAspectRatio();
    }

    /**
     * Only true also marks the document dirty and enables save-as-photo; false just clears the
     * flag.
     */
    private void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty) {
            document.markDirty();
            hasEdits = true;
        }
    }

    @Override
    public CellTransform getInitialCell(StickeredPhotoView collageView) {
        return document.getPhotoState().getCell();
    }

    /**
     * Starts the buffer with the down event and, after 90 ms without a second finger or an up,
     * commits the gesture to the single-finger detector. Any path that later calls
     * clearPendingTouches cancels this timer.
     */
    private void startLongPressTimer(MotionEvent e) {
        pendingTouchEvents.clear();
        pendingTouchEvents.add(MotionEvent.obtain(e));
        longPressHandler = new Handler();
        longPressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // this is to cover the edge case where 2 pointers go down at close to the same time.
                // we should wait for the second pointer till timer expires, even on up of first one.
                hitTestAt(touchDownPoint.x, touchDownPoint.y);
                replayPendingTouches(false);
            }
        }, 90);
    }

    public void setEditSource(int editSource) {
        this.editSource = editSource;
    }

    /**
     * Resets the mode, picks the handlers and feeds them the buffered events in order. It then
     * recycles the buffer and cancels the timer, so later events go straight through onTouch.
     */
    private void replayPendingTouches(boolean twoFingerTouch) {
        gestureMode = 0;

        if (twoFingerTouch) {
            primaryTouchHandler = scaleDetector;
            secondaryTouchHandler = rotationDetector;
        } else {
            primaryTouchHandler = touchDetector;
            secondaryTouchHandler = null;
        }

        // feed the buffered events to the chosen handlers
        for (MotionEvent ev : pendingTouchEvents) {
            primaryTouchHandler.onTouchEvent(ev);
            if (secondaryTouchHandler != null) {
                secondaryTouchHandler.onTouchEvent(ev);
            }
        }

        clearPendingTouches();
    }

    @Override
    public void onRotation(RotationDetector detector) {
        if (selectedOverlay != null) {
            // rotate
            if (isBottomBarVisible()) {
                hideBottomBar(FADE_ANIM_DURATION);
            }

            // Passes the gesture angle minus the rotation at grab time; with a grab angle of 30
            // and a detector angle of 45, the value passed is 15.
            overlayEditor.rotateOverlay(selectedOverlay, -grabAngle + detector.getAngle());

            setDirty(true);
        }
    }

    /**
     * Mirrors showBottomBar: it fades to alpha 0 over the given duration and makes the bar
     * INVISIBLE when the fade ends; 0 or less hides it at once.
     */
    private void hideBottomBar(long delay) {
        if (bottomBarState == 2) {
            return;
        }

        bottomBar.animate().cancel();

        bottomBarState = 0;

        if (delay > 0) {
            bottomBarState = 2;
            bottomBar.animate()
                    .alpha(0.f)
                    .setDuration(delay)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            bottomBarState = 0;
                            bottomBar.setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            bottomBar.setVisibility(View.INVISIBLE);
            bottomBar.setAlpha(0.f);
        }
    }

    @Override
    public void onZoomChanged(StickeredPhotoView collageView, float zoom) {
        CellTransform transform = document.getPhotoState().getCell();
        transform.zoom = zoom;

        setDirty(true);
    }

    @Override
    public void onPanChanged(StickeredPhotoView collageView, float x, float y) {
        CellTransform transform = document.getPhotoState().getCell();
        transform.normX = x;
        transform.normY = y;

        setDirty(true);
    }

    public void setInvocationContext(InvocationContext invocationContext) {
        this.invocationContext = invocationContext;
    }

    @Override
    public List<StickeredPhotoOverlay> getOverlays(StickeredPhotoView view) {
        return null;
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Dark_Dialog_Fullscreen;
    }
}
