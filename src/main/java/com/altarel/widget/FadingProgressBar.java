/*
 * A ProgressBar that fades in and out and spins itself. show() makes it visible, starts an endless
 * rotation and, on API 14 and later, animates alpha to 1. hide() either fades alpha to 0 and hands
 * the end to a ProgressBarHideListener, or cancels the rotation and goes GONE at once. A byte
 * state holds one of four single-bit flags from States, and the setVisibility override rewrites it
 * on every visibility change. Optional text is drawn centred over the bar in onDraw.
 */
package com.altarel.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import unnamed.ProgressBarHideListener;

public final class FadingProgressBar extends ProgressBar {
//--Members------------------------------------------------------------------------------------------------------------------------

    private ValueAnimator animator;
    private long showDuration;
    /**
     * Zero makes hide() skip the fade and go GONE at once.
     */
    private long hideDuration;
    /**
     * Holds one States flag. Each flag is a distinct bit, so isActive can test two of them with a
     * single mask.
     */
    private byte state;
    // text drawn in the middle of the bar (a percentage, say); null draws none
    private CharSequence text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

//--Members Access-----------------------------------------------------------------------------------------------------------------

    public boolean isActive() {
        // Mask 9 is HIDING (0x01) plus HIDDEN (0x08), so this is true only while hiding or hidden;
        // SHOWN gives 4 & 9 = 0 and SHOWING gives 2 & 9 = 0.
        return (state & 9) != 0;
    }
    
    public void setHideAnimationDuration(final long duration) {
        // Negative values clamp to 0, for example -200 stores 0, which disables the fade in
        // hide().
        hideDuration = duration > 0 ? duration : 0;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void setShowAnimationDuration(final long duration) {
        showDuration = duration > 0 ? duration : 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Below API 14 no fade runs, so alpha is set directly to opaque.
            setAlpha(1.0f);
        }
    }

    public void setText(final CharSequence text) {
        this.text = text;
        // The text only appears through onDraw, so each setter requests a redraw.
        invalidate();
    }

    public void setTextColor(final int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(final float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    /** Back to no progress and no text. */
    public void reset() {
        setProgress(0);
        setText(null);
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        // The bar is drawn first so the text lands on top of it.
        super.onDraw(canvas);
        if (text != null) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Centres the glyphs vertically. Ascent is negative, so subtracting half of descent
            // plus ascent moves the baseline down; with height 40, ascent -12 and descent 3, y =
            // 20 - (-9 / 2) = 24.5.
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, 0, text.length(), getWidth() / 2f, y, textPaint);
        }
    }

//--Initialization-----------------------------------------------------------------------------------------------------------------

    public FadingProgressBar(final Context context) {
        this(context, null);
    }

    public FadingProgressBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FadingProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        showDuration = 1000;
        hideDuration = 500;

        init();
    }

    // used by the hide listener to stop the rotation
    public static ValueAnimator getAnimator(final FadingProgressBar bar) {
        return bar.animator;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void init() {
        // Reads the visibility the superclass constructor left, which layout attributes can set.
        state = getVisibility() == View.VISIBLE ? States.SHOWN : States.HIDDEN;

        // set view transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setBackgroundColor(Color.TRANSPARENT);
            // Starting fully transparent lets show() fade in from 0. Below API 14 alpha is left
            // untouched.
            setAlpha(0f);
        }
    }

//--Fade in Fade out---------------------------------------------------------------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void show() {
        // setVisibility on the next line overwrites this with SHOWN, so once show() returns the
        // state is SHOWN.
        state = States.SHOWING;
        setVisibility(View.VISIBLE);

        if (animator != null) {
            // Cancelling the earlier rotation keeps two animators from driving the same property.
            animator.cancel();
        }
        // ObjectAnimator drives setRotation from 0 to 360 degrees, one turn per 1500 ms, with
        // linear timing and no end, so it stops only when cancelled.
        animator = ObjectAnimator.ofFloat(this, "Rotation", new float[] {0f, 360f});
        animator.setDuration(1500);
        animator.setRepeatCount(Animation.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // setListener(null) clears any hide listener left on the view's shared property
            // animator, so the end of this fade-in does not call it.
            animate().alpha(1.0f).setDuration(showDuration).setListener(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void hide() {
        // Stays HIDING for the length of the fade. The else branch ends in setVisibility(GONE),
        // which turns it into HIDDEN.
        state = States.HIDING;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && hideDuration != 0) {
            // Unlike the else branch, this does not cancel the rotation. The listener receives
            // this bar.
            animate().alpha(0.0f).setDuration(hideDuration).setListener(new ProgressBarHideListener(this));
        }
        else {
            // cancel the animation
            if (animator != null) {
                animator.cancel();
            }

            // Below API 14, or with a zero hide duration, there is no fade, so the bar goes GONE
            // at once.
            setVisibility(View.GONE);
        }
    }

// --Visibility ------------------------------------------------------------------------------------------------------------------

    @Override
    public void setVisibility(final int visibility) {
        // Every visibility change, including those made from outside this class, resets state:
        // VISIBLE gives SHOWN, while INVISIBLE and GONE both give HIDDEN.
        state = visibility == View.VISIBLE ? States.SHOWN : States.HIDDEN;
        super.setVisibility(visibility);
    }

//--Types--------------------------------------------------------------------------------------------------------------------------

    private static final class States {
        static final byte HIDDEN = 0x08;    // view state must be View.GONE
        static final byte HIDING = 0x01;
        static final byte SHOWN = 0x04;     // view state must be View.VISIBLE
        static final byte SHOWING = 0x02;

        private States() {
            // no instances
        }
    }

}
