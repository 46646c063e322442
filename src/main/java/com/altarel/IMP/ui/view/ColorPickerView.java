/*
 * Combines a hue/saturation wheel, rendered once into a cached bitmap, with a child SeekBar that
 * sets brightness, and reports picks through OnColorPickListener as ARGB colors. dispatchDraw
 * builds the bitmap through buildGradient whenever gradientReady is false, which onLayout (on
 * change), setColorAlphaLevel and onDetachedFromWindow arrange. A touch copies the pixel under the
 * finger into selectedColor, while the seek bar only changes brightness; getColorWithAlphaLevel
 * merges both with alphaLevel before each notification. setSelectedColor goes the other way,
 * splitting a color into hue/saturation for the ring position and brightness for the seek bar.
 */
package com.altarel.IMP.ui.view;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.altarel.IMP.ui.viewcontroller.ButtonBackgrounds;
import com.altarel.RealPlayerCloud.R;

/**
 * 
 * Widget to select a color.
 * 
 */
public final class ColorPickerView extends ViewGroup implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Defines a selected color listener.
     */
    public static interface OnColorPickListener
    {
        /**
         * Invoked when a color is selected.
         * 
         * @param color the selected color.
         */
        public void onColorPick(int color);
    }
    
    /**
     * False means the cached bitmap and the geometry fields below are stale; the next dispatchDraw
     * rebuilds them.
     */
    private boolean gradientReady;
    /**
     * HSV value applied to every reported color; onProgressChanged and setSelectedColor keep it
     * within 0.05..1.
     */
    private float brightness;
    /**
     * Half the diagonal of the wheel area: both the reach of the white radial fade and the ring's
     * distance from the center at saturation 1.
     */
    private float radius;
    /**
     * Top-left of the wheel bitmap in view coordinates, just below the seek bar.
     */
    private int offsetTop;
    private int offsetLeft;
    /**
     * Wheel center in view coordinates, used to place the selection ring.
     */
    private int centerX;
    private int centerY;
    private int selectedColor;
    private OnColorPickListener listener;
    private Bitmap gradientBitmap;
    /**
     * Scratch arrays reused by dispatchDraw so drawing allocates nothing per frame.
     */
    private final float[] hsv = new float[3];
    private final RectF ovalRect = new RectF();
    
    private int strokeWidth;
    private int strokeColor;
    private int thumbSize;
    private int alphaLevel;
    /**
     * Zero means no minimum; otherwise the wheel is at least this size even when the view is
     * smaller.
     */
    private int minHeight;
    private int minWidth;
    private int horizontalInset;
    private int thumbPaddingTop;
    private int thumbPaddingBottom;
    private int sidePadding;
    
    private Paint paint;
    private RectF insetBounds;
    private RectF gradientBounds;
    private SeekBar seekBar;
    
    /**
     * Constructor.
     * 
     * @param context the context in which this class is used.
     */
    public ColorPickerView(Context context)
    {
        this(context, null, 0);
    }
    
    /**
     * Constructor.
     * 
     * @param context the context in which this class is used.
     * @param attrs a collection of attributes.
     */
    public ColorPickerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    /**
     * Constructor.
     * 
     * @param context the context in which this class is used.
     * @param attrs a collection of attributes.
     */
    public ColorPickerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // ViewGroup sets the will-not-draw flag by default; clearing it lets this view draw its
        // own content.
        setWillNotDraw(false);
        
        Drawable seekThumbDrawable = ButtonBackgrounds.getDrawable(getResources(), R.drawable.seek_thumb);
        int seekThumbWidth = seekThumbDrawable.getIntrinsicWidth();
        // Half the thumb width serves as the default side padding and wheel inset, so the thumb at
        // either end of the track stays inside the padding.
        int seekThumbPadding = seekThumbWidth / 2;
        
        strokeWidth = 5;
        strokeColor = Color.BLACK;
        thumbSize = 35;
        alphaLevel = 255;
        minWidth = minHeight = 0;
        thumbPaddingTop = 15;
        thumbPaddingBottom = 15;
        horizontalInset = seekThumbPadding;
        sidePadding = seekThumbPadding;
                
        // Without attributes the defaults above stay in force.
        if (attrs != null) 
        {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerView);
            
            try 
            {
                strokeWidth = (int)ta.getDimension(6, strokeWidth);
                strokeColor = ta.getColor(5, strokeColor);
                thumbSize = (int)ta.getDimension(4, thumbSize);
                alphaLevel = ta.getInteger(3, alphaLevel);
                // Clamped to the valid alpha range, e.g. 300 becomes 255 and -4 becomes 0.
                alphaLevel = Math.min(Math.max(0, alphaLevel), 255);
                minHeight = (int)ta.getDimension(8, minHeight);
                minWidth = (int)ta.getDimension(9, minWidth);
                horizontalInset = (int)ta.getDimension(7, horizontalInset);
                thumbPaddingTop = (int)ta.getDimension(2, thumbPaddingTop);
                thumbPaddingBottom = (int)ta.getDimension(0, thumbPaddingBottom);
                sidePadding = (int)ta.getDimension(1, sidePadding);
            }
            finally 
            {
                // Recycled in finally so the TypedArray goes back to the pool even if a read
                // throws.
                ta.recycle();
            }
        }
        
        // Stroke-only paint for the outline ring that marks the selected color.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        insetBounds = new RectF();
        gradientBounds = new RectF();
        
        seekBar = new SeekBar(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        {
            // Keeps the track continuous under the thumb instead of splitting it around the thumb.
            seekBar.setSplitTrack(false);
        }

        seekBar.setPadding(sidePadding, thumbPaddingTop, sidePadding, thumbPaddingBottom);
        seekBar.setThumb(seekThumbDrawable);
        // Range 0..100; starting at 100 puts the thumb at the dark end, brightness 0.05 by
        // onProgressChanged's mapping.
        seekBar.setMax(100);
        seekBar.setProgress(100);
        seekBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(this);

        // Progress drawable: a rounded white-to-black bar inset 13 px top and bottom under a
        // transparent clip layer; tintSeekBar multiplies it by the picked color, so it runs from
        // that color at the left (brightness 1) to black at the right (brightness 0.05).
        ClipDrawable clipDrawable = new ClipDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {Color.WHITE, Color.BLACK});
        gradientDrawable.setCornerRadius(10);
        InsetDrawable bg = new InsetDrawable(gradientDrawable, 0, 13, 0, 13);
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {bg, clipDrawable});
        seekBar.setProgressDrawable(drawable);
        addView(seekBar);
    }

    /**
     * Derives the area below the seek bar, sets every geometry field and renders the wheel into a
     * new bitmap. If either dimension is not positive it returns without setting gradientReady, so
     * the next draw tries again. Example: view 400×500, no padding, seek bar 60 tall,
     * horizontalInset 20 gives an area of 360×440, wheel center (180, 220) in bitmap coordinates.
     */
    private void buildGradient(int width, int height) 
    {
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        int left = getPaddingLeft();
        int right = getPaddingRight();
        
        // Uses the laid-out seek bar height, so this only gives sensible results after layout.
        int progressHeight = seekBar.getHeight();
        int availableHeight = height - (bottom + top) - progressHeight;
        int availableWidth = width - (left + right) - (horizontalInset * 2);
        if (availableWidth > 0 && availableHeight > 0) 
        {
            // A larger minimum wins, e.g. minWidth 500 with 360 available makes a 500-wide bitmap.
            int validWidth = minWidth != 0 ? Math.max(minWidth, availableWidth) : availableWidth;
            int validHeight = minHeight != 0 ? Math.max(minHeight, availableHeight) : availableHeight;
            
            int gradientWidth = validWidth / 2;
            int gradientHeight = validHeight / 2;
            
            // Half the diagonal: for 360×440, sqrt(129600 + 193600) ≈ 568.5, so radius ≈ 284.3.
            radius = (float)(Math.sqrt((validWidth * validWidth) + (validHeight * validHeight)) / 2.0);
            
            // hue wheel starting at 180 degrees, closed by repeating the first color
            int[] colors = new int[13];
            float[] hueTmp = new float[] {0.f, 1.f, 1.f};
            for(int i = 0; i < colors.length; ++i) 
            {
                // Hues step 30 degrees: i=0 gives 180, i=6 gives 0, i=12 gives 180 again.
                hueTmp[0] = (180 + i * 30) % 360;
                colors[i] = Color.HSVToColor(hueTmp);
            }
            colors[colors.length - 1] = colors[0];
            
            SweepGradient sweepGradient = new SweepGradient(gradientWidth, gradientHeight, colors, null);
            // Opaque white at the center fading to transparent white at radius; drawn SRC_OVER on
            // the sweep, the center is white (saturation 0) and the edge shows the pure hue.
            RadialGradient radialGradient = new RadialGradient(gradientWidth, gradientHeight, radius, 0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP);
            ComposeShader composeShader = new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);
            
            Paint tmpPaint = new Paint();
            tmpPaint.setAntiAlias(true);
            tmpPaint.setDither(true);
            tmpPaint.setShader(composeShader);
            
            offsetTop = top + progressHeight;
            offsetLeft = left + horizontalInset;
            
            centerX = gradientWidth + offsetLeft;
            centerY = gradientHeight + offsetTop;
            gradientBounds.set(offsetLeft, offsetTop, offsetLeft + validWidth, offsetTop + validHeight);
            
            // Integer halving before adding 5: thumbSize 35 gives 17 + 5 = 22, so touches within
            // 22 px of the bitmap edges are ignored.
            float thumbInset = (thumbSize / 2) + 5;
            insetBounds.set(thumbInset, thumbInset, validWidth - thumbInset, availableHeight - thumbInset);
            
            // The old bitmap's memory is released before a replacement is allocated.
            if(gradientBitmap != null && !gradientBitmap.isRecycled())
            {
                gradientBitmap.recycle();
            }
            
            gradientBitmap = Bitmap.createBitmap(validWidth, validHeight, Bitmap.Config.ARGB_8888);
            
            RectF rect = new RectF();
            rect.set(0, 0, validWidth, availableHeight);
            Canvas tmpCanvas = new Canvas(gradientBitmap);
            // Only validWidth × availableHeight is painted, with 7 px rounded corners; the rest of
            // the bitmap stays transparent.
            tmpCanvas.drawRoundRect(rect, 7, 7, tmpPaint);
            
            // Set only on success, so a failed build is retried on the next draw.
            gradientReady = true;
        }
    }

    private void notifyListener() 
    {
        if (listener != null) 
        {
            listener.onColorPick(getColorWithAlphaLevel());
        }
    }
    
    /**
     * Keeps hue and saturation from selectedColor, replaces the value with brightness and adds
     * alphaLevel; the local array leaves the drawing scratch array untouched.
     */
    private int getColorWithAlphaLevel()
    {
        float[] hsv = new float[3];
        Color.colorToHSV(selectedColor, hsv);
        hsv[2] = brightness;
        return Color.HSVToColor(alphaLevel, hsv);    
    }

    @Override
    protected void dispatchDraw(Canvas canvas) 
    {
        // Children, i.e. the seek bar, are drawn first; the wheel and ring are drawn after them.
        super.dispatchDraw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        if (width != 0 && height != 0) 
        {
            // The bitmap is built lazily here because only now are the view and seek bar sizes
            // known.
            if (!gradientReady) 
            {
                buildGradient(width, height);
            }
        
            // offsetX holds offsetTop and offsetY holds offsetLeft, so drawBitmap receives left =
            // offsetLeft and top = offsetTop.
            int offsetX = offsetTop;
            int offsetY = offsetLeft;
            
            if (gradientBitmap != null && !gradientBitmap.isRecycled()) 
            {
                canvas.drawBitmap(gradientBitmap, offsetY, offsetX, null);
                
                Color.colorToHSV(selectedColor, hsv);
                
                // Polar placement: distance saturation × radius at the hue angle, with cos and sin
                // negated to match the wheel, which starts at hue 180 at angle 0. Example: hue 180
                // lands to the right of center, hue 270 below it.
                double angle = (float) Math.toRadians(hsv[0]);
                int circleX = (int)(-Math.cos(angle) * hsv[1] * radius) + centerX;
                int circleY = (int)(-Math.sin(angle) * hsv[1] * radius) + centerY;
                // A ring that would fall outside the wheel rectangle is not drawn, e.g. hue 180 at
                // saturation 1 lands radius px right of center, beyond half the width.
                if (gradientBounds.contains(circleX, circleY))
                {
                    int w = thumbSize;
                    int h = w;
                    int circleOffsetX = circleX - w / 2;
                    int circleoffsetY = circleY - w / 2;
                    
                    ovalRect.set(circleOffsetX, circleoffsetY, circleOffsetX + w, circleoffsetY + h);
                    canvas.drawOval(ovalRect, paint);
                }
            }
        }
    }
    
    /**
     * Returns the current alpha level.
     * 
     * @return an integer between 0 (transparent) and 255 (opaque).
     */
    public int getColorAlphaLevel()
    {
        return alphaLevel;
    }
    
    /**
     * Returns the current on color pick listener.
     * 
     * @return an implementation of {@link OnColorPickListener}, or <code>null</code> if none has been set.
     */
    public OnColorPickListener getOnColorPickListener()
    {
        return listener;
    }
    
    /**
     * Returns the current selected color.
     * 
     * @return the selected color.
     */
    public int getSelectedColor()
    {
        return selectedColor;
    }
    
    /**
     * Frees the bitmap memory while detached; clearing the flag makes the first draw after
     * reattaching rebuild it.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        if(gradientBitmap != null && !gradientBitmap.isRecycled())
        {
            gradientBitmap.recycle();
        }
        gradientReady = false;
        
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        // Places the seek bar at the top padding, centered horizontally within the padded width.
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();
        
        int progressWidth = seekBar.getMeasuredWidth();
        int progressHeight = seekBar.getMeasuredHeight();
        int progressLeft = left + (right - left - progressWidth) / 2;
        int progressTop = top;
        
        seekBar.layout(progressLeft, progressTop, progressLeft + progressWidth, progressTop + progressHeight);
        // A changed size means the wheel geometry is stale, so it is rebuilt on the next draw.
        if (changed) 
        {
            invalidateGradient();
        }
    }
    
    /**
     * Width comes from the larger of the seek bar and minWidth; height stacks the seek bar above
     * minHeight, both plus padding. Example: no padding, a 60 px seek bar and minHeight 300 under
     * WRAP_CONTENT give 360.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int widthSize;
        int heightSize;
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int childState = 0;

        int aW = 0;
        int aH = 0;
        
        measureChild(seekBar, widthMeasureSpec, heightMeasureSpec);
        
        if (widthMode == MeasureSpec.EXACTLY) 
        {
            aW = widthSize;
        }
        else
        {
            aW = 0 + getPaddingLeft() + Math.max(seekBar.getMeasuredWidth(), minWidth) + getPaddingRight();
            aW = Math.max(aW, getSuggestedMinimumWidth());
            if (widthMode == MeasureSpec.AT_MOST) 
            {
                aW = Math.min(aW, widthSize);
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) 
        {
            aH = heightSize;
        }
        else
        {
            aH = 0 + getPaddingTop() + seekBar.getMeasuredHeight() + minHeight + getPaddingBottom();
            aH = Math.max(aH, getSuggestedMinimumHeight());
            if (heightMode == MeasureSpec.AT_MOST) 
            {
                aH = Math.min(aH, heightSize);
            }
        }
        
        // The seek bar's too-small state is passed up so the parent can react to it.
        childState = combineMeasuredStates(childState, seekBar.getMeasuredState());
        
        setMeasuredDimension(resolveSizeAndState(aW, widthMeasureSpec, childState), resolveSizeAndState(aH, heightMeasureSpec, childState << View.MEASURED_HEIGHT_STATE_SHIFT));
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    {
        // Only user drags count; the setProgress call from setSelectedColor reports fromUser false
        // and so notifies no one.
        if(fromUser)
        {
            // Progress 0 gives 1.0, 50 gives 0.525 and 100 gives 0.05, so brightness never reaches
            // 0.
            brightness = (0.95f * (1 - (progress / 100f))) + 0.05f;
            notifyListener();
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seek) 
    {
        
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) 
    {
        
    }
    
    /**
     * Converts the touch to bitmap coordinates and picks the pixel there. Always returning true
     * consumes the DOWN, so the MOVE events that follow still arrive.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) 
        {
            int x = (int)event.getX();
            int y = (int)event.getY();
            x -= gradientBounds.left;
            y -= gradientBounds.top;
            
            if (gradientBitmap != null && !gradientBitmap.isRecycled() && insetBounds.contains(x, y)) 
            {
                // The rendered pixel supplies hue and saturation; brightness and alpha are applied
                // later, in getColorWithAlphaLevel.
                int selectedColor = gradientBitmap.getPixel(x, y);
                tintSeekBar(selectedColor);
                this.selectedColor = selectedColor;
                invalidate();
                notifyListener();
            }
        }
        return true;
    }

    /**
     * Sets the alpha level to use when a color is picked.
     * 
     * @param alphaLevel the alpha level, between 0 (transparent) and 255 (opaque).
     */
    public void setColorAlphaLevel(int alphaLevel) 
    {
        // Stored as passed, without the constructor's clamping; it takes effect on the next
        // notification.
        this.alphaLevel = alphaLevel;
        invalidateGradient();
    }

    /**
     * Sets a callback to be invoked when a color is selected.
     * 
     * @param listener an implementation of the {@link OnColorPickListener} interface.
     */
    public void setOnColorPickListener(OnColorPickListener listener) 
    {
        this.listener = listener;
    }
    
    /**
     * Sets the color selection.
     * 
     * @param color the selected color.
     */
    public void setSelectedColor(int color)
    {
        selectedColor = color;
        
        float[] hsvTmp = new float[3];
        Color.colorToHSV(selectedColor, hsvTmp);
        // Clamped like the seek bar mapping, e.g. value 0.02 becomes 0.05.
        brightness = Math.min(Math.max(hsvTmp[2], 0.05f), 1.0f);

        // Full-brightness version of the color, so the seek bar shows the hue rather than a
        // darkened tint.
        hsvTmp[2] = 1.f;
        int baseColor = Color.HSVToColor(hsvTmp);
        
        tintSeekBar(baseColor);
        
        // Inverse of onProgressChanged: brightness 0.5 gives 1 - 0.45/0.95 ≈ 0.526, so progress
        // 52.
        setBrightnessProgress(1 - ((brightness - 0.05f) / 0.95f));
        invalidate();
    }
    
    private void setBrightnessProgress(float progress) 
    {
        if (seekBar != null) 
        {
            seekBar.setProgress((int)(progress * 100));
        }
    }
    
    /**
     * Multiplies the background and progress layers by the color and fills the thumb shape with it
     * through SRC_IN; below API 16 nothing is tinted.
     */
    private void tintSeekBar(int color) 
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            Drawable bg = seekBar.getBackground();
            if (bg != null) 
            {
                bg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
            
            Drawable progress = seekBar.getProgressDrawable();
            if (progress != null) 
            {
                progress.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
            
            Drawable thumb = seekBar.getThumb();
            if (thumb != null) 
            {
                thumb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        } 
    }
    
    /**
     * Marks the wheel for rebuilding and schedules a redraw, which performs it.
     */
    private void invalidateGradient() 
    {
        gradientReady = false;
        invalidate();
    }
}
