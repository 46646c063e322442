/*
 * Posted with a 200 ms delay by setupViews; moves focus to the message field and shows the
 * keyboard for it.
 */
package unnamed;

class FocusMessageRunnable implements Runnable
{
    final ShareDialog dialog;

    FocusMessageRunnable(ShareDialog d)
    {
        this.dialog = d;
    }

    @Override
    public void run()
    {
        dialog.messageEdit.requestFocus();
        dialog.showKeyboard(dialog.messageEdit, 0);
    }
}
