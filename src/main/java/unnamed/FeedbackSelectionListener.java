/*
 * Maps the dialog's chosen id to a FeedbackOption for the ReviewListener.
 */
package unnamed;

class FeedbackSelectionListener implements DialogHideListener {

	final FeedbackDialog dialog;
	final ReviewListener listener;

	FeedbackSelectionListener(final FeedbackDialog dialog, ReviewListener listener) {
		this.dialog = dialog; 
		this.listener = listener;
	}

	@Override
	public void onDialogHidden(BaseDialog alertDialog, int optionId) {

		// Rows are ids from 1000, so 1003 becomes index 3, RATE_US; any id outside the list
		// reports NONE.
		optionId -= 1000;
		if (optionId >= 0 && optionId < dialog.optionIds.size()) {
			listener.onFeedbackSelected(dialog.optionIds.get(optionId));
		} else {
			listener.onFeedbackSelected(FeedbackOption.NONE);
		}
	}
}
