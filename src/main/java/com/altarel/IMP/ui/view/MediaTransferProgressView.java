/*
 * Draws transfer progress as a horizontal bar with its own text on top: a status label at the
 * left, a percent label after it, an optional X-shaped cancel icon at the right and an info label
 * just before that icon. The TransferView setters store texts, colour and progress and invalidate,
 * and onDraw fits these pieces into the width on each draw, shrinking gaps, dropping the info
 * label or shortening the status label when space runs out. setMediaItem creates a
 * TransferStatusPresenter, which is handed this view on attach and null on detach. Text size and
 * padding are static, shared by all instances and reloaded when the default locale changes.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.RealPlayerCloud.R;

import java.util.List;
import java.util.Locale;

import unnamed.TransferStatusPresenter;
import unnamed.TransferTask;
import unnamed.TransferView;

public class MediaTransferProgressView extends ProgressBar implements TransferView, MediaTransferObserver.Display {
    /**
     * Shared by all instances and set by loadLocaleDimensions, which uses an alternate dimension
     * for some locales.
     */
    private static float textSize;

    private static int textPaddingH;

    /**
     * Together with locale, records which default locale the static dimensions were loaded for, so
     * init reloads them only on first use or after a locale change.
     */
    private static boolean localeInitialized;
    private static String locale;

    private Paint strokePaint;
    private TextPaint textPaint;
    private ColorDrawable progressFill;
    private String statusText;
    private String infoText;
    private String percentText;
    private boolean showsCancelIcon;
    private int displayOptions;
    private TransferStatusPresenter mediaTransfer;

    /**
     * Stays 0 until the first draw that shows a percent label, which fixes it there; afterwards
     * the percent label keeps that x even when the status text changes width.
     */
    private float percentX = 0.f;

    public MediaTransferProgressView(Context context) {
        // The horizontal progress bar style is passed as the default style; init then replaces the
        // progress drawable with its own fill.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        init(context);
    }

    public MediaTransferProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        init(context);
    }

    private void init(Context context) {
        // Must run before textPaint reads textSize; views created after a change of default locale
        // get reloaded dimensions, while existing views keep the size their paint was given.
        if (!localeInitialized || !locale.equalsIgnoreCase(Locale.getDefault().toString())) {
            loadLocaleDimensions(context);

            localeInitialized = true;
        }

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1.5f, context.getResources().getDisplayMetrics()));

        progressFill = new ColorDrawable();
        // The fill is clipped from the left in proportion to the progress level, so the bar shows
        // the filled fraction; setTransferProgressBarColor recolours this fill.
        setProgressDrawable(new ClipDrawable(progressFill, Gravity.LEFT, ClipDrawable.HORIZONTAL));
        setBackgroundColor(context.getResources().getColor(R.color.transfer_progress_background));

        // Progress is kept in thousandths; setTransferProgress scales its fraction by 1000.
        setMax(1000);
    }

    private static void loadLocaleDimensions(Context context) {
        locale = Locale.getDefault().toString();

        Resources resources = context.getResources();
        textPaddingH = resources.getDimensionPixelSize(R.dimen.mv_p_text_padding_h);
        // Locale strings beginning with "de" or "ja" take the alternate text size.
        textSize = resources.getDimensionPixelSize(locale.startsWith("de") || locale.startsWith("ja") ?
                R.dimen.mv_p_text_alt_spec : R.dimen.mv_p_text_spec);
    }

    @Override
    public List<TransferTask> filterTransfers(List<TransferTask> list) {
        return list;
    }

    @Override
    public void setTransferProgress(float fraction, boolean showAsText) {
        float width = getWidth();
        // Remaps the fraction so the bar starts 11 pixels wide: with width 211, f ≈ 0.0521, so 0
        // becomes progress 53, 0.5 becomes 527 and 1 stays 1000; at a width of 11 or less,
        // including 0 before layout, the fraction is used unchanged.
        if (width > 11) {
            float f = 11 / width;
            fraction = fraction * (1 - f) + f;
        }
        // Rounding up makes any positive fraction show at least progress 1.
        setProgress((int) Math.ceil(fraction * 1000));
    }

    @Override
    public void setTransferVisible(boolean hidden, boolean editing) {
        if (hidden)
            setVisibility(GONE);
        else
            setVisibility(VISIBLE);
    }

    public MediaItem getMediaItem() {
        return mediaTransfer != null ? mediaTransfer.getMediaItem() : null;
    }

    @Override
    public int getTransferDisplayOptions() {
        return displayOptions;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // set view
        if (mediaTransfer != null)
            mediaTransfer.setView(this);
    }

    /**
     * The presenter is given null before the base class detaches, undoing the registration done in
     * onAttachedToWindow.
     */
    @Override
    protected void onDetachedFromWindow() {
        // remove view
        if (mediaTransfer != null)
            mediaTransfer.setView(null);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float textHeight = textPaint.getTextSize();

        // get view size
        float height = getHeight();
        float width = getWidth();

        // clipInset is the width left for all drawn content after one padding at each end.
        float inset = 2 * textPaddingH;
        float clipInset = width - inset;

        // get base text line
        float baseLine = height - (height - textHeight) / 2 - 3;

        // get status space
        String status = statusText;
        float statusWidth = 0;
        if (status != null)
            statusWidth = textPaint.measureText(status);

        // get progress space
        float percentWidth = 0;
        if (percentText != null)
            percentWidth = textPaint.measureText(percentText);

        // spacing between status and percent text
        float spacingH = (statusWidth > 0 && percentWidth > 0) ? textPaddingH / 2 : 0;

        // get cancel rect
        float crossWidth = 0;
        float crossRight = 0, crossLeft = 0, crossTop = 0, crossBottom = 0;
        // The icon box sits one padding in from the right, top and bottom and is height minus two
        // paddings wide: height 40 and padding 8 give a 24-pixel box ending at width - 8.
        if (showsCancelIcon) {
            crossRight = width - textPaddingH;
            crossLeft = crossRight - (height - inset);
            crossTop = textPaddingH;
            crossBottom = height - textPaddingH;
            crossWidth = crossRight - crossLeft;
        }

        // get info space
        float infoWidth = 0;
        if (infoText != null)
            infoWidth = textPaint.measureText(infoText);

        // separate info field horizontally when also drawing the cancel button
        float spacingV = (infoWidth > 0 && crossWidth > 0) ? (2.5f * textPaddingH) : 0;

        // shrink the spacings if the overflow is small
        float overflow = Math.max(statusWidth + spacingH + percentWidth + spacingV +
                crossWidth + infoWidth - clipInset, 0);
        // For a small overflow, both gaps are scaled by spacingH / spacingV: padding 8 gives 4 and
        // 20, factor 0.2, so spacingH becomes 0 and spacingV becomes max(4, 8) = 8.
        if (overflow > 0 && spacingV > 0 && overflow < (spacingH + spacingV) / 2) {
            float factor = spacingH / spacingV;
            spacingH = (float) Math.floor(spacingH * factor);
            spacingV = Math.max((float) Math.floor(spacingV * factor), textPaddingH);
        }

        // remove info field if there is still no space available
        overflow = statusWidth + spacingH + percentWidth + spacingV +
                crossWidth + infoWidth - clipInset;
        // If the content still does not fit, the info label and its gap are dropped entirely
        // before the status label is shortened.
        if (overflow > 0) {
            infoWidth = 0;
            spacingV = 0;
        }

        // reduce status text width?
        overflow = statusWidth + spacingH + percentWidth + spacingV +
                crossWidth + infoWidth - clipInset;
        // Only the status label is shortened, ellipsized in the middle; the target width is
        // clamped at 0, and if the result measures 0 nothing is drawn for it.
        if (overflow > 0 && status != null) {
            status = (String) TextUtils.ellipsize(status, textPaint,
                    Math.max(statusWidth - overflow, 0), TextUtils.TruncateAt.MIDDLE);
            statusWidth = textPaint.measureText(status);
        }

        // draw status text
        if (statusWidth > 0)
            canvas.drawText(status, textPaddingH, baseLine, textPaint);

        if (percentWidth > 0) {
            if (percentX == 0) {
                percentX = textPaddingH + statusWidth + spacingH;
            }

            canvas.drawText(percentText, percentX, baseLine, textPaint);
        }

        // draw cancel icon?
        if (crossWidth > 0) {
            canvas.drawLine(crossLeft, crossTop, crossRight, crossBottom, strokePaint);
            canvas.drawLine(crossRight, crossTop, crossLeft, crossBottom, strokePaint);
        }

        // draw info text?
        if (infoWidth > 0) {
            // Right-aligns the info label against the cancel icon and its gap, or against the
            // right padding when no icon is shown.
            float infoLeft = width - textPaddingH - crossWidth - spacingV - infoWidth;

            canvas.drawText(infoText, infoLeft, baseLine, textPaint);
        }
    }

    public void setMediaItem(MediaItem media) {
        // A presenter is created for the first non-null item; passing null hands null to the
        // existing presenter and then drops it, and null with no presenter does nothing.
        if (media != null || mediaTransfer != null) {
            if (mediaTransfer == null)
                mediaTransfer = new TransferStatusPresenter();

            mediaTransfer.setMediaItem(media);

            if (media == null)
                mediaTransfer = null;
        }
    }

    @Override
    public void hideTransferProgress(boolean bHide, boolean bAnimate) {
        // bHide maps to setTransferVisible's hidden flag, with editing passed as false.
        setTransferVisible(bHide, false);
    }

    @Override
    public void setShouldShowCancelIcon(boolean value) {
        setShowsCancelIcon(value);
    }

    @Override
    public List<Transfer> filterTransfersForDisplay(List<Transfer> transfers) {
        return transfers;
    }

    public boolean isCancelIconShown() {
        return showsCancelIcon;
    }

    public void setShowsCancelIcon(boolean showCancel) {
        if (showCancel != showsCancelIcon) {
            showsCancelIcon = showCancel;

            invalidate();
        }
    }

    /**
     * Specifies the display options used by the transfer view.
     *
     * @param options The display options.
     */
    public void setTransferDisplayOptions(int options) {
        if (options != displayOptions) {
            displayOptions = options;

            invalidate();
        }
    }

    @Override
    public void setTransferInfoText(String info) {
        // The strings are compared by reference, so an equal but distinct string still triggers a
        // redraw; the percent and status setters behave the same way.
        if (info != infoText) {
            infoText = info;

            invalidate();
        }
    }

    @Override
    public void setTransferPercentText(String percentText) {
        if (percentText != this.percentText) {
            this.percentText = percentText;

            invalidate();
        }
    }

    @Override
    public void setTransferProgressBarColor(int color) {
        progressFill.setColor(color);
    }

    @Override
    public void setTransferStatusText(String status) {
        if (status != statusText) {
            statusText = status;

            invalidate();
        }
    }
}
