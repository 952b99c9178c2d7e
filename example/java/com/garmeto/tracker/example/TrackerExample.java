/*
 * Runs an app's typical use of the tracker from start to end under Robolectric, against the local
 * HTTPS service stub and the referrer stub, and prints what the service received. It creates one
 * tracker and waits for the install conversion. It then sets a customer id, sends a purchase
 * event, tracks a link click and requests a short link. Each of the first three steps waits for
 * its own request by matching part of the raw query. Finally it prints every recorded request
 * along with getClickDetails, getReferrerDetails and the resolved link.
 */
package com.garmeto.tracker.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.garmeto.tracker.DeltaXEvents;
import com.garmeto.tracker.DeltaXLibrary;
import com.garmeto.tracker.DeltaXTracker;
import com.garmeto.tracker.stubs.ReferrerServiceStub;
import com.garmeto.tracker.stubs.TrackingServiceStub;
import com.garmeto.tracker.stubs.TrackingServiceStub.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The app's part, run under Robolectric against the stand-ins: mvn -B test -Dtest=TrackerExample
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

    @Test
    public void run() throws Exception {
        TrackingServiceStub service = TrackingServiceStub.start();
        service.addShortLink("spring", "https://shop.test/collections/spring");
        ReferrerServiceStub.install("dxid=ref-click&xtm_content=banner&xnw=news", 1700000000L, 1700000060L);
        Context context = RuntimeEnvironment.getApplication();

        // An app creates its tracker once; the Play install referrer answers on the main thread.
        DeltaXLibrary.initTrackerInstance("shop", context);
        // Idling the main looper lets the referrer client's answer arrive, and the AppInstall
        // request awaited below depends on that answer.
        shadowOf(Looper.getMainLooper()).idle();
        DeltaXTracker tracker = DeltaXLibrary.getTrackerInstance("shop");
        // The trailing & keeps this pattern from also matching xgid=AppInstallBroadcast.
        awaitRequest(service, "xgid=AppInstall&");

        tracker.setCustomerId("customer-42");
        HashMap<String, String> purchase = new HashMap<>();
        purchase.put(DeltaXEvents.TransactionId, "order-1001");
        purchase.put(DeltaXEvents.TransactionValue, "59.90");
        purchase.put(DeltaXEvents.CurrencyCode, "EUR");
        purchase.put(DeltaXEvents.Quantity, "2");
        tracker.trackEvent(purchase);
        awaitRequest(service, "xtid=order-1001");

        tracker.trackClick(Uri.parse("shopapp://open?dxid=mail-click&xtm_content=newsletter&xtm_source=mail"));
        awaitRequest(service, "xtm_source=mail");

        // The one-element array lets the listener lambdas store the answer, which is printed
        // below.
        String[] resolved = new String[1];
        tracker.getDynamicLink(Uri.parse("https://app.adx.io/go/spring"))
                .setOnSuccessListener(link -> resolved[0] = link.getLink().toString())
                .setOnFailureListener(e -> resolved[0] = "failed: " + e.getMessage());

        System.out.println();
        System.out.println("Requests the tracking service received:");
        for (Request request : service.requests()) {
            System.out.println("  " + request);
        }
        System.out.println("getClickDetails:    " + tracker.getClickDetails("shop"));
        System.out.println("getReferrerDetails: " + tracker.getReferrerDetails());
        System.out.println("short link resolved to: " + resolved[0]);
        service.stop();
    }

    private static void awaitRequest(TrackingServiceStub service, String part) throws InterruptedException {
        // The query is matched as raw text, so part must be written as it appears encoded in the
        // URL.
        if (service.await(request -> request.query.contains(part), 20000) == null) {
            throw new AssertionError("the tracking service received no request with " + part);
        }
    }
}
