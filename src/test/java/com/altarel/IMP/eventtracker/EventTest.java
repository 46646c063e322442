package com.altarel.IMP.eventtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The timing rule tracked events rest on: a download's time is split into active and idle spans,
 * and stopping a timer that is not running adds nothing.
 */
public class EventTest {

    @Test
    public void activeAndIdleTimeAreKeptApart() throws Exception {
        Event event = new Event(1, 2, "item1Downloadtitle");

        event.stopActiveTimer();
        event.stopIdleTimer();
        assertEquals(0, event.getActiveTime());
        assertEquals(0, event.getIdleTime());

        event.startIdleTimer();
        Thread.sleep(30);
        event.stopIdleTimer();
        event.startActiveTimer();
        Thread.sleep(60);
        event.stopActiveTimer();

        assertTrue(event.getIdleTime() >= 30);
        assertTrue(event.getActiveTime() >= 60);
        assertEquals("item1Downloadtitle", event.getName());
        long active = event.getActiveTime();
        event.stopActiveTimer();
        assertEquals(active, event.getActiveTime());
    }
}
