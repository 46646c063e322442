/*
 * Shows a popup listing each web category from LibraryUtils, with the data model's current
 * provider checked, and reports the choice to a listener. Picking an item writes its provider into
 * the shared FilterCriteria before the listener runs, so setDataModel must come before show. mode
 * is applied as popup flags at show time and again if it changes while the popup is open.
 */
package unnamed;

import android.view.View;

public class CollectionsPicker implements MenuCallback {
	private CollectionsPickerListener listener;
	private MenuPresenter popup;
	private FilterCriteria dataModel;
	private int mode;

	public FilterCriteria getDataModel() {
		return dataModel;
	}

	public void setMode(int mode) {
		this.mode = mode;

		if (this.popup != null) {
			this.popup.setFlags(this.mode);
		}
	}

	@Override
	public void onItemSelected(MenuPresenter menuPresenter, MenuItem item, int itemId) {
		// A null item means no single provider: all stays true and the data model keeps its old
		// provider.
		boolean all = true;

		if (item != null) {
			this.dataModel.setProvider((String) item.getTag());
			all = false;
		}

		if (this.listener != null) {
			this.listener.onCollectionPicked(this, all, itemId);
		}
	}

	public void setListener(CollectionsPickerListener listener) {
		this.listener = listener;
	}

	public void show(View host) {
		Menu menu = Menu.createDefaultMenu();
		MenuItem item;

		for (String provider : LibraryUtils.webCategoryIds) {
			item = menu.addItem(LibraryUtils.getWebCategoryTitle(provider));
			item.setSelectable(true);
			item.setChecked(provider.equals(this.dataModel.getProvider()));
			item.setTag(provider);
		}

		this.popup = new MenuPresenter(menu);
		this.popup.setFlags(this.mode);
		this.popup.show(host, this);
	}

	public void setDataModel(FilterCriteria dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * Clearing popup makes later setMode calls skip it and makes a second dismiss do nothing.
	 */
	public void dismiss() {
		if (this.popup != null) {
			this.popup.dismiss();
			this.popup = null;
		}
	}
}
