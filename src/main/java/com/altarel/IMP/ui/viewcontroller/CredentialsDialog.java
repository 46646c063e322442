/*
 * Builds a form in code: an optional title, labelled display-name and picture-address fields, an
 * optional mobile-number field, and one confirm button. Values set before the view is built
 * prefill the fields. The getters return the trimmed field text once the view exists, and the
 * stored values before that. The only button dismisses with RESULT_OK. With cancelable false, both
 * the dialog's own cancel and the back key are blocked, so the user can leave only by confirming.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

/**
 * Asks for the values CredentialsHandler hands to CloudDevice.updateUserInfo: the name others see
 * (first name field), the address of the user's picture (last name field) and, when the sign-in
 * option is enabled, the mobile number (the username). The confirm button closes it with
 * RESULT_OK; cancelling (when allowed) with RESULT_CANCEL. The entered values are read from the
 * dialog afterwards.
 */
public class CredentialsDialog extends ViewController implements View.OnClickListener {
    private boolean signInOptionEnabled = true;
    private boolean cancelable = true;
    /**
     * 0 means unset; when set, it takes precedence over titleResId.
     */
    private int confirmTitleResId;
    private int titleResId;
    private int confirmButtonResId = R.string.ok;
    private String firstName;
    private String lastName;
    private String mobileNumber;

    private EditText firstNameView;
    private EditText lastNameView;
    /**
     * Stays null while the sign-in option is off, and getMobileNumber then returns the stored
     * mobileNumber instead.
     */
    private EditText mobileNumberView;

    public void setSignInOptionEnabled(boolean enabled) {
        this.signInOptionEnabled = enabled;
    }

    public boolean isSignInOptionEnabled() {
        return signInOptionEnabled;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setConfirmTitle(int titleResId) {
        this.confirmTitleResId = titleResId;
    }

    public void setConfirmButton(int buttonResId) {
        this.confirmButtonResId = buttonResId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstNameView != null ? firstNameView.getText().toString().trim() : firstName;
    }

    public String getLastName() {
        return lastNameView != null ? lastNameView.getText().toString().trim() : lastName;
    }

    public String getMobileNumber() {
        return mobileNumberView != null ? mobileNumberView.getText().toString().trim() : mobileNumber;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // With confirmTitleResId 0 and titleResId set, titleResId is shown; when both are 0, no
        // title view is added at all.
        int shownTitle = confirmTitleResId != 0 ? confirmTitleResId : titleResId;
        if (shownTitle != 0) {
            TextView title = new TextView(context);
            title.setId(R.id.title);
            title.setText(shownTitle);
            root.addView(title);
        }
        firstNameView = field(context, root, firstName, InputType.TYPE_TEXT_VARIATION_PERSON_NAME, R.string.credentials_display_name_label);
        lastNameView = field(context, root, lastName, InputType.TYPE_TEXT_VARIATION_URI, R.string.credentials_picture_label);
        // Read only while the view is built, so changing the option afterwards does not add or
        // remove the field.
        if (signInOptionEnabled) {
            mobileNumberView = field(context, root, mobileNumber, InputType.TYPE_CLASS_PHONE, R.string.credentials_mobile_label);
        }
        Button confirm = new Button(context);
        confirm.setText(confirmButtonResId);
        confirm.setOnClickListener(this);
        root.addView(confirm);
        return root;
    }

    private static EditText field(Context context, LinearLayout root, String value, int inputType, int labelResId) {
        TextView label = new TextView(context);
        label.setText(labelResId);
        root.addView(label);
        EditText edit = new EditText(context);
        // TYPE_CLASS_TEXT is OR'd with the given type. For the phone field, 1 | 3 is 3, so the
        // field stays in the phone class.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        if (value != null) {
            edit.setText(value);
        }
        root.addView(edit);
        return edit;
    }

    @Override
    public void onClick(View view) {
        // Only the confirm button registers this listener, so every click that arrives here is a
        // confirm.
        dismiss(RESULT_OK);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // With cancelable false, the dialog ignores the back key and touches outside it.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    @Override
    public boolean onBackKeyPressed() {
        // Returning true consumes the back key without dismissing, when the dialog is not
        // cancelable.
        return cancelable ? super.onBackKeyPressed() : true;
    }
}
