package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.altarel.IMP.ui.viewcontroller.ImageHelper;
import com.altarel.RealPlayerCloud.R;

/**
 * The color picker view.
 * It displays color model and control which allows a user to select an arbitrary color.
 */
public class ColorPickerView extends ViewGroup implements SeekBar.OnSeekBarChangeListener {

    /**
     * The radius off all round rects.
     */
    private static final float CORNER_RADIUS = 7.0f;

    /**
     * The range of brightness bar.
     */
    private static final int BRIGHTNESS_SEEK_BAR_RANGE = 100;

    /**
     * The maximum color level value.
     */
    private static final int MAX_COLOR_VALUE = 0xff;

    /**
     * The maximum brightness level.
     */
    private static final float MAX_BRIGHTNESS = 1.0f;

    /**
     * The minimum brightness level.
     */
    private static final float MIN_BRIGHTNESS = 0.05f;

    /**
     * The color pick listener;
     */
    private OnColorPickListener mListener;

    /**
     * The temp variable for HSV colors.
     */
    private final float[] mTempColorHSV = new float[3];

    /**
     * The bitmap for color model representation.
     */
    private Bitmap mPickerBitmap;

    /**
     * The top of color picker bitmap.
     */
    private int mPickerBitmapTop;

    /**
     * The left of color picker bitmap.
     */
    private int mPickerBitmapLeft;

    /**
     * The X center of color picker bitmap.
     */
    private int mPickerBitmapCenterX;

    /**
     * The Y center of color picker bitmap.
     */
    private int mPickerBitmapCenterY;

    /**
     * The seek bar for brightness changing.
     */
    private SeekBar mBrightnessSeekBar;

    /**
     * The top padding of the {@see mBrightnessSeekBar}.
     */
    private int mSeekBarTopPadding;

    /**
     * The bottom padding of {@see mBrightnessSeekBar}.
     */
    private int mSeekBarBottomPadding;

    /**
     * The horizontal padding of {@see mBrightnessSeekBar}.
     */
    private int mSeekBarHorizontalPadding;

    /**
     * The horizontal padding of color picker view.
     */
    private int mColorPickerHorizontalPadding;

    /**
     * The default radius of scope of the the {@see mPickerBitmap}.
     */
    private float mRadius;

    /**
     * The paint used for color pointer drawing.
     */
    private Paint mColorPointerPaint;

    /**
     * The stroke width of the color pointer.
     */
    private int mColorPointerStrokeWidth;

    /**
     * The stroke color off the color pointer.
     */
    private int mColorPointerStrokeColor;

    /**
     * The radius of the color pointer.
     */
    private int mColorPointerRadius;

    /**
     * The internal variable for performance improvements. Used for storage of color pointer coords.
     */
    private final RectF mColorPointerCoords = new RectF();

    /**
     * The rect in which touches are handled.
     */
    private RectF mColorPickerTouchableRect;

    /**
     * The rect in which picker bitmap is drawn.
     */
    private RectF mBitmapViewRect;

    /**
     * The alpha channel level.
     */
    private int mColorAlphaLevel;

    /**
     * The current selected color.
     */
    private int mColor;

    /**
     * The current brighness level.
     */
    private float mBrightness;

    /**
     * The minimum height of picker view.
     */
    private int mPickerViewMinimumHeight;

    /**
     * The minimum width of picker view.
     */
    private int mPickerViewMinimumWidth;

    /**
     * The validation flag for internal calculations.
     */
    private boolean mIsGeometryValid;

