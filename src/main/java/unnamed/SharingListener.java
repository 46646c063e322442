/*
 * Menu-key receiver for the shared page. Key-down cancels pending delayed actions and closes an
 * open popup, consuming the key only then. Key-up, when no popup is showing, posts a delayed
 * OpenRunnable and consumes the key. Shortcuts are always consumed.
 */
package unnamed;

class SharingListener implements KeyEventReceiver {
    final SharedPageFragment owner;

    SharingListener(SharedPageFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleKeyDown(int keyCode) {
        owner.cancelDelayedActions();
        boolean collapsed = owner.collapseActionController();
        if (collapsed) {
            owner.expandActionController();
        }
        return collapsed;
    }

    @Override
    public boolean handleKeyUp(int keyCode) {
        boolean handled = !owner.collapseActionController();
        if (handled) {
            owner.postDelayedAction(new OpenRunnable(this));
        }
        return handled;
    }

    @Override
    public boolean handleKeyShortcut(int keyCode) {
        return true;
    }
}
