/*
 * Renders a collage into one bitmap: first the background, then one image per cell as each load
 * finishes, then the overlays, and passes the result to a RenderCallback. start builds the output
 * from a PhotoCollageLayout made from the host's layout at construction, and starts an
 * asynchronous load for each cell that has a media item; some items are first resolved to a
 * playable asset, whose URL is loaded instead. Completion listeners post through a Handler to the
 * thread that called start, where onImageResult draws the cell, records its state and reports
 * progress. finish runs at most once per start, after no cell is IDLE or after cancellation.
 */
package com.altarel.IMP.activity.photocollageeditor;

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
import com.altarel.IMP.imagemanager.ImageRequestCompletionListener;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.List;

public final class PhotoCollageRenderer {

    /**
     * One entry per layout cell; a cell leaves IDLE once its image is handled, fails, or turns out
     * to have no item.
     */
    private CellState[] cellStates;

    /**
     * Read and written only while holding lock.
     */
    private boolean cancelled;

    private boolean started;

    private boolean finished;

    private float cellSize;

    private int size;

    private boolean preview;

    private PhotoCollageLayout layoutSpec;

    /**
     * Outstanding loads by cell index; package-private so ImageResultTask can clear a slot once
     * its result arrives.
     */
    ImageRequest[] requests;

    /**
     * Draws the spacing mask with DST_IN, which keeps image pixels only where the mask is opaque.
     */
    private Paint maskPaint;

    private Paint fillPaint;

    /**
     * Never changed from identity, so the mask is drawn at the cell's origin.
     */
    private Matrix maskMatrix;

    private RectF cellRect;

    private Bitmap outputBitmap;

    private Canvas outputCanvas;

    private PhotoCollage host;

    private Context context;

    /**
     * Bound to the thread that called start; both listeners post their results through it.
     */
    Handler handler;

    private ProgressCallback progressCallback;

    private RenderCallback renderCallback;

    /**
     * First error reported by any cell; later errors are dropped.
     */
    private Throwable error;

    private Object lock;

    public PhotoCollageRenderer(Context context, PhotoCollage host, int size, boolean preview) {
        this.lock = new Object();
        this.context = context;
        this.host = host;
        this.layoutSpec = new PhotoCollageLayout(host.getLayout());
        this.preview = preview;
        this.size = size;
        // Empty until start, so a cancel before start has no requests to walk.
        this.requests = new ImageRequest[0];
    }

    /**
     * Cancels pending loads right away. The render then ends in finish, with
     * OperationCanceledException, when start checks the flag or the next result reaches
     * onImageResult or a ResolvedAssetTask.
     */
    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            cancelImageRequests();
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    /**
     * Must run on a thread with a Looper, since new Handler() binds to it. Output is size by
     * aspectRatio * size: aspect 1.5 with size 800 gives 800x1200. Empty cells count as rendered at
     * once. If no cell has an item, finish runs before start returns.
     */
    public void start(
            ProgressCallback progressCallback,
            RenderCallback renderCallback) {

        // Only finish resets started, so a second start during a render throws.
        if (started) {
            throw new IllegalStateException();
        }

        started = true;

        this.progressCallback = progressCallback;
        this.renderCallback = renderCallback;
        this.finished = false;
        this.cellStates = new CellState[layoutSpec.getCellCount()];

        for (int i = 0; i < cellStates.length; ++i) {
            cellStates[i] = CellState.IDLE;
        }

        // Cell bounds are fractions of the width and are scaled to pixels by the output width.
        cellSize = size;
        requests = new ImageRequest[cellStates.length];

        handler = new Handler();

        // A cancel before start ends the render here, before any bitmap is allocated.
        if (isCancelled()) {
            finish();
            return;
        }

        outputBitmap = Bitmap.createBitmap(
                size,
                (int) (layoutSpec.getAspectRatio() * size),
                Bitmap.Config.ARGB_8888);

        outputCanvas = new Canvas(outputBitmap);

        fillPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        maskMatrix = new Matrix();
        cellRect = new RectF();

        // The background goes down before any cell, so images draw over it.
        drawBackground();

        boolean pendingRender = false;
        for (int i = 0; i < cellStates.length; ++i) {
            CellSpec spec = layoutSpec.getCell(i);
            if (spec.item != null) {
                renderCell(i, spec);
                pendingRender = true;
            } else {
                cellStates[i] = CellState.RENDERED;
                notifyProgress();
            }
        }

        if (!pendingRender) {
            finish();
        }
    }

