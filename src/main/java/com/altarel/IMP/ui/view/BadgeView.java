/*
 * Draws a count as centred text on a shared pill bitmap, at a fixed size taken from dimension
 * resources, and hides itself while the count is zero or below. The count comes from a
 * CountProvider. Setting a different provider, or a "bc.count.changed" notification sent by that
 * provider, runs updateCount, which rebuilds the text, its bounds and the visibility. The anchor
 * view is only stored and returned.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.altarel.RealPlayerCloud.R;

import unnamed.CountProvider;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

public class BadgeView extends View implements NotificationObserver {
    /**
     * Shared by every BadgeView and decoded only once, by the first init.
     */
    private static Bitmap pillBitmap = null;
    
    private View anchorView;
    private CountProvider badgeController;
    private int badgeHeight;
    private int badgeWidth;
    private float paddingBottom;
    private float paddingTop;
    private String text;
    /**
     * Filled by updateCount. Until then it is an empty rect, so the first draw of "0" centres a
     * zero-height text box.
     */
    private Rect textBounds;
    private TextPaint textPaint;
    
    public BadgeView(Context context) {
        super(context);
        init(context);
    }
    
    public BadgeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }
    
    @Override
    public void handleNotification(String notification, Object data, Object sender) {
        // Only count changes posted with this view's own controller as sender are handled; the name
        // is matched by identity.
        if (notification == "bc.count.changed" && sender == badgeController) {
            updateCount();
        }
    }
    
    public View getAnchorView() {
        return anchorView;
    }
    
    public CountProvider getBadgeController() {
        return badgeController;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        // The baseline centres the text box between paddingTop and height minus paddingBottom. For
        // example, with height 40, top padding 4, bottom padding 6 and text height 10, the inner
        // height is 30 and the baseline is 30 - (30 - 10) / 2 + 4 = 24.
        float heightBelowTop = getHeight() - paddingTop;
        float padding = paddingBottom;
        canvas.drawText(text, width / 2.0f, (heightBelowTop - padding) - (((heightBelowTop - padding) - (textBounds.bottom - textBounds.top)) / 2.0f) + paddingTop, textPaint);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // updateCount calls requestLayout, and this invalidation is what redraws the new text at
        // the unchanged size.
        invalidate();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the badge is always its resource size.
        setMeasuredDimension(badgeWidth, badgeHeight);
    }
    
    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }
    
    public void setBadgeController(CountProvider badgeController) {
        // Passing the same provider again does nothing; a new one, or null, refreshes the text at
        // once.
        if (badgeController != this.badgeController) {
            this.badgeController = badgeController;
            updateCount();
        }
    }
    
    private void init(Context context) {
        Resources resources = context.getResources();
        if (pillBitmap == null) {
            pillBitmap = BitmapFactory.decodeResource(resources, R.drawable.bkg_red_pill);
        }
        setBackgroundDrawable(new BitmapDrawable(pillBitmap));
        badgeWidth = (int) resources.getDimension(R.dimen.sharing_badge_width);
        badgeHeight = (int) resources.getDimension(R.dimen.sharing_badge_height);
        paddingTop = resources.getDimension(R.dimen.sharing_badge_padding_top);
        paddingBottom = resources.getDimension(R.dimen.sharing_badge_padding_bottom);
        textPaint = new TextPaint(129);
        textPaint.setColor(-1);
        textPaint.setTextSize(resources.getDimension(R.dimen.sharing_badge_text_size));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The view stays visible showing "0" until the first updateCount, because only that method
        // hides it.
        text = "0";
        textBounds = new Rect();
        NotificationCenter.getInstance().addObserver(this, "bc.count.changed");
    }
    
    private void updateCount() {
        // A null provider counts as 0, which hides the badge.
        int count = badgeController != null ? badgeController.getCount() : 0;
        text = Integer.toString(count);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        requestLayout();
        setVisibility(count <= 0 ? GONE : VISIBLE);
    }
}
