/*
 * Runnable posted by PlayerVeilFragment.scheduleDismiss. It dismisses that veil when the delay
 * expires.
 */
package unnamed;

class VeilDismissTask implements Runnable {
    final PlayerVeilFragment fragment;

    VeilDismissTask(PlayerVeilFragment fragmentArg) {
        fragment = fragmentArg;
    }

    public void run() {
        fragment.dismiss();
    }
}
