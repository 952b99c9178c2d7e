package com.garmeto.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the com.android.vending.INSTALL_REFERRER broadcast and hands its referrer to
 * DXTrackerUtil, which stores it and attributes the install on every tracker.
 */
public class DXReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the referrer extra passes null on.
        new DXTrackerUtil(context).saveReferrerViaBroadcast(intent.getStringExtra("referrer"));
    }
}
