/*
 * Waits for a pending cloud account to settle, then routes the first run by its account status.
 * Each check starts a status request and a 2000 ms timer side by side. The callback sets
 * accountReady, the timer sets serverReady, and maybeProceed acts only once both are set. It then
 * stops the progress bar and calls onTour for status 2 or onConnected for status 3; any other
 * status shows the status text and proceed button. finish, reached from back or a confirmed
 * account switch, signs the cloud device out and runs onReady.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;

public class AccountPendingStep extends BaseDialog {

    /**
     * The first onVisible only sets this, so checks start from the second showing on; onHidden
     * does nothing before then.
     */
    private boolean started;
    private Runnable onConnected;
    private Runnable onTour;
    private Runnable onReady;
    private FadingProgressBar progressBar;
    private LinearLayout statusContainer;
    private Button proceedButton;
    private Handler handler;
    /**
     * Stops startWaiting from issuing a second request while one is pending; only hideStatus
     * clears it.
     */
    private boolean waiting;
    /**
     * Set once maybeProceed has acted, so a late timer or error path does not proceed again;
     * startWaiting clears it.
     */
    boolean tookTooLong;
    boolean serverReady;
    boolean accountReady;

    private void hideStatus() {
        waiting = false;
        statusContainer.setVisibility(8);
        proceedButton.setVisibility(8);
    }

    private void checkAccount() {
        // Without an account manager on the cloud device, the step skips waiting and calls finish.
        if (((CloudDevice) DeviceManager.getInstance().getDeviceByType(8)).getManager() != null) {
            startWaiting();
        } else {
            finish();
        }
    }

    private void startProgress() {
        this.progressBar.show();
    }

    private void stopProgress() {
        this.progressBar.hide();
    }

    final void finish() {
        CloudDevice device = (CloudDevice) DeviceManager.getInstance().getDeviceByType(8);
        device.signOutAndReset();
        device.resetCredentials();
        // onReady must be set before finish runs, because it is called without a null check.
        onReady.run();
    }

    final void confirmSwitchAccount() {
        AlertDialogFragment.show(R.string.sign_in,
                R.string.fr_use_different_account,
                R.string.text_continue, R.string.cancel,
                null,
                new PendingSwitchListener(this));
    }

    private void startWaiting() {
        if (waiting) {
            return;
        }

        waiting = true;
        statusContainer.setVisibility(8);
        proceedButton.setVisibility(8);
        tookTooLong = false;
        startProgress();

        handler = new Handler();
        // Example: status arrives at 500 ms and sets accountReady; at 2000 ms the timer sets
        // serverReady and maybeProceed acts. If status arrives at 3000 ms, the timer has already
        // set serverReady, so the callback proceeds at once.
        handler.postDelayed(new PendingTimeoutRunnable(this), 2000);

        ((CloudDevice) DeviceManager.getInstance().getDeviceByType(8)).checkPendingAccountStatus(new AccountLoadCallback(this));
    }

    final void onAccountReady() {
        serverReady = true;
        accountReady = true;
        maybeProceed();
    }

    final void maybeProceed() {
        if (serverReady && accountReady) {
            stopProgress();
            // Both flags are reset so the next wait starts clean, and tookTooLong keeps a later
            // timer from proceeding.
            serverReady = false;
            accountReady = false;
            tookTooLong = true;

            switch (((CloudDevice) DeviceManager.getInstance().getDeviceByType(8)).getManager().getAccountStatus()) {
                case 2:
                    onTour.run();
                    return;
                case 3:
                    onConnected.run();
                    return;
                default:
                    // Any other status keeps the user on this step, with the status text and
                    // proceed button shown (0 is View.VISIBLE).
                    statusContainer.setVisibility(0);
                    proceedButton.setVisibility(0);
                    return;
            }
        }

    }

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
        // The manager is used here with no null check, so the cloud device must have one when the
        // view is built.
        AccountInfo accountInfo = ((CloudDevice) DeviceManager.getInstance().getDeviceByType(8)).getManager();
        View view = inflater.inflate(R.layout.first_run_account_pending, null);
        this.progressBar = (FadingProgressBar) view.findViewById(R.id.progress_bar);
        this.progressBar.setShowAnimationDuration(1000);
        this.progressBar.setHideAnimationDuration(200);
        this.statusContainer = (LinearLayout) view.findViewById(R.id.text);
        TextView infoText = (TextView) view.findViewById(R.id.status);
        infoText.setText(AccountInfo.getAccountStatusLabel(accountInfo.getAccountStatus()));
        TextView helloText = (TextView) view.findViewById(R.id.text_hi);
        helloText.setText(String.format(context.getResources().getString(R.string.fr_ap_hi), new Object[]{accountInfo.getGivenName()}));
        this.proceedButton = (Button) view.findViewById(R.id.button_proceed);
        this.proceedButton.setOnClickListener(new PendingProceedListener(this));
        TextView userText = (TextView) view.findViewById(R.id.user);
        userText.setText(accountInfo.getDisplayName());

        return view;
    }

    public void setOnReady(Runnable r) {
        onReady = r;
    }

    public void setOnTour(Runnable r) {
        onTour = r;
    }

    @Override
    protected void onVisible() {
        if (started) {
            checkAccount();
        } else {
            started = true;
        }
    }

    public void setOnConnected(Runnable r) {
        onConnected = r;
    }

    @Override
    protected void onHidden() {
        if (started) {
            hideStatus();
        }
    }

    @Override
    public boolean isBackAllowed() {
        // Back always signs out through finish and reports the event as handled.
        finish();
        return true;
    }
}
