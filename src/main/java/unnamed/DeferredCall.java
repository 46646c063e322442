/*
 * A Runnable that calls runDeferred on its host, so the host's call can be passed to anything that
 * takes a Runnable.
 */
package unnamed;

class DeferredCall implements Runnable {

    final CompletionHost target;

    DeferredCall(CompletionHost target) {
        this.target = target;
    }

    @Override
    public void run() {
        this.target.runDeferred();
    }

}
