package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

/**
 * One page of the first-run tour: its index (0 to 3) and the step that shows it. Index -1 marks a
 * page whose step has been detached.
 */
public class PageIndicator {
    private static final int[] TEXTS = { R.string.tour_page_1, R.string.tour_page_2, R.string.tour_page_3, R.string.tour_page_4 };

    private int index;
    private TourStep owner;

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setOwner(TourStep owner) {
        this.owner = owner;
    }

    /** The page's view: its tour text, centred. */
    public View createView(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(22);
        if (index >= 0 && index < TEXTS.length) {
            view.setText(TEXTS[index]);
        }
        return view;
    }
}
