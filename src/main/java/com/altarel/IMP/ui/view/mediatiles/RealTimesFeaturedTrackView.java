/*
 * A media tile for one MediaItem in a featured-track list. It shows square artwork on the left
 * with an overlay, a spectrum animation and a progress bar stacked on it, title and artist text to
 * the right, and an add button that slides in from the right edge while the tile is selected. The
 * children are built in the constructor, and the pixel sizes live in static fields filled once for
 * all instances. setAudioState switches the overlay widgets and arms a pending button animation.
 * layoutContent then starts an ObjectAnimator on the buttonAddOffset property, and each animation
 * frame calls requestLayout so the next layout pass repositions the button. bindEntity fills in
 * the content, and measureContent and layoutContent size and place the children.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.AnimatedGifView;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.ButtonBackgrounds;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

/**
 * Custom View to contain the featured track.
 * 
 * Child views:
 * 0. artwork - ImageView
 * 1. overlay - View
 * 2. title - TextView
 * 3. subtitle - TextView
 * 4. addButton - Button
 * 5. spectrum - AnimatedGifView
 * 6. progressBar - ProgressBar
 */
public final class RealTimesFeaturedTrackView extends MediaTileBase implements View.OnClickListener, ImageCancelable {
    /**
     * isAudioActive counts PLAYING, PAUSED and PREPARING as active. DESELECTING and NOT_SELECTED
     * count as inactive.
     */
    public enum RealTimesFeaturedTrackViewAudioState {
        AUDIO_PLAYING,
        AUDIO_PAUSED,
        AUDIO_PREPARING,
        AUDIO_DESELECTING,
        AUDIO_NOT_SELECTED
    }

    private Paint paint;
    private ImageView artwork;
    private View overlayView;
    private Button addButton;
    private TextView titleView;
    private TextView subtitleView;
    private AnimatedGifView spectrumView;
    private ProgressBar progressBar;
    /**
     * The tile starts as not selected, which matches the constructor hiding the overlay, spectrum,
     * progress bar and button.
     */
    private RealTimesFeaturedTrackViewAudioState audioState = RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED;
    /**
     * This is true from an animation's start until its end or cancel. While it is set,
     * layoutContent takes the button offset from the animator instead of snapping it.
     */
    private boolean animatingButton;
    /**
     * setAudioState sets this flag. layoutContent clears it when it starts a slide in or out.
     */
    private boolean pendingButtonAnimation;
    /**
     * How many pixels of the add button show inside the right edge: 0 when it is hidden, up to the
     * button's measured width when fully shown. ObjectAnimator drives it through the public getter
     * and setter by the name "buttonAddOffset".
     */
    private int buttonAddOffset;
    private boolean showPremiumBadge;

    /**
     * This is set on ACTION_DOWN and cleared by drawTint after the tint has been painted once.
     */
    private boolean touched;

    private boolean hasTitle;
    private boolean hasSubtitle;

    /**
     * The dimension fields below are static and loaded only by the first instance, so every later
     * instance reuses the values from the first context's resources.
     */
    private static boolean artworkResourcesLoaded;

    private static int placeholderColor;
    private static int artworkHeight;
    private static int artworkMarginVertical;
    private static int overlayColor;
    private static int imagePaddingHorizontal;
    private static int spectrumHeight;
    private static int progressPadding;
    private static int textPaddingLeft;
    private static int textPaddingTop;
    private static int textPaddingRight;
    private static int artistMarginTop;
    private static int buttonAddWidth;