    /**
     * In preview, cells whose longer side is at most 1126 pixels load the item's own URL through
     * renderMediaItem; larger cells, and every cell outside preview, resolve a playable asset
     * first. Example: a 1200x800 preview cell takes the resolve path.
     */
    private void renderCell(int index, CellSpec spec) {
        MediaItem item;
        RectF rect;
        int width;
        int height;
        boolean shrink;

        item = spec.item;
        rect = new RectF();
        layoutSpec.getCellBounds(index, rect);
        CollageRenderUtil.scaleRect(rect, cellSize);

        width = (int) rect.width();
        height = (int) rect.height();

        if (preview) {
            shrink = false;

            if (Math.max(width, height) > 1126) {
                shrink = true;
            }

            if (shrink) {
                requestMediaImage(index, item, width, height);
            } else {
                renderMediaItem(index, item, width, height);
            }
        } else {
            requestMediaImage(index, item, width, height);
        }
    }

    final void renderMediaItem(
            int index,
            MediaItem item,
            int width,
            int height) {

        ImageRequestOptions options;

        // Previews reuse an already cached image when there is one
        if (preview) {
            Image image = ImageManager.getInstance().getCachedImage(item.getUrl(), width, height, 3);

            if (image != null) {
                // A cache hit completes the cell synchronously, so if every cell is served from
                // cache, finish runs inside start.
                onImageResult(index, image, null);
                return;
            }
        }

        options = new ImageRequestOptions();
        options.setQuality(preview ? 5 : 4);
        options.setSizeMode(preview ? 0 : 1);
        options.setFitMode(1);
        options.setApplyOrientation(false);
        options.setCacheWrite(true);

        requestImage(index, item.getUrl(), width, height, options);
    }

    /**
     * If resolving throws synchronously, the cell falls back to the item's own URL; a resolve
     * error reported later falls back the same way in ResolvedAssetTask.
     */
    private void requestMediaImage(int index, MediaItem item, int width, int height) {
        try {
            item.resolvePlayableAsset(
                    -1,
                    false,
                    width,
                    height,
                    new MediaResolveListener(this, index, width, height, item));
        } catch (Exception e) {
            renderMediaItem(index, item, width, height);
        }
    }

    final void requestImage(int index, URL url, int width, int height, ImageRequestOptions options) {
        // Stored so cancel can reach the request; the slot is cleared when its result is handled.
        requests[index] = ImageManager.getInstance().loadImage(
                url,
                width,
                height,
                2,
                options,
                new ImageRequestListener(this, index));
    }

    final void onImageResult(int index, Image image, Throwable error) {
        boolean done;

        if (error != null && this.error == null) {
            this.error = error;
        }

        // An image that arrives with an error is still drawn, but its cell is marked FAILED.
        if (image != null) {
            drawImageCell(index, image);
        }

        cellStates[index] = (error != null) ? CellState.FAILED : CellState.RENDERED;
        notifyProgress();

        // Failed cells count as done, so one failure doesn't stall the render; the first error is
        // reported along with the bitmap.
        done = true;
        for (CellState state : cellStates) {
            if (state == CellState.IDLE) {
                done = false;
                break;
            }
        }

        // A cancelled render finishes on the first result after cancel, without waiting for the
        // other cells.
        if (done || isCancelled()) {
            finish();
        }
    }

