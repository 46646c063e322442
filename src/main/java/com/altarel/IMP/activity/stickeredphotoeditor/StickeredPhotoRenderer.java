/*
 * Renders one photo and its stickers into a new bitmap of fixed size and reports the result
 * through a completion listener. start() builds the bitmap and canvas. If the cell has an item,
 * start() resolves it through MediaResolveListener and ResolvedAssetTask, which lead to an image
 * request. Each result is posted to a Handler bound to the thread that called start(), where
 * onImageLoaded draws the photo and finish() adds the stickers. cancel() sets a flag under
 * stateLock and cancels the pending request, and the flag is checked between steps.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.OperationCanceledException;

import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.List;

public final class StickeredPhotoRenderer
{
    private Context context;
    private PhotoState renderState;
    private EditorModel model;
    /**
     * Picks the preview image options and allows the cache shortcut in loadItem.
     */
    private boolean preview;
    private int height;
    private int width;
    private Canvas canvas;
    /**
     * Current image request, cleared on the handler thread once its result arrives.
     */
    private ImageRequest pendingRequest;

    /**
     * Used by MediaResolveListener to post work; created in start(), so it is null before then.
     */
    Handler handler;
    /**
     * Guards cancelled, which cancel() may set from another thread.
     */
    private Object stateLock = new Object();
    private Throwable error;
    private boolean cancelled;
    private CellState cellState;
    private boolean running;
    /**
     * Set once the completion listener has been called, so later finish() calls report nothing.
     */
    private boolean completed;
    private Bitmap renderedBitmap;
    private Paint paint;
    private StickeredPhotoRenderer.RenderCompletionListener completionListener;
    private StickeredPhotoRenderer.RenderProgressListener progressListener;
    
    public StickeredPhotoRenderer(Context context, EditorModel model, int width, int height, boolean preview)
    {
        this.context = context;
        this.model = model;
        // A new PhotoState built from the model's current cell.
        this.renderState = new PhotoState(model.getPhotoState().getCell());
        this.preview = preview;
        this.width = width;
        this.height = height;
    }

    private void cancelRequest()
    {
        ImageManager.getInstance().cancel(pendingRequest);
    }
    
    private void notifyProgress()
    {
        if (progressListener != null) {
            try {
                // With a single cell, progress is 0 while IDLE and 1 once the cell is rendered or
                // failed. Listener exceptions are printed and swallowed so they cannot stop the
                // render.
                float renderProgress = cellState != CellState.IDLE ? 1.0f : 0.0f;
                float maxProgress = 1.0f;
                
                renderProgress /= maxProgress;
                renderProgress = Math.max(Math.min(renderProgress, 1.0f), 0.0f);
                
                progressListener.onRenderProgress(this, renderProgress);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Stickers are drawn unless the render was cancelled. The listener then gets the bitmap and
     * any stored error or, when cancelled, a null bitmap and an OperationCanceledException.
     * running is cleared even when no listener is called, so start() can be called again.
     */
    void finish()
    {
        // draw stickers
        if (!isCancelled())
            drawOverlays();

        if (completionListener != null && !completed) {
            try {
                Bitmap completionBitmap = null;
                Throwable renderError = null;
                boolean notifyCancelled = isCancelled();

                if (notifyCancelled) {
                    renderedBitmap = null;
                    error = null;
                    renderError = new OperationCanceledException();
                }
                else {
                    completionBitmap = renderedBitmap;
                    renderError = error;
                }

                // Set before the callback, so a finish() reached again from inside the listener
                // does not report twice.
                completed = true;
                completionListener.onRenderComplete(this, completionBitmap, renderError);
            }
            catch (Exception e) {
                Logger.warn("RP-Application", "ignored exception: " + e);
            }
        }
        
        running = false;
    }
    
    private void renderPrimaryItem()
    {
        requestMediaItem(model.getPrimaryItem(), width, height);
    }

    /**
     * Sizes each sticker to the output bitmap and draws it through its matrix over the photo, in
     * provider order; overlays StickerItem cannot create are skipped.
     */
    private void drawOverlays()
    {
        List<StickeredPhotoOverlay> overlays = model.getOverlayLayout().getOverlays();
        for (StickeredPhotoOverlay overlay : overlays) {
            StickerItem item = StickerItem.create(context, overlay);

            if (item != null) {
                item.setSize(renderedBitmap.getWidth(), renderedBitmap.getHeight());

                canvas.save();
                canvas.concat(item.getMatrix());
                item.draw(canvas);
                canvas.restore();
            }
        }
    }

    private static enum CellState
    {
        IDLE,
        RENDERED,
        FAILED,
    }

    public static interface RenderProgressListener
    {
        public void onRenderProgress(StickeredPhotoRenderer renderer, float percent);
    }

    public static interface RenderCompletionListener
    {
        public void onRenderComplete(StickeredPhotoRenderer renderer, Bitmap output, Throwable error);
    }

    public boolean isCancelled()
    {
        synchronized (stateLock) {
            return cancelled;
        }
    }

    /**
     * If resolving throws at once, the item's own URL is loaded directly on the current thread
     * instead of waiting for a callback.
     */
    private void requestMediaItem(MediaItem item, int width, int height)
    {
        try {
            item.resolvePlayableAsset(-1, false, width, height, new MediaResolveListener(this, width, height, item));
        }
        catch (Exception e) {
            loadItem(item, width, height);
        }
    }
        
    public void cancel()
    {
        synchronized (stateLock) {
            cancelled = true;
            cancelRequest();
        }
    }
    
    /**
     * Throws IllegalStateException if a render is still running.
     */
    public void start(RenderProgressListener progressListener, RenderCompletionListener completionListener)
    {
        if (running)
            throw new IllegalStateException();
        
        running = true;

        this.progressListener = progressListener;
        this.completionListener = completionListener;
        this.completed = false;

        cellState = CellState.IDLE;
        
        // The Handler is bound to the calling thread's looper, so every later callback runs there,
        // and start() needs a thread with a looper.
        handler = new Handler();
        
        // Already cancelled: finish() reports the cancellation and no bitmap is created.
        if (isCancelled()) {
            finish();
            return;
        }
        
        int outputWidth = width;
        int outputHeight = height;

        renderedBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(renderedBitmap);
        
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        
        boolean sourceAvailable = false;
        // With no source item, the output stays transparent and finish() draws only the stickers.
        if (renderState.getCell().item != null) {
            sourceAvailable = true;
            renderPrimaryItem();
        }
        else {
            cellState = CellState.RENDERED;
            notifyProgress();
        }
        
        if (!sourceAvailable)
            finish();
    }

    /**
     * Loads the item's own URL. In preview mode, a cached image of the requested size is drawn
     * synchronously and no request is made.
     */
    final void loadItem(MediaItem item, int width, int height)
    {
        // setup image request
        ImageRequestOptions options = new ImageRequestOptions();

        options.setQuality(preview ? 5 : 4);
        options.setSizeMode(preview ? 0 : 1);
        options.setFitMode(1);
        options.setApplyOrientation(false);
        options.setCacheWrite(true);

        URL itemUrl = item.getUrl();

        if (preview) {
            // check if we have the requested image in cache
            Image cachedImage = ImageManager.getInstance().getCachedImage(itemUrl, width, height, 3);
            if (cachedImage != null) {
                onImageLoaded(cachedImage, null);
                return;
            }
        }

        startImageRequest(itemUrl, width, height, options);
    }

    /**
     * The result is posted to the handler, so pendingRequest is cleared and the image drawn on the
     * render thread.
     */
    final void startImageRequest(URL url, int width, int height, ImageRequestOptions options)
    {
        pendingRequest = ImageManager.getInstance().requestImage(url, width, height, 1, options, new ImageRequestListener() {
            @Override
            public void imageRequestDidComplete(ImageRequest request, final Image image, final Throwable error) {
                // process asynchronously on the handler's thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingRequest = null;
                        onImageLoaded(image, error);
                    }
                });
            }
        });
    }

    private void onImageLoaded(Image image, Throwable requestError)
    {
        // Keeps only the first error; an image delivered along with an error is still drawn.
        if (requestError != null && error == null)
            error = requestError;

        if (image != null)
            drawImage(image);
                
        cellState = (requestError != null ? CellState.FAILED : CellState.RENDERED);
        notifyProgress();

        // cellState is never IDLE after the assignment above, so every call ends in finish().
        boolean finished = cellState != CellState.IDLE;
        if (finished || isCancelled())
            finish();
    }

    /**
     * Draws the bitmap through the matrix from ImageMatrixHelper, clipped to the full output
     * frame; a frame with zero width or height draws nothing.
     */
    private void drawImage(Image image)
    {
        RectF frame = new RectF(0, 0, width, height);
        Matrix matrix = ImageMatrixHelper.computeMatrix(image, model.getPhotoState().getCell(), width, height);
        
        int frameWidth = (int) frame.width();
        int frameHeight = (int) frame.height();
        
        if (frameWidth == 0 || frameHeight == 0)
            return;
        
        canvas.save();
        canvas.clipRect(frame);
        canvas.translate(frame.left, frame.top);
        canvas.drawBitmap(image.getBitmap(), matrix, paint);
        canvas.restore();
    }
}
