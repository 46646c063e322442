/*
 * Passes the text the user entered to submitFeedback, together with the feedback option chosen
 * when this callback was made.
 */
package unnamed;

class TextInputCallback implements TextCallback {
    TextInputCallback(SettingsFragment fragment, FeedbackOption option) {
        this.fragment = fragment;
        this.option = option;
    }

    @Override
    public void onTextEntered(String text) {
        this.fragment.submitFeedback(this.option, text);
    }

    final SettingsFragment fragment;
    final FeedbackOption option;
}
