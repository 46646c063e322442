/*
 * Builds a modal alert from a title, a message, an optional choice list and an ordered list of
 * button specs, then shows it with showModal. The static helpers all go through present, except
 * the three-button showAlert, which assigns results 1, 2 and RESULT_CANCEL itself. Every title,
 * message and label passes through text, which turns a non-zero Integer into a string resource and
 * anything else into its toString. onCreateContentView stacks the parts top to bottom with the
 * buttons last. Each button carries its ButtonSpec as its tag, so onClick can dismiss with that
 * spec's result. Choice rows only update selectedChoice and never dismiss.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.view.AlertButtonsLayout;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A modal alert: a title, a message, an optional list of choices and a row of buttons. Each
 * button dismisses the alert with its result code, which reaches the presentation handler; the
 * back key dismisses it with RESULT_CANCEL. The static helpers take titles, messages and button
 * labels either as string resource ids or as text; the first button returns RESULT_OK and the
 * second RESULT_CANCEL.
 */
public class AlertPresenter extends ViewController implements View.OnClickListener {

    /**
     * One entry of a single-choice list shown in the alert.
     */
    public static class DurationChoice {
        private final String text;
        private final Object value;
        /**
         * Only the initial state: setChoices reads it to pick the preselected row, and nothing
         * here changes it after construction.
         */
        private boolean selected;
        /**
         * Stays 0 until setIndex is called; getKey returns it.
         */
        private int index;