    /**
     * Initializes the default values, reads the styled attributes and creates the brightness seek bar.
     * @param context the context
     * @param attrs the attribute set
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void init(Context context, AttributeSet attrs) {

        // ViewGroups skip their own drawing by default, but this view paints the picker itself.
        setWillNotDraw(false);

        Drawable drawable = ImageHelper.getDrawable(context.getResources(), R.drawable.seek_thumb);
        int seekBarThumbWidth = drawable.getIntrinsicWidth();

        mColorPointerStrokeWidth = 5;
        mColorPointerStrokeColor = 0xff000000;
        mColorPointerRadius = 35;
        mColorAlphaLevel = MAX_COLOR_VALUE;

        mPickerViewMinimumHeight = 0;
        mPickerViewMinimumWidth = 0;

        mSeekBarTopPadding = 15;
        mSeekBarBottomPadding = 15;
        // A thumb centred on either track end reaches half its width past the track. The same
        // padding keeps the picker edges aligned with the track ends.
        mColorPickerHorizontalPadding = seekBarThumbWidth / 2;
        // This keeps the thumb from being clipped at either end of the bar.
        mSeekBarHorizontalPadding = seekBarThumbWidth / 2;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerView);
            try {
                mColorPointerStrokeWidth = (int)a.getDimension(0, mColorPointerStrokeWidth);
                mColorPointerStrokeColor = a.getColor(1, mColorPointerStrokeColor);
                mColorPointerRadius = (int)a.getDimension(2, mColorPointerRadius);
                mColorAlphaLevel = a.getInteger(3, mColorAlphaLevel);
                // Only the attribute value is clamped to 0..255 here; setColorAlphaLevel stores
                // its argument as given.
                mColorAlphaLevel = Math.min(Math.max(0, mColorAlphaLevel), 255);

                mPickerViewMinimumHeight = (int)a.getDimension(4, mPickerViewMinimumHeight);
                mPickerViewMinimumWidth = (int)a.getDimension(5, mPickerViewMinimumWidth);

                mColorPickerHorizontalPadding = (int)a.getDimension(6, mColorPickerHorizontalPadding);

                mSeekBarTopPadding = (int)a.getDimension(7, mSeekBarTopPadding);
                mSeekBarBottomPadding = (int)a.getDimension(8, mSeekBarBottomPadding);
                mSeekBarHorizontalPadding = (int)a.getDimension(9, mSeekBarHorizontalPadding);
            }
            catch (Exception ignored) {
                // Ignored
            }
            finally {
                // The typed array is recycled even when reading an attribute throws.
                a.recycle();
            }
        }

        mColorPointerPaint = new Paint();
        mColorPointerPaint.setAntiAlias(true);
        mColorPointerPaint.setStyle(Paint.Style.STROKE);
        mColorPointerPaint.setStrokeWidth(mColorPointerStrokeWidth);
        mColorPointerPaint.setColor(mColorPointerStrokeColor);

        mColorPickerTouchableRect = new RectF();
        mBitmapViewRect = new RectF();

        mBrightnessSeekBar = new SeekBar(context);
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
            // Keeps the track drawn as one piece behind the thumb. The call needs API 21, hence
            // the version check.
            mBrightnessSeekBar.setSplitTrack(false);
        }
        mBrightnessSeekBar.setPadding(mSeekBarHorizontalPadding, mSeekBarTopPadding,
                mSeekBarHorizontalPadding, mSeekBarBottomPadding);
        mBrightnessSeekBar.setThumb(drawable);
        mBrightnessSeekBar.setMax(BRIGHTNESS_SEEK_BAR_RANGE);
        // Maximum progress corresponds to MIN_BRIGHTNESS under the mapping in onProgressChanged.
        mBrightnessSeekBar.setProgress(BRIGHTNESS_SEEK_BAR_RANGE);
        mBrightnessSeekBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        mBrightnessSeekBar.setOnSeekBarChangeListener(this);

        // The progress layer is transparent, so the whole gradient track stays visible at every
        // position.
        ClipDrawable clipDrawable = new ClipDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)),
                Gravity.LEFT, ClipDrawable.HORIZONTAL);

        GradientDrawable drawable1 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { Color.WHITE, Color.BLACK});
        drawable1.setCornerRadius(10f);

        // The vertical inset makes the track thinner than the seek bar's height.
        InsetDrawable insetDrawable = new InsetDrawable(drawable1, 0, 13, 0, 13);

        LayerDrawable drawable2 = new LayerDrawable(new Drawable[] { insetDrawable, clipDrawable });
        mBrightnessSeekBar.setProgressDrawable(drawable2);

        addView(mBrightnessSeekBar);
    }

    /**
     * Initializes a new instance of ColorPickerView class
     * @param context context
     */
    public ColorPickerView(Context context) {
        this(context, null);
    }

    /**
     * Initializes a new instance of ColorPickerView class
     * @param context context
     * @param attrs attributes
     */
    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Initializes a new instance of ColorPickerView class
     * @param context context
     * @param attrs attributes
     * @param defStyle style
     */
    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * Sets alpha level of the color from {@code 0} to {@code 255} as integer.
     * @param level {@code 0(transparent)..255(opaque)}.
     */
    public void setColorAlphaLevel(int level) {
        mColorAlphaLevel = level;
        invalidateGeometry();
    }

    /**
     * Returns an alpha level channel.
     * @return {@code 0(transparent)..255(opaque)}.
     */
    public int getColorAlphaLevel() {
        return mColorAlphaLevel;
    }

