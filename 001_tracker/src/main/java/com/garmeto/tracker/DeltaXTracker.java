package com.garmeto.tracker;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

/**
 * DeltaXTracker allows tracking various in-app events in a specific application such as events of the kind
 * "user logs in"
 *
 */
public class DeltaXTracker {
    private String xcc;
    private String xcuid;
    private String xcmail;
    private String xcphone;
    private String xb;
    private final DXActivityHandler handler;
    private DXUtils util;

    public String getXb() {
        return xb;
    }

    /**
     * DeltaXTracker Constructor
     */
    public DeltaXTracker(String xb, Context dxContext) {
        try {
            this.xb = xb;
            new DXInstallReferrer(dxContext);
            this.util = new DXUtils(dxContext,xb);
        } catch (Exception ex) {
            Log.e("DeltaXSDK", ex.getMessage());
        }
        // The handler is built outside the try block, so it exists even when the referrer or
        // utility setup throws.
        handler = new DXActivityHandler("DXActivityHandler");
    }

    /**
     * Track the installation
     */
    public void AttributeInstall() {
        DxRunnable dr = new DxRunnable();
        dr.utils = this.util;
        dr.eventType = "AttributeInstall";
        handler.execute(dr);
    }

    public void AttributeInstallBroadcast() {
        DxRunnable dr = new DxRunnable();
        dr.utils = this.util;
        dr.eventType = "AttributeInstallBroadcast";
        handler.execute(dr);
    }

    /**
     * Track the click
     *
     * @param url         the URL that may carry the click Id in its "dxid" query parameter
     */
    public void trackClick(Uri url) {
        DxRunnable dr = new DxRunnable();
        try {
            String clickId = url.getQueryParameter("dxid");
            // A missing or empty dxid only skips recording the click id. The generated click below
            // is still decided on its own.
            if (clickId != null && !clickId.isEmpty()) {
                dr.utils = this.util;
                dr.clickId = clickId;
                dr.eventType = "trackClick";
                handler.execute(dr);
            }
            String content = url.getQueryParameter("xtm_content");
            String xnw = url.getQueryParameter("xnw");
            String source = url.getQueryParameter("xtm_source");
            // Both flags depend on content plus xnw or source. If neither pair is filled, no click
            // is generated, even when dxid was present.
            boolean generateXClick = (content != null && !content.isEmpty() && (xnw != null && !xnw.isEmpty()));
            boolean generateSearchEngineClick = (content != null && !content.isEmpty() && (source != null && !source.isEmpty()));
            if (generateSearchEngineClick || generateXClick) {
                // A task of its own, holding the click's parameters, so the click id task keeps its
                // event type and a later call cannot change them.
                dr = new DxRunnable();
                dr.content = content; dr.source = source; dr.xnw = xnw;
                dr.generateXClick = generateXClick; dr.generateSearchEngineClick = generateSearchEngineClick;
                dr.utils = this.util;
                dr.eventType = "generateClick";
                handler.execute(dr);
            }
        } catch (Exception ex) {
            Log.e("DeltaXSDK", ex.getMessage());
            this.util.PingException(ex.getMessage());
        }
    }

    public void updateCurrencyCode(String xcc){
        this.xcc = xcc;
    }

    /**
     * Track the user info
     *
     *
     * @param cuid         Customer Id of the user
     */
    public void setCustomerId(String cuid) {
        this.xcuid = cuid;
    }
    /**
     * Track the user's Email.
     */
    public void setCustomerEmail(String email) {
        // The address is stored in hashed form. Use the two-argument overload to keep it as given.
        this.xcmail = this.util.HashValue(email);
    }
    /**
     * Track the user's Phone
     */
    public void setCustomerPhoneNumber(String phone) {
        this.xcphone = this.util.HashValue(phone);
    }

    /**
     * Track the user's Email
     * @param doNotEncode, set true to store the value without hashing it
     *@see DeltaXTracker#setCustomerEmail(String email)
     */
    public void setCustomerEmail(String email,Boolean doNotEncode) {
        // doNotEncode is unboxed here, so passing null throws a NullPointerException instead of
        // choosing either branch.
        if(doNotEncode){
            this.xcmail = email;

        }else{
            this.xcmail = this.util.HashValue(email);
        }
    }
    /**
     * Track the user's Phone
     *
     * @param doNotEncode, set true to store the value without hashing it
     *@see DeltaXTracker#setCustomerPhoneNumber(String phone)
     */
    public void setCustomerPhoneNumber(String phone,Boolean doNotEncode) {
        if(doNotEncode){
            this.xcphone = phone;
        }else{
            this.xcphone = this.util.HashValue(phone);
        }
    }

