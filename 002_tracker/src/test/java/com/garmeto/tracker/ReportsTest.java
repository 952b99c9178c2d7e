/*
 * Checks that _checkException and _checkDebug each send a report, an xerror and an xdebug request,
 * whose messageType names the check.
 */
package com.garmeto.tracker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends TrackerTestBase {

    @Test
    public void checksSendAnErrorAndADebugReport() throws Exception {
        DeltaXTracker tracker = tracker("reports");
        tracker._checkException();
        tracker._checkDebug();

        assertEquals("CheckException", await("xerror", "reports").param("messageType"));
        // Other xdebug requests may arrive first, so this one is matched by its messageType.
        assertEquals("CheckDebug", await("xdebug", "reports", r -> "CheckDebug".equals(r.param("messageType"))).param("messageType"));
    }
}
