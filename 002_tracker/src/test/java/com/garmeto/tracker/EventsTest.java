/*
 * Checks trackEvent in its map, goal and plain forms. A map's values become query parameters of a
 * conversions request, and a goal becomes xgid. A customer email is hashed unless it is marked
 * pre-hashed, and nothing is sent while tracking is disabled. Each test filters the stub service's
 * recorded requests by kind and xb through TrackerTestBase. The last test runs with a large-screen
 * qualifier to check the DeviceType header.
 */
package com.garmeto.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.garmeto.tracker.stubs.TrackingServiceStub.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends TrackerTestBase {

    @Test
    public void mapEventSendsItsValuesOnceThenClearsTheTransaction() throws Exception {
        DeltaXTracker tracker = tracker("events");
        // The goal event keeps the tracker's thread busy, so the next three are queued before any runs.
        tracker.trackEvent("busy");
        HashMap<String, String> event = new HashMap<>();
        event.put(DeltaXEvents.TransactionId, "T1");
        event.put(DeltaXEvents.TransactionValue, "99.5");
        event.put(DeltaXEvents.Quantity, "2");
        event.put(DeltaXEvents.CurrencyCode, "INR");
        event.put(DeltaXEvents.Stage1, "cart");
        event.put(DeltaXEvents.Stage10, "paid");
        event.put(DeltaXEvents.XCart, "p1_Shoe_c1_Shoes_50_2_100");
        tracker.trackEvent(event);
        HashMap<String, String> second = new HashMap<>();
        second.put(DeltaXEvents.TransactionId, "T2");
        second.put(DeltaXEvents.TransactionValue, "10");
        tracker.trackEvent(second);
        tracker.trackEvent();

        // Each DeltaXEvents key is expected under its own short parameter name. Mobile is the
        // device type for the default, non-large screen.
        Request conversion = await("conversions", "events", r -> "T1".equals(r.param("xtid")));
        assertEquals("d.adx.io", conversion.host);
        assertEquals("Mobile", conversion.deviceType);
        assertEquals("99.5", conversion.param("xcv"));
        assertEquals("2", conversion.param("xqty"));
        assertEquals("INR", conversion.param("xcc"));
        assertEquals("cart", conversion.param("xstage1"));
        assertEquals("paid", conversion.param("xstage10"));
        assertEquals("p1_Shoe_c1_Shoes_50_2_100", conversion.param("xcart"));

        Request following = await("conversions", "events", r -> "T2".equals(r.param("xtid")));
        assertEquals("10", following.param("xcv"));
        // T2 sets no Stage1, so a missing xstage1 shows that T1's values were cleared rather than
        // carried over.
        assertNull(following.param("xstage1"));
        // There are four conversions in all: busy, T1, T2 and the plain event. Waiting for all
        // four keeps the count below from running before the last one arrives.
        awaitCount("conversions", "events", 4);
        // The goal event and the plain one carry no transaction values.
        assertEquals(2, count("conversions", "events", r -> r.param("xtid") == null && r.param("xstage1") == null));
    }

    @Test
    public void goalEventSendsItsGoal() throws Exception {
        tracker("goal").trackEvent("signup");

        await("conversions", "goal", r -> "signup".equals(r.param("xgid")));
    }

    @Test
    public void eventEmailIsSentAsGivenWhenPreHashedElseAsSha256Hex() throws Exception {
        DeltaXTracker tracker = tracker("hash");
        HashMap<String, String> given = new HashMap<>();
        given.put(DeltaXEvents.CustomerMail, "already-hashed");
        given.put(DeltaXEvents.GoalId, "given");
        // The boolean marks the email as already hashed. With true the email is sent unchanged;
        // with false it is sent as SHA-256 hex, as sha256Hex computes it.
        tracker.trackEvent(given, true);
        HashMap<String, String> plain = new HashMap<>();
        plain.put(DeltaXEvents.CustomerMail, "bob@shop.test");
        plain.put(DeltaXEvents.GoalId, "plain");
        tracker.trackEvent(plain, false);

        assertEquals("already-hashed", await("conversions", "hash", r -> "given".equals(r.param("xgid"))).param("xcmail"));
        assertEquals(sha256Hex("bob@shop.test"), await("conversions", "hash", r -> "plain".equals(r.param("xgid"))).param("xcmail"));
    }

    @Test
    public void trackingOffSendsNoConversionUntilTurnedOn() throws Exception {
        DeltaXTracker tracker = tracker("off");
        DeltaXLibrary.disableTracking(context);
        tracker.trackEvent("while-off");
        tracker.trackClick(Uri.parse("myapp://open?dxid=off-click"));
        tracker.trackEvent("barrier");
        // The barrier's report of the missing advertising id shows that the work before it has ended.
        awaitCount("xdebug", "off", 2);
        // While tracking is disabled, neither the goal event nor the click produced requests.
        // Tracking is turned back on only after the barrier, so the earlier work has already run
        // with tracking off.
        DeltaXLibrary.enableTracking(context);
        tracker.trackEvent("while-on");

        await("conversions", "off", r -> "while-on".equals(r.param("xgid")));
        assertEquals(0, count("conversions", "off", r -> "while-off".equals(r.param("xgid"))));
        assertEquals(0, count("xclick", "off"));
    }

    @Test
    @Config(qualifiers = "large")
    public void requestsFromALargeScreenSayTablet() throws Exception {
        tracker("tablet").trackEvent("g");

        assertEquals("Tablet", await("conversions", "tablet").deviceType);
    }
}
