package com.garmeto.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Writes install referrer data into the shared "DeltaXLibrary" preferences and sends error
 * messages to the error endpoint. Every tracker instance reads the same preference file.
 */
class DXTrackerUtil {
    // /(Shared Preferences for settings)
    SharedPreferences pref;
    // /(Editor for Shared Preferences)
    private final SharedPreferences.Editor editor;
    private final String ERROR_ENDPOINT = "https://rs.adx.io/events?xevent=xerror";

    // // Constructor
    public DXTrackerUtil(Context dxContext) {
        this.pref = dxContext.getSharedPreferences("DeltaXLibrary",
                Context.MODE_PRIVATE);
        this.editor = pref.edit();
    }

    // // /(This is to trigger if referrer is recieved via Client)
    public void saveReferrerViaClient(Map<String, String> referrer) {
        // A key absent from the map stores null, and that later reads back as the getString
        // default.
        editor.putString("DxReferrer", referrer.get("referrer"));
        editor.putString("DxReferrerClickTime", referrer.get("clickTime"));
        editor.putString("DxReferrerInstallTime", referrer.get("installTime"));
        // The flag is set before any tracker runs, so an install attributed during the loop finds
        // the referrer already saved.
        editor.putBoolean("DxReferrerRecievedC", true);
        editor.commit();

        Map<String, DeltaXTracker> deltaXTrackers = DeltaXLibrary.getAllInstances();
        if (deltaXTrackers.size() < 1)
            return;

        // Only trackers whose own "_referrerPinged" flag is still false get an install
        // attribution. This keeps a second referrer delivery from counting the install twice.
        for (DeltaXTracker tracker : deltaXTrackers.values()) {
            Boolean referrerPinged = pref
                    .getBoolean(tracker.getXb() + "_referrerPinged", false);
            if (!referrerPinged)
                tracker.AttributeInstall();
        }
    }

    // / (This is to trigger if referrer is recieved via Broadcast)
    public void saveReferrerViaBroadcast(String referrer) {
        editor.putString("DxReferrerB", referrer);
        editor.putBoolean("DxReferrerRecievedB", true);
        editor.commit();

        Map<String, DeltaXTracker> deltaXTrackers = DeltaXLibrary.getAllInstances();
        if (deltaXTrackers.size() < 1)
            return;

        for (DeltaXTracker tracker : deltaXTrackers.values()) {
            // There is no per-tracker check here, because attributeInstallBroadcast checks its own
            // "_referrerPingedB" flag.
            tracker.AttributeInstallBroadcast();
        }

    }

    // // (This is to ping if there is any error in Client Library)
    public void PingException(String exc) {
        String qs = "message=" + URLEncoder.encode(String.valueOf(exc));

        String finalUrl = String.format("%s&%s", ERROR_ENDPOINT, qs);
        DXHttpRequest postRequest = new DXHttpRequest();

        try {
            // get() blocks the calling thread until the request finishes.
            postRequest.execute(finalUrl).get();
        } catch (InterruptedException e) {
            // A failed report is only logged; reporting it again could fail the same way.
            Log.e("DeltaXSDK", e.getMessage());
        } catch (ExecutionException e) {
            Log.e("DeltaXSDK", e.getMessage());
        } catch (Exception ex) {
            Log.e("DeltaXSDK", ex.getMessage());
        }

    }
}