    /**
     * Updates current color.
     * @param color new color of ColorARGB format.
     */
    public void setSelectedColor(int color) {

        mColor = color;
        float[] colorHSV = new float[3];

        Color.colorToHSV(mColor, colorHSV);

        // Brightness is held in [MIN_BRIGHTNESS, MAX_BRIGHTNESS], so even black input yields 0.05.
        mBrightness = Math.min(Math.max(colorHSV[2], MIN_BRIGHTNESS), MAX_BRIGHTNESS);

        // Full value is forced so the seek bar is tinted with the colour's hue and saturation
        // only.
        colorHSV[2] = 1.0f;
        int hueSatureColor = Color.HSVToColor(colorHSV);

        updateBrightnessSeekBarColor(hueSatureColor);
        // This is the inverse of the mapping in onProgressChanged. Brightness 0.05 gives progress
        // 100, 1.0 gives 0, and 0.525 gives 50. Because setProgress is called from code, fromUser
        // is false and the listener is not notified.
        updateBrightnessSeekBarProgress(1.0f - (mBrightness - MIN_BRIGHTNESS) / (1.0f - MIN_BRIGHTNESS));
        invalidate();
    }

    /**
     * Returns the current selected color.
     * @return the current color in ARGB format.
     */
    public int getSelectedColor() {
        return mColor;
    }

    /**
     * Returns an implementation of interface {@code OnColorPickListener}
     * @return an implementation of interface {@code OnColorPickListener}
     */
    public OnColorPickListener getOnColorPickListener() {
        return mListener;
    }

