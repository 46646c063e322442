package unnamed;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * This class is an extension of an <code>ImageSpan</code> that keeps track of the object that owns the <code>Span</code>.
 */
class OwnedImageSpan extends ImageSpan
{
    /** The owner of the span. */
    final SpannableHost owner;

    /**
     * Creates a new <code>OwnedImageSpan</code> object.
     * 
     * @param owner The <code>SpannableHost</code> instance that owns this span.
     * @param drawable The <code>Drawable</code> to be wrapped by the span.
     */
    public OwnedImageSpan(SpannableHost owner, Drawable drawable)
    {
        // The owner reference lets code that finds this span inside a text tell which
        // SpannableHost added it.
        super(drawable);
        this.owner = owner;
    }

}
