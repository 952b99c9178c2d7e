package com.garmeto.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;

public class DeltaXTracker {

    private String xcc;
    private String xcuid;
    private String xcmail;
    private String xcphone;
    private String xb;
    private DXUtils util;
    private final DXActivityHandler handler;
    private final SharedPreferences pref;
    private final SharedPreferences.Editor editor;

    public DeltaXTracker(String xb, Context dxContext) {
        // Customer and currency values survive restarts through this private preferences
        // file.
        pref = dxContext.getSharedPreferences("DeltaXLibrary", Context.MODE_PRIVATE);
        editor = pref.edit();
        // Failures while setting up the helpers are reported rather than thrown, so construction
        // still completes with whatever fields were set.
        try {
            this.xb = xb;
            util = new DXUtils(dxContext, xb);
            new DXInstallReferrer(dxContext);
            xcuid = pref.getString("xcuid", null);
            xcmail = pref.getString("xcmail", null);
            xcphone = pref.getString("xcphone", null);
            xcc = pref.getString("xcc", null);

        } catch (Exception ex) {
            if (util != null) {
                util.PingException(util.GetExceptionMessage(ex), "DeltaXTracker Constructor");
            }
        }
        // Created outside the try so the final handler field is always assigned, even when setup
        // above fails.
        handler = new DXActivityHandler("DXActivityHandler");
    }

    public String getXb() {
        return xb;
    }

    private class DxRunnable implements Runnable {

        String eventType;
        String goalId;
        String temp_xcc;
        String temp_xcuid;
        String temp_xcmail;
        String temp_xcphone;
        String clickId;
        // The event's transaction values and the click's parameters travel with the runnable, so
        // a later call cannot change them before it runs.
        String xtid;
        String xqty;
        String xcv;
        String stage1;
        String stage2;
        String stage3;
        String stage4;
        String stage5;
        String stage6;
        String stage7;
        String stage8;
        String stage9;
        String stage10;
        String xcart;
        String xnw;
        String content;
        String source;
        boolean generateSearchEngineClick;
        boolean generateXClick;

        @Override
        public void run() {
            try {
                switch (eventType) {
                    case DXRunnableEventTypes.AttributeInstall:
                        util.attributeInstall();
                        break;
                    case DXRunnableEventTypes.XChange:
                        // Sends the id copied when it was set, so an id set again before this
                        // runs does not replace it.
                        util.xChangeUser(temp_xcuid);
                        break;
                    case DXRunnableEventTypes.AttributeInstallBroadcast:
                        util.attributeInstallBroadcast();
                        break;
                    case DXRunnableEventTypes.TrackClick:
                        util.setCurrentClickId(clickId, false);
                        break;
                    case DXRunnableEventTypes.GenerateClick:
                        // The search-engine form wins when both flags are set.
                        if (generateSearchEngineClick) {
                            util.trackClick(content, null, source);
                        } else if (generateXClick) {
                            util.trackClick(content, xnw, null);
                        }
                        break;
                    case DXRunnableEventTypes.TrackEvent:
                        // Transaction id, value, quantity, stages and cart are this event's own;
                        // currency and customer values come from the copies taken at queue time.
                        util.trackEvent(xtid, temp_xcc, xcv, xqty, temp_xcuid, temp_xcmail, temp_xcphone, goalId, stage1, stage2, stage3, stage4, stage5, stage6, stage7, stage8, stage9, stage10, xcart, false);
                        break;
                }
            } catch (Exception ex) {
                if (util != null) {
                    util.PingException(util.GetExceptionMessage(ex), "Activity Runner");
                }
            }
        }
    }

    /**
     * {@code updateCurrencyCode(String)} updates the {@code Currency Code} of
     * the transaction (specified by {@code xcc} on DeltaX).
     * <p>
     * {@code updateCurrencyCode} method will simply save the {@code Currency
     * Code} in the class state that will be sent in the next transaction update
     * to DeltaX.</p>
     *
     * @param xcc the Currency Code
     */
    public void updateCurrencyCode(String xcc) {
        // Kept in memory and in preferences so the value survives a restart through the
        // constructor.
        this.xcc = xcc;
        editor.putString("xcc", xcc);
        editor.apply();
    }

    /**
     * Same as {@code updateCurrencyCode}.
     *
     * @param xcc the Currency Code
     */
    public void setCurrencyCode(String xcc) {
        updateCurrencyCode(xcc);
    }

