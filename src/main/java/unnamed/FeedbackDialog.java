package unnamed;

import android.content.res.Resources;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Feedback dialog
 */
public final class FeedbackDialog {

	private Resources resources;
	private List<ListEntry> options;
	List<FeedbackOption> optionIds;

	/**
	 * ctor
	 */
	public FeedbackDialog() {

		this.resources = App.getInstance().getActivity().getResources();
		this.options = new ArrayList<ListEntry>();
		this.optionIds = new ArrayList<FeedbackOption>();

		addFeedbackOptions();
	}

	/**
	 * Entries and ids are appended in pairs, so a row's position in options is its index into
	 * optionIds. Keep both lists in step when adding options.
	 */
	private void addFeedbackOptions() {

		options.add(new ListEntry(resources.getString(R.string.feedback_tell_what_you_like), false));
		optionIds.add(FeedbackOption.LIKE);
		options.add(new ListEntry(resources.getString(R.string.feedback_tell_what_you_do_not_like), false));
		optionIds.add(FeedbackOption.DO_NOT_LIKE);
		options.add(new ListEntry(resources.getString(R.string.feedback_i_need_help), false));
		optionIds.add(FeedbackOption.NEED_HELP);
		options.add(new ListEntry(resources.getString(R.string.feedback_rate_us), false));
		optionIds.add(FeedbackOption.RATE_US);
	}

	/**
	 * presents an alert dialog to capture user's feedback
	 * @param	reviewListener		listener for user's feedback selection
	 */
	/**
	 * Shows the options to a listener of the list itself: each row carries its rank (1 like,
	 * 2 do not like, 3 need help, 4 rate us) as its value.
	 */
	public void show(DialogHideListener listListener) {

		for (int i = 0; i < options.size(); i++) {
			options.get(i).setValue(i + 1);
		}
		AlertDialogFragment.show(resources.getString(R.string.feedback_send_us), options, true, listListener);
	}

	public void show(ReviewListener reviewListener) {

		// The listener keeps this dialog so it can map the chosen row back to an option.
		AlertDialogFragment.show(resources.getString(R.string.feedback_send_us), options, true, new FeedbackSelectionListener(this, reviewListener));
	}
}
