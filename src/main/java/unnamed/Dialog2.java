package unnamed;

/**
 * The dialog fragment base under the name most dialogs use: a BaseDialog whose hide listener is a
 * DialogCallback.
 */
public abstract class Dialog2 extends BaseDialog {

    public static Dialog2 getTopDialog() {
        BaseDialog top = BaseDialog.getTopDialog();
        return top instanceof Dialog2 ? (Dialog2) top : null;
    }

    public void showDialog(DialogCallback callback) {
        super.showDialog(callback);
    }
}