    /**
     * Updates the {@code xcuid} with the supplied {@code customerId} i.e. the
     * unique User id as set by your application, email or phone number.
     *
     * @param customerId the customer ID of the current user
     */
    public void setCustomerId(String customerId) {
        // The value is saved before the XChange event is queued, so it persists even if that event
        // fails.
        xcuid = customerId;
        editor.putString("xcuid", customerId);
        editor.apply();
        DxRunnable runnable = new DxRunnable();
        runnable.goalId = null;
        runnable.temp_xcuid = customerId;
        runnable.eventType = DXRunnableEventTypes.XChange;
        handler.execute(runnable);

    }

    /**
     * Updates the {@code xcmail} (i.e. Customer Email), hashing the supplied
     * value.
     *
     * @param customerEmail email of the current user in clear-text
     *
     */
    public void setCustomerEmail(String customerEmail) {
        setCustomerEmail(customerEmail, false);
    }

    /**
     * Updates the {@code xcphone} (i.e. Customer Phone number), hashing the
     * supplied value.
     *
     * @param phone phone number of the current user in clear-text
     *
     */
    public void setCustomerPhoneNumber(String phone) {
        setCustomerPhoneNumber(phone, false);
    }


    /**
     * Updates the {@code xcmail} (i.e. Customer Email) with {@code customerEmail}
     *
     * @param customerEmail email of the current user
     * @param preHashed determines whether to store the provided {@code customerEmail} as it is or whether to hash it
     */
    public void setCustomerEmail(String customerEmail, Boolean preHashed) {
        // Unboxing a null preHashed throws a NullPointerException.
        if (preHashed) {
            xcmail = customerEmail;
        } else {
            // Stored hashed, so the plain value is never kept in the field or preferences.
            xcmail = util.HashValue(customerEmail);
        }
        editor.putString("xcmail", xcmail);
        editor.apply();
    }

    /**
     * Updates the {@code xcphone} (i.e. Customer Phone Number) with {@code phone}
     *
     * @param phone phone number of the current user
     * @param preHashed determines whether to store the provided {@code phone} as it is or whether to hash it
     */
    public void setCustomerPhoneNumber(String phone, Boolean preHashed) {
        if (preHashed) {
            xcphone = phone;
        } else {
            xcphone = util.HashValue(phone);
        }
        editor.putString("xcphone", xcphone);
        editor.apply();
    }

    /**
     * Sends with the stored customer values and no currency copy, so temp_xcc stays null for this
     * event.
     */
    public void trackEvent(String xgid) {
        DxRunnable runnable = new DxRunnable();
        runnable.goalId = xgid;
        runnable.eventType = DXRunnableEventTypes.TrackEvent;
        runnable.temp_xcuid = xcuid;
        runnable.temp_xcphone = xcphone;
        runnable.temp_xcmail = xcmail;
        handler.execute(runnable);
    }

    /**
     * Same as trackEvent(String) without a goal id.
     */
    public void trackEvent() {
        DxRunnable runnable = new DxRunnable();
        runnable.goalId = null;
        runnable.eventType = DXRunnableEventTypes.TrackEvent;
        runnable.temp_xcuid = xcuid;
        runnable.temp_xcphone = xcphone;
        runnable.temp_xcmail = xcmail;
        handler.execute(runnable);
    }

    public void trackEvent(HashMap<String, String> event_Map) {
        trackEvent(event_Map, false);
    }

