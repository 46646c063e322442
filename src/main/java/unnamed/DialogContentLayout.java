package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The frame BaseDialog puts around a dialog's content view; it becomes the Dialog's content, or
 * stays embedded where the fragment was added.
 */
public class DialogContentLayout extends FrameLayout {
    public DialogContentLayout(Context context) {
        super(context);
    }
}
