/*
 * Checks NotificationCenter delivery: a listener receives only notifications posted under the
 * names it registered for, with the data and sender passed through, and a removed observer is no
 * longer called.
 */
package com.altarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NotificationCenterTest {

    /**
     * Records each call as a name, data and sender triple so tests can check counts and what
     * arrived.
     */
    private static class Recorder implements NotificationListener {
        final List<Object[]> received = new ArrayList<Object[]>();

        @Override
        public void handleNotification(String notification, Object data, Object sender) {
            received.add(new Object[] {notification, data, sender});
        }
    }

    @Test
    public void listenerGetsOnlyTheNotificationsItWasAddedFor() {
        // getDefaultCenter, getInstance and getDefault are used interchangeably; the assertions
        // hold only if they reach the same center.
        NotificationCenter center = NotificationCenter.getDefaultCenter();
        Recorder recorder = new Recorder();
        Object sender = new Object();
        center.addListener(recorder, "test.library.changed");

        NotificationCenter.getInstance().postNotification("test.library.changed", "payload", sender);
        center.post("test.other", "ignored", sender);

        assertEquals(1, recorder.received.size());
        assertEquals("test.library.changed", recorder.received.get(0)[0]);
        assertEquals("payload", recorder.received.get(0)[1]);
        assertSame(sender, recorder.received.get(0)[2]);
    }

    @Test
    public void removedObserverIsNotCalledAgain() {
        NotificationCenter center = NotificationCenter.getDefault();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        center.addObserver(first, "test.removal");
        center.addObserver(second, "test.removal");

        // Removing first leaves second registered under the same name.
        center.removeObserver(first, "test.removal");
        center.postNotification("test.removal", null, this);

        assertEquals(0, first.received.size());
        assertEquals(1, second.received.size());
    }
}