    /**
     * The {@code trackEvent} is invoked to update a transaction associated with
     * a specific {@code Transaction ID}
     * <p>
     * Stage values (xstage1, xstage2 .. xstage10) passed in the map are sent
     * with the next transaction update, refer below parameter details.</p>
     *
     * @param event_Map HashMap with key/value pairs of the transaction <ul>
     * <li>xtid: unique Transaction id assigned by your application, commonly
     * referred as Order id</li> <li>xcuid: unique user id
     * as set by your application, email or phone number</li> <li>xcc: Currency
     * Code of the transaction</li> <li>xcv: transaction value</li>
     * <li>xqty: quantity</li> <li>xgid: goal id</li>
     * <li>xcmail: customer email</li> <li>xcphone: customer phone number</li>
     * <li>xcart: raw shopping cart of transaction</li>
     * <li>xstage1 .. xstage10: customer values for the event stages</li>
     * </ul>
     *
     * @param preHashed determines whether to store the provided xcmail and/or xcphone as it is or whether to hash them
     */
    public void trackEvent(HashMap<String, String> event_Map, Boolean preHashed) {
        try {

            DxRunnable runnable = new DxRunnable();
            // Starting from the stored values lets the map override them for one event without
            // changing what later events send.
            String temp_xgid = null;
            String temp_xcmail = xcmail;
            String temp_xcphone = xcphone;
            String temp_xcc = xcc;
            String temp_xcuid = xcuid;
            // Only keys present with a non-null value are sent; transaction values belong to this
            // event alone.
            if (event_Map.get("xtid") != null) {
                runnable.xtid = event_Map.get("xtid");
            }
            if (event_Map.get("xqty") != null) {
                runnable.xqty = event_Map.get("xqty");
            }
            if (event_Map.get("xcv") != null) {
                runnable.xcv = event_Map.get("xcv");
            }
            // Currency and customer id from the map apply to this event only and are not saved to
            // the fields or preferences.
            if (event_Map.get("xcc") != null) {
                temp_xcc = event_Map.get("xcc");
            }
            if (event_Map.get("xcuid") != null) {
                temp_xcuid = event_Map.get("xcuid");
            }
            if (event_Map.get("xgid") != null) {
                temp_xgid = event_Map.get("xgid");
            }
            if (event_Map.get("xstage1") != null) {
                runnable.stage1 = event_Map.get("xstage1");
            }
            if (event_Map.get("xstage2") != null) {
                runnable.stage2 = event_Map.get("xstage2");
            }
            if (event_Map.get("xstage3") != null) {
                runnable.stage3 = event_Map.get("xstage3");
            }
            if (event_Map.get("xstage4") != null) {
                runnable.stage4 = event_Map.get("xstage4");
            }
            if (event_Map.get("xstage5") != null) {
                runnable.stage5 = event_Map.get("xstage5");
            }
            if (event_Map.get("xstage6") != null) {
                runnable.stage6 = event_Map.get("xstage6");
            }
            if (event_Map.get("xstage7") != null) {
                runnable.stage7 = event_Map.get("xstage7");
            }
            if (event_Map.get("xstage8") != null) {
                runnable.stage8 = event_Map.get("xstage8");
            }
            if (event_Map.get("xstage9") != null) {
                runnable.stage9 = event_Map.get("xstage9");
            }
            if (event_Map.get("xstage10") != null) {
                runnable.stage10 = event_Map.get("xstage10");
            }

            if (event_Map.get("xcart") != null) {
                runnable.xcart = event_Map.get("xcart");
            }
            // Hashing happens here on the calling thread, so the queued event already holds the
            // final value; the stored customer email is left unchanged.
            if (event_Map.get("xcmail") != null) {
                if (preHashed) {
                    temp_xcmail = event_Map.get("xcmail");
                } else {
                    temp_xcmail = util.HashValue(event_Map.get("xcmail"));
                }
            }
            if (event_Map.get("xcphone") != null) {
                if (preHashed) {
                    temp_xcphone = event_Map.get("xcphone");
                } else {
                    temp_xcphone = util.HashValue(event_Map.get("xcphone"));
                }
            }

            runnable.goalId = temp_xgid;
            runnable.temp_xcc = temp_xcc;
            runnable.temp_xcmail = temp_xcmail;
            runnable.temp_xcphone = temp_xcphone;
            runnable.temp_xcuid = temp_xcuid;
            runnable.eventType = DXRunnableEventTypes.TrackEvent;
            handler.execute(runnable);

        } catch (Exception ex) {
            if (util != null) {
                util.PingException(util.GetExceptionMessage(ex), "trackEvent tracker");
            }
        }
    }

    /**
     * Any failure yields an empty map instead of an exception.
     */
    public HashMap<String, String> getReferrerDetails() {
        HashMap<String, String> details = null;
        try {
            details = util.getReferrerDetails();
        } catch (Exception ex) {
            details = new HashMap<>();
        }
        return details;
    }

    public void AttributeInstall() {
        DxRunnable runnable = new DxRunnable();
        runnable.eventType = DXRunnableEventTypes.AttributeInstall;
        handler.execute(runnable);
    }

    public void AttributeInstallBroadcast() {
        DxRunnable runnable = new DxRunnable();
        runnable.eventType = DXRunnableEventTypes.AttributeInstallBroadcast;
        handler.execute(runnable);
    }

