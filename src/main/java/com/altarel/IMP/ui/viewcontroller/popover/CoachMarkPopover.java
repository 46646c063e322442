package com.altarel.IMP.ui.viewcontroller.popover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.IMP.ui.view.Popover;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;

/**
 * A popover for displaying a coach mark with a pointer and a dismiss button.
 */
public final class CoachMarkPopover implements Popover.OnDismissListener
{
    private String title;
    private int titleResId;
    private String body;
    private int bodyResId;
    private String dismissText;
    private int dismissResId;
    private Popover popover;
    private CompletionHandler completionHandler;
    /**
     * Position and alignment are passed unchanged to Popover.showWithArrow. Alignment has no
     * setter here, so it is always 1.
     */
    private int position = 1;
    private int alignment = 1;
    /**
     * Set by the dismiss button and reported to the handler as clearCoachMarks. It is set back
     * to false each time the popover is shown.
     */
    private boolean dismissedByButton = false;

    /**
     * Interface to be notified of the results of a CoachMarkPopover
     * presentation.
     */
    public interface CompletionHandler {
        /**
         * This method will be called when the coach mark popover has been
         * shown.
         */
        void coachmarkPopupDidShow();

        /**
         * This method will be called when the coach mark popover has been
         * dismissed.
         *
         * @param  clearCoachMarks  true if the popover was dismissed with its
         *                          button
         */
        void coachmarkPopupDidDismiss(boolean clearCoachMarks);
    }

    /**
     * Sets the position of the popover relative to its anchor view.
     *
     * @param  position  the popover position
     */
    public void setPosition(final int position) {
        this.position = position;
    }

    /**
     * Sets the resource to be used for the title text of the popover. A
     * previously set title string is reset.
     *
     * @param  resId  the string resource
     */
    public void setTitleResId(final int resId) {
        // The string has to be cleared because show() prefers a non-empty title string over the
        // resource id.
        title = null;
        titleResId = resId;
    }

    /**
     * Sets the resource to be used for the body text of the popover. A
     * previously set body string is reset.
     *
     * @param  resId  the string resource
     */
    public void setBodyResId(final int resId) {
        body = null;
        bodyResId = resId;
    }

    /**
     * Returns true if this popover is visible, false otherwise.
     */
    public boolean isShowing() {
        // False before the first show and after a dismissal, because onDismiss clears popover.
        return (popover != null) && popover.isShowing();
    }

    /**
     * Show this popover anchored to the specified view.
     *
     * @param  view     the anchor view to which the popover should be anchored
     * @param  handler  the completion handler for completion or cancel events
     */
    public void show(final View view, final CompletionHandler handler) {
        // The same view serves as both the anchor and the base anchor.
        showWithAnchor(view, view, handler);
    }

    /**
     * Show this popover anchored to the specified views.
     *
     * @param  view        the anchor view to which the popover should be
     *                     anchored
     * @param  baseAnchor  the additional anchor view passed to the popover
     * @param  handler     the completion handler for completion or cancel
     *                     events
     */
    public void showWithAnchor(final View view, final View baseAnchor,
                               final CompletionHandler handler) {
        Context context = view.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(getLayoutResId(), null);

        Button btnClear = (Button)contentView.findViewById(R.id.coach_mark_popup_btn_dismiss);

        // A non-empty string takes precedence over the resource id. With neither set, the button
        // keeps the text from the layout.
        if (IMPUtil.isNotEmpty(dismissText)) {
            btnClear.setText(dismissText);
        } else if (dismissResId != 0) {
            btnClear.setText(dismissResId);
        }

        btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This must be set before dismiss(), since onDismiss reads it when the popover
                    // reports the dismissal.
                    dismissedByButton = true;
                    dismiss();
                }
            });

        TextView textView = (TextView)contentView.findViewById(R.id.coach_mark_popup_title_text);

        if (IMPUtil.isNotEmpty(title)) {
            textView.setText(title);
        } else if (titleResId != 0) {
            textView.setText(titleResId);
        } else {
            // Cleared explicitly, so any text from the layout is replaced by an empty title.
            textView.setText("");
        }

        textView = (TextView)contentView.findViewById(R.id.coach_mark_popup_body_text);

        if (IMPUtil.isNotEmpty(body)) {
            textView.setText(body);
        } else if (bodyResId != 0) {
            textView.setText(bodyResId);
        } else {
            textView.setText("");
        }

        // Stored before the popover is created because onDismiss reports through this field. The
        // handler may be null.
        completionHandler = handler;
        dismissedByButton = false;
        popover = new Popover(context);
        popover.setArrowPosition(R.drawable.coach_mark_popup_pointer);
        popover.setOnDismissListener(this);
        popover.setContentView(contentView);
        popover.setBackgroundRes(R.drawable.coach_mark_popup_background);
        popover.setIgnoreOutsideTouch(true);
        popover.setConsumeBackKey(true);
        popover.showWithArrow(view, baseAnchor, position, 0, 0, alignment);

        // Called right after showWithArrow returns, not from a popover callback.
        if (completionHandler != null) {
            completionHandler.coachmarkPopupDidShow();
        }
    }

    /**
     * Dismisses the popover if visible.
     */
    public void dismiss() {
        if (popover != null) {
            popover.dismiss();
        }
    }

    /**
     * {@link Popover.OnDismissListener} method.
     */
    @Override
    public void onDismiss() {
        // The handler is notified at most once per shown popover. Clearing popover first makes
        // isShowing() false and dismiss() a no-op while the handler runs.
        if (popover != null) {
            popover = null;
            notifyDismissed(dismissedByButton);
        }
    }

    /**
     * Notifies the registered completion handler.
     */
    protected final void notifyDismissed(boolean clearCoachMarks) {
        if (completionHandler != null) {
            completionHandler.coachmarkPopupDidDismiss(clearCoachMarks);
        }
    }

    /**
     * Returns the layout resource to be loaded as content view of the popover.
     *
     * @return  the layout resource id
     */
    protected int getLayoutResId() {
        // An overriding layout must still contain the dismiss button and the title and body text
        // views with these ids. Otherwise showWithAnchor throws on the missing view.
        return R.layout.coach_mark_popup;
    }
}
