/*
 * Callback that dismissDialog invokes once with the dialog and result code.
 */
package unnamed;

public interface DialogHideListener
{
	void onDialogHidden(BaseDialog bDialog, int resultCode);
}
