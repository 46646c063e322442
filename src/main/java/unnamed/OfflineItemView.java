/*
 * Draws an optional bitmap icon with a single-line title beside it, a divider line under them, and
 * a wrapped description below that, all in white. The padding and spacing dimensions are static:
 * the first instance built reads them from resources, and every later instance shares them. Each
 * setter stores its value and calls requestLayout. onMeasure sizes the view from the same
 * dimensions and paints that drawContent uses, and onLayout only invalidates, so onDraw repaints
 * at the new size.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.altarel.RealPlayerCloud.R;

public class OfflineItemView extends View {
    /**
     * Set by the first instance's loadDimensions; later instances skip the load, so the static
     * values always come from the resources of the first context seen.
     */
    private static boolean resourcesLoaded;
    private static int paddingHorizontal;
    private static int paddingTop;
    private static int iconRightPadding;
    private static int dividerHeight;
    private static int dividerPaddingTop;
    private static int dividerPaddingBottom;
    private static int innerPadding;
    private static int outerPadding;
    /**
     * 0 pads the sides and bottom by paddingHorizontal and the top by paddingTop; any other value
     * pads all four sides by outerPadding. Both modes read the same title and description text
     * sizes.
     */
    private int layoutMode;
    private Bitmap icon;
    private String title;
    private String description;
    private TextPaint titlePaint;
    private TextPaint descriptionPaint;
    private Paint iconPaint;
    private Paint dividerPaint;
    public OfflineItemView(Context context, int layoutMode) {
        super(context);
        initViews(context, layoutMode);
    }
    private void initViews(Context context, int layoutMode) {
        float titleSize;
        float descriptionSize;
        Resources resources;
        DisplayMetrics displayMetrics;
        resources = context.getResources();
        displayMetrics = resources.getDisplayMetrics();
        this.layoutMode = layoutMode;
        if (!resourcesLoaded) {
            loadDimensions(resources, displayMetrics);
        }
        if (this.layoutMode == 0) {
            setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingHorizontal);
        } else {
            setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
        }
        this.iconPaint = new Paint(4);
        this.iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.dividerPaint = new Paint(4);
        this.dividerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // -1 is the ARGB int 0xFFFFFFFF, opaque white; the title and description paints use the
        // same colour.
        this.dividerPaint.setColor(-1);
        this.dividerPaint.setStrokeWidth((float) dividerHeight);
        this.titlePaint = new TextPaint(129);
        this.titlePaint.setColor(-1);
        if (this.layoutMode == 0) {
            titleSize = (float) resources.getDimensionPixelSize(R.dimen.mv_s_offline_title_spec);
        } else {
            titleSize = (float) resources.getDimensionPixelSize(R.dimen.mv_s_offline_title_spec);
        }
        this.titlePaint.setTextSize(titleSize);
        this.descriptionPaint = new TextPaint(129);
        this.descriptionPaint.setColor(-1);
        if (this.layoutMode == 0) {
            descriptionSize = (float) resources.getDimensionPixelSize(R.dimen.mv_s_offline_desc_spec);
        } else {
            descriptionSize = (float) resources.getDimensionPixelSize(R.dimen.mv_s_offline_desc_spec);
        }
        this.descriptionPaint.setTextSize(descriptionSize);
        // Starting from empty strings lets drawContent and onMeasure call length() without null
        // checks; the setters keep this by mapping null to "".
        this.title = "";
        this.description = "";
    }

    private void loadDimensions(Resources resources, DisplayMetrics displayMetrics) {
        // The flag is raised before reading, so the values are fetched once per process, not once
        // per view.
        resourcesLoaded = true;
        paddingHorizontal = resources.getDimensionPixelSize(R.dimen.mv_s_offline_padding);
        paddingTop = resources.getDimensionPixelSize(R.dimen.mv_s_offline_padding_top);
        innerPadding = resources.getDimensionPixelSize(R.dimen.mv_s_offline_inner_padding);
        // Reads the same dimension as paddingHorizontal, so both layout modes get the same side
        // padding.
        outerPadding = resources.getDimensionPixelSize(R.dimen.mv_s_offline_padding);
        iconRightPadding = resources.getDimensionPixelSize(R.dimen.mv_s_offline_icon_right_padding);
        dividerHeight = resources.getDimensionPixelSize(R.dimen.mv_s_offline_div_height);
        dividerPaddingTop = resources.getDimensionPixelSize(R.dimen.mv_s_offline_div_padding_top);
        dividerPaddingBottom = resources.getDimensionPixelSize(R.dimen.mv_s_offline_div_padding_bottom);
    }

    /**
     * Lays out top to bottom inside the content box: the icon and title row, then the divider,
     * then the description. Each step advances titleY past what it drew.
     */
    private void drawContent(Canvas canvas, int contentLeft, int contentTop, int contentWidth, int untrimmedContentHeight) {
        int titleY;
        int titleHeight;
        int iconHeight;
        int iconRight;
        if (this.icon != null) {
            canvas.drawBitmap(this.icon, (float) (contentLeft + innerPadding), (float) contentTop, this.iconPaint);
            // The horizontal space the icon takes from the title, including the gap after it; 0
            // without an icon, so the title then starts at the inner padding.
            iconRight = this.icon.getWidth() + iconRightPadding;
            iconHeight = this.icon.getHeight();
            titleY = contentTop;
        } else {
            iconRight = 0;
            iconHeight = 0;
            titleY = contentTop;
        }
        if (this.title.length() > 0) {
            // The title is cut in the middle to fit the content width minus the icon space and
            // both inner paddings, clamped at 0. For example, 300 wide with a 48px icon, 8px gap
            // and 12px inner padding leaves 300 − 56 − 24 = 220px.
            CharSequence trimmedTitle = TextUtils.ellipsize(this.title, this.titlePaint, (float) Math.max((contentWidth - iconRight) - (innerPadding * 2), 0), TextUtils.TruncateAt.MIDDLE);
            int titleLength = trimmedTitle.length();
            float textSize = this.titlePaint.getTextSize();
            // Centre the title baseline vertically against a taller icon.
            float titleBottom = iconHeight > textSize ? iconHeight - (iconHeight - textSize) / 2.0f : textSize;
            // drawText takes a baseline. With a 48px icon and 32px text, titleBottom = 48 − (16 /
            // 2) = 40; without a taller icon the baseline sits one text size below the top.
            canvas.drawText(trimmedTitle, 0, titleLength, (float) ((contentLeft + innerPadding) + iconRight), ((float) titleY) + titleBottom, this.titlePaint);
            titleHeight = (int) Math.ceil((double) textSize);
        } else {
            titleHeight = 0;
        }
        // The divider goes below the taller of the icon and the title plus dividerPaddingTop. It
        // spans the whole content width, with no inner padding.
        titleY += Math.max(iconHeight, titleHeight) + dividerPaddingTop;
        canvas.drawLine((float) contentLeft, (float) titleY, (float) (contentLeft + contentWidth), (float) titleY, this.dividerPaint);
        titleY += dividerPaddingBottom;

        // Rebuilt on every draw, wrapping the description to the content width minus both inner
        // paddings, the same width onMeasure wraps it to.
        StaticLayout textContent = new StaticLayout(this.description, this.descriptionPaint, Math.max(contentWidth - (innerPadding * 2), 0), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // The layout draws at its own origin, so the canvas is moved to the description's
        // top-left. Restoring undoes the move for anything drawn after this view's content.
        canvas.save();
        canvas.translate((float) (innerPadding + contentLeft), (float) titleY);
        textContent.draw(canvas);
        canvas.restore();
    }

    public String getDescription() {
        return this.description;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The content box is the view minus its padding, with width and height clamped at 0 so a
        // view smaller than its padding draws nothing negative.
        drawContent(canvas, getPaddingLeft(), getPaddingTop(), Math.max((getWidth() - getPaddingLeft()) - getPaddingRight(), 0), Math.max((getHeight() - getPaddingTop()) - getPaddingBottom(), 0));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The view has no children to place, so a layout pass only needs a redraw at the new
        // bounds.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = widthSize;
        int height = heightSize;
        // 1073741824 is MeasureSpec.EXACTLY; only then is the given width used unchanged.
        if (widthMode != 1073741824) {
            // Natural width is the larger of two values: icon width plus gap plus the full,
            // untruncated title width, and the description measured as one unwrapped line.
            float max = Math.max((this.icon != null ? ((float) this.icon.getWidth()) + ((float) iconRightPadding) : 0.0f) + (this.title.length() > 0 ? this.titlePaint.measureText(this.title) : 0.0f), this.description.length() > 0 ? this.descriptionPaint.measureText(this.description) : 0.0f);
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            // Adds the view padding and both inner paddings, then raises the result to the
            // suggested minimum. For example, 200px of text, 16px side padding and 12px inner
            // padding give 200 + 16 + 12 + 12 + 16 = 256.
            int max2 = Math.max(((int) (max + ((float) ((paddingLeft + 0) + innerPadding)))) + innerPadding + paddingRight, getSuggestedMinimumWidth());
            // Integer.MIN_VALUE is MeasureSpec.AT_MOST, which caps the width at the spec size;
            // UNSPECIFIED keeps the natural width.
            width = widthMode == Integer.MIN_VALUE ? Math.min(max2, widthSize) : max2;
        }
        if (heightMode != 1073741824) {
            float max3 = 0.0f;
            // Height reserves the description wrapped to the content width, as drawContent
            // wraps it.
            float max4 = Math.max(this.icon != null ? (float) this.icon.getHeight() : 0.0f, this.title.length() > 0 ? this.titlePaint.getTextSize() : 0.0f);
            if (this.description.length() > 0) {
                // Uses the width just chosen, so a width capped under AT_MOST wraps the
                // description onto more lines and makes the view taller.
                StaticLayout descriptionLayout = new StaticLayout(this.description, this.descriptionPaint, Math.max(((width - getPaddingLeft()) - getPaddingRight()) - (innerPadding * 2), 0), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                max3 = (float) descriptionLayout.getHeight();
            }
            int paddingTop = getPaddingTop();
            int paddingBottom = getPaddingBottom();
            // Sums the top padding, the row height, the divider spacing and thickness, the
            // description height and the bottom padding. For example, 8 + 48 + 4 + 2 + 4 + 60 + 8
            // = 134.
            int max5 = Math.max((int) ((((int) (max4 + ((float) (0 + paddingTop)))) + dividerPaddingTop + dividerHeight + dividerPaddingBottom) + max3) + paddingBottom, getSuggestedMinimumHeight());
            height = heightMode == Integer.MIN_VALUE ? Math.min(max5, heightSize) : max5;
        }
        setMeasuredDimension(width, height);
    }

    public void setDescription(String description) {
        // Compares references, not contents: a distinct but equal string still triggers a layout,
        // and passing null while the stored value is "" stores "" again and lays out again.
        if (description != this.description) {
            if (description == null) {
                description = "";
            }
            this.description = description;
            requestLayout();
        }
    }

    public void setIcon(Bitmap icon) {
        // Keeps the caller's bitmap reference; a new bitmap object always triggers a new measure
        // and draw.
        if (icon != this.icon) {
            this.icon = icon;
            requestLayout();
        }
    }

    public void setTitle(String title) {
        if (title != this.title) {
            if (title == null) {
                title = "";
            }
            this.title = title;
            requestLayout();
        }
    }
}