    /**
     * {@code trackClick} records the click id carried by the URI and, when the
     * content and network or source parameters are present, generates a click.
     *
     * @param URI the click URI
     */
    public void trackClick(Uri URI) {
        // TrackClick and GenerateClick are queued as separate runnables.
        DxRunnable runnable = new DxRunnable();
        try {

            String clickId = URI.getQueryParameter("dxid");

            // An empty dxid is treated like a missing one and no click id is recorded.
            if (clickId != null && !clickId.equals("")) {
                runnable.clickId = clickId;
                runnable.eventType = DXRunnableEventTypes.TrackClick;
                handler.execute(runnable);
            }

            // The generated click's parameters are copied into its own runnable below.
            String content = URI.getQueryParameter("xtm_content");
            String xnw = URI.getQueryParameter("xnw");
            String source = URI.getQueryParameter("xtm_source");

            // Both flags need non-empty content; content with both xnw and source present sets
            // both, and the runnable then sends only the search-engine click.
            boolean generateXClick = (content != null && !content.equals("") && xnw != null && !xnw.equals(""));
            boolean generateSearchEngineClick = (content != null && !content.equals("") && source != null && !source.equals(""));

            if (generateSearchEngineClick || generateXClick) {
                runnable = new DxRunnable();
                runnable.eventType = DXRunnableEventTypes.GenerateClick;
                runnable.content = content;
                runnable.xnw = xnw;
                runnable.source = source;
                runnable.generateXClick = generateXClick;
                runnable.generateSearchEngineClick = generateSearchEngineClick;
                handler.execute(runnable);
            }
        } catch (Exception ex) {
            if (util != null) {
                util.PingException(util.GetExceptionMessage(ex), "trackClick tracker");
            }
        }

    }

    /**
     * {@code getClickDetails} returns the details of the click.
     *
     * @param xb the xb of the tracker whose click is read
     * @return clickMap will entail the parsed supplemental details of the
     * click, or an empty map on failure
     */
    public HashMap<String, String> getClickDetails(String xb) {
        HashMap<String, String> details = null;
        try {
            details = util.getClickDetails(xb);
        } catch (Exception ex) {
            details = new HashMap<>();
        }
        return details;
    }

    /**
     * Reports a new exception's stack trace through the normal error path.
     */
    public void _checkException() {
        util.PingException(util.GetExceptionMessage(new Exception()), "CheckException");
    }

    /**
     * Same as _checkException but sent through the debug channel.
     */
    public void _checkDebug() {
        util.PingDebug(util.GetExceptionMessage(new Exception()), "CheckDebug");
    }

    /**
     * Read back by getDynamicLink on each call, so a new domain takes effect immediately.
     */
    public void registerDxLinkDomain(String customLinkDomain) {
        editor.putString("customLinkDomain", customLinkDomain);
        editor.apply();
    }

    /**
     * {@code getDynamicLink} inspects the URI: a DeltaX short link or a link on
     * the registered custom domain is handled as a short link; otherwise
     * trackClick is called internally and the URI is handled as a long link.
     *
     * @param uri will entail the click parameters as received in a browser
     * redirection.
     *
     * @return DeltaxLink class, expose the deep link parameters.
     */
    public DeltaXLink getDynamicLink(Uri uri) {
        DeltaXLink deltaxLink = null;
        try {
            String uri_host = uri.getHost();
            // The empty default never matches a real host, so without a registered domain only
            // adx.io hosts are short links.
            String customDomain = pref.getString("customLinkDomain", "");

            // Any host ending in adx.io counts, including subdomains; a null host throws and falls
            // through to the long-link path below.
            if (uri_host.endsWith("adx.io") || uri_host.equals(customDomain)) {
                deltaxLink = new DeltaXLink(util, uri, DeltaXLinkTypes.ShortLink);
            } else {
                trackClick(uri);
                deltaxLink = new DeltaXLink(util, uri, DeltaXLinkTypes.LongLink);
            }
        } catch (Exception e) {
            if (util != null) {
                util.PingException(util.GetExceptionMessage(e), "getDynamicLink tracker");
            }
            // On any failure the link is still returned as a long link so callers always receive
            // an object.
            deltaxLink = new DeltaXLink(util, uri, DeltaXLinkTypes.LongLink);
        }
        return deltaxLink;
    }
}
