/*
 * Checks install attribution from two sources: the Play install referrer, served by
 * ReferrerServiceStub, and the INSTALL_REFERRER broadcast. A referrer's click parameters are
 * tracked like a link click. One AppInstall or AppInstallBroadcast conversion per tracker carries
 * the click id, the referrer and its times. When the referrer service is absent or fails, empty
 * values are stored and the expected debug report or install request still goes out.
 */
package com.garmeto.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garmeto.tracker.stubs.ReferrerServiceStub;
import com.garmeto.tracker.stubs.TrackingServiceStub.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class InstallAttributionTest extends TrackerTestBase {

    @Test
    public void thePlayReferrerAttributesTheInstallOncePerTracker() throws Exception {
        // The numbers are the click and install times in seconds that the stub's answer holds.
        // They are expected back unchanged in the install request and in getReferrerDetails.
        ReferrerServiceStub.install("dxid=abc&xtm_content=c1&xnw=net1", 1700000000L, 1700000100L);
        DeltaXTracker tracker = tracker("play");

        assertEquals("abc", await("xclick", "play").param("clickpath"));
        Request generated = await("dclicks", "play", r -> "net1".equals(r.param("xnw")));
        Request install = await("conversions", "play", r -> "AppInstall".equals(r.param("xgid")));
        // The install is attributed to the id generated by dclicks, not to the dxid value abc.
        assertEquals(generated.response, install.param("clickid"));
        assertEquals("1700000000", install.param("xicts"));
        assertEquals("1700000100", install.param("xits"));
        assertEquals("dxid=abc&xtm_content=c1&xnw=net1", install.param("xmref"));
        HashMap<String, String> referrer = tracker.getReferrerDetails();
        assertEquals("dxid=abc&xtm_content=c1&xnw=net1", referrer.get("referrer"));
        assertEquals("1700000000", referrer.get("clickTime"));
        assertEquals("1700000100", referrer.get("installTime"));

        // A second tracker gets its own AppInstall, while the first must not send another. The
        // later event is awaited so that any repeat would already be counted.
        tracker("second");
        await("conversions", "second", r -> "AppInstall".equals(r.param("xgid")));
        tracker.trackEvent("after");
        await("conversions", "play", r -> "after".equals(r.param("xgid")));
        assertEquals(1, count("conversions", "play", r -> "AppInstall".equals(r.param("xgid"))));
    }

    @Test
    public void withoutTheReferrerServiceADebugReportGoesOutAndEmptyValuesAreStored() throws Exception {
        DeltaXTracker tracker = tracker("noplay");

        // This test installs no referrer stub, and the expected setup result,
        // FEATURE_NOT_SUPPORTED, goes out as a debug request.
        Request report = service.await(r -> "InstallReferrerResponse.FEATURE_NOT_SUPPORTED".equals(r.param("message")), TIMEOUT);
        assertEquals("rs.tracking.example", report.host);
        assertEquals("onInstallReferrerSetupFinished", report.param("messageType"));
        assertEquals("", tracker.getReferrerDetails().get("referrer"));
        assertEquals("", tracker.getReferrerDetails().get("clickTime"));
    }

    @Test
    public void aFailedReferrerFetchStillSavesEmptyValuesAndAttributesTheInstall() throws Exception {
        // A null referrer makes the stub's service throw RemoteException, so the referrer fetch
        // fails.
        ReferrerServiceStub.install(null, 0L, 0L);
        DeltaXTracker tracker = tracker("failed");

        Request install = await("conversions", "failed", r -> "AppInstall".equals(r.param("xgid")));
        assertEquals("", install.param("xmref"));
        assertEquals("", tracker.getReferrerDetails().get("clickTime"));
    }

    @Test
    public void theInstallReferrerBroadcastAttributesTheInstallOnce() throws Exception {
        DeltaXTracker tracker = tracker("broadcast");
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", "dxid=b1");
        context.sendBroadcast(broadcast);
        // Idling the main looper delivers the broadcast to its receiver before the test starts
        // waiting.
        shadowOf(Looper.getMainLooper()).idle();

        Request install = await("conversions", "broadcast", r -> "AppInstallBroadcast".equals(r.param("xgid")));
        assertEquals("b1", install.param("clickid"));
        // Sending the same broadcast again must not produce a second AppInstallBroadcast
        // conversion.
        context.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        tracker.trackEvent("after");
        await("conversions", "broadcast", r -> "after".equals(r.param("xgid")));
        assertEquals(1, count("conversions", "broadcast", r -> "AppInstallBroadcast".equals(r.param("xgid"))));
    }
}
