package com.garmeto.tracker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garmeto.tracker.stubs.TrackingServiceStub;
import com.garmeto.tracker.stubs.TrackingServiceStub.Request;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.function.Predicate;

/**
 * Starts the tracking-service stand-in for each test and clears the library's static tracker
 * map, which outlives a test under Robolectric.
 */
abstract class TrackerTestBase {
    static final long TIMEOUT = 20000;

    TrackingServiceStub service;
    Context context;

    @Before
    public void startService() throws Exception {
        DeltaXLibrary.getAllInstances().clear();
        context = RuntimeEnvironment.getApplication();
        service = TrackingServiceStub.start();
    }

    @After
    public void stopService() {
        // This frees port 443; while the port is held, the next test's service cannot bind.
        service.stop();
    }

    /** Creates the xb's tracker and lets the referrer client's answer arrive. */
    DeltaXTracker tracker(String xb) {
        DeltaXLibrary.initTrackerInstance(xb, context);
        shadowOf(Looper.getMainLooper()).idle();
        return DeltaXLibrary.getTrackerInstance(xb);
    }

    /** The first request of that kind (conversions, dclicks, xclick, ...) for xb that also matches. */
    Request await(String kind, String xb, Predicate<Request> match) throws InterruptedException {
        // Requests are matched to a tracker only by the xb query parameter.
        Request request = service.await(r -> r.kind().equals(kind) && xb.equals(r.param("xb")) && match.test(r), TIMEOUT);
        assertNotNull("no " + kind + " request for " + xb + " in " + service.requests(), request);
        return request;
    }

    Request await(String kind, String xb) throws InterruptedException {
        return await(kind, xb, r -> true);
    }

    /** Waits until n requests of that kind for xb have come. */
    void awaitCount(String kind, String xb, long n) throws InterruptedException {
        assertNotNull("fewer than " + n + " " + kind + " requests for " + xb,
                service.await(r -> count(kind, xb) >= n, TIMEOUT));
    }

    long count(String kind, String xb) {
        return count(kind, xb, r -> true);
    }

    long count(String kind, String xb, Predicate<Request> match) {
        return service.requests().stream().filter(r -> r.kind().equals(kind) && xb.equals(r.param("xb")) && match.test(r)).count();
    }

    /** SHA-256 as 64 lower-case hex digits. */
    static String sha256Hex(String value) throws Exception {
        // %064x keeps leading zeros, so a digest that starts with a zero byte still gives 64
        // digits. Signum 1 keeps the number positive.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))));
    }
}
