/*
 * Callback for the Facebook sign-in started by startFacebookAuth; on success it turns the Facebook
 * toggle on through a real click.
 */
package unnamed;

class FacebookAuthCallback
    implements AuthCallback
{
    final ShareDialog dialog;

    FacebookAuthCallback(ShareDialog sd)
    {
        this.dialog = sd;
    }

    @Override
    public void onResult(boolean authenticated)
    {
        if (authenticated)
        {
            // performClick flips the toggle to checked and runs ShareDialog.onClick, which now
            // finds Facebook ready and updates the panels.
            dialog.facebookToggle.performClick();
            if ((!LibraryUtils.isCloudSignedIn()) && (dialog.emailToggle.isChecked()))
            {
                dialog.emailToggle.performClick();
            }
        }
        // Cleared on success and failure alike, so scheduleDelayedAction can post another sign-in.
        dialog.pendingHandler = null;
    }
}
