/*
 * Builds and shows a modal dialog with an optional title, an HTML message, up to three buttons and
 * an optional list of checkable ListEntry rows, and reports one int result to a DialogHideListener
 * through dismissDialog. The static show overloads resolve string ids, wrap the arguments in one
 * of the Show*Task runnables and pass it to App.runOnActivity. Each task creates a fresh fragment
 * and fills it through the setters before calling showDialog. createContentView turns the stored
 * title, message, buttonLabels, items and choiceMode into views. onClick, onKey and dismiss map
 * input to result codes: 0, 1 or 2 for a button slot, or 1000 plus the index of a picked row.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.Iterator;
import java.util.List;

@SuppressLint("ValidFragment")
public class AlertDialogFragment extends BaseDialog
        implements View.OnClickListener {

    private String title;
    private String message;
    /**
     * Three button slots: 0 is the negative button, 1 the positive and 2 the action button. An
     * empty string means that slot gets no button, so the constructor and setButtonLabel never
     * leave null here.
     */
    private String buttonLabels[];

    /**
     * This is the caller's list itself, not a copy. onClick flips the checked flags on these
     * entries, so the caller can read the choices after the dialog closes. It may be null, in
     * which case no list is shown.
     */
    List<ListEntry> items;
    /**
     * When true, a tap on an unchecked row checks only that row and closes the dialog. When false,
     * taps just toggle rows.
     */
    private boolean multiChoice;
    /**
     * Only 0 gives a blue title separator; every other value gives red. In rows, 0 shows a check
     * icon and blue text when checked, 3 hides the icon, and other values show checkbox icons.
     * Both 0 and 3 also draw dividers between rows.
     */
    private int choiceMode;

    LinearLayout itemList;
    /**
     * Assigned in createContentView. onClick tells the buttons apart by identity, and
     * FocusOnShowListener reads their visibility.
     */
    TextView positiveButton, actionButton, negativeButton;

    /**
     * Resolves the title and button ids through App's current activity on the calling thread, then
     * uses the String two-button overload.
     */
    static public void show(int titleId, String message, int positiveId, int negativeId, final DialogHideListener listener) {

        App app = App.getInstance();
        Activity activity = app.getActivity();
        String titleText = activity.getResources().getString(titleId);
        String positiveLabel = activity.getResources().getString(positiveId);
        String negativeLabel = activity.getResources().getString(negativeId);
        AlertDialogFragment.show(titleText, message, positiveLabel, negativeLabel, listener);
    }

    /**
     * Resolves only the message here; the next overload resolves the title and the buttons.
     */
    static public void show(int titleId, int messageId, int positiveId, int negativeId, List<ListEntry> items, final DialogHideListener listener) {

        App app = App.getInstance();
        Activity activity = app.getActivity();
        String messageText = activity.getResources().getString(messageId);
        AlertDialogFragment.show(titleId, messageText, positiveId, negativeId, items, listener);
    }

    static public void show(int titleId, int messageId, int buttonId, final DialogHideListener listener) {

        App app = App.getInstance();
        Activity activity = app.getActivity();
        String titleText = activity.getResources().getString(titleId);
        String messageText = activity.getResources().getString(messageId);
        String buttonLabel = activity.getResources().getString(buttonId);
        AlertDialogFragment.show(titleText, messageText, buttonLabel, listener);
    }

    static public void show(int titleId, String message, int positiveId, int negativeId, List<ListEntry> items, final DialogHideListener listener) {

        App app = App.getInstance();
        Activity activity = app.getActivity();
        String titleText = activity.getResources().getString(titleId);
        String positiveLabel = activity.getResources().getString(positiveId);
        String negativeLabel = activity.getResources().getString(negativeId);
        AlertDialogFragment.show(titleText, message, positiveLabel, negativeLabel, items, listener);
    }

    static public void show(int titleId, final String message, int buttonId, final DialogHideListener listener) {

        App app = App.getInstance();
        Activity activity = app.getActivity();
        String titleText = activity.getResources().getString(titleId);
        String buttonLabel = activity.getResources().getString(buttonId);
        AlertDialogFragment.show(titleText, message, buttonLabel, listener);
    }

    /**
     * Shows only the positive button (slot 1) in choice mode 2, so the title separator is red.
     * Back or dismiss reports 1 when the label is non-empty.
     */
    static public void show(String title, final String message, final String buttonLabel, final DialogHideListener listener) {

        App app = App.getInstance();
        final Runnable task = new ShowOneButtonDialogTask(title, message, buttonLabel, listener);
        app.runOnActivity(task);
    }

    /**
     * positiveLabel goes to slot 1, negativeLabel to slot 0 and actionLabel to slot 2.
     */
    static public void show(String title, final String message, final String positiveLabel, final String negativeLabel, final String actionLabel, final DialogHideListener listener) {

        App app = App.getInstance();
        final Runnable task = new ShowThreeButtonDialogTask(title, message, negativeLabel, actionLabel, positiveLabel, listener);
        app.runOnActivity(task);
    }

    /**
     * The task leaves multiChoice false, so rows show checkbox icons and toggle on tap without
     * closing the dialog.
     */
    static public void show(String title, final String message, final String positiveLabel, final String negativeLabel, final List<ListEntry> items, final DialogHideListener listener) {

        App app = App.getInstance();
        final Runnable task = new ShowListDialogTask(title, message, positiveLabel, negativeLabel, items, listener);
        app.runOnActivity(task);
    }

    /**
     * Shows the rows plus a single Cancel button in slot 0, in choice mode 0. Back reports 0
     * through resultWithoutClick because slot 0 is filled.
     */
    static public void show(String title, List<ListEntry> items, boolean multiChoice, final DialogHideListener listener) {

        App app = App.getInstance();
        final Runnable task = new ShowCancelableListDialogTask(title, items, multiChoice, listener);
        app.runOnActivity(task);
    }

    static public void showSingleButton(int titleId, int messageId, int buttonId, final DialogHideListener listener) {

        App app = App.getInstance();
        Activity activity = app.getActivity();
        String titleText = activity.getResources().getString(titleId);
        String messageText = activity.getResources().getString(messageId);
        String buttonLabel = activity.getResources().getString(buttonId);
        AlertDialogFragment.showSingleButton(titleText, messageText, buttonLabel, listener);
    }

    /**
     * Same layout as the one-button show overload, but the task sets choice mode 0, so the title
     * separator is blue instead of red.
     */
    static public void showSingleButton(String title, final String message, final String buttonLabel, final DialogHideListener listener) {

        App app = App.getInstance();
        final Runnable task = new ShowSingleButtonDialogTask(title, message, buttonLabel, listener);
        app.runOnActivity(task);
    }

    /**
     * Gives every string field a non-null default, so the length() checks in createContentView and
     * resultWithoutClick need no null guards. items stays null.
     */
    public AlertDialogFragment() {

        this.title = "";
        this.message = "";
        this.choiceMode = 0;
        this.buttonLabels = new String[3];

        int index = 0;
        while (index < buttonLabels.length) {
            this.buttonLabels[index] = "";
            ++index;
        }
    }

    /**
     * Styles one row for its checked state. The row must come from alert_check_item, which holds
     * the check_image and title views looked up here.
     */
    private void applyCheckState(View view, boolean checked) {

        // Opaque black, the text color for every row except a checked row in mode 0.
        int result = 0xff000000;
        Drawable drawable = null;

        ImageView imageView = (ImageView)view.findViewById(R.id.check_image);
        TextView textView = (TextView)view.findViewById(R.id.title);
        Resources resources = this.getResources();
        if(this.choiceMode == 0) {
            if(checked) {
                drawable = resources.getDrawable(R.drawable.icon_check_checked);
                result = resources.getColor(R.color.holo_blue);
            }
        } else if(this.choiceMode == 3) {
            // 4 is View.INVISIBLE: the icon keeps its space but is not drawn.
            imageView.setVisibility(4);
        } else {
            if(checked) {
                drawable = resources.getDrawable(android.R.drawable.checkbox_on_background);
            } else {
                drawable = resources.getDrawable(android.R.drawable.checkbox_off_background);
            }
        }

        // In mode 0 an unchecked row passes null here, which clears the icon.
        if(this.choiceMode != 3) {
            imageView.setBackgroundDrawable(drawable);
        }

        textView.setTextColor(result);
    }

    /**
     * positiveLabel goes to slot 1 and negativeLabel to slot 0.
     */
    static public void show(final String title, final String message, final String positiveLabel, final String negativeLabel, final DialogHideListener listener) {

        App app = App.getInstance();
        final Runnable task = new ShowTwoButtonDialogTask(title, message, negativeLabel, positiveLabel, listener);
        app.runOnActivity(task);
    }

    // Result reported when the dialog is dismissed without a click
    final private int resultWithoutClick() {

        // Checks the slots in the order negative, positive, action, then the list. Example: with
        // only slot 1 filled the result is 1; with no buttons but two rows it is 1000; with
        // nothing at all it is 0.
        int result = 0;

        if(this.buttonLabels[0].length() > 0) {

        } else {

            if(this.buttonLabels[1].length() > 0) {

                result = 1;
            } else {

                if(this.buttonLabels[2].length() > 0) {

                    result = 2;
                } else {

                    if(this.items != null && this.items.size() > 0) {
                        result = 1000;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public Dialog createDialog(Bundle pArgs) {

        Dialog dialog = super.createDialog(pArgs);
        // FocusOnShowListener reads itemList and the button fields, so createContentView must have
        // assigned them before the dialog is shown.
        DialogInterface.OnShowListener focusOnResume = new FocusOnShowListener(this);
        dialog.setOnShowListener(focusOnResume);
        return dialog;
    }

    @Override
    public View createContentView(LayoutInflater pInflater, Context pContext, Bundle pSavedInstanceState) {

        // Counts the visible buttons to decide how many vertical separators to show.
        int buttonCount = 0;
        ListEntry item;
        Resources resources = pContext.getResources();
        View rootView = pInflater.inflate(R.layout.alert_layout, null);
        View titleBar = rootView.findViewById(R.id.title_bar);
        View separator = rootView.findViewById(R.id.separator);
        View[] verticalSeparators = new View[]{rootView.findViewById(R.id.vertical_separator_0), rootView.findViewById(R.id.vertical_separator_1)};
        // An empty title hides the whole title bar and its separator; 8 is View.GONE.
        if(this.title.length() > 0) {

            TextView titleView = (TextView)rootView.findViewById(R.id.title);
            titleView.setText(this.title);
            if(this.choiceMode == 0) {
                separator.setBackgroundColor(resources.getColor(R.color.holo_blue));
            } else {
                separator.setBackgroundColor(resources.getColor(R.color.holo_red));
            }
        } else {

            titleBar.setVisibility(8);
            separator.setVisibility(8);
        }

        TextView messageView = (TextView)rootView.findViewById(R.id.message);
        if(this.message.length() > 0) {

            // The message is parsed as HTML, so markup tags in it are rendered rather than shown
            // as text.
            messageView.setText(Html.fromHtml(this.message));
        } else {

            messageView.setVisibility(8);
        }

        // A button is shown only when its slot label is non-empty, and only shown buttons get this
        // fragment as their click listener.
        this.positiveButton = (TextView)rootView.findViewById(R.id.positive);
        if(this.buttonLabels[1].length() > 0) {

            this.positiveButton.setText(this.buttonLabels[1]);
            this.positiveButton.setOnClickListener(this);
            ++buttonCount;
        } else {

            this.positiveButton.setVisibility(8);
        }

        this.actionButton = (TextView)rootView.findViewById(R.id.action);
        if(this.buttonLabels[2].length() > 0) {

            this.actionButton.setText(this.buttonLabels[2]);
            this.actionButton.setOnClickListener(this);
            ++buttonCount;
        } else {

            this.actionButton.setVisibility(8);
        }

        this.negativeButton = (TextView)rootView.findViewById(R.id.negative);
        if(this.buttonLabels[0].length() > 0) {

            this.negativeButton.setText(this.buttonLabels[0]);
            this.negativeButton.setOnClickListener(this);
            ++buttonCount;
        } else {

            this.negativeButton.setVisibility(8);
        }

        // 0 is VISIBLE and 8 is GONE. Example: two buttons show only the first vertical separator;
        // three show both.
        verticalSeparators[0].setVisibility(buttonCount > 1 ? 0 : 8);
        verticalSeparators[1].setVisibility(buttonCount > 2 ? 0 : 8);

        this.itemList = (LinearLayout)rootView.findViewById(R.id.itemList);
        if(this.items != null && this.items.size() > 0) {

            if(this.choiceMode == 0 || this.choiceMode == 3) {

                // 2 is LinearLayout.SHOW_DIVIDER_MIDDLE, so dividers go only between rows.
                this.itemList.setShowDividers(2);
                this.itemList.setDividerDrawable(resources.getDrawable(R.drawable.div_menu));
            }

            // Rows are added in list order, so child i of itemList belongs to entry i of items.
            // onClick relies on that.
            Iterator iterator = this.items.iterator();
            while (iterator.hasNext()) {

                item = (ListEntry)iterator.next();

                View view = pInflater.inflate(R.layout.alert_check_item, null);
                TextView title = (TextView)view.findViewById(R.id.title);

                TextView subtitle = (TextView)view.findViewById(R.id.subtitle);

                if(item.label.length() > 0) {

                    title.setText(item.label);
                    // Only a positive lines value caps the row. ListEntry defaults to -1, which
                    // leaves the TextView's own line settings in place.
                    if(item.lines > 0) {

                        title.setLines(item.lines);
                        title.setEllipsize(TextUtils.TruncateAt.END);
                    }
                } else {

                    title.setVisibility(8);
                }

                if(item.detail.length() > 0) {

                    subtitle.setText(item.detail);
                } else {

                    subtitle.setVisibility(8);
                }

                this.applyCheckState(view, item.isChecked());
                view.setOnClickListener(this);
                // The tag carries the entry, so onClick can find which row was tapped.
                view.setTag(item);
                this.itemList.addView(view);
            }
        } else {
            this.itemList.setVisibility(8);
        }

        return rootView;
    }

    public void setTitle(String pTitle) {

        if(pTitle == null) {

            pTitle = "";
        }

        this.title = pTitle;
    }

    /**
     * pWhich must be 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException. A null
     * label becomes an empty string, which hides that button.
     */
    public void setButtonLabel(String pLabel, int pWhich) {

        if(pLabel == null) {

            pLabel = "";
        }

        this.buttonLabels[pWhich] = pLabel;
    }

    /**
     * Stores the reference as is (see items).
     */
    public void setItems(List<ListEntry> pEntries) {
        this.items = pEntries;
    }

    public void setMultiChoice(boolean pVal) {
        this.multiChoice = pVal;
    }

    @Override
    public int getThemeId() {
        return android.R.style.Theme_Holo_Light_Dialog;
    }

    public void setChoiceMode(int pMode) {
        this.choiceMode = pMode;
    }

    public void setMessage(String pMessage) {

        if(pMessage == null) {

            pMessage = "";
        }

        this.message = pMessage;
    }

    @Override
    public void dismiss() {
        // Reports the same code that resultWithoutClick picks for a dismissal without a click.
        dismissDialog(this.resultWithoutClick());
    }

    /**
     * Buttons dismiss with their slot number. Any other view counts as a row only when its tag is
     * a ListEntry.
     */
    @Override
    public void onClick(View pView) {

        boolean newState = true;
        if(pView == this.positiveButton) {

            dismissDialog(1);
        } else {

            if(pView == this.actionButton) {

                dismissDialog(2);
            } else {

                if(pView == this.negativeButton) {

                    dismissDialog(0);
                } else {

                    if(pView.getTag() instanceof ListEntry) {

                        ListEntry item = (ListEntry)pView.getTag();
                        // In this mode a tap on a row that is already checked does nothing. A tap
                        // on an unchecked row clears every row, checks that one and closes the
                        // dialog.
                        if(this.multiChoice) {
                            if(!item.isChecked()) {

                                // unselect all
                                int index = 0;
                                int selectedIndex = 0;
                                Iterator iterator = this.items.iterator();
                                while (iterator.hasNext()) {

                                    ListEntry listItem = (ListEntry)iterator.next();
                                    listItem.setChecked(false);
                                    // This works only because the itemList children follow the
                                    // order of items.
                                    View itemView = this.itemList.getChildAt(index);
                                    this.applyCheckState(itemView, false);
                                    if(listItem == item) {

                                        selectedIndex = index;
                                    }
                                    ++index;
                                }

                                // select one

                                if(item.isChecked()) {
                                    newState = false;
                                }
                                // Every row was just cleared, so newState is still true here and
                                // the tapped row ends up checked.
                                item.setChecked(newState);
                                this.applyCheckState(pView, item.isChecked());
                                // Example: tapping the third row reports 1000 + 2 = 1002.
                                dismissDialog(selectedIndex + 1000);
                            }
                        } else {

                            // toggle
                            if(item.isChecked()) {
                                newState = false;
                            }

                            // Without multiChoice the dialog stays open after a tap.
                            item.setChecked(newState);
                            this.applyCheckState(pView, item.isChecked());
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface pDialog, int pKeyCode, KeyEvent pEvent) {

        boolean retVal = false;
        if(pEvent != null) {
            // Action 0 is KeyEvent.ACTION_DOWN and key code 4 is KEYCODE_BACK. Returning true
            // marks the key as handled.
            if(pEvent.getAction() == 0 && pKeyCode == 4) {

                this.dismiss();
                retVal = true;
            }
        }

        return retVal;
    }

    /** The dialog with its title, message and button given as string resources. */
    static public void showFromResources(int pTitle, int pMessage, int pButtonLabel, final DialogHideListener pListener) {
        // Goes through the one-button path, so the dialog uses choice mode 2.
        show(pTitle, pMessage, pButtonLabel, pListener);
    }
}