    /**
     * finished makes this run once per start; started is cleared at the end, so start may be
     * called again.
     */
    final void finish() {
        if (finished) {
            return;
        }
        finished = true;

        // Overlays are drawn last, over every cell, and only when not cancelled.
        if (!isCancelled()) {
            drawOverlays();
        }

        if (renderCallback != null) {
            Bitmap renderedBitmap;
            Throwable renderError;

            try {
                // On cancel, the bitmap and any stored error are dropped, and
                // OperationCanceledException is reported instead.
                if (isCancelled()) {
                    renderedBitmap = null;
                    outputBitmap = null;
                    error = null;
                    renderError = new OperationCanceledException();
                } else {
                    renderedBitmap = outputBitmap;
                    renderError = error;
                }

                finished = true;
                renderCallback.onRenderComplete(this, renderedBitmap, renderError);
            } catch (Exception e) {
                // Exceptions from the callback are logged and swallowed, so started is still
                // reset.
                Logger.log("RP-Application", "ignored exception: " + e);
            }
        }

        started = false;
    }

    private void drawImageCell(int index, Image image) {
        Matrix matrix;
        float spacing;
        int width;
        int height;

        matrix = CollageRenderUtil.createImageMatrix(image, layoutSpec, index, cellSize);
        spacing = CollageRenderUtil.scaleValue(layoutSpec.getSpacing(), cellSize);

        layoutSpec.getCellBounds(index, cellRect);
        CollageRenderUtil.scaleRect(cellRect, cellSize);

        width = (int) cellRect.width();
        height = (int) cellRect.height();

        // A cell that rounds to zero pixels on either side is skipped.
        if (width == 0 || height == 0) {
            return;
        }

        // The clip keeps the image inside its cell; the translate makes the layer and mask
        // coordinates relative to the cell.
        outputCanvas.save();
        outputCanvas.clipRect(cellRect);
        outputCanvas.translate(cellRect.left, cellRect.top);
        // With spacing, the image is drawn into its own layer, so the DST_IN mask trims only this
        // cell's pixels before the inner restore composites the layer onto the output.
        if (spacing > 0.0f) {
            outputCanvas.saveLayer(0.0f, 0.0f, width, height, fillPaint, Canvas.ALL_SAVE_FLAG);
        }
        outputCanvas.drawBitmap(image.getBitmap(), matrix, fillPaint);
        if (spacing > 0.0f) {
            outputCanvas.drawBitmap(
                    CollageRenderUtil.createMaskBitmap(width, height, spacing),
                    maskMatrix,
                    maskPaint);
            outputCanvas.restore();
        }
        outputCanvas.restore();
    }

    private void drawBackground() {
        Paint paint;

        // COLOR fills with the background's getIndex value used as an ARGB color, TEXTURE fills
        // with a paint built from its pattern, and any other type leaves the bitmap as created.
        switch (layoutSpec.getBackground().getType()) {
            case COLOR:
                paint = new Paint(Paint.DITHER_FLAG);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(layoutSpec.getBackground().getIndex());
                outputCanvas.drawRect(0, 0, outputBitmap.getWidth(), outputBitmap.getHeight(), paint);
                break;
            case TEXTURE:
                paint = CollageRenderUtil.createTexturePaint(layoutSpec.getBackground().getPattern(), context.getResources());
                outputCanvas.drawRect(0, 0, outputBitmap.getWidth(), outputBitmap.getHeight(), paint);
                break;
            default:
                break;
        }
    }

    private void drawOverlays() {
        List<PhotoCollageOverlay> overlays;
        OverlayHolder holder;

        // Builds new holders for the provider's current overlays and sizes each one to the whole
        // output bitmap; overlays for which create returns null are skipped.
        overlays = host.getOverlayProvider().getOverlays();

        for (PhotoCollageOverlay overlay : overlays) {
            holder = OverlayHolder.create(context, overlay);

            if (holder != null) {
                holder.setSize(outputBitmap.getWidth(), outputBitmap.getHeight());

                outputCanvas.save();
                outputCanvas.concat(holder.getMatrix());

                holder.draw(outputCanvas);
                outputCanvas.restore();
            }
        }
    }

