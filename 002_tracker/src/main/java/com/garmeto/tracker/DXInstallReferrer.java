/*
 * Connects to the Play install referrer service as soon as it is constructed. When the setup
 * callback fires, it collects the response code, referrer string, click time and install-begin
 * time into one map and hands it to DXTrackerUtil.saveReferrerViaClient, which stores it and asks
 * the registered trackers to attribute the install. For every non-OK code the three values are
 * saved as empty strings, and a debug ping goes out only if no client referrer was recorded
 * earlier. The connection is closed once the result is saved.
 */
package com.garmeto.tracker;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.HashMap;
import java.util.Map;

class DXInstallReferrer implements InstallReferrerStateListener {
    private final InstallReferrerClient mReferrerClient;
    /**
     * Holds the keys "code", "referrer", "clickTime" and "installTime", which
     * saveReferrerViaClient reads by name, so renaming a key here breaks what gets stored.
     */
    private final Map<String,String> referrer=new HashMap<>();
    private final DXTrackerUtil utils;

    public DXInstallReferrer(Context dxContext) {
        // utils and mReferrerClient are assigned before startConnection because the setup callback
        // reads both.
        utils=new DXTrackerUtil(dxContext);
        mReferrerClient = InstallReferrerClient.newBuilder(dxContext).build();
        mReferrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // The numeric code is kept as text so it can sit in the same string map as the other
        // values.
        referrer.put("code",String.valueOf(responseCode));
        switch (responseCode) {
            case InstallReferrerResponse.OK:
                // Empty strings stand until the details arrive, so a failed fetch still saves.
                referrer.put("referrer","");
                referrer.put("clickTime", "");
                referrer.put("installTime", "");
                try {
                    ReferrerDetails response = mReferrerClient.getInstallReferrer();
                    referrer.put("referrer",response.getInstallReferrer());
                    // Both timestamps are server-side seconds written as decimal text, for example
                    // 1500 becomes "1500".
                    referrer.put("clickTime", Long.toString(response.getReferrerClickTimestampServerSeconds()));
                    referrer.put("installTime", Long.toString(response.getInstallBeginTimestampServerSeconds()));

                } catch (RemoteException e) {
                    // After a failure the map keeps whatever was put before it, empty strings at
                    // worst, and the save below still runs.
                    utils.PingDebug(utils.GetExceptionMessage(e),"onInstallReferrerSetupFinished");

                }
                catch (Exception e){
                    utils.PingDebug(utils.GetExceptionMessage(e),"onInstallReferrerSetupFinished");
                }
                // Saving happens on the OK path whether or not getInstallReferrer succeeded, so
                // the received flag is always set.
                utils.saveReferrerViaClient(referrer);
                break;
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                if(!utils.isReferrerReceived()){
                    utils.PingDebug(utils.GetExceptionMessage("InstallReferrerResponse.FEATURE_NOT_SUPPORTED"),"onInstallReferrerSetupFinished");
                }
                referrer.put("referrer","");
                referrer.put("clickTime", "");
                referrer.put("installTime", "");

                utils.saveReferrerViaClient(referrer);
                break;
            case InstallReferrerResponse.SERVICE_UNAVAILABLE:

                if(!utils.isReferrerReceived()){
                    utils.PingDebug(utils.GetExceptionMessage("InstallReferrerResponse.SERVICE_UNAVAILABLE"),"onInstallReferrerSetupFinished");
                }
                referrer.put("referrer","");
                referrer.put("clickTime", "");
                referrer.put("installTime", "");
                utils.saveReferrerViaClient(referrer);
                break;
            default:
                if(!utils.isReferrerReceived()) {
                    // Covers any other code; the number is folded into the message so the report
                    // shows which code arrived.
                    utils.PingDebug(utils.GetExceptionMessage("referrer status code " + responseCode), "onInstallReferrerSetupFinished");
                }
                referrer.put("referrer","");
                referrer.put("clickTime", "");
                referrer.put("installTime", "");
                utils.saveReferrerViaClient(referrer);
                break;
        }
        // Every response code ends the connection once its result is saved.
        mReferrerClient.endConnection();
    }

    /**
     * Left empty, so a dropped connection causes no reconnect and saves nothing.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
    }



}
