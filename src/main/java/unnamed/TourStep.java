/*
 * Shows a four-page tour in a ViewPager with previous, next and done buttons and four indicator
 * images, and runs onDone when the user finishes. showPage matches the buttons, focus and
 * indicators to the page it is given, and it first runs with page 0 at creation. Clicks, D-pad
 * left on done and system back all act by moving the pager. onDetached drops the adapter,
 * listeners and view references so the detached views are not held.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.altarel.RealPlayerCloud.R;

import java.lang.reflect.Field;

public class TourStep extends BaseDialog implements View.OnClickListener, View.OnKeyListener {

    private ImageButton prevButton;
    private ImageButton nextButton;
    private Button doneButton;
    /**
     * Exactly four entries, one per page; showPage and onDetached both loop to 4.
     */
    private ImageButton[] indicators;
    /**
     * One PageIndicator per page, handed to the pager adapter.
     */
    private PageIndicator[] indicatorDots;
    private ViewPager pager;
    private ViewGroup indicatorFrame;
    private Drawable activeDrawable;
    private Runnable onDone;
    private Drawable inactiveDrawable;
    /**
     * The last page passed to showPage; isBackAllowed reads it.
     */
    private int page;
    private View root;

    /**
     * Updates the buttons, focus and indicators for the given page. The page must be in 0..3, because
     * only four indicators exist.
     */
    final void showPage(int page) {
        int index = 0;
        boolean lastPage = true;
        this.page = page;

        // lastPage starts true and is cleared unless the page is 3. Example: page 0 hides
        // previous, shows next and leaves done invisible; page 3 shows previous, hides next, shows
        // done and focuses it.
        if (this.page != 3) {
            lastPage = false;
        }

        // Done stays INVISIBLE rather than GONE, so it keeps its layout space.
        prevButton.setVisibility(this.page == 0 ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(lastPage ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(lastPage ? View.VISIBLE : View.INVISIBLE);

        // On the last page, indicators that overlap done are placed left of it; otherwise the
        // rule is cleared.
        if (lastPage && indicatorFrame.getRight() > doneButton.getLeft()) {
            ((RelativeLayout.LayoutParams) indicatorFrame.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.done_button);
        } else {
            ((RelativeLayout.LayoutParams) indicatorFrame.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, 0);
        }

        if (lastPage) {
            doneButton.requestFocus();
        } else {
            pager.requestFocus();
        }

        // Only the indicator whose index equals the page gets the active drawable; for page 2,
        // indicators[2] is active and the other three are inactive.
        while (index < 4) {
            ImageButton imageButton = indicators[index];
            Drawable drawable = this.page == index ? activeDrawable : inactiveDrawable;
            imageButton.setImageDrawable(drawable);
            index++;
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.first_run_tour, null);

        Resources resources = getResources();
        activeDrawable = resources.getDrawable(R.drawable.indicator_active);
        inactiveDrawable = resources.getDrawable(R.drawable.indicator_inactive);
        indicatorFrame = (ViewGroup) root.findViewById(R.id.indicator_frame);
        prevButton = (ImageButton) root.findViewById(R.id.prev_button);
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton) root.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        doneButton = (Button) root.findViewById(R.id.done_button);
        // Only the done button gets the key listener, which onKey uses for D-pad left.
        doneButton.setOnKeyListener(this);
        indicators = new ImageButton[4];
        indicators[0] = (ImageButton) root.findViewById(R.id.indicator_1);
        indicators[1] = (ImageButton) root.findViewById(R.id.indicator_2);
        indicators[2] = (ImageButton) root.findViewById(R.id.indicator_3);
        indicators[3] = (ImageButton) root.findViewById(R.id.indicator_4);

        doneButton.setOnClickListener(this);
        indicatorDots = new PageIndicator[4];
        indicatorDots[0] = new PageIndicator();
        // Each indicator gets its page index and this step as owner.
        indicatorDots[0].setIndex(0);
        indicatorDots[0].setOwner(this);
        indicatorDots[1] = new PageIndicator();
        indicatorDots[1].setIndex(1);
        indicatorDots[1].setOwner(this);
        indicatorDots[2] = new PageIndicator();
        indicatorDots[2].setIndex(2);
        indicatorDots[2].setOwner(this);
        indicatorDots[3] = new PageIndicator();
        indicatorDots[3].setIndex(3);
        indicatorDots[3].setOwner(this);
        pager = (ViewPager) root.findViewById(R.id.pager);
        // The adapter receives the four PageIndicator objects, one per page.
        pager.setAdapter(new TourPagerAdapter(indicatorDots));
        pager.setOnPageChangeListener(new TourPageChangeListener(this));

        // swap the pager's scroller for one with a fixed scroll duration
        try {
            // Reflection on ViewPager's private mScroller field; any failure is swallowed, and the
            // pager keeps its default scroller.
            Field declaredField = ViewPager.class.getDeclaredField("mScroller");
            declaredField.setAccessible(true);
            TourScroller tourScroller = new TourScroller(this, pager.getContext(), new LinearInterpolator());
            declaredField.set(pager, tourScroller);
        } catch (Exception e) {
        }

        showPage(0);
        return root;
    }

    public void setOnDone(Runnable r) {
        onDone = r;
    }

    @Override
    protected void onDetached() {
        // root is null before the view exists and after a first detach, so the cleanup runs at
        // most once per created view.
        if (root != null) {
            pager.setAdapter(null);
            pager.setOnPageChangeListener(null);
            pager.removeAllViews();
            root.setBackgroundDrawable(null);

            for (int i = 0; i < 4; i++) {
                if (indicatorDots[i] != null) {
                    // Each indicator is set to index -1, outside 0..3, before its reference is
                    // dropped.
                    indicatorDots[i].setIndex(-1);
                }

                indicatorDots[i] = null;
                indicators[i] = null;
            }

            indicatorDots = null;
            indicators = null;
            pager = null;
            root = null;
        }
    }

    @Override
    public void onClick(View view) {
        if (doneButton == view) {
            // setOnDone must have been called before done is clicked.
            onDone.run();
        } else if (prevButton == view) {
            // Clamped at 0, so previous on the first page stays on page 0.
            pager.setCurrentItem(Math.max(0, pager.getCurrentItem() - 1), true);
        } else {
            // Any other click, such as next, advances one page. From page 3 this gives 4, past the
            // last page, so done runs instead.
            int current = pager.getCurrentItem() + 1;
            if (current > 3) {
                onClick(doneButton);
            } else {
                pager.setCurrentItem(current, true);
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Left from done jumps to page 2, the page before the last.
        if (v == doneButton && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            pager.setCurrentItem(2, true);
            // Returning true consumes the key, so it does not also move focus.
            return true;
        }

        return false;
    }

    @Override
    public boolean isBackAllowed() {
        // On the first page back is not handled and is left to the caller; on any other page it
        // acts as previous.
        if (page == 0) {
            return false;
        }

        prevButton.performClick();
        return true;
    }
}
