/*
 * Checks getDynamicLink. A short link on the library's link host or on a registered domain is
 * looked up at /j/<code> and resolves to the exu in the answer, and the answer's click id is
 * stored. An unknown code fails. A long link is handed back as it is and tracked as a click.
 */
package com.garmeto.tracker;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.garmeto.tracker.stubs.TrackingServiceStub.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DynamicLinkTest extends TrackerTestBase {

    /** What the link's listeners were called with: the resolved link, or the failure's message. */
    private static List<String> resolve(DeltaXTracker tracker, String link) {
        // The caller reads this list right after it returns, so the tests rely on a listener
        // having run by then.
        List<String> answers = new ArrayList<>();
        tracker.getDynamicLink(Uri.parse(link))
                .setOnSuccessListener(data -> answers.add(data.getLink().toString()))
                .setOnFailureListener(e -> answers.add("failed: " + e.getMessage()));
        return answers;
    }

    @Test
    public void shortLinksResolveToTheAnswersLinkAndStoreItsClickId() throws Exception {
        service.addShortLink("summer", "https://shop.test/sale?item=1");
        service.addShortLink("winter", "https://shop.test/sale?item=2");
        DeltaXTracker tracker = tracker("links");
        tracker.registerDxLinkDomain("links.shop.test");

        assertEquals(List.of("https://shop.test/sale?item=1"), resolve(tracker, "https://app.adx.io/go/summer"));
        Request lookup = service.await(r -> r.path.equals("/j/summer"), TIMEOUT);
        assertEquals("app.adx.io", lookup.host);
        assertEquals(new JSONObject(lookup.response).getString("clickid"), tracker.getClickDetails("links").get("clickid"));

        assertEquals(List.of("https://shop.test/sale?item=2"), resolve(tracker, "https://links.shop.test/go/winter?ref=mail"));
        // The original link's query parameters are passed on to the lookup request.
        assertEquals("mail", service.await(r -> r.path.equals("/j/winter"), TIMEOUT).param("ref"));
    }

    @Test
    public void anUnknownShortCodeFails() throws Exception {
        // The stub answers an empty body for a code it was never given, and the test expects that
        // to reach the failure listener with this message.
        assertEquals(List.of("failed: Unable to fetch details."), resolve(tracker("unknown"), "https://app.adx.io/go/nothing"));
    }

    @Test
    public void aLongLinkIsHandedBackUnchangedAndTrackedAsAClick() throws Exception {
        String link = "https://shop.test/product/7?dxid=long1";

        assertEquals(List.of(link), resolve(tracker("long"), link));
        assertEquals("long1", await("xclick", "long").param("clickpath"));
    }
}
