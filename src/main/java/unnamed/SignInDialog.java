/*
 * Sign-in dialog for the cloud account: it builds the form, validates the email and password,
 * sends the credentials to device type 8 and reacts to the asynchronous result. performSignIn
 * stores the action in authAction, shows the veil and spinner, and passes a SignInResultCallback.
 * onSignInFinished then reports analytics and posts either SignInSuccessTask, which calls
 * finishSignIn, or SignInErrorTask. That task may open the terms or account-conflict dialogs,
 * whose listeners call back into performSignIn or setVeilShown. From construction until dismiss
 * the dialog observes keyboard-visibility notifications; a true value hides the Facebook button
 * and the "or" label, and false shows them again.
 */
package unnamed;

import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;

import com.altarel.util.NotificationCenter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;
import com.altarel.widget.FadingViel;

import java.util.HashMap;

public class SignInDialog extends BaseDialog implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, Observer
{
	/**
	 * Both fields are package-private because the listener and task classes in this package fill
	 * them, focus them and open the keyboard on them.
	 */
	AutoCompleteTextView emailField;
	EditText passwordField;
	private Button facebookButton;
	private Button backButton;
	private Button forgotPasswordButton;
	private Button signInButton;
	private View.OnClickListener createAccountClickListener;
	private View orLabel;
	private FadingViel veil;
	private FadingProgressBar progressBar;
	/**
	 * Action of the last attempt that passed validation; the terms and conflict listeners reuse
	 * it, and it is compared by reference with the action constants.
	 */
	String authAction;
	/**
	 * Run only by finishSignIn, at the end of a successful sign-in or reconnect.
	 */
	private Runnable onHideAction;
	/**
	 * Run by the back button and by a released Back key; when it is unset those inputs do nothing,
	 * yet the Back key is still consumed.
	 */
	private Runnable onBackAction;
	
	/**
	 * Registration starts at construction and is undone in dismiss().
	 */
	public SignInDialog()
	{
		// watch the keyboard visibility notification
		NotificationCenter.getInstance().addObserver(this, "app.keyboard_visibility_changed");
	}

