/*
 * Posted by setupViews when the Twitter share flag is set. It checks the toggle only if Twitter is
 * ready; otherwise isTwitterReady(true) schedules sign-in.
 */
package unnamed;

class EnableTwitterRunnable implements Runnable
{
    final ShareDialog dialog;

    EnableTwitterRunnable(ShareDialog d)
    {
        this.dialog = d;
    }

    @Override
    public void run()
    {
        if (dialog.isTwitterReady(true))
        {
            dialog.twitterToggle.setChecked(true);
            dialog.updateShareButton();
        }
    }
}
