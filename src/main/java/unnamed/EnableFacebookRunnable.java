/*
 * Posted by setupViews when the Facebook share flag is set. It checks the toggle only if Facebook
 * is ready; otherwise isFacebookReady(true) schedules sign-in.
 */
package unnamed;

class EnableFacebookRunnable implements Runnable
{
    final ShareDialog dialog;

    EnableFacebookRunnable(ShareDialog d)
    {
        this.dialog = d;
    }

    @Override
    public void run()
    {
        if (dialog.isFacebookReady(true))
        {
            dialog.facebookToggle.setChecked(true);
            dialog.updateShareButton();
        }
    }
}
