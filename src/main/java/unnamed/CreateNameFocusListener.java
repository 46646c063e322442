/*
 * Keeps the name field and the group rows of a CollectionsDialog in step: losing focus hides the
 * keyboard, and in add mode a focused, non-empty field shows the check and enables confirm while
 * clearing any highlighted row, so onConfirm then uses the typed name.
 */
package unnamed;

import android.view.View;

class CreateNameFocusListener implements View.OnFocusChangeListener {
	final CollectionsDialog owner;

	CreateNameFocusListener(CollectionsDialog collectionsDialog) {
		owner = collectionsDialog;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		boolean enable;

		if (!hasFocus) {
			owner.hideKeyboard(0);
		}

		if (!owner.creating) {
			enable = owner.createNameField.getEditableText().length() != 0 && hasFocus;
			owner.checkImage.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
			owner.setConfirmEnabled(enable);

			if (hasFocus) {
				owner.selectView(null);
			}
		}
	}
}
