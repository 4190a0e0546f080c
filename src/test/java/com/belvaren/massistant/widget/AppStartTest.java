/*
 * Places a widget, runs its recorded service starts and destroys the service, twice over, then
 * reads the messages Robolectric captured under one log tag and checks the analytics entries in
 * order.
 */
package com.belvaren.massistant.widget;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Host host = new Host();

    private static List<String> analytics() {
        final List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void everyServiceStartOpensAnAnalyticsSessionAndItsStopClosesIt() {
        for (int run = 0; run < 2; run++) {
            // Cleared at the start of each run, so only the second run's messages are read; three
            // entries there show that a service created again after a destroy opens and closes its
            // own session.
            ShadowLog.clear();
            host.placeWidget();
            host.runServices();
            host.destroyService();
        }
        final List<String> analytics = analytics();
        assertEquals(3, analytics.size());
        assertEquals("session started: UA-00000000-1 SwittyWidget/1.0.0001", analytics.get(0));
        assertEquals("page view: UA-00000000-1 Widget.Start", analytics.get(1));
        assertEquals("session stopped: UA-00000000-1", analytics.get(2));
    }
}