        public DurationChoice(String text, Object value, boolean selected) {
            this.text = text;
            this.value = value;
            this.selected = selected;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getKey() {
            return index;
        }

        public Object getValue() {
            return value;
        }

        public String getText() {
            return text;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * The label and result code of one button, attached to that button as its tag.
     */
    private static final class ButtonSpec {
        final CharSequence label;
        final int result;

        ButtonSpec(CharSequence label, int result) {
            this.label = label;
            this.result = result;
        }
    }

    private CharSequence title;
    private CharSequence message;
    /**
     * Buttons are added to the row in this list's order.
     */
    private final List<ButtonSpec> buttons = new ArrayList<ButtonSpec>();
    private List<DurationChoice> choices;
    private boolean exclusive;
    /**
     * The choice to report: preset by setChoices and replaced on each row click.
     */
    private DurationChoice selectedChoice;

    public AlertPresenter() {
    }

    // Static helpers

    public static AlertPresenter showAlert(Object title, Object message, ViewController.PresentationCompletionHandler handler) {
        // A single OK button, which answers RESULT_OK.
        return present(title, message, handler, R.string.ok);
    }

    public static AlertPresenter showAlert(Object title, Object message, Object button, ViewController.PresentationCompletionHandler handler) {
        return present(title, message, handler, button);
    }

    public static AlertPresenter showAlert(Object title, Object message, Object button1, Object button2, ViewController.PresentationCompletionHandler handler) {
        return present(title, message, handler, button1, button2);
    }

    public static AlertPresenter showAlert(Object title, Object message, Object button1, Object button2, Object button3, ViewController.PresentationCompletionHandler handler) {
        // Three buttons answer 1, 2 and cancel, so the second choice can be told from cancel.
        AlertPresenter alert = new AlertPresenter();
        alert.title = text(title);
        alert.message = text(message);
        alert.buttons.add(new ButtonSpec(text(button1), 1));
        alert.buttons.add(new ButtonSpec(text(button2), 2));
        alert.buttons.add(new ButtonSpec(text(button3), RESULT_CANCEL));
        alert.showModal(handler);
        return alert;
    }

    public static AlertPresenter show(Object title, Object message, Object button, ViewController.PresentationCompletionHandler handler) {
        return present(title, message, handler, button);
    }

    public static AlertPresenter showMessage(Object message, ViewController.PresentationCompletionHandler handler) {
        return present(null, message, handler, R.string.ok);
    }

    public static AlertPresenter showWarning(Object title, Object message, Object button, ViewController.PresentationCompletionHandler handler) {
        return present(title, message, handler, button);
    }

    public static AlertPresenter showError(Object title, Object message, Object button, ViewController.PresentationCompletionHandler handler) {
        return present(title, message, handler, button);
    }

    public static AlertPresenter showConfirm(Object title, Object message, Object button, ViewController.PresentationCompletionHandler handler) {
        return present(title, message, handler, button);
    }

    public static AlertPresenter showConfirm(Object title, Object message, Object okButton, Object cancelButton, ViewController.PresentationCompletionHandler handler) {
        return present(title, message, handler, okButton, cancelButton);
    }

    public static AlertPresenter showConfirmation(Object title, Object message, Object okButton, Object cancelButton, ViewController.PresentationCompletionHandler handler) {
        return present(title, message, handler, okButton, cancelButton);
    }

    public static AlertPresenter showChoice(Object title, Object message, Object okButton, Object cancelButton, ViewController.PresentationCompletionHandler handler) {
        return present(title, message, handler, okButton, cancelButton);
    }

    public static AlertPresenter showAlertWithResources(Object title, Object message, Object okButton, Object cancelButton, ViewController.PresentationCompletionHandler handler) {
        return present(title, message, handler, okButton, cancelButton);
    }

    /**
     * The first label gets RESULT_OK and every later label RESULT_CANCEL. A label that resolves to
     * null gets no button but still uses up its slot, so labels (0, R.string.cancel) give one
     * button that answers RESULT_CANCEL.
     */
    private static AlertPresenter present(Object title, Object message, ViewController.PresentationCompletionHandler handler, Object... buttonLabels) {
        AlertPresenter alert = new AlertPresenter();
        alert.title = text(title);
        alert.message = text(message);
        int result = RESULT_OK;
        for (Object label : buttonLabels) {
            CharSequence text = text(label);
            if (text != null) {
                alert.buttons.add(new ButtonSpec(text, result));
            }
            // Set after every label, whether or not that label produced a button.
            result = RESULT_CANCEL;
        }
        alert.showModal(handler);
        return alert;
    }

    /**
     * A string resource id (0 for none) or a piece of text.
     */
    private static CharSequence text(Object value) {
        if (value == null) {
            return null;
        }
        // Any Integer is taken as a resource id, so a number meant to be shown as text must be
        // passed as a String.
        if (value instanceof Integer) {
            int resId = (Integer) value;
            // Id 0 means no text; other ids are looked up through the App instance's resources,
            // which must therefore exist.
            return resId == 0 ? null : App.getInstance().getResources().getString(resId);
        }
        return value.toString();
    }

    // Instance API

    public void setTitle(Object title) {
        this.title = text(title);
    }

    public void setMessage(Object message) {
        this.message = text(message);
    }

    /**
     * Unlike in present, a label that resolves to null is not skipped here; a button is still
     * added for it.
     */
    public void addButton(Object label, int result) {
        buttons.add(new ButtonSpec(text(label), result));
    }

    public void setChoices(List<DurationChoice> choices) {
        this.choices = choices;
        selectedChoice = null;
        // A null list leaves no selection. If several choices are marked selected, the last one in
        // list order wins.
        if (choices != null) {
            for (DurationChoice choice : choices) {
                if (choice.isSelected()) {
                    selectedChoice = choice;
                }
            }
        }
    }

    /**
     * With exclusive set, only one choice can be picked at a time.
     */
    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public DurationChoice getSelectedChoice() {
        return selectedChoice;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getMessage() {
        return message;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: a density of 2.0 gives 32 px, and 1.5 gives 24 px, with the cast
        // dropping any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setId(R.id.title);
            titleView.setText(title);
            root.addView(titleView);
        }
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setId(R.id.message);
            messageView.setText(message);
            root.addView(messageView);
        }
        // An empty list adds nothing, just as null does.
        if (choices != null && !choices.isEmpty()) {
            RadioGroup group = new RadioGroup(context);
            for (final DurationChoice choice : choices) {
                RadioButton row = new RadioButton(context);
                row.setText(choice.getText());
                // Only the row of selectedChoice starts checked.
                row.setChecked(choice == selectedChoice);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedChoice = choice;
                    }
                });
                // In exclusive mode the rows go into a RadioGroup, which unchecks the others when
                // one is checked. Otherwise each row sits directly in root and checks on its own,
                // so several may look checked while selectedChoice holds only the last one
                // clicked.
                if (exclusive) {
                    group.addView(row);
                } else {
                    root.addView(row);
                }
            }
            if (exclusive) {
                root.addView(group);
            }
        }

        AlertButtonsLayout buttonRow = new AlertButtonsLayout(context);
        for (ButtonSpec spec : buttons) {
            Button button = new Button(context);
            button.setText(spec.label);
            button.setTag(spec);
            button.setOnClickListener(this);
            buttonRow.addView(button);
        }
        // The button row is added last, and the subclasses insert their extra views at
        // getChildCount() - 1 so they land just above it.
        root.addView(buttonRow);
        return root;
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Choice rows have their own listeners and carry no ButtonSpec tag; this guard ignores any
        // view without one.
        if (tag instanceof ButtonSpec) {
            dismiss(((ButtonSpec) tag).result);
        }
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }
}
