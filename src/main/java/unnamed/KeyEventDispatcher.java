package unnamed;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands key events to the pages that registered for them. Each receiver registers at a slot; a key
 * event goes to the receivers in slot order until one consumes it: key down to handleKeyDown, key
 * up to handleKeyUp, and a key with a meta state (a shortcut) to handleKeyShortcut.
 */
public class KeyEventDispatcher {
    private static final class Entry {
        final KeyEventReceiver receiver;
        final int slot;

        Entry(KeyEventReceiver receiver, int slot) {
            this.receiver = receiver;
            this.slot = slot;
        }
    }

    private static final List<Entry> receivers = new ArrayList<Entry>();

    protected KeyEventDispatcher() {
    }

    public static synchronized void addReceiver(KeyEventReceiver receiver, int slot) {
        removeReceiver(receiver, slot);
        int index = 0;
        while (index < receivers.size() && receivers.get(index).slot <= slot) {
            index++;
        }
        receivers.add(index, new Entry(receiver, slot));
    }

    public static synchronized void removeReceiver(KeyEventReceiver receiver, int slot) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            Entry entry = receivers.get(i);
            if (entry.receiver == receiver && entry.slot == slot) {
                receivers.remove(i);
            }
        }
    }

    /**
     * Returns true when a receiver consumed the event.
     */
    public static boolean dispatchKeyEvent(KeyEvent event) {
        List<Entry> snapshot;
        synchronized (KeyEventDispatcher.class) {
            snapshot = new ArrayList<Entry>(receivers);
        }
        int keyCode = event.getKeyCode();
        for (Entry entry : snapshot) {
            boolean handled;
            if (event.getMetaState() != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                handled = entry.receiver.handleKeyShortcut(keyCode);
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handled = entry.receiver.handleKeyDown(keyCode);
            } else {
                handled = entry.receiver.handleKeyUp(keyCode);
            }
            if (handled) {
                return true;
            }
        }
        return false;
    }
}
