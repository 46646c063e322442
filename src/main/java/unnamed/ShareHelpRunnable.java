package unnamed;

/**
 * Action of the no-content overlay. It opens the cloud share how-to page in a web dialog.
 */
class ShareHelpRunnable implements Runnable {
    final SharedPageFragment owner;

    ShareHelpRunnable(SharedPageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String path = "howto/share?dest=app";
        String url = Preferences.buildCloudUrl(path);
        WebDialogFragment dialog = new WebDialogFragment();
        dialog.open(url, null);
    }
}