    public RealTimesFeaturedTrackView(Context context) {
        super(context);
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // loadDimensions is also public, so calling it again would overwrite the shared sizes for
        // every instance.
        if (!artworkResourcesLoaded) {
            loadDimensions(resources, metrics, context);
            artworkResourcesLoaded = true;
        }

        paint = new Paint(Paint.DITHER_FLAG);

        artwork = new ImageView(context);
        artwork.setContentMode(2);
        addView(artwork);

        overlayView = new View(context);
        // The translucent overlay covers the artwork while audio is playing, paused or preparing.
        overlayView.setBackgroundColor(overlayColor);
        overlayView.setVisibility(GONE);
        addView(overlayView);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.text_size_caption));
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(resources.getColor(R.color.text_body1_on_light));
        addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setSingleLine(true);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.text_size_caption));
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextColor(resources.getColor(R.color.text_disable_on_light));
        addView(subtitleView);

        addButton = new Button(context);
        addButton.setBackgroundResource(R.drawable.btn_rt_add_featured_item);
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.text_size_button));
        addButton.setTextColor(resources.getColor(R.color.text_button_on_dark));
        addButton.setText(R.string.rt_btn_add_featured_track);
        addButton.setGravity(Gravity.CENTER);
        // Clicks on the add button come back to this view's onClick.
        addButton.setOnClickListener(this);
        // The button stays hidden until layoutContent shows or animates it for a selected tile.
        addButton.setVisibility(GONE);
        addView(addButton);

        spectrumView = new AnimatedGifView(context);
        spectrumView.setMovieGifResource(R.drawable.audio_bars_2);
        spectrumView.setVisibility(GONE);
        addView(spectrumView);

        progressBar = new ProgressBar(context);
        // The progress bar is inset by progressPadding on each side inside the artwork square it
        // is laid out into.
        progressBar.setPadding(progressPadding, progressPadding, progressPadding, progressPadding);
        progressBar.setVisibility(GONE);
        addView(progressBar);
    }

    /**
     * Slides the add button in by animating buttonAddOffset over 330 ms. The button becomes
     * visible when the animation starts, each frame requests a layout so layoutContent moves it,
     * and the final requestLayout lets layoutContent settle the offset at full width.
     */
    private void animateButtonIn(int fromOffset, int toOffset) {
        addButton.clearAnimation();
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "buttonAddOffset", fromOffset, toOffset);
        animator.setDuration(330);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                addButton.setVisibility(VISIBLE);
                animatingButton = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatingButton = false;
                requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel leaves the button's visibility and the current offset as they were.
                animatingButton = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // no-op
            }

        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                requestLayout();
            }
        });
        animator.start();
    }

    /**
     * Slides the add button out with the same 330 ms offset animation, usually toward 0.
     */
    private void animateButtonOut(int fromOffset, int toOffset) {
        addButton.clearAnimation();
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "buttonAddOffset", fromOffset, toOffset);
        animator.setDuration(330);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animatingButton = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatingButton = false;
                // The button is hidden only once it has fully slid out. A cancelled slide leaves
                // it visible.
                addButton.setVisibility(GONE);
                requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animatingButton = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // no-op
            }

        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                requestLayout();
            }
        });
        animator.start();
    }

    private int getCurrentTintColor() {
        // 0x10000000 in ARGB is black with a low alpha, giving a faint darkening. A return of 0
        // tells drawTint to paint nothing.
        if (touched)
            return 0x10000000;
        return 0;
    }

    private Rect getCurrentTintRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    private boolean isAudioActive() {
        return (audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED ||
                audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING ||
                audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING);
    }

    public RealTimesFeaturedTrackViewAudioState getAudioState() {
        return audioState;
    }

    public int getButtonAddOffset() {
        return buttonAddOffset;
    }

    @Override
    public void onClick(View view) {
        if (view == addButton) {
            handleClick(0);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The press only marks the tile for one tint draw. Handling of the event is left to
        // MediaTileBase.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            touched = true;
        return super.onTouch(view, event);
    }

    public void setAudioState(RealTimesFeaturedTrackViewAudioState audioState) {
        // The old activity is captured before the field is overwritten, because PREPARING arms the
        // slide animation only when coming from an inactive state. Going from PAUSED to PREPARING
        // therefore does not re-run it.
        boolean wasActive = isAudioActive();
        this.audioState = audioState;
        switch (this.audioState) {
            case AUDIO_PLAYING:
                overlayView.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                spectrumView.setVisibility(VISIBLE);
                break;
            case AUDIO_PAUSED:
                overlayView.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                spectrumView.setVisibility(GONE);
                break;
            case AUDIO_PREPARING:
                overlayView.setVisibility(VISIBLE);
                progressBar.setVisibility(VISIBLE);
                spectrumView.setVisibility(GONE);
                if (!wasActive)
                    pendingButtonAnimation = true;
                break;
            case AUDIO_DESELECTING:
                overlayView.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                spectrumView.setVisibility(GONE);
                // Deselecting always arms a slide. Whether layoutContent slides the button in or
                // out depends on isSelected() at layout time, not on this state.
                pendingButtonAnimation = true;
                break;
            case AUDIO_NOT_SELECTED:
                overlayView.setVisibility(GONE);
                progressBar.setVisibility(GONE);
                spectrumView.setVisibility(GONE);
                // NOT_SELECTED hides the button at once and disarms any pending slide, so no
                // animation follows.
                addButton.setVisibility(GONE);
                pendingButtonAnimation = false;
                break;
        }
    }

    public void setButtonAddOffset(int buttonAddOffset) {
        // The setter does not request a layout itself. The animators' update listeners do that on
        // each frame.
        this.buttonAddOffset = buttonAddOffset;
    }

    /**
     * Set whether premium items should receive the premium badge.
     */
    public void setShowPremiumBadge(boolean showPremiumBadge) {
        this.showPremiumBadge = showPremiumBadge;
    }

    public static void loadDimensions(Resources resources, DisplayMetrics metrics, Context context) {
        placeholderColor = ButtonBackgrounds.getPlaceholderBackgroundColor();
        artworkHeight = resources.getDimensionPixelSize(R.dimen.featured_item_artwork_height);
        artworkMarginVertical = resources.getDimensionPixelSize(R.dimen.featured_item_artwork_margin_top_bottom);
        overlayColor = resources.getColor(R.color.black_60_opacity);
        imagePaddingHorizontal = resources.getDimensionPixelSize(R.dimen.featured_item_image_padding_left_right);
        spectrumHeight = resources.getDimensionPixelSize(R.dimen.featured_item_artwork_spectrum_animation_height);
        progressPadding = resources.getDimensionPixelSize(R.dimen.featured_item_artwork_progressbar_padding);
        textPaddingTop = resources.getDimensionPixelSize(R.dimen.featured_item_text_padding_top);
        textPaddingLeft = resources.getDimensionPixelSize(R.dimen.featured_item_text_padding_left);
        textPaddingRight = resources.getDimensionPixelSize(R.dimen.featured_item_text_padding_right);
        artistMarginTop = resources.getDimensionPixelSize(R.dimen.featured_item_artist_margin_top);
        buttonAddWidth = resources.getDimensionPixelSize(R.dimen.featured_item_button_add_width);
    }

    @Override
    protected void drawTint(Canvas canvas, int width, int height, int deltaW, int deltaH) {
        int tintColor = getCurrentTintColor();
        if (tintColor != 0) {
            paint.setColor(tintColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(getCurrentTintRect(), paint);
            touched = false;
        }
    }

    @Override
    protected void bindEntity(MediaEntity entity) {
        // The entity must be a MediaItem, otherwise this cast throws ClassCastException.
        MediaItem mediaItem = (MediaItem) entity;
        // Premium status is read from a single flag bit. The badge appears only when that bit is
        // set and setShowPremiumBadge(true) was called.
        boolean isPremium = (mediaItem.getFlags() & 0x4000) != 0;
        URL artworkURL = mediaItem.getArtworkURL();

        // Load artwork.
        artwork.setPlaceholderBackgroundColor(placeholderColor);
        artwork.setPlaceholderImage(R.drawable.icn_note);
        // setImageURL is skipped when the item has no artwork URL. The placeholder color and note
        // icon are set in either case.
        if (artworkURL != null)
            artwork.setImageURL(artworkURL);

        // Apply badge.
        if (showPremiumBadge && isPremium)
            artwork.setBadge(R.drawable.img_badge_premium);
        else
            artwork.setBadge(0);

        // Load title and subtitle.
        if (IMPUtil.isNotEmpty(mediaItem.getTitle())) {
            titleView.setText(mediaItem.getTitle());
            hasTitle = true;
        } else {
            titleView.setText("");
            hasTitle = false;
        }
        String subtitle = mediaItem.getArtist();
        if (IMPUtil.isNotEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            hasSubtitle = true;
        } else {
            subtitleView.setText("");
            hasSubtitle = false;
        }

        // Every bound tile gets the same view id.
        setId(R.id.audio_tile);
    }

    @Override
    protected void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        // A height spec of UNSPECIFIED lets each text view choose its own one-line height.
        int zeroMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Measure image and measure text widths based on the image and other component's needs.
        int parentHeightMeasureSpec = heightMode == MeasureSpec.EXACTLY ? parentHeight :
                (artworkHeight + artworkMarginVertical * 2);
        int imageSize = MeasureSpec.makeMeasureSpec(parentHeightMeasureSpec, MeasureSpec.EXACTLY);
        artwork.measure(imageSize, imageSize);

        // The horizontal image padding is counted on both sides when computing the space taken
        // left of the text.
        int imageWidth = artwork.getMeasuredWidth() + imagePaddingHorizontal * 2;

        if (spectrumView.getVisibility() == VISIBLE) {
            // The spectrum is measured at the smaller of artworkHeight and spectrumHeight.
            // layoutContent still stretches it to the full artwork square.
            int spectrumSize = MeasureSpec.makeMeasureSpec(
                    Math.min(artworkHeight, spectrumHeight), MeasureSpec.EXACTLY);
            spectrumView.measure(spectrumSize, spectrumSize);
        }

        if (progressBar.getVisibility() == VISIBLE) {
            // min(artworkHeight, 0) is 0 for any non-negative height, so the progress bar is
            // measured at zero size. Its real bounds come from the layout call in layoutContent.
            int progressSize = MeasureSpec.makeMeasureSpec(
                    Math.min(artworkHeight, 0), MeasureSpec.EXACTLY);
            progressBar.measure(progressSize, progressSize);
        }

        int buttonSize = MeasureSpec.makeMeasureSpec(buttonAddWidth, MeasureSpec.EXACTLY);
        // The button is measured even while hidden, at buttonAddWidth wide and the artwork's
        // height. This gives layoutContent a measured width to slide by before the button becomes
        // visible.
        addButton.measure(buttonSize, imageSize);

        // For example, parentWidth 720, an image of 116 plus 12 padding on each side (140), and
        // right padding 16 leave 564 px. A visible 200 px button brings that down to 364, and the
        // value is clamped at 0.
        int textWidth = parentWidth - imageWidth - textPaddingRight;
        if (addButton.getVisibility() == VISIBLE)
            textWidth = textWidth - addButton.getMeasuredWidth();
        textWidth = Math.max(textWidth, 0);
        int textWidthMeasureSpec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY);
        if (hasTitle)
            titleView.measure(textWidthMeasureSpec, zeroMeasureSpec);
        if (hasSubtitle)
            subtitleView.measure(textWidthMeasureSpec, zeroMeasureSpec);

        // The tile takes the parent's full width and the artwork's measured height.
        setMeasuredDimension(parentWidth + 0, artwork.getMeasuredHeight() + 0);
    }

    @Override
    protected void layoutContent(int left, int top, int width, int height) {
        int imageLeft = left + imagePaddingHorizontal;
        int imageTop = top + artworkMarginVertical;
        // The artwork side is the height minus both vertical margins, clamped at 0. For example, a
        // height of 116 with a margin of 8 gives 100.
        int imageSize = Math.max(height - (artworkMarginVertical * 2), 0);
        // Text starts after the artwork plus twice the vertical margin. With left 0, a side of 100
        // and a margin of 8, textLeft is 116 before textPaddingLeft is added.
        int textLeft = left + imageSize + artworkMarginVertical * 2;
        int addButtonWidth = addButton.getMeasuredWidth();
        int textX = textLeft + textPaddingLeft;
        int textY = top + textPaddingTop;
        int textHeight = titleView.getMeasuredHeight();
        // textWidth is passed to layout() below as the right edge, not as a width. So the text
        // runs from textX to width minus the right padding, and also minus the button width while
        // the button is visible.
        int textWidth = Math.max(width - textPaddingRight, 0);
        if (addButton.getVisibility() == VISIBLE)
            textWidth = textWidth - addButtonWidth;

        // Layout the image, overlay, spectrum animation, and progressbar.
        artwork.layout(imageLeft, imageTop, imageLeft + imageSize, imageTop + imageSize);
        // The overlay, spectrum and progress bar are each placed on exactly the artwork's square
        // whenever they are visible.
        if (overlayView.getVisibility() == VISIBLE)
            overlayView.layout(imageLeft, imageTop, imageLeft + imageSize, imageTop + imageSize);
        if (spectrumView.getVisibility() == VISIBLE)
            spectrumView.layout(imageLeft, imageTop, imageLeft + imageSize, imageTop + imageSize);
        if (progressBar.getVisibility() == VISIBLE)
            progressBar.layout(imageLeft, imageTop, imageLeft + imageSize, imageTop + imageSize);

        // Layout the text.
        titleView.layout(textX, textY, textWidth, textY + textHeight);
        int finalTextY = textY + textHeight;
        if (hasSubtitle) {
            int subtitleHeight = subtitleView.getMeasuredHeight();
            subtitleView.layout(textX, finalTextY + artistMarginTop, textWidth,
                    finalTextY + artistMarginTop + subtitleHeight);
        }

        // Layout the button add.
        if (isSelected()) {
            // Selected: a pending slide animates from the current offset to the full button width.
            // When no animation is running, the offset snaps to full width and the button is
            // shown.
            if (pendingButtonAnimation && !animatingButton) {
                animateButtonIn(getButtonAddOffset(), addButtonWidth);
                pendingButtonAnimation = false;
            }
            if (!animatingButton) {
                setButtonAddOffset(addButtonWidth);
                addButton.setVisibility(VISIBLE);
            }
            // The button's left edge sits offset pixels in from the right. For example, with width
            // 720 and offset 100 of a 200 px button, it spans 620 to 820, so half of it shows.
            addButton.layout(width - getButtonAddOffset(), top, width - getButtonAddOffset() + addButtonWidth, height);
        } else {
            // Not selected: a pending slide animates the offset down to 0. The button is laid out
            // only while that animation runs, because it is hidden when the animation ends.
            if (pendingButtonAnimation && !animatingButton) {
                animateButtonOut(getButtonAddOffset(), 0);
                pendingButtonAnimation = false;
            }
            if (animatingButton)
                addButton.layout(width - getButtonAddOffset(), top, width - getButtonAddOffset() + addButtonWidth, height);
        }
    }

    @Override
    protected int hitTest(float x, float y) {
        // Returns 3 for every point, whatever the coordinates.
        return 3;
    }

    @Override
    public void cancelImageLoading() {
    }
}