    private void notifyProgress() {
        float progress;

        if (progressCallback != null) {
            try {
                // Progress is the fraction of cells no longer IDLE, failures included: 3 of 4
                // gives 0.75. Exceptions from the callback are printed and not passed on.
                progress = 0f;

                for (CellState cellState : cellStates) {
                    if (cellState != CellState.IDLE) {
                        progress += 1f;
                    }
                }

                progress /= cellStates.length;

                progress = Math.min(progress, 1f);
                progress = Math.max(progress, 0f);

                progressCallback.onProgress(this, progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void cancelImageRequests() {
        for (int i = 0; i < requests.length; ++i) {
            ImageRequest request = requests[i];
            // Slots that were cleared by ImageResultTask, or never filled, are skipped.
            if (request != null) {
                ImageManager.getInstance().cancelRequest(request);
            }
        }
    }

    public static interface RenderCallback {
        public void onRenderComplete(PhotoCollageRenderer renderer, Bitmap bitmap, Throwable t);
    }

    public static interface ProgressCallback {
        public void onProgress(PhotoCollageRenderer renderer, float value);
    }

    private enum CellState {
        IDLE,
        RENDERED,
        FAILED
    }

    static class ImageRequestListener implements ImageRequestCompletionListener {

        final PhotoCollageRenderer renderer;

        final int cellIndex;

        ImageRequestListener(PhotoCollageRenderer renderer, int cellIndex) {
            this.renderer = renderer;
            this.cellIndex = cellIndex;
        }

        @Override
        public void imageRequestDidComplete(ImageRequest sender, Image image, Throwable error) {
            // Runs on the image manager's callback thread; posting moves the result to the thread
            // that called start.
            renderer.handler.post(new ImageResultTask(this, image, error));
        }

        static class ImageResultTask implements Runnable {

            final ImageRequestListener listener;

            final Image image;

            final Throwable error;

            ImageResultTask(ImageRequestListener listener, Image image, Throwable error) {
                this.listener = listener;
                this.image = image;
                this.error = error;
            }

            @Override
            public void run() {
                // Clears the slot first, so a later cancel doesn't cancel a request that has
                // already finished.
                listener.renderer.requests[listener.cellIndex] = null;
                listener.renderer.onImageResult(listener.cellIndex, image, error);
            }
        }
    }

    /**
     * Carries the cell's pixel size and item, so the handler thread can load the resolved asset or
     * fall back to the item.
     */
    static class MediaResolveListener implements MediaItem.MediaItemResolveListener {

        final PhotoCollageRenderer renderer;

        final int cellIndex;

        final int height;

        final int width;

        final MediaItem item;

        MediaResolveListener(PhotoCollageRenderer renderer, int cellIndex, int width, int height, MediaItem item) {
            this.renderer = renderer;
            this.cellIndex = cellIndex;
            this.width = width;
            this.height = height;
            this.item = item;
        }

        @Override
        public void mediaItemDidResolvePlayableAsset(MediaItem mediaItem, MediaItem.ResolvedAsset asset, Exception e) {
            this.renderer.handler.post(new ResolvedAssetTask(this, e, asset));
        }

        static class ResolvedAssetTask implements Runnable {

            final MediaResolveListener listener;

            final Exception error;

            final MediaItem.ResolvedAsset asset;

            ResolvedAssetTask(MediaResolveListener listener, Exception error, MediaItem.ResolvedAsset asset) {
                this.listener = listener;
                this.error = error;
                this.asset = asset;
            }

            @Override
            public void run() {
                URL url;
                ImageRequestOptions options;

                // After cancel, no new load is started and the render finishes here.
                if (listener.renderer.isCancelled()) {
                    listener.renderer.finish();
                    return;
                }

                // A resolved asset loads from its own URL with fixed options that don't depend on
                // preview; a failed resolve falls back to the item's URL through renderMediaItem.
                if (error == null) {
                    url = asset.getUrl();

                    options = new ImageRequestOptions();
                    options.setQuality(4);
                    options.setSizeMode(1);
                    options.setFitMode(0);
                    options.setApplyOrientation(false);
                    options.setCacheWrite(true);

                    listener.renderer.requestImage(
                            listener.cellIndex,
                            url,
                            listener.width,
                            listener.height,
                            options);
                } else {
                    listener.renderer.renderMediaItem(
                            listener.cellIndex,
                            listener.item,
                            listener.width,
                            listener.height);
                }
            }
        }
    }

}
