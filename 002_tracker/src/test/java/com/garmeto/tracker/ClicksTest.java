/*
 * Checks how trackClick turns a link's query into click requests. The dxid value becomes the click
 * id and is sent as an xclick request. xtm_content together with xnw or xtm_source makes the
 * tracker ask the dclicks endpoint for a generated id. Each test creates a tracker through
 * TrackerTestBase, feeds it links, waits on the requests the stub service recorded, and reads
 * getClickDetails, whose click path is a comma-separated list of ids.
 */
package com.garmeto.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import com.garmeto.tracker.stubs.TrackingServiceStub.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ClicksTest extends TrackerTestBase {

    @Test
    public void dxidBecomesTheClickIdAndContentWithNetworkGeneratesOneClick() throws Exception {
        DeltaXTracker tracker = tracker("clicks");
        // The event keeps the tracker's thread busy, so the clicks' work is queued before any runs.
        tracker.trackEvent("before");
        tracker.trackClick(Uri.parse("myapp://open?dxid=abc&xtm_content=c1&xnw=net1"));
        tracker.trackClick(Uri.parse("myapp://open?dxid=def"));

        assertEquals("abc", await("xclick", "clicks").param("clickpath"));
        Request generated = await("dclicks", "clicks");
        assertEquals("c1", generated.param("xtm_content"));
        assertEquals("net1", generated.param("xnw"));
        tracker.trackEvent("after");
        // Both clicks were queued ahead of this event, so once its conversion is seen they have
        // been handled, and the dclicks count below is final.
        await("conversions", "clicks", r -> "after".equals(r.param("xgid")));
        assertEquals(1, count("dclicks", "clicks"));
        HashMap<String, String> details = tracker.getClickDetails("clicks");
        assertEquals("def", details.get("clickid"));
        // The path lists ids in the order they arrived, with the generated id between the two dxid
        // values.
        assertEquals("abc," + generated.response + ",def", details.get("clickpath"));
    }

    @Test
    public void contentWithSourceGeneratesASearchEngineClick() throws Exception {
        tracker("search").trackClick(Uri.parse("myapp://open?xtm_content=summer%20sale&xtm_source=engine"));

        Request generated = await("dclicks", "search");
        assertEquals("summer sale", generated.param("xtm_content"));
        assertEquals("engine", generated.param("xtm_source"));
        assertNull(generated.param("xnw"));
    }

    @Test
    public void theClickPathKeepsTheLastTwentyIds() throws Exception {
        StringBuilder path = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            path.append("c").append(i).append(',');
        }
        // c5 comes a second time: the stored path then holds 21 ids.
        context.getSharedPreferences("DeltaXLibrary", Context.MODE_PRIVATE).edit().putString("hops-cp", path + "c5").commit();
        DeltaXTracker tracker = tracker("hops");
        tracker.trackClick(Uri.parse("myapp://open?dxid=c21"));

        await("xclick", "hops");
        StringBuilder last = new StringBuilder();
        for (int i = 3; i <= 20; i++) {
            last.append("c").append(i).append(',');
        }
        // The 21 stored ids plus c21 make 22, so the two oldest, c1 and c2, drop out and 20
        // remain. The repeated c5 is kept, so duplicates are not merged.
        assertEquals(last + "c5,c21", tracker.getClickDetails("hops").get("clickpath"));
    }
}
