/*
 * Builds the send-feedback choice list and shows it in an OptionDialog. The constructor reads
 * strings through the resources of the app's current context and fills two index-aligned lists:
 * options holds the displayed choices and optionTypes the matching FeedbackOption at the same
 * position. show passes the choices along with a FeedbackResultHandler that receives this dialog
 * and the listener.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

public final class UISendFeedbackDialog {
    private Resources resources;
    private List<FeedbackChoice> options;
    List<FeedbackOption> optionTypes;

    public UISendFeedbackDialog() {
        super();
        resources = App.getInstance().getCurrentContext().getResources();
        options = new ArrayList<FeedbackChoice>();
        optionTypes = new ArrayList<FeedbackOption>();
        populateOptions();
    }

    /**
     * Each choice is added together with its type so the two lists stay aligned; moving one entry
     * means moving its pair.
     */
    private void populateOptions(){
        options.add(new FeedbackChoice(resources.getString(R.string.feedback_tell_what_you_like), false));
        optionTypes.add(FeedbackOption.LIKE);
        options.add(new FeedbackChoice(resources.getString(R.string.feedback_tell_what_you_do_not_like), false));
        optionTypes.add(FeedbackOption.DO_NOT_LIKE);
        options.add(new FeedbackChoice(resources.getString(R.string.feedback_i_need_help), false));
        optionTypes.add(FeedbackOption.NEED_HELP);
    }

    public void show(final FeedbackListener listener){
        OptionDialog.show(resources.getString(R.string.feedback_send_us), options, true, new FeedbackResultHandler(UISendFeedbackDialog.this, listener));
    }
}