    /**
     * @param xgid           -tracking-id of this kind of event, called Goal Id
     */
    public void trackEvent(String xgid) {
        DxRunnable dr = new DxRunnable();
        dr.utils = this.util;
        dr.goalId = xgid;
        dr.eventType = "trackEvent";
        handler.execute(dr);
    }
    /**
     * Track an event without a goal id
     */
    public void trackEvent() {
        DxRunnable dr = new DxRunnable();
        dr.utils = this.util;
        dr.goalId = null;
        dr.eventType = "trackEvent";
        handler.execute(dr);
    }
    /**
     * @param values the below values actually denote the values for the properties which are the keys
     */
    public void trackEvent(HashMap<String, String> values) {
        // The goal id stays local and applies only to this event. Unlike the other keys, it is not
        // kept on the tracker.
        String xgid=null;
        // The transaction values go into this event's own task; currency and customer values
        // present with non-null values overwrite, and absent ones keep earlier values, for example
        // a customer id set through setCustomerId.
        DxRunnable dr = new DxRunnable();
        if(values.get("xtid")!=null)
           dr.xtid=values.get("xtid");
        if(values.get("xqty")!=null)
            dr.xqty=values.get("xqty");
        if(values.get("xcv")!=null)
            dr.xcv=values.get("xcv");
        if(values.get("xcc")!=null)
            this.xcc=values.get("xcc");
        if(values.get("xcuid")!=null)
            this.xcuid=values.get("xcuid");
        if(values.get("xgid")!=null)
            xgid=values.get("xgid");
        if(values.get("xstage1")!=null)
            dr.stage1=values.get("xstage1");
        if(values.get("xstage2")!=null)
            dr.stage2=values.get("xstage2");
        if(values.get("xstage3")!=null)
            dr.stage3=values.get("xstage3");
        if(values.get("xstage4")!=null)
            dr.stage4=values.get("xstage4");
        if(values.get("xstage5")!=null)
            dr.stage5=values.get("xstage5");
        if(values.get("xstage6")!=null)
            dr.stage6=values.get("xstage6");
        if(values.get("xstage7")!=null)
            dr.stage7 = values.get("xstage7");
        if(values.get("xstage8")!=null)
            dr.stage8=values.get("xstage8");
        if(values.get("xstage9")!=null)
            dr.stage9=values.get("xstage9");
        if(values.get("xstage10")!=null)
            dr.stage10=values.get("xstage10");
        if(values.get("xcart")!=null)
            dr.xcart=values.get("xcart");
        // Mail and phone taken from the map are always hashed; this path has no way to store them
        // unhashed.
        if(values.get("xcmail")!=null)
            this.xcmail=this.util.HashValue(values.get("xcmail"));
        if(values.get("xcphone")!=null)
            this.xcphone=this.util.HashValue(values.get("xcphone"));
        dr.utils = this.util;
        dr.goalId = xgid;
        dr.eventType = "trackEvent";
        handler.execute(dr);
    }

    /**
     * Returns a hashmap of referrer details
     */
    public HashMap<String, String> getReferrerDetails() {
        return this.util.getReferrerDetails();
    }

    /**
     * Returns a hashmap of click details
     */
    public HashMap<String, String> getClickDetails(String xb) {
        return this.util.getClickDetails(xb);
    }

    /**
     * Thread executor task of any API call
     */
    private class DxRunnable implements Runnable {
        /**
         * The event type decides which of the other fields run() uses: clickId only for
         * "trackClick", the click's parameters only for "generateClick", goalId and the
         * transaction values only for "trackEvent".
         */
        DXUtils utils;
        String eventType;
        String clickId;
        String goalId;
        String xtid, xcv, xqty, stage1, stage2, stage3, stage4, stage5, stage6, stage7, stage8,
                stage9, stage10, xcart;
        String content, source, xnw;
        boolean generateXClick, generateSearchEngineClick;

        @Override
        public void run() {

            // Currency and customer values are read from the tracker's fields when the task runs on
            // the handler, not when it was queued, so values changed in between are the ones sent.
            switch (this.eventType) {
                case "AttributeInstall":
                    util.attributeInstall();
                    break;
                case "AttributeInstallBroadcast":
                    util.attributeInstallBroadcast();
                    break;
                case "trackClick":
                    util.setCurrentClickId(this.clickId);
                    break;
                case "generateClick":
                    // The search engine click takes precedence: when both flags are set, only
                    // content and source are sent and xnw is dropped.
                    if (generateSearchEngineClick) {
                        util.trackClick(content, null, source);
                    } else if (generateXClick) {
                        util.trackClick(content, xnw, null);
                    }
                    break;
                case "trackEvent":
                    // goalId and the transaction values travel with the task; currency and customer
                    // values come from the shared fields filled by trackEvent(HashMap) and the
                    // setters, and are kept for later events.
                    util.trackEvent(xtid, xcc, xcv, xqty, xcuid, xcmail, xcphone, this.goalId,
                            stage1, stage2, stage3, stage4, stage5, stage6, stage7, stage8, stage9,
                            stage10, xcart, false);
                    break;
            }
        }
    }
}
