/*
 * Adapts a CompletionHost to Runnable: running it calls the host's complete().
 */
package unnamed;

class CallbackRunnable implements Runnable {

    final CompletionHost owner;

    CallbackRunnable(CompletionHost completion) {
        owner = completion;
    }

    @Override
    public void run() {
        owner.complete();
    }
}
