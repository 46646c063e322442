/*
 * Attaches one TokenTextWatcher to the target and stores it in tokenWatcher, so later runs add no
 * duplicate listener.
 */
package unnamed;

class TextWatcherAttacher implements Runnable {
    final CompletionHost target;

    TextWatcherAttacher(CompletionHost target) {
        this.target = target;
    }

    public void run() {
        if (target.tokenWatcher == null) {
            target.tokenWatcher = new TokenTextWatcher(target);
            target.addTextChangedListener(target.tokenWatcher);
        }
    }
}