	@Override
	public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) 
	{
		// The layout id comes from getLayoutId(), so a subclass can supply another layout.
		// performSignIn() compares the same value with R.layout.first_run_sign_in to detect the
		// first-run variant.
		View contentView = inflater.inflate(getLayoutId(), null);
		
		// Subclass hook called right after inflation, before any view lookup or listener wiring.
		onContentViewCreated(contentView);
		
		backButton = (Button)contentView.findViewById(R.id.back_button);
		// The back button is optional in the layout; on screens that are not small it also takes
		// initial focus.
		if (backButton != null)
		{
			backButton.setOnClickListener(this);
			if (DeviceType.getInstance().isPhone())
			{
				backButton.setText(R.string.sign_in);
			}
			if (!isSmallScreen())
			{
				backButton.setFocusable(true);
				backButton.setFocusableInTouchMode(true);
				backButton.requestFocus();
			}
		}
		
		veil = (FadingViel)contentView.findViewById(R.id.veil);
		progressBar = (FadingProgressBar)contentView.findViewById(R.id.progress_bar);
		if (progressBar != null)
		{
			// The spinner fades in with a duration of 1000 and out with 200, so it appears
			// gradually and disappears quickly.
			progressBar.setShowAnimationDuration(1000);
			progressBar.setHideAnimationDuration(200);
		}
		
		// Unlike the back button, these views must exist in every layout returned by getLayoutId,
		// or the setOnClickListener calls throw NullPointerException.
		forgotPasswordButton = (Button)contentView.findViewById(R.id.text_forgot_pwd);
		forgotPasswordButton.setOnClickListener(this);
		
		signInButton = (Button)contentView.findViewById(R.id.button_sign_in);
		signInButton.setOnClickListener(this);
		
		facebookButton = (Button)contentView.findViewById(R.id.button_facebook);
		facebookButton.setOnClickListener(this);
		
		orLabel = contentView.findViewById(R.id.text_or);
		
		emailField = (AutoCompleteTextView)contentView.findViewById(R.id.edit_email);
		
		// Emails saved after successful email logins in onSignInFinished feed the autocomplete; a
		// null list leaves the field without suggestions.
		KnownUsersStore store = new KnownUsersStore();
		String[] users = store.getUserNames();
		
		if (users != null)
		{			
		    // Suggestions show after a single typed character.
		    int nthreshold = 1;
		    int nid = android.R.layout.simple_list_item_1;
		     
		    // The adapter uses the app's current activity as its context, not the context
		    // parameter.
		    Context act = App.getInstance().getActivity();
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, nid, users);
		    emailField.setThreshold(nthreshold);
		    emailField.setAdapter(adapter);
		}
		
		emailField.setOnEditorActionListener(this);
		emailField.setOnFocusChangeListener(this);
		
		passwordField = (EditText)contentView.findViewById(R.id.edit_password);
		passwordField.setOnEditorActionListener(this);
		passwordField.setOnFocusChangeListener(this);
		
		// Optional view; it receives whatever listener setCreateAccountClickListener stored before
		// this point, possibly null.
		View createAccountButton = contentView.findViewById(R.id.text_create_acc);
		if (createAccountButton != null)
		{
			createAccountButton.setOnClickListener(createAccountClickListener);
		}
		
		Bundle args = getArguments();
		// Missing arguments or a missing flag mean a normal sign-in.
		boolean isFbConflict = (args != null) ? args.getBoolean("isFacebookAccountConflict") : false;
		if (isFbConflict)
		{
			// In the account-conflict case the Facebook display name is prefilled as the email and
			// the password field is focused, so only the password remains to type.
			String fbEmail = LibraryUtils.getFacebookDisplayName();
			emailField.setText(fbEmail);
			passwordField.requestFocus();
			
			// show the keyboard after a short delay
			passwordField.postDelayed(new DelayedFocusTask2(this), 200);
		}
		
		return contentView;
	}
	
	protected void onContentViewCreated(View contentView)
	{
	}

	/**
	 * Takes effect only if called before createContentView, because the listener is read only
	 * there.
	 */
	public void setCreateAccountClickListener(View.OnClickListener createAccountClickListener)
	{
		this.createAccountClickListener = createAccountClickListener;
	}

	public void setOnHideAction(Runnable hideAction)
	{
		this.onHideAction = hideAction;
	}
	
	@Override
	public void handleNotification(String name, Object subject, Object info)
	{
		// Other notifications fall through to the base class; for this one the subject must be a
		// Boolean or the cast throws.
		if (name == "app.keyboard_visibility_changed")
		{
			setSocialButtonsVisible(((Boolean)subject).booleanValue());
		}
		else
		{
			super.handleNotification(name, subject, info);
		}
	}
	
	/**
	 * Validates first. On failure it reports status 3 and returns before authAction, the veil or
	 * the spinner change. On success it starts an asynchronous sign-in whose result comes back
	 * through onSignInFinished.
	 */
	protected void performSignIn(String action, boolean acceptedTos)
	{
		// Device type 8 is also used by resetSession, SignOutDialog and SignInErrorTask.
		final MediaDevice device = DeviceManager.getInstance().getDeviceByType(8);
		final HashMap<String, Object> params = new HashMap<String, Object>();
		
		// find out which layout variant we're using
		final boolean firstRun = (getLayoutId() == R.layout.first_run_sign_in);
		
		if (!validateFields(action))
		{
			MediaAnalytics.getInstance().reportSignIn(firstRun, action, 3);
			
			return;
		}
	
		// Stored before the request so that TosAgreedListener and FacebookConflictListener can
		// retry or branch on it after an error.
		authAction = action;
		
		// Veil and spinner stay up until finishSignIn or an error path hides them.
		setVeilShown(true);
		setLoading(true);
		
		hideKeyboard(0);
		
		params.put("dev.co.action", action);
		// The username is trimmed, but the password is sent exactly as typed.
		params.put("dev.co.username", emailField.getText().toString().trim());
		params.put("dev.co.password", passwordField.getText().toString());
		// False from the buttons and the keyboard action; true only when retried after the terms
		// or conflict dialog.
		params.put("dev.co.terms.and.conditions", acceptedTos);
		
		// The callback forwards the outcome with the action and first-run flag captured here; a
		// null error is treated as success.
		device.fetchDetails(params, new SignInResultCallback(this, action, firstRun));
	}
	
	/**
	 * UI work is handed to tasks through postToApp, while the analytics report is made directly
	 * here.
	 */
	protected void onSignInFinished(MediaDevice request, Exception error, String action, boolean firstRun)
	{
		if (error == null)
		{
			if (("dev.co.login.via.fb" == action) && (firstRun == true))
			{
				// Facebook sign-in from the first-run screen
				EventTracker.getInstance().trackLogin(true, action, 200, null);
			}
			// the email signed in with is offered by the next sign-in dialog
			if ("dev.co.login" == action)
			{
				// Saved as typed and untrimmed, unlike the trimmed username that was sent.
				new KnownUsersStore().addUser(emailField.getText().toString());
			}
			postToApp(new SignInSuccessTask(this));
		}
		else
		{
			postToApp(new SignInErrorTask(this, error, request));
		}
		
		// report the sign-in status
		int signInStatus = 4;
		
		// Success reports 1, DeviceException errors report the status derived from the exception,
		// and any other error reports 4.
		if (error == null)
		{
			signInStatus = 1;
		}
		else if (error instanceof DeviceException)
		{
			signInStatus = MediaAnalytics.getStatusFromException(error);
		}
		
		MediaAnalytics.getInstance().reportSignIn(firstRun, action, signInStatus);
	}
	
	/**
	 * Also the only place where onHideAction runs.
	 */
	void finishSignIn()
	{
		hideKeyboard(0);
		
		setVeilShown(false);
		setLoading(false);
		
		if(onHideAction != null)
			onHideAction.run();
	}
	
	/**
	 * Builds the conflict alert from authAction. An email-login conflict offers a cancelable
	 * switch to Facebook under the typed email. A Facebook conflict shows a single OK under the
	 * Facebook display name.
	 */
	void showFacebookConflictDialog(MediaDevice request)
	{		
		String message;
		String title;
		String buttonCaption;
		boolean isCancelable;
		String userName;
		
		Resources res = getResources();
		
		if (authAction == "dev.co.login")
		{
			userName = emailField.getText().toString();
			
			message = res.getString(R.string.sign_in_conflict_email);
			buttonCaption = res.getString(R.string.fr_sign_in_using_fb);
			isCancelable = true;
		}
		else
		{
			// conflict detected during Facebook sign-in
			
			userName = LibraryUtils.getFacebookDisplayName();
			message = res.getString(R.string.sign_in_conflict_facebook);
			buttonCaption = res.getString(R.string.ok);
			isCancelable = false;
		}

		SignInAlertDialog dialog = new SignInAlertDialog();
		
		// The title greets the user by the name chosen above.
		title = res.getString(R.string.welcome_back_user, userName);
		dialog.setTitleText(title);
		dialog.setMessageText(message);
		dialog.setCancelVisible(isCancelable);
		dialog.setConfirmLabel(buttonCaption);
		// The same name goes to the listener, which puts it into the email field after a Facebook
		// conflict.
		dialog.show(new FacebookConflictListener(this, userName));
	}


	/**
	 * Agreeing makes TosAgreedListener repeat performSignIn with the stored action and terms
	 * accepted; any other result only hides the veil.
	 */
	void showTosDialog()
	{
		TosDialog dialog = new TosDialog();
		dialog.showWithTitle(R.string.tos_updated_agree_message, new TosAgreedListener(this));
	}

	/**
	 * No-op when the layout has no progress bar.
	 */
	public void setLoading(boolean loading)
	{
		if (progressBar != null)
		{
			if (loading)
			{
				progressBar.show();
			}
			else
			{
				progressBar.hide();
			}
		}
	}

	
	/**
	 * Only the email login action is checked, so any other action, such as the Facebook one,
	 * passes. The checks run in order: empty email, then email format, then empty password. Only
	 * the first problem is shown and its field is focused; for example, an empty email with an
	 * empty password reports only the empty email.
	 */
	protected boolean validateFields(String action)
	{
		boolean sucess = true;
		String errorMessage = null;
		String dialogTitle = null;
		
		Resources res = getResources();
		
		View focusView = null;
		String username = emailField.getText().toString();
		String password = passwordField.getText().toString();
		
		// Default title for both empty-field messages; only the format error replaces it.
		dialogTitle = res.getString(R.string.cloud_sign_in_missing_entries_title);
		
		if (action.equals("dev.co.login"))
		{
			if (username.length() == 0)
			{
				errorMessage = res.getString(R.string.cloud_sign_in_email_empty_message);
				focusView = emailField;
				sucess = false;
			}
			else if (!AppUtils.isValidEmail(username))
			{
				dialogTitle = res.getString(R.string.cloud_sign_in_email_incorrect_format_title);
				errorMessage = res.getString(R.string.cloud_sign_in_email_incorrect_fomat_message);
				focusView = emailField;
				sucess = false;
			}
			else if (password.length() == 0)
			{
				errorMessage = res.getString(R.string.cloud_sign_in_password_empty_message);
				focusView = passwordField;
				sucess = false;
			}
		}
			
		if (sucess)
		{
			return true;
		}
		
		if (focusView != null)
		{
			focusView.requestFocus();
		}
		
		AlertDialogFragment.show(dialogTitle, errorMessage,  res.getString(R.string.ok), null);
		
		return false;
	}
	
	/**
	 * Subclasses override this to use another layout; returning R.layout.first_run_sign_in makes
	 * analytics treat attempts as first-run.
	 */
	protected int getLayoutId()
	{
		return R.layout.sign_in_dialog;
	}
	
	protected void onForgotPasswordClicked()
	{
		// Opens the localized page that AppUtils returns for id 2 in an in-app web dialog.
		com.altarel.util.URL url = AppUtils.getLocalizedUrl(2);
		
		WebDialogFragment fragment = new WebDialogFragment();
		fragment.show(url, null);	
	}
	
	/**
	 * Restarts device type 8 and reports a sign-out with code 13 and the origination read before
	 * the restart; these are the same steps as SignOutDialog.signOut, without the dismiss.
	 */
	protected void resetSession()
	{
		int destination = MediaAnalytics.getInstance().getOrigination();
		MediaDevice cloudDevice = DeviceManager.getInstance().getDeviceByType(8);
		cloudDevice.onStart();
		MediaAnalytics.getInstance().reportSignOut(13, destination);
	}
	
	@Override
	public void onClick(View view)
	{
		// The sign-in button starts an email login and the Facebook button a Facebook login, both
		// with the terms not yet accepted.
		if (signInButton == view)
		{
			performSignIn("dev.co.login", false);
		}
		else if (facebookButton == view)
		{
			performSignIn("dev.co.login.via.fb", false);
		}
		else if (forgotPasswordButton == view)
		{
			onForgotPasswordClicked();
		}
		else if (backButton == view)
		{
			if (null != onBackAction) onBackAction.run();
		}
	}
	

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		// IME_NULL is also sent for the Enter key, so Done or Enter in either field submits an
		// email login.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
		{
			performSignIn("dev.co.login", false);
			return true;
		}
		
		return false;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		// This is also how a requestFocus from createContentView or validateFields opens the
		// keyboard on screens that are not small.
		if (hasFocus && !isSmallScreen() && (view == passwordField || view == emailField))
		{
			showKeyboard(view, 0);
		}
	}

	public void setOnBackAction(Runnable runnable) 
	{
		onBackAction = runnable;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent)
	{
		// Only the key release is handled, and Back is consumed even without an onBackAction;
		// other keys fall through.
		if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                	if(null != onBackAction) onBackAction.run();
                   return true;
            }
        }
        
        return false;
	}

	/**
	 * Public because the listeners and tasks hide the veil after errors; no-op when the layout has
	 * no veil.
	 */
	public void setVeilShown(boolean shown)
	{
		if (veil != null)
		{
			if (shown)
			{
				veil.show();
			}
			else
			{
				veil.hide();
			}
		}
	}
	
	@Override
	public int getThemeId()
	{
		// Large screens get the vertical sliding theme; all others get the fullscreen horizontal
		// one.
		return isLargeScreen() ? R.style.Theme_Custom_Holo_VerticalSlidingDialog : R.style.Theme_Custom_Holo_HorizontalSlidingDialog_Fullscreen;
	}
	
    @Override
	public void dismiss()
	{
    	// stop watching the keyboard visibility changes
    	NotificationCenter.getInstance().removeObserver(this, "app.keyboard_visibility_changed");
    	// The observer is removed before the base dismissal, so later keyboard notifications no
    	// longer reach setSocialButtonsVisible here.
    	super.dismiss();
	}
	
	/**
	 * Relies on the layout having both the Facebook button and the "or" label.
	 */
	protected void setSocialButtonsVisible(boolean visible) 
	{
		if (visible)
		{
			facebookButton.setVisibility( View.GONE );
			orLabel.setVisibility( View.GONE );
		}
		else
		{
			facebookButton.setVisibility( View.VISIBLE );
			orLabel.setVisibility( View.VISIBLE );
		}
	}
	

}
