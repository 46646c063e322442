/*
 * Drives account sign-up, either from typed email, password and names or through facebookButton.
 * submit validates the form, covers it with the veil, hides the keyboard and opens a TosDialog.
 * Only when that dialog closes with reason 1 does CreateAccountCallback call submitAccount, which
 * shows progress and sends a parameter map to the device of type 8. Errors come back through
 * CreateAccountFailureListener to onRegisterError, which posts a reset or an alert and reports the
 * result to MediaAnalytics. Subclasses can swap the layout through getLayoutId and hook
 * onViewReady.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.device.DeviceException;
import com.altarel.util.NotificationCenter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.IMP.device.DeviceException;
import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;
import com.altarel.widget.FadingViel;

import java.util.HashMap;

public class CreateAccountDialog extends BaseDialog implements View.OnClickListener,
		TextView.OnEditorActionListener, Observer {
	private View.OnClickListener signInListener;
	/**
	 * Run by the Back key and by backButton; when null, Back is still consumed but does nothing.
	 */
	private Runnable closeAction;
	Runnable dismissAction;
	private EditText emailField;
	private EditText passwordField;
	private EditText firstNameField;
	private EditText lastNameField;
	private Button createAccountButton;
	private Button backButton;
	private Button facebookButton;
	private View orText;
	private View fbInfo;
	private FadingViel veil;
	private FadingProgressBar progressBar;

	public CreateAccountDialog() {
		// The observer stays registered from construction until dismissDialog removes it.
		NotificationCenter.getInstance().addObserver(this, "app.keyboard_visibility_changed");
	}

	@Override
	public void dismissDialog(int i) {
		NotificationCenter.getInstance().removeObserver(this, "app.keyboard_visibility_changed");
		super.dismissDialog(i);
	}

	public void setSignInListener(View.OnClickListener onClickListener) {
		this.signInListener = onClickListener;
	}

	protected void onViewReady(View v) {
	}

	@Override
	public int getThemeId() {
		// Large screens slide in vertically; other screens use the fullscreen horizontal slide.
		return isLargeScreen() ? R.style.Theme_Custom_Holo_VerticalSlidingDialog
				: R.style.Theme_Custom_Holo_HorizontalSlidingDialog_Fullscreen;
	}

	public void setBackAction(Runnable runnable) {
		this.dismissAction = runnable;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;
		if (event != null) {

			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (closeAction != null) {
						closeAction.run();
					}

					// Back is consumed even without closeAction, so Back never closes the dialog
					// by itself.
					result = true;
				}
			}
		}

		return result;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result;
		// Only Done or an unspecified action submits, always as a regular registration, from any
		// of the four fields; other actions fall through to default handling.
		if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_UNSPECIFIED) {
			result = false;
		} else {
			submit("dev.co.register");
			result = true;
		}
		return result;
	}

	@Override
	public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), null);

		onViewReady(view);

		backButton = (Button) view.findViewById(R.id.back_button);
		if (backButton != null) {
			backButton.setOnClickListener(this);
			// Except on large screens, the back button shows the cavc_title string instead of its
			// layout text.
			if (!isLargeScreen()) {
				backButton.setText(R.string.cavc_title);
			}
		}

		veil = (FadingViel) view.findViewById(R.id.veil);

		progressBar = (FadingProgressBar) view.findViewById(R.id.progress_bar);
		// The progress bar is optional in the layout; it is set to show slowly and hide quickly.
		if (progressBar != null) {
			progressBar.setShowAnimationDuration(1000);
			progressBar.setHideAnimationDuration(200);
		}

		createAccountButton = (Button) view.findViewById(R.id.button_create_account);
		createAccountButton.setOnClickListener(this);

		facebookButton = (Button) view.findViewById(R.id.button_facebook);
		// orText and fbInfo are looked up only when the facebook button exists, and
		// setSocialVisible touches them only in that case.
		if (facebookButton != null) {
			facebookButton.setOnClickListener(this);

			orText = view.findViewById(R.id.text_or);
			fbInfo = view.findViewById(R.id.fb_info);
		}

		emailField = (EditText) view.findViewById(R.id.edit_email);
		emailField.setOnEditorActionListener(this);
		passwordField = (EditText) view.findViewById(R.id.edit_password);
		passwordField.setOnEditorActionListener(this);

		// In CJK locales the two name views swap roles, with hints swapped to match, so validation
		// and submitAccount still read each name from the field that holds it.
		if (LibraryUtils.isCjkLocale()) {
			lastNameField = (EditText) view.findViewById(R.id.edit_first_name);
			lastNameField.setHint(R.string.lastname_hint);
			firstNameField = (EditText) view.findViewById(R.id.edit_last_name);
			firstNameField.setHint(R.string.firstname_hint);
		} else {
			firstNameField = (EditText) view.findViewById(R.id.edit_first_name);
			lastNameField = (EditText) view.findViewById(R.id.edit_last_name);
		}

		firstNameField.setOnEditorActionListener(this);
		lastNameField.setOnEditorActionListener(this);

		View createAccountText = view.findViewById(R.id.text_sign_in);
		if (createAccountText != null) {
			// The sign-in link gets whatever listener was set before this view was built; a later
			// setSignInListener does not reach it.
			createAccountText.setOnClickListener(this.signInListener);
		}

		return view;
	}

	public void setCloseListener(Runnable runnable) {
		this.closeAction = runnable;
	}

	protected final void submit(final String submitAction) {
		// Using the first-run layout marks the analytics report as first-run.
		final boolean firstRun = getLayoutId() == R.layout.first_run_create_account;
		boolean validated = validateInput(submitAction);

		// report error if it exists here
		if (!validated) {
			// Result code 3 is reported when input fails validation.
			MediaAnalytics.getInstance().reportSignUp(firstRun, submitAction, 3);
		} else {
			// show the veil over the dialog
			setVeilVisible(true);

			// close the keyboard if it is open
			hideKeyboard(0);

			// execute the TOS dialog and wait for user response
			DialogHideListener listener = new CreateAccountCallback(this, submitAction, firstRun);
			// Nothing is sent yet; CreateAccountCallback decides what happens once the terms
			// dialog closes.
			TosDialog dialog = new TosDialog();
			dialog.showDialog(listener);
		}
	}

	@Override
	public void onNotification(String notificationName, Object data, Object sender) {
		// The visibility flag arrives in data, not sender. Social login is hidden while the
		// keyboard shows.
		if (notificationName == "app.keyboard_visibility_changed") {
			// data must be a non-null Boolean; the cast or the unboxing throws otherwise.
			boolean visible = (Boolean) data;
			setSocialVisible(visible);
		} else {
			super.onNotification(notificationName, data, sender);
		}
	}

	protected void onRegisterError(MediaDevice device, Exception e, String submitAction, boolean firstRun) {
		// A null exception posts ResetPanelTask and reports result 1; a DeviceException reports
		// its own MediaAnalytics code, any other exception reports 4, and both of those post an
		// ErrorAlertTask.
		if (e == null) {
			postToApp(new ResetPanelTask(this));
		} else {
			postToApp(new ErrorAlertTask(this, e));
		}
		int result = e == null ? 1 : e instanceof DeviceException ? MediaAnalytics.getResultCode(e) : 4;
		MediaAnalytics.getInstance().reportSignUp(firstRun, submitAction, result);
	}

	public void setProgressVisible(boolean visible) {
		if (this.progressBar != null) {
			if (visible) {
				this.progressBar.show();
			} else {
				this.progressBar.hide();
			}
		}
	}

	/**
	 * State 0 is the empty form of a new dialog: the entries are cleared once an account is made.
	 * Other states keep what was typed.
	 */
	void setFormState(int state) {
		// emailField is null before createContentView, so state 0 does nothing then; the other
		// three fields are assumed set whenever emailField is.
		if (state == 0 && emailField != null) {
			emailField.setText("");
			passwordField.setText("");
			firstNameField.setText("");
			lastNameField.setText("");
		}
	}

	public void setVeilVisible(boolean visible) {
		if (this.veil != null) {
			if (visible) {
				this.veil.show();
			} else {
				this.veil.hide();
			}
		}
	}

	/**
	 * For a regular registration it checks email empty, email format, password, first name and
	 * last name in that order and stops at the first failure, focusing that field and showing one
	 * alert. The facebook action always passes. Values are read untrimmed, so a name of only
	 * spaces passes here although submitAccount trims it.
	 */
	protected boolean validateInput(String submitAction) {
		boolean result = false;
		EditText errorField = null;
		Resources res = getResources();
		// Default title for missing entries; only the format error replaces it.
		String title = res.getString(R.string.cloud_create_account_missing_entries_title);
		String message = null;

		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		String firstName = firstNameField.getText().toString();
		String lastName = lastNameField.getText().toString();

		if (submitAction.equals("dev.co.register")) {
			if (email.length() == 0) {
				message = res.getString(R.string.cloud_create_account_email_empty_message);
				errorField = emailField;
			} else if (!AppUtils.isValidEmail(email)) {
				title = res.getString(R.string.cloud_create_account_email_incorrect_format_title);
				message = res.getString(R.string.cloud_create_account_email_incorrect_format_message);
				errorField = emailField;
			} else if (password.length() == 0) {
				message = res.getString(R.string.cloud_create_account_password_empty_message);
				errorField = passwordField;
			} else if (firstName.length() == 0) {
				message = res.getString(R.string.cloud_create_account_first_name_empty_message);
				errorField = firstNameField;
			} else if (lastName.length() == 0) {
				message = res.getString(R.string.cloud_create_account_last_name_empty_message);
				errorField = lastNameField;
			} else {
				result = true;
			}
		} else {
			result = true;
		}
		if (!result) {
			if (errorField != null) {
				errorField.requestFocus();
			}

			String buttonTitle = res.getString(R.string.ok);
			AlertDialogFragment.show(title, message, buttonTitle, null);
		}

		return result;
	}

	/**
	 * visible is the keyboard's visibility, so true sets the button and its two companions to
	 * GONE.
	 */
	protected void setSocialVisible(boolean visible) {
		if (facebookButton != null) {
			if (visible) {
				facebookButton.setVisibility(View.GONE);
				orText.setVisibility(View.GONE);
				fbInfo.setVisibility(View.GONE);
			} else {
				facebookButton.setVisibility(View.VISIBLE);
				orText.setVisibility(View.VISIBLE);
				fbInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Subclasses return another layout; submit compares it with first_run_create_account to tag
	 * analytics.
	 */
	protected int getLayoutId() {
		return R.layout.create_account_dialog;
	}

	@Override
	public void onClick(View v) {
		if (createAccountButton == v) {
			submit("dev.co.register");
		} else if (facebookButton == v) {
			submit("dev.co.login.via.fb");
		} else if (backButton == v && closeAction != null) {
			closeAction.run();
		}
	}

	/**
	 * Called only from CreateAccountCallback after the terms dialog confirms. Email and names are
	 * trimmed and the password is sent as typed; terms acceptance is always sent as true.
	 */
	void submitAccount(String submitAction, boolean firstRun) {
		String email = emailField.getText().toString().trim();
		String pwd = passwordField.getText().toString();
		final String firstName = firstNameField.getText().toString().trim();
		final String lastName = lastNameField.getText().toString().trim();

		setProgressVisible(true);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("dev.co.terms.and.conditions", true);
		DeviceErrorCallback failureListener;

		// A reference comparison, so callers must pass the literal, as onClick does; any other
		// string takes the regular branch.
		if (submitAction == "dev.co.login.via.fb") {
			params.put("dev.co.action", "dev.co.login.via.fb");
		} else { // regular registration
			params.put("dev.co.action", "dev.co.register");
			params.put("dev.co.username", email);
			params.put("dev.co.password", pwd);
			params.put("dev.co.firstname", firstName);
			params.put("dev.co.lastname", lastName);
		}
		failureListener = new CreateAccountFailureListener(this, submitAction, firstRun);

		MediaDevice device = DeviceManager.getInstance().getDeviceByType(8);
		// Only an error callback is passed; errors are reported through failureListener.
		device.fetchDetails(params, failureListener);
	}
}
