/*
 * Runnable that hides the create-account dialog's veil and progress indicator, then shows an alert
 * for a failure. Some ServiceException codes pick the exception's own detail and message, others
 * fixed resource strings; other codes and other exceptions fall back to the generic failed title
 * and the exception's message.
 */
package unnamed;

import android.content.res.Resources;

import com.altarel.RealPlayerCloud.R;

class ErrorAlertTask implements Runnable {
    final CreateAccountDialog host;
    final Exception error;

    ErrorAlertTask(CreateAccountDialog host, Exception error) {
        this.host = host;
        this.error = error;
    }

    @Override
    public void run() {
        host.setVeilVisible(false);
        host.setProgressVisible(false);
        Resources res = host.getResources();	
        String message = null;
        String title = null;
        // Nothing is shown when the dialog returns no resources.
        if (res != null) {
            if (error instanceof ServiceException) {
                ServiceException e = (ServiceException) error;
                switch (e.getCode()) {
                    case 6:
                    case 8040501:
                        title = e.getDetail();
                        message = e.getMessage();
                        break;
                    case 7040900:
                        title = res.getString(R.string.cloud_create_account_failed_title);
                        message = res.getString(R.string.cloud_create_account_failed_user_already_exists);
                        break;
                    case 7800003:
                        title = res.getString(R.string.cloud_no_conn);
                        message = res.getString(R.string.generic_not_connected_error);
                        break;
                    // title stays null here, so the generic failed title is used below.
                    default:
                        message = e.getMessage();
                        break;
                }
            }
            // Example: a non-service exception skips the switch, so both values are null and the
            // alert shows the generic title with that exception's message.
            AlertDialogFragment.show(title == null || title.length() == 0 ?
                    res.getString(R.string.cloud_create_account_failed_title) : title,
                    message == null ? error.getMessage() : message,
                    res.getString(R.string.ok), null);

        }
    }
}