    /**
     * Sets an implementation of interface {@code OnColorPickListener}.
     * @param listener an implementation of interface {@code OnColorPickListener}
     */
    public void setOnColorPickListener(OnColorPickListener listener) {
        mListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        measureChild(mBrightnessSeekBar, widthMeasureSpec, heightMeasureSpec);

        int widthRequired = 0;
        if (widthMode != MeasureSpec.EXACTLY) {
            int wantedWidth = getPaddingLeft() +
                    Math.max(mBrightnessSeekBar.getMeasuredWidth(), mPickerViewMinimumWidth) +
                    getPaddingRight();

            widthRequired = Math.max(wantedWidth, getSuggestedMinimumWidth());
            if (widthMode == MeasureSpec.AT_MOST) {
                widthRequired = Math.min(widthRequired, widthSize);
            }
        }
        else {
            widthRequired = widthSize;
        }

        int heightRequired = 0;
        if (heightMode != MeasureSpec.EXACTLY) {

            // The seek bar and the picker are stacked vertically, so their heights add up.
            int wantedHeight = getPaddingTop() +
                    mBrightnessSeekBar.getMeasuredHeight() +
                    mPickerViewMinimumHeight +
                    getPaddingBottom();

            heightRequired = Math.max(wantedHeight, getSuggestedMinimumHeight());
            if (heightMode == MeasureSpec.AT_MOST) {
                heightRequired = Math.min(heightRequired, heightSize);
            }
        }
        else {
            heightRequired = heightSize;
        }

        int childState = 0;
        childState = combineMeasuredStates(childState, mBrightnessSeekBar.getMeasuredState());

        setMeasuredDimension(resolveSizeAndState(widthRequired, widthMeasureSpec, childState),
                resolveSizeAndState(heightRequired, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int paddingLeft = getPaddingLeft();
        final int width = right - left - getPaddingRight();
        final int childTop = getPaddingTop();

        final int requiredWidth = mBrightnessSeekBar.getMeasuredWidth();
        final int requiredHeight = mBrightnessSeekBar.getMeasuredHeight();

        // The seek bar is centred in the padded area, because width already excludes the right
        // padding. With left 0, right 500 and both paddings 20, the free space is 480 - 20 -
        // requiredWidth, and half of it goes on the left.
        final int childLeft = paddingLeft + (width - paddingLeft - requiredWidth) / 2;
        mBrightnessSeekBar.layout(childLeft, childTop,
                childLeft + requiredWidth, childTop + requiredHeight);

        if (changed) {
            // Only the flag is reset here; the bitmap is recreated in the next dispatchDraw.
            invalidateGeometry();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, then the picker bitmap and pointer below the seek bar.
        super.dispatchDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (width == 0 || height == 0) {
            return;
        }

        // Geometry is rebuilt lazily on the first draw after a layout change. If the area left for
        // the picker is not positive, the flag stays false and the previous bitmap, if any, is
        // still drawn.
        if (!mIsGeometryValid) {
            validateGeometryData(width, height);
        }

        int top = mPickerBitmapTop;
        int left = mPickerBitmapLeft;

        if (mPickerBitmap != null && !mPickerBitmap.isRecycled())
        {
            canvas.drawBitmap(mPickerBitmap, left, top, null);

            Color.colorToHSV(mColor, mTempColorHSV);

            float hue = (float)Math.toRadians(mTempColorHSV[0]);
            float saturation = mTempColorHSV[1];

            // Hue is the angle and saturation the distance from the centre, with both axes negated
            // so the pointer lands on the matching sweep colour. For example, hue 0 (red) with
            // saturation 1 sits mRadius to the left of centre, where colors[6] = (6 * 30 + 180) %
            // 360 = 0 is drawn.
            int colorPointX = (int)(-Math.cos(hue) * saturation * mRadius) + mPickerBitmapCenterX;
            int colorPointY = (int)(-Math.sin(hue) * saturation * mRadius) + mPickerBitmapCenterY;

            // The pointer is drawn only when its centre falls inside the drawn picker rect.
            if (mBitmapViewRect.contains(colorPointX, colorPointY)) {

                // The oval's bounding box is mColorPointerRadius wide and high, so that value sets
                // the pointer's diameter on screen.
                int colorPointTop = colorPointY - mColorPointerRadius / 2;
                int colorPointLeft = colorPointX - mColorPointerRadius / 2;

                mColorPointerCoords.set(colorPointLeft, colorPointTop, colorPointLeft + mColorPointerRadius,
                        colorPointTop + mColorPointerRadius);

               canvas.drawOval(mColorPointerCoords, mColorPointerPaint);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {

                int x = (int)event.getX();
                int y = (int)event.getY();

                // Touch points are converted to bitmap-local coordinates so they can be checked
                // against mColorPickerTouchableRect and passed to getPixel.
                int localX = (int)(x - mBitmapViewRect.left);
                int localY = (int)(y - mBitmapViewRect.top);

                if (mPickerBitmap == null || mPickerBitmap.isRecycled()) {
                    break;
                }

                if (mColorPickerTouchableRect.contains(localX, localY)) {
                    // Bitmap pixels have full HSV value. Brightness comes only from mBrightness
                    // when the colour is reported.
                    int selectedPixel = mPickerBitmap.getPixel(localX, localY);

                    updateBrightnessSeekBarColor(selectedPixel);
                    mColor = selectedPixel;

                    invalidate();
                    reportColorChanged();
                }
            } break;

            default: {
                break;
            }
        }

        // All events are consumed, so later ACTION_MOVE events keep arriving after ACTION_DOWN.
        return true;
    }

    /**
     * Validates and recalculates all internal geometry data when layout changed.
     * @param w current width of view
     * @param h current height of view
     */
    private void validateGeometryData(int w, int h) {

        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        int left = getPaddingLeft();
        int right = getPaddingRight();
        // The seek bar's laid-out height is used, so this must run after onLayout has placed the
        // child.
        int seekBarHeight = mBrightnessSeekBar.getHeight();

        int height = h - bottom - top - seekBarHeight;
        int width = w - left - right - 2 * mColorPickerHorizontalPadding;

        if (width > 0 && height > 0) {

            if (mPickerViewMinimumWidth != 0) {
                width = Math.max(mPickerViewMinimumWidth, width);
            }

            // The bitmap height honours the minimum height; the touchable area and the drawn rect use the available height
            int bitmapHeight = height;
            if (mPickerViewMinimumHeight != 0) {
                bitmapHeight = Math.max(mPickerViewMinimumHeight, height);
            }

            float centerX = width / 2;
            float centerY = bitmapHeight / 2;

            // Half the diagonal, so the white overlay reaches full transparency only at the
            // corners. For a 300 x 400 bitmap the radius is 250, and full saturation appears only
            // there.
            mRadius = (float)(Math.sqrt(width * width + bitmapHeight * bitmapHeight) / 2);
            int[] colors = new int[13];
            float[] hueSaturationColor = new float[] {0.0f, 1.0f, 1.0f };

            for (int i = 0; i < colors.length; i++) {
                // Stops run 180, 210, ... 330, 0, ... 150, 180 degrees. The sweep starts at the
                // positive x axis, so hue 180 lies to the right of centre.
                hueSaturationColor[0] = (i * 30 + 180) % 360;
                colors[i] = Color.HSVToColor(hueSaturationColor);
            }
            // The last stop must equal the first so the sweep has no seam where it wraps around.
            colors[colors.length - 1] = colors[0];

            SweepGradient sweepGradient= new SweepGradient(centerX, centerY, colors, null);
            RadialGradient radialGradient = new RadialGradient(centerX, centerY, mRadius, 0xFFFFFFFF,
                    0x00FFFFFF, Shader.TileMode.CLAMP);
            // White fading outward is drawn over the hue wheel, so saturation grows with distance
            // from the centre, matching saturation * mRadius in dispatchDraw.
            ComposeShader composeShader = new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setShader(composeShader);

            mPickerBitmapTop = top + seekBarHeight;
            mPickerBitmapLeft = mColorPickerHorizontalPadding + left;
            mPickerBitmapCenterX = mPickerBitmapLeft + width / 2;
            mPickerBitmapCenterY = mPickerBitmapTop + bitmapHeight / 2;

            mBitmapViewRect.set(mPickerBitmapLeft, mPickerBitmapTop, mPickerBitmapLeft + width, mPickerBitmapTop + bitmapHeight);

            float inset = (mColorPointerRadius / 2) + 5;
            // These coordinates are bitmap-local, like localX and localY in onTouchEvent. The
            // inset keeps getPixel inside the bitmap. For example, pointer radius 35 gives 35 / 2
            // + 5 = 22.
            mColorPickerTouchableRect.set(inset, inset, width - inset, height - inset);

            if (mPickerBitmap != null && !mPickerBitmap.isRecycled()) {
                mPickerBitmap.recycle();
            }

            // Any earlier bitmap is recycled above before it is replaced, so only one picker
            // bitmap is held at a time.
            mPickerBitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
            RectF coords = new RectF();
            coords.set(0, 0, width, height);

            Canvas canvas = new Canvas(mPickerBitmap);
            canvas.drawRoundRect(coords, CORNER_RADIUS, CORNER_RADIUS, paint);

            mIsGeometryValid = true;
        }
    }

    /**
     * Reports color changes on the registered color pick listener.
     */
    private void reportColorChanged() {
        if (mListener != null) {
            // Listeners get the colour with mBrightness and mColorAlphaLevel applied, whereas
            // getSelectedColor returns mColor unchanged.
            mListener.onColorPick(getColorWithAlphaLevel());
        }
    }

    /**
     * Returns color with alpha level included.
     * @return current color.
     */
    private int getColorWithAlphaLevel() {
        float[] colorHSV = new float[3];

        Color.colorToHSV(mColor, colorHSV);
        // The stored value channel is replaced, so a pixel picked at full value with mBrightness
        // 0.5 is reported at half value.
        colorHSV[2] = mBrightness;

        return Color.HSVToColor(mColorAlphaLevel, colorHSV);
    }

    /**
     * Updates brightness seek bar position.
     * @param progress new progress.
     */
    private void updateBrightnessSeekBarProgress(float progress) {
        if (mBrightnessSeekBar != null) {
            // The fraction is truncated, so 0.999 maps to progress 99.
            mBrightnessSeekBar.setProgress((int)(progress * BRIGHTNESS_SEEK_BAR_RANGE));
        }
    }

    /**
     * Updates color of the brightness seek bar.
     * @param color new color
     */
    private void updateBrightnessSeekBarColor(int color) {
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {

            Drawable background = mBrightnessSeekBar.getBackground();
            if (background != null) {
                // MULTIPLY tints the white end of the track to the colour and leaves the black end
                // black.
                background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }

            Drawable progressDrawable = mBrightnessSeekBar.getProgressDrawable();
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }

            Drawable thumbDrawable = mBrightnessSeekBar.getThumb();
            if (thumbDrawable != null) {
                // SRC_IN fills the thumb's shape with the solid colour.
                thumbDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Invalidate current geometry.
     */
    private void invalidateGeometry() {
        mIsGeometryValid = false;
        invalidate();
    }

    /**
     * Handles notifications about received changes to the seek bar.
     * {@inheritDoc}
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (fromUser) {
            // Progress runs opposite to brightness, matching the white-to-black track. Progress 0
            // gives brightness 1.0, 50 gives 0.525, and 100 gives 0.05. No redraw is needed
            // because the pointer depends only on hue and saturation.
            float relativeBrightness = 1.0f - progress / 100.0f;
            mBrightness = (1.0f - MIN_BRIGHTNESS) * relativeBrightness + MIN_BRIGHTNESS;
            reportColorChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Ignored
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Ignored
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mPickerBitmap != null && !mPickerBitmap.isRecycled()) {
            mPickerBitmap.recycle();
        }
        mIsGeometryValid = false;

        super.onDetachedFromWindow();
    }

    /**
     * The interface which represents the color pick listener.
     */
    interface OnColorPickListener {

        void onColorPick(int color);
    }
}
