/*
 * Shows a transfer's progress on a card using a progress bar, a text line drawn by
 * CardProgressTextView and a cancel button. It serves as the Display of its own
 * MediaTransferObserver, which gets the entity from setMediaEntity. The view registers itself as
 * the observer's display only while attached to a window, outside edit mode. The Display methods
 * update the child views, which onFinishInflate looks up, so they rely on inflation having
 * finished.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

public final class CardProgressView extends RelativeLayout implements MediaTransferObserver.Display {
    private ImageButton cancelButton;
    private int displayOptions;
    private ProgressBar progressBar;
    private CardProgressTextView progressText;
    /**
     * Created with the view and kept across attach and detach, so the entity set by setMediaEntity
     * survives reattachment.
     */
    private MediaTransferObserver transferObserver = new MediaTransferObserver();
    /**
     * Optional; when set, it is told the new visibility after every hideTransferProgress call.
     */
    private VisibilityObserver visibilityObserver;

    public interface VisibilityObserver {
        void onVisibilityChanged(final CardProgressView cardProgressView, final int i);
    }

    public CardProgressView(final Context context) {
        this(context, null);
    }

    public ImageButton getCancelButton() {
        return cancelButton;
    }

    @Override
    public int getTransferDisplayOptions() {
        return displayOptions;
    }

    @Override
    public void hideTransferProgress(final boolean hide, final boolean animated) {
        // hide selects GONE, which frees the card space, rather than INVISIBLE; animated is not
        // used.
        if (hide) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }

        if (visibilityObserver != null) {
            visibilityObserver.onVisibilityChanged(this, getVisibility());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In edit mode the view is drawn by layout tools, so it does not register with the
        // observer.
        if (!isInEditMode()) {
            transferObserver.setDisplay(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            // Unregistered before the superclass detach so no display callbacks reach a detached
            // view.
            transferObserver.setDisplay(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressText = (CardProgressTextView) findViewById(com.facebook.core.R.id.text);
        cancelButton = (ImageButton) findViewById(com.facebook.login.R.id.cancel_button);
    }

    @Override
    public List<Transfer> filterTransfersForDisplay(final List<Transfer> transfers) {
        // All transfers are passed through unchanged.
        return transfers;
    }

    public void setMediaEntity(final MediaEntity entity) {
        transferObserver.setMediaEntity(entity);
    }

    public void setOnCancelClickListener(final View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setOnVisibilityChangedObserver(final VisibilityObserver observer) {
        visibilityObserver = observer;
    }

    @Override
    public void setShouldShowCancelIcon(final boolean shouldShow) {
        cancelButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    public void setTransferDisplayOptions(final int options) {
        // Only a change of value stores it and schedules a redraw.
        if (options != displayOptions) {
            displayOptions = options;
            invalidate();
        }
    }

    @Override
    public void setTransferInfoText(final String text) {
        progressText.setInfoText(text);
    }

    @Override
    public void setTransferPercentText(final String text) {
        progressText.setPercentText(text);
    }

    @Override
    public void setTransferProgress(final float progress, final boolean animated) {
        // Scale the progress so that the bar always shows at least
        // the offset width, even at zero progress
        final float width = getWidth();
        final float offset = 11.0f;
        float xcoef = progress;
        // Keeps a minimum visible bar 11 pixels wide. For a width of 110, minFraction is 0.1:
        // progress 0 becomes 0.1 and 0.5 becomes 0.55. At 11 pixels or less, the progress is used
        // unchanged.
        if (width > offset) {
            final float minFraction = offset / width;
            xcoef = progress * (1.0f - minFraction) + minFraction;
        }

        // Scaled by 1000 and rounded up, so 0.55 sets 550.
        progressBar.setProgress((int) Math.ceil(xcoef * 1000.0f));
    }

    @Override
    public void setTransferProgressBarColor(final int color) {
        final ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(color);
        // Clipping from the left lets the progress bar's level reveal the solid color from the
        // left edge by the amount of progress.
        final ClipDrawable clipDrawable = new ClipDrawable(colorDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(clipDrawable);
    }

    @Override
    public void setTransferStatusText(final String text) {
        progressText.setStatusText(text);
    }

    public CardProgressView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardProgressView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
}
