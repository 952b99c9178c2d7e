/*
 * Checks customer identification: each new customer id set on a tracker sends one xchange request.
 * Customer values set on one tracker are stored and later sent with the conversions of a fresh
 * tracker for the same xb.
 */
package com.garmeto.tracker;

import static org.junit.Assert.assertEquals;

import com.garmeto.tracker.stubs.TrackingServiceStub.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CustomerTest extends TrackerTestBase {

    @Test
    public void eachNewCustomerIdIsExchangedOnce() throws Exception {
        DeltaXTracker tracker = tracker("users");
        // The event keeps the tracker's thread busy, so both ids are queued before either runs.
        tracker.trackEvent("busy");
        tracker.setCustomerId("u1");
        tracker.setCustomerId("u2");
        assertEquals("rs.adx.io", await("xchange", "users", r -> "u1".equals(r.param("xcuid"))).host);
        await("xchange", "users", r -> "u2".equals(r.param("xcuid")));
        // Setting u1 again must not send a third xchange. The later event is awaited so that such
        // a request would already be recorded when counting.
        tracker.setCustomerId("u1");
        tracker.trackEvent("after");

        await("conversions", "users", r -> "after".equals(r.param("xgid")));
        assertEquals(2, count("xchange", "users"));
    }

    @Test
    public void aNewTrackerSendsTheStoredCustomerValues() throws Exception {
        DeltaXTracker first = tracker("stored");
        first.setCustomerId("u9");
        first.setCustomerEmail("user@shop.test");
        first.setCustomerPhoneNumber("+15550100", true);
        first.setCurrencyCode("EUR");
        await("xchange", "stored");

        // Clearing the instance map makes the next tracker("stored") build a new tracker, which
        // can then know the customer values only from storage.
        DeltaXLibrary.getAllInstances().clear();
        HashMap<String, String> event = new HashMap<>();
        event.put(DeltaXEvents.TransactionId, "T9");
        tracker("stored").trackEvent(event);

        Request conversion = await("conversions", "stored", r -> "T9".equals(r.param("xtid")));
        assertEquals("u9", conversion.param("xcuid"));
        assertEquals(sha256Hex("user@shop.test"), conversion.param("xcmail"));
        assertEquals("+15550100", conversion.param("xcphone"));
        assertEquals("EUR", conversion.param("xcc"));
    }
}
