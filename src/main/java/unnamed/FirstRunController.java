/*
 * Drives the first-run flow by pushing step fragments onto one NavigationFragment stack. Each
 * step's callbacks are small Runnable and listener classes that call back into this controller.
 * start chooses the first step: connected if the saved email and uid are both non-empty, otherwise
 * welcome. From there the steps lead through create account, sign in, account pending and precheck
 * to connected and the tour. finishFirstRun stores pref_first_run_done in default shared
 * preferences and runs the caller's action.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

public final class FirstRunController {

    /**
     * Optional caller action run by finishFirstRun; start sets it.
     */
    private Runnable onFirstRunDone;

    /**
     * Package-private because the listener and runnable classes push and pop through it directly.
     */
    NavigationFragment stack = new NavigationFragment();

    public FirstRunController() {
        Resources resources = App.getInstance().getResources();
        stack.setBackground(new ColorDrawable(resources.getColor(R.color.mercury_blue)));
    }

    private void savePref(String name, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
        prefs.putBoolean(name, value);
        prefs.apply();
    }

    /**
     * The conflict flag is put into the fragment arguments only when true, so a missing argument
     * means false. The same flag chooses whether back pops to the root or one step.
     */
    void showSignInDialog(boolean isFacebookAccountConflict) {
        SignInStep dialog = new SignInStep();

        if (isFacebookAccountConflict) {
            Bundle args = new Bundle();
            args.putBoolean("isFacebookAccountConflict", true);
            dialog.setArguments(args);
        }

        dialog.setListener(new ConflictClickListener(this, isFacebookAccountConflict));
        dialog.setOnHideAction(new ShowConnectedRunnable2(this));
        dialog.setOnBack(new ShowAccountRunnable(this));
        dialog.setOnNoAccount(new ShowPrecheckRunnable2(this));
        stack.pushFragment(dialog, false);
    }

    /**
     * Stays false until finishFirstRun stores true, or again after resetFirstRun.
     */
    public static boolean isFirstRunDone() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("pref_first_run_done", false);
    }

    public static void resetFirstRun() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
        prefs.putBoolean("pref_first_run_done", false);
        prefs.apply();
    }

    final void finishFirstRun() {
        savePref("pref_first_run_done", true);

        // Without a callback, only the flag is stored.
        if (onFirstRunDone != null) {
            onFirstRunDone.run();
        }
    }

    private void checkSignedIn() {
        String email = AppUtils.getStringPreference("email", "");
        String uid = AppUtils.getStringPreference("uid", "");

        // Both values must be non-empty; the empty-string defaults count as not signed in.
        if (email.length() > 0 && uid.length() > 0) {
            showConnected();
        } else {
            showWelcome();
        }
    }

    private void showWelcome() {
        WelcomeStep first = new WelcomeStep();
        first.setOnSkip(new ControllerSkipListener(this));
        first.setOnContinue(new WelcomeClickListener(this));
        stack.pushFragment(first, false);
    }

    final void showCreateAccount() {
        CreateAccountStep dialog = new CreateAccountStep();
        dialog.setListener(new CreateAccountClickListener(this));
        dialog.setBackAction(new ShowConnectedRunnable3(this));
        dialog.setOnBack(new ShowAccountRunnable2(this));
        dialog.setOnSuccess(new ShowConflictRunnable(this));
        stack.pushFragment(dialog, false);
    }

    final void showConnected() {
        ConnectedStep dialog = new ConnectedStep();
        dialog.setOnProceed(new ShowTourRunnable(this));
        stack.pushFragmentWithOptions(dialog, false, true);
    }

    final void showTour() {
        // On TV devices the tour is skipped and first run ends at once.
        if (!DeviceType.getInstance().isTv()) {
            TourStep tour = new TourStep();
            tour.setOnDone(new FinishRunnable(this));
            stack.pushFragment(tour, false);
        } else {
            finishFirstRun();
        }
    }

    final void showAccountPending() {
        AccountPendingStep dialog = new AccountPendingStep();
        dialog.setOnConnected(new ShowConnectedRunnable(this));
        dialog.setOnTour(new ShowPrecheckRunnable(this));
        dialog.setOnReady(new HideAccountRunnable(this));
        stack.pushFragment(dialog, false);
    }

    final void showPrecheck() {
        FirstRunApprovedFragment dialog = new FirstRunApprovedFragment();
        dialog.setTimeoutAction(new HideAccountRunnable2(this));
        dialog.setProceedAction(new ShowTourRunnable2(this));
        stack.pushFragment(dialog, false);
    }

    public void start(Runnable onFirstRunDone) {
        // The action is stored before the first step is pushed, because finishFirstRun may call it
        // later.
        this.onFirstRunDone = onFirstRunDone;
        checkSignedIn();
    }

    public BaseDialog getStack() {
        return stack;
    }

    public boolean handleBack() {
        // Returns the stack's answer to whether back was handled.
        return stack.isBackAllowed();
    }
}
