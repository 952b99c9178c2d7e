/*
 * Wraps the "DeltaXLibrary" shared preferences and the app's package info for the tracker code.
 * Referrer data from the install referrer client or from a broadcast is stored there, then every
 * tracker from DeltaXLibrary.getAllInstances is asked to attribute the install. On the client path
 * each tracker is asked only once, guarded by a "<xb>_referrerPinged" flag. Errors are reported by
 * building a query string with package, app version, user id and message and sending it through
 * DXHttpRequest to an error or debug endpoint; any failure of that send is swallowed.
 */
package com.garmeto.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

class DXTrackerUtil {
    /**
     * One editor is created per instance and reused, so each apply commits every put made on it so
     * far.
     */
    private final SharedPreferences.Editor editor;
    private SharedPreferences pref;
    private final String ERROR_ENDPOINT = "https://rs.tracking.example/events?xevent=xerror";
    private final String DEBUG_ENDPOINT = "https://rs.tracking.example/events?xevent=xdebug";
    private Context dxContext;
    public DXTrackerUtil(Context dxContext) {
        this.dxContext=dxContext;
        // This is the same preferences file that DeltaXLibrary uses for its tracking switch.
        pref = dxContext.getSharedPreferences("DeltaXLibrary", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void saveReferrerViaClient(Map<String,String> referrer){
        try{
            editor.putString("DxReferrer", referrer.get("referrer"));
            editor.putString("DxReferrerClickTime",referrer.get("clickTime"));
            editor.putString("DxReferrerInstallTime",referrer.get("installTime"));
            // The flag is set even when the stored values are empty, so isReferrerReceived treats
            // a failed fetch as received.
            editor.putBoolean("DxReferrerRecievedC", true);
            editor.apply();
            Map<String, DeltaXTracker> deltaXTrackers=DeltaXLibrary.getAllInstances();

            if(deltaXTrackers.size()>=1){
                for (DeltaXTracker tracker : deltaXTrackers.values()) {
                    // The key is built per tracker, for example xb "abc" gives
                    // "abc_referrerPinged", so each tracker attributes the client referrer at most
                    // once.
                    Boolean referrerPinged= pref.getBoolean(tracker.getXb()+"_referrerPinged", false);
                    if(!referrerPinged){
                        // The flag is written before AttributeInstall is called, so a tracker
                        // whose call throws is not asked again.
                        editor.putBoolean(tracker.getXb()+"_referrerPinged", true);
                        editor.apply();
                        tracker.AttributeInstall();
                    }
                }
            }

        }
        catch (Exception ex){
            PingException(GetExceptionMessage(ex),"saveRefererrerViaClient");
        }

    }

    public boolean isReferrerReceived(){
        // Only the client-path flag is read here; the broadcast flag "DxReferrerRecievedB" does
        // not count.
        return pref.getBoolean("DxReferrerRecievedC", false);
    }

    public void saveReferrerViaBroadcast(String referrer){
        try{
            // Unlike the client path, there is no per-tracker guard, so each broadcast notifies
            // every tracker again.
            editor.putString("DxReferrerB", referrer);
            editor.putBoolean("DxReferrerRecievedB", true);
            editor.apply();
            Map<String, DeltaXTracker> deltaXTrackers=DeltaXLibrary.getAllInstances();

            if(deltaXTrackers.size()>=1){
                for (DeltaXTracker tracker : deltaXTrackers.values()) {
                    tracker.AttributeInstallBroadcast();
                }
            }
        }
        catch (Exception ex){
            PingException(GetExceptionMessage(ex),"saveRefererrerViaBroadcast");
        }
    }


    public String getCurrentApplicationPackageName(){
        return URLEncoder.encode(dxContext.getPackageName());
    }

    public String getCurrentApplicationVersionName(){
        try{
            PackageManager packageManager = dxContext.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(dxContext.getPackageName(), 0);
            // A null versionName is sent as an empty string rather than the text "null".
            return URLEncoder.encode(info.versionName==null? "" : info.versionName);
        }
        catch (PackageManager.NameNotFoundException ex){
            // Both failure paths return "" so the caller still gets a usable query value.
            PingDebug(GetExceptionMessage(ex),"getCurrentApplicationVersionName");
            return "";
        }
        catch (Exception ex){
            PingDebug(GetExceptionMessage(ex),"getCurrentApplicationVersionName(Generic exception)");
            return "";
        }


    }

    public void PingException(String exc,String method){
        try{
            String applicationVersion="";
            String versionName = "1.3.2";
            String applicationPackage=getCurrentApplicationPackageName();
            // The version lookup is skipped when the report itself comes from
            // getCurrentApplicationVersionName, because that method reports its failures here and
            // would otherwise loop back into itself; a null method name also leaves the version
            // empty.
            if(method!=null &&(!method.equals("getCurrentApplicationVersionName") && !method.equals("getCurrentApplicationVersionName(Generic exception)"))) {
                 applicationVersion=getCurrentApplicationVersionName();
            }
            String qs  = "messageType=" + method + "&message=" + URLEncoder.encode(exc) + "&xmv=M" + versionName + "&domain="+applicationPackage+"&xmcv="+applicationVersion +"&userid="+getUserId();
            // The endpoint already carries a query, so the extra fields are joined with "&",
            // giving ...xevent=xerror&messageType=....
            String finalUrl=String.format("%s&%s",ERROR_ENDPOINT,qs);
            // get() waits for the request; its InterruptedException and ExecutionException are
            // swallowed, so a failed report never reaches the caller.
            new DXHttpRequest().execute(finalUrl).get();
        }
        catch (InterruptedException | ExecutionException e){
        }
        catch (Exception ex){
        }

    }



    /**
     * Builds the same query as PingException and differs only in sending it to the debug endpoint.
     */
    public void PingDebug(String exc, String method){
        try{
            String applicationVersion="";
            String versionName = "1.3.2";
            String applicationPackage=getCurrentApplicationPackageName();
            if(method!=null &&(!method.equals("getCurrentApplicationVersionName") && !method.equals("getCurrentApplicationVersionName(Generic exception)"))) {
                applicationVersion=getCurrentApplicationVersionName();
            }
            String qs  = "messageType=" + method + "&message=" + URLEncoder.encode(exc) + "&xmv=M" + versionName + "&domain="+applicationPackage+"&xmcv="+applicationVersion +"&userid="+getUserId();
            String finalUrl=String.format("%s&%s",DEBUG_ENDPOINT,qs);
            new DXHttpRequest().execute(finalUrl).get();
        }
        catch (InterruptedException | ExecutionException e){
        }
        catch (Exception ex){
        }

    }


    public String GetExceptionMessage(String message){
        String finalMessage="";
        try{
            // A null message becomes "NULL exception message"; any other message is returned
            // unchanged.
            if(message==null){
                finalMessage="NULL exception message";
            }
            else {
                finalMessage=finalMessage + message;
            }
        }
        catch (Exception ex){

        }

        return finalMessage;
    }

    public String getUserId(){
        String userGuid = "";
        try{
            // On the first call there is no stored id, so a random UUID is created and saved;
            // later calls return that same id. If reading fails, "" is returned.
            userGuid = pref.getString("dxUserGUID", null);
            if (userGuid == null) {
                userGuid = UUID.randomUUID().toString();
                editor.putString("dxUserGUID", userGuid);
                editor.apply();
            }

        }
        catch (Exception ex){
            PingDebug(GetExceptionMessage(ex),"getUserId");
        }
        return userGuid;
    }

    /**
     * Returns the full stack trace as text rather than just the exception message, so the report
     * shows where the error happened.
     */
    public String GetExceptionMessage(Throwable ex) {
        String finalMessage="";
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            finalMessage = sw.toString();
            if (finalMessage == null) {
                finalMessage = "NULL exception message";
            }
            // Traces are cut to 1500 characters, so a 2000-character trace keeps only its first
            // 1500 in the query string.
            if (finalMessage.length() > 1500) {
                finalMessage = finalMessage.substring(0, 1500);
            }
        } catch(Exception e) {
        }
        return finalMessage;
    }
}
