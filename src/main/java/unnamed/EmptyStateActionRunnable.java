/*
 * Action behind the empty-collections overlay button. On TV it expands the action controller and
 * shows the home page when that returns false. Elsewhere createNew, which is true when a group is
 * open, adds to that group with trigger source 21; otherwise it opens the collections how-to page
 * built from buildCloudUrl.
 */
package unnamed;

class EmptyStateActionRunnable implements Runnable {
	final CollectionsFragment owner;
	final boolean createNew;

	EmptyStateActionRunnable(CollectionsFragment collectionsFragment, boolean createNew) {
		owner = collectionsFragment;
		this.createNew = createNew;
	}

	@Override
	public void run() {
		if (DeviceType.getInstance().isTv()) {
			if (!owner.expandActionController()) {
				owner.showHomePage();
			}
		} else {
			if (createNew) {
				MediaAnalytics.getInstance().setTriggerSource(21);
				MediaActionManager mam = new MediaActionManager(owner.getMediaGroup());
				mam.addToGroup(owner.getMediaGroup());
			} else {
				WebDialogFragment fragment = new WebDialogFragment();
				String src = "howto/collections?dest=app";
				com.altarel.util.URL url = AppUtils.buildCloudUrl(src);
				fragment.show(url, null);
			}
		}
	}
}
