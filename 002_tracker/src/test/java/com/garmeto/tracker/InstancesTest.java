/*
 * Checks the static tracker map in DeltaXLibrary. It holds one tracker per xb. A lookup of an
 * unknown xb falls back to the default, which is the first tracker created until
 * setDefaultInstance changes it. A null xb is stored under the empty key.
 */
package com.garmeto.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstancesTest extends TrackerTestBase {

    @Test
    public void trackersAreKeptPerXbWithTheFirstAsDefault() {
        DeltaXTracker first = tracker("a");
        DeltaXTracker second = tracker("b");
        // Initializing a again must keep the existing tracker, so the map still holds two entries.
        DeltaXLibrary.initTrackerInstance("a", context);

        assertSame(first, DeltaXLibrary.getTrackerInstance("unknown"));
        assertSame(first, DeltaXLibrary.getTrackerInstance());
        DeltaXLibrary.setDefaultInstance("b");
        assertSame(second, DeltaXLibrary.getTrackerInstance("unknown"));
        assertSame(second, DeltaXLibrary.getTrackerInstance());
        assertEquals(2, DeltaXLibrary.getAllInstances().size());
        assertSame(DeltaXLibrary.getInstance(), DeltaXLibrary.getInstance());

        DeltaXTracker unnamed = tracker(null);
        assertSame(unnamed, DeltaXLibrary.getAllInstances().get(""));
        assertEquals("", unnamed.getXb());
    }
}
