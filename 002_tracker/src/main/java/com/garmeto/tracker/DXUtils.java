/*
 * Builds and sends attribution pings for one app: clicks, conversion events, user exchanges,
 * install attribution from stored referrer strings, and error or debug reports. Every outbound
 * call goes through MakeRequest, which records the URL in SharedPreferences and then waits on the
 * calling thread for the request's result. State is shared through one preferences file: a
 * per-install user GUID, a per-xb current click id and comma-separated click path, an
 * exchanged-user list, and referrer flags and strings. The constructor must run first, because it
 * sets the device type and the xb value that every query string and per-xb preference key depends
 * on. Device and app details are read again each time a query string is built, and a getter that
 * fails reports through PingDebug and yields an empty string.
 */
package com.garmeto.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

class DXUtils {
    /**
     * One editor is held for the object's lifetime; each group of writes ends with apply(), which
     * updates the in-memory values at once and writes to disk in the background.
     */
    private final SharedPreferences pref;
    private final SharedPreferences.Editor editor;
    /**
     * The conversion endpoint takes its query after '?', while the event endpoints below already
     * carry an xevent parameter, so callers join their query to them with '&'.
     */
    private  final String TRACKING_ENDPOINT = "https://d.adx.io/conversions";
    private final String XCHANGE_ENDPOINT = "https://rs.adx.io/events?xevent=xchange";
    private final String ERROR_ENDPOINT = "https://rs.adx.io/events?xevent=xerror";
    private final String DEBUG_ENDPOINT = "https://rs.adx.io/events?xevent=xdebug";
    private final String XCLICK_ENDPOINT = "https://rs.adx.io/events?xevent=xclick";
    /**
     * The xgid value that triggers install handling in generateTrackingQs; when an install is not
     * reported via the referrer client, it is renamed with a Broadcast suffix before sending.
     */
    private final String INSTALL_GOAL = "AppInstall";
    private final Context dxContext;
    /**
     * Prefixes the click id and click path preference keys and is sent as xb on every request; it
     * stays null until the constructor's last step.
     */
    private String _xb;
    /**
     * Either Tablet or Mobile, and passed as the second argument of every request in MakeRequest.
     */
    private String deviceType;


    public DXUtils(Context context,String xb){
        dxContext = context;
        pref = dxContext.getSharedPreferences("DeltaXLibrary", Context.MODE_PRIVATE);
        this.editor = pref.edit();
        try{

            deviceType = "";
            // isLarge is a boolean resource, so resource qualifiers can give it a different value
            // on different devices; true selects Tablet.
            boolean isLarge = context.getResources().getBoolean(R.bool.isLarge);
            if (isLarge)
            {
                deviceType = "Tablet";
            }
            else
            {
                deviceType = "Mobile";
            }
            // Called only for its side effect: on first run it creates and stores the user GUID,
            // so later pings carry the same id.
            this.getUserId();
            // Each referrer flag is seeded false only when the key is absent, so a stored true
            // survives new instances.
            if(!pref.contains(xb + "_referrerPinged")){
                this.editor.putBoolean(xb + "_referrerPinged",false);
                this.editor.apply();
            }
            if(!pref.contains(xb + "_referrerPingedB")){
                this.editor.putBoolean(xb + "_referrerPingedB",false);
                this.editor.apply();
            }
            // Set last, so if an earlier step throws, _xb is still null and the catch below skips
            // PingDebug, which encodes _xb into its query.
            this.setXb(xb);
        }catch(Exception ex){
            if(_xb != null){
                PingDebug(GetExceptionMessage(ex),"DxUtils Constructor");
            }
        }
    }

    private void setXb(String xb){
        _xb = xb;
    }

    /**
     * Stores clickId as the current click for _xb and appends it to the click path, then pings the
     * click endpoint unless the click was generated or tracking is disabled. Null or empty ids are
     * ignored entirely, which also covers an empty result coming back from trackClick.
     */
    public void setCurrentClickId(String clickId,boolean isGeneratedClick){
       if(clickId != null && !clickId.equals("")){
           try{
               editor.putString(_xb + "-clickid",clickId);
               String currentClickPath = pref.getString(_xb + "-cp", "");
               // The new id is always appended, even when it already appears, so the stored path
               // can hold duplicates unless the trim below rebuilds it.
               String clickPath = currentClickPath + (currentClickPath.length() > 0? "," : "") + clickId;
               // The deduplicated list is used only to count hops and to rebuild the path when the
               // limit is exceeded.
               List<String> clicks = new ArrayList<String>(Arrays.asList(currentClickPath.split(",")));
               if (!clicks.contains(clickId))
               {
                   clicks.add(clickId);
               }
               int clicksCount = clicks.size();
               int MAX_HOPS = 20;
               // Example: a stored path of 20 distinct ids plus a new id gives 21 entries, so one
               // is removed from the front and the path is rebuilt from the newest 20; at 20 or
               // fewer, the appended string is kept as it is.
               if (clicksCount > MAX_HOPS)
               {
                   int additionalClicks = clicksCount - MAX_HOPS;
                   for (int i = 0; i < additionalClicks; i++)
                   {
                       clicks.remove(0);
                   }
                   StringBuilder sb = new StringBuilder();
                   for (String n : clicks) {
                       if (sb.length() > 0) sb.append(',');
                       sb.append(n);
                   }
                   clickPath = sb.toString();
               }
               editor.putString(_xb + "-cp", clickPath);
               editor.apply();
               // Generated clicks, meaning ids returned by trackClick, are stored but not pinged
               // again; nor is any click while the "TrackingDisabled" preference is true.
               if(!isGeneratedClick && !pref.getBoolean("TrackingDisabled", false)){
                   String versionName = "1.3.2";
                   String qs = this.generateClickQs();
                   // The click endpoint already has a query, so xb, xmv and the device query
                   // (which itself starts with '&') are appended after '&'.
                   String clickUrl = String.format("%s&xb=%s&xmv=M%s%s", XCLICK_ENDPOINT, URLEncoder.encode(_xb),URLEncoder.encode(versionName),qs);
                   MakeRequest(clickUrl);
               }
           }
           catch (Exception ex){
               PingDebug(GetExceptionMessage(ex), "setCurrentClickId");
           }
       }
    }
    /**
     * Constant value sent as xos in both query builders.
     */
    public String getOsType() {

        return "android";
    }

    /**
     * Returns the URL-encoded OS release, or an empty string if encoding fails, so query builders
     * leave xosv out.
     */
    public String getOsVersion() {
        String oSVersion = "";
        try
        {
            oSVersion = URLEncoder.encode(android.os.Build.VERSION.RELEASE);
        }
        catch (Exception ex)
        {
            PingDebug(GetExceptionMessage(ex), "getOsVersion");
        }
        return oSVersion;
    }

    /**
     * Returns the URL-encoded model name, or an empty string on failure so xdm is left out.
     */
    public String getDeviceModel() {
        String deviceModel = "";
        try {
            deviceModel = URLEncoder.encode(android.os.Build.MODEL);
        } catch (Exception ex) {
            PingDebug(GetExceptionMessage(ex), "getDeviceModel");
        }
        return deviceModel;
    }

    /**
     * Returns the URL-encoded manufacturer, or an empty string on failure so xdv is left out.
     */
    public String getDeviceVendor() {
        String deviceVendor = "";
        try
        {
            deviceVendor = URLEncoder.encode(android.os.Build.MANUFACTURER);
        }
        catch (Exception ex)
        {
            PingDebug(GetExceptionMessage(ex), "getDeviceVendor");
        }
        return deviceVendor;
    }

    /**
     * Returns the URL-encoded network operator name, or an empty string when the telephony service
     * is missing, the name is empty or the lookup throws.
     */
    @SuppressLint("MissingPermission")
    public String getCarrier() {
        try
        {
            TelephonyManager telephonyManager = ((TelephonyManager)dxContext.getSystemService(Context.TELEPHONY_SERVICE));
            if(telephonyManager == null){
                return "";
            }
            String carrierName = telephonyManager.getNetworkOperatorName();
            if(carrierName.equals("")){
                return "";
            }else{
                return URLEncoder.encode(carrierName);
            }
        }
        catch (Exception ex)
        {
            PingDebug(GetExceptionMessage(ex), "getCarrier");
            return "";
        }
    }

    /**
     * Returns the URL-encoded advertising id, or an empty string when the user limits ad tracking
     * or any step fails, including the advertising client class being absent.
     */
    public String getAndroidIdfa(Context context)
    {
        try
        {
            // Resolved by reflection, so if the class is not on the classpath, Class.forName
            // throws and the catch returns an empty string.
            Object advertisingInfoObject = invokeStaticMethod(
                    "com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo",
                    new Class[]{Context.class}, context);

            boolean isLimitAdTrackingEnabled = (Boolean)invokeInstanceMethod(advertisingInfoObject,
                    "isLimitAdTrackingEnabled", null);

            String androidId = URLEncoder.encode((String)invokeInstanceMethod(advertisingInfoObject,
                    "getId", null));
            // The id is read first but discarded when ad tracking is limited, so xdid is then left
            // out of the queries.
            if (isLimitAdTrackingEnabled)
            {
                androidId = "";
            }

            return androidId;
        }
        catch (Exception e)
        {
            PingDebug(GetExceptionMessage(e), "getAndroidIdfa");
            return "";
        }
    }

    /**
     * Loads the class by name and invokes a public static method on it; cArgs selects the
     * overload.
     */
    private static Object invokeStaticMethod(String className, String methodName, Class[] cArgs, Object... args)
            throws Exception
    {
        Class classObject = Class.forName(className);
        return DXUtils.invokeMethod(classObject, methodName, null, cArgs, args);
    }

    /**
     * Invokes a public method on the instance's runtime class; a null cArgs looks up a method with
     * no parameters.
     */
    private static Object invokeInstanceMethod(Object instance, String methodName, Class[] cArgs,
                                               Object... args) throws Exception
    {
        Class classObject = instance.getClass();
        return DXUtils.invokeMethod(classObject, methodName, instance, cArgs, args);
    }

    /**
     * getMethod finds public methods only, including inherited ones; a null instance is used for
     * static calls.
     */
    private static Object invokeMethod(Class<?> classObject, String methodName, Object instance,
                                       Class[] cArgs, Object... args) throws Exception
    {
        Method methodObject = classObject.getMethod(methodName, cArgs);
        return methodObject.invoke(instance, args);
    }

    /**
     * Sends one conversion event built from the given fields plus device, click and user data,
     * unless the TrackingDisabled preference is true.
     */
    public void trackEvent(String xtid, String xcc, String xcv, String xqty,
                                  String xcuid, String xcmail, String xcphone, String xgid, String stage1,
                                  String stage2, String stage3, String stage4, String stage5, String stage6,
                                  String stage7, String stage8, String stage9, String stage10, String xcart, Boolean isViaReferrerClient) {
        try{
            String qs = this.generateTrackingQs(xtid, xcc, xcv, xqty, xcuid, xcmail, xcphone, xgid, stage1, stage2, stage3,
                    stage4, stage5, stage6, stage7, stage8, stage9, stage10, xcart, isViaReferrerClient);
            String finalUrl = String.format("%s?%s",TRACKING_ENDPOINT,qs);
            boolean isTrackingDisabled = pref.getBoolean("TrackingDisabled", false);
            if (!isTrackingDisabled)
            {
                MakeRequest(finalUrl);
            }
        }catch(Exception ex){
            // Failures here go to the error endpoint through PingException, while getter failures
            // go to the debug endpoint through PingDebug.
            PingException(GetExceptionMessage(ex), "trackEvent");
        }

    }

    public String getCurrentApplicationVersionName() {
         try
        {
            PackageManager packageManager = dxContext.getPackageManager();
        
            // Get package info for the current app
            PackageInfo info = packageManager.getPackageInfo(dxContext.getPackageName(), 0);
            // A null versionName is sent as empty, which makes the query builders leave out xmcv.
            return URLEncoder.encode(info.versionName == null ? "" : info.versionName);
        }

        catch (PackageManager.NameNotFoundException ex)
        {
            // The method names passed here are the ones PingDebug checks for, so reporting this
            // failure does not call this method again.
            PingDebug(GetExceptionMessage(ex), "getCurrentApplicationVersionName");
            return "";
        }
        catch (Exception ex)
        {
            PingDebug(GetExceptionMessage(ex), "getCurrentApplicationVersionName(Generic exception)");
            return "";
        }

        }

    /**
     * Unlike the other getters, this one has no catch, so an exception reaches the caller.
     */
    public String getCurrentApplicationPackageName() {

        return URLEncoder.encode(dxContext.getPackageName());
    }

    /**
     * Asks the click endpoint for a click id for the given content and network or source, then
     * stores the returned id as the current click without pinging it again.
     */
    public void trackClick(String content, String xnw, String source) {
        try{
            String xnwQs = xnw == null ? "" : ("&xnw=" + URLEncoder.encode(xnw));
            String sourceQs = source == null ? "" : ("&xtm_source=" + URLEncoder.encode(source));

            String versionName = "1.3.2";
            String qs = this.generateClickQs();

            // Example: xnw "n" and a null source give the query xb, xd, "&xnw=n", xtm_content,
            // xnr, xmv, then the device query; a null argument drops its whole parameter.
            String clickUrl = String.format("https://d.adx.io/dclicks?xb=%s&xd=30%s&xtm_content=%s&xnr=1%s&xmv=M%s%s", URLEncoder.encode(_xb), xnwQs,URLEncoder.encode(content),sourceQs,
                    URLEncoder.encode(versionName),qs);
            boolean isTrackingDisabled = pref.getBoolean("TrackingDisabled", false);
            if (!isTrackingDisabled)
            {
                // The request's result is treated as the new click id; an empty result leaves the
                // stored click unchanged, because setCurrentClickId ignores empty ids.
                String clickId = MakeRequest(clickUrl);
                setCurrentClickId(clickId, true);
            }

        }catch(Exception ex){
            PingException(GetExceptionMessage(ex), "trackClick");
        }
        }

    /**
     * Checks for an exact match among the comma-separated ids; for example, stored "a,b" matches
     * "b" but not "a,b".
     */
    public Boolean checkCurrentUserExchanged(String userId){
        String exchangedUsers = pref.getString("ExchangedUsers", "");
        List<String> exchangedUsersList = new ArrayList<String>(Arrays.asList(exchangedUsers.split(",")));
        return exchangedUsersList.contains(userId);
    }
    /**
     * Reports userId to the exchange endpoint once; the id is added to ExchangedUsers even when
     * tracking is disabled or the request fails, so it is never sent again.
     */
    public void xChangeUser(String userId) {
        try{
            String exchangedUsers = pref.getString("ExchangedUsers", "");
            Boolean currentUserExchanged = checkCurrentUserExchanged(userId);

            if (!currentUserExchanged)
            {
                String qs = this.generateTrackingQs(null, null, null, null, userId, null, null, null, null, null, null, null, null, null, null,
                        null, null, null, null, false);
                // The query always starts with xb, and the exchange endpoint already has a query,
                // so the two are joined with '&'.
                String finalUrl = String.format("%s&%s", XCHANGE_ENDPOINT, qs);
                try
                {
                    boolean isTrackingDisabled =  pref.getBoolean("TrackingDisabled", false);
                    if (!isTrackingDisabled)
                    {
                        MakeRequest(finalUrl);
                    }
                }
                catch (Exception ex)
                {
                    PingDebug(GetExceptionMessage(ex), "xChangeUser");
                }
                // The first id is stored without a leading comma; later ids are appended as ",id".
                if(exchangedUsers!= null && exchangedUsers.equals("")){
                    exchangedUsers = userId;
                }else{
                    exchangedUsers += "," + userId;
                }
            }

            // Written even when nothing changed, which rewrites the same value.
            editor.putString("ExchangedUsers",exchangedUsers);
            editor.apply();
    } catch(Exception ex){
            PingDebug(GetExceptionMessage(ex), "xChangeUser Wrapper");
        }
    }
    /**
     * Returns the stored GUID, creating and storing a random UUID on first use; returns an empty
     * string only if reading or writing preferences throws.
     */
    public String getUserId() {
        String userGuid = "";
        try
        {
            userGuid = pref.getString("dxUserGUID",null);
            if(userGuid == null){
                userGuid = UUID.randomUUID().toString();
                editor.putString("dxUserGUID",userGuid);
                editor.apply();
            }
        }
            
        catch (Exception ex)
        {
            PingDebug(GetExceptionMessage(ex), "getUserId");
        }
        return userGuid;

    }

    /**
     * Builds the device and app part of a click URL. Each part is added only when not empty and
     * begins with '&', so callers can append the result directly after an existing query.
     */
    public String generateClickQs()
    {
        String qs = "";
        String osType = this.getOsType();
        String osVersion = this.getOsVersion();
        String deviceModel =  this.getDeviceModel();
        String deviceVendor = this.getDeviceVendor();
        String carrier = this.getCarrier();
        String xaid = this.getAndroidIdfa(dxContext);
        String userid = this.getUserId();
        String applicationPackage = this.getCurrentApplicationPackageName();
        String applicationVersion = this.getCurrentApplicationVersionName();
        // The whole path is encoded, so its commas are sent as %2C.
        String clickPath = URLEncoder.encode(pref.getString(_xb + "-cp", ""));
        if (clickPath != null && !clickPath.equals(""))
        {
            qs += "&clickpath=" + clickPath;
        }
        if (!osType.equals(""))
        {
            qs += "&xos=" + osType;
        }
        if (!osVersion.equals(""))
        {
            qs += "&xosv=" + osVersion;
        }
        if (!deviceVendor.equals(""))
        {
            qs += "&xdv=" + deviceVendor;
        }
        if (!deviceModel.equals(""))
        {
            qs += "&xdm=" + deviceModel;
        }
        if (!carrier.equals(""))
        {
            qs += "&xdc=" + carrier;
        }
        if (!applicationPackage.equals(""))
        {
            qs += "&domain=" + applicationPackage;
        }

        if (!applicationVersion.equals(""))
        {
            qs += "&xmcv=" + applicationVersion;
        }

        if (!xaid.equals(""))
        {
            qs += "&xdid=" + xaid;
        }
        if (!userid.equals(""))
        {
            qs += "&userid=" + URLEncoder.encode(userid);
        }

        return qs;
    }
    /**
     * Builds the conversion query: xb first, then the optional xgid, click id and path, event
     * fields, device and app data, stages, cart, user id and xmv, and for referrer-client installs
     * the click and install times and the stored referrer. Fields that are null or empty are left
     * out.
     */
    public String generateTrackingQs(String xtid, String xcc, String xcv, String xqty, String xcuid, String xcmail, String xcphone, String xgid, String stage1, String stage2, String stage3, String stage4, String stage5, String stage6, String stage7, String stage8, String stage9, String stage10, String xcart, Boolean isViaReferrerClient)
    {


        String qs = "";
        String currentClickId = URLEncoder.encode(pref.getString(_xb + "-clickid", ""));
        String clickPath = URLEncoder.encode(pref.getString(_xb + "-cp", ""));
        // Example: xgid "AppInstall" with isViaReferrerClient false is sent as
        // "AppInstallBroadcast"; with true it stays "AppInstall".
        if (!isViaReferrerClient && xgid != null && xgid.equals(INSTALL_GOAL))
        {
            xgid = xgid + "Broadcast";
        }
        // Starts the query without a leading '&'; trackEvent adds '?' and xChangeUser adds '&' in
        // front of it.
        qs = String.format("xb=%s",URLEncoder.encode(_xb));
        if (xgid != null)
        {
            qs += "&xgid=" + URLEncoder.encode(xgid);
        }

        String osType = this.getOsType();
        String osVersion = this.getOsVersion();
        String deviceModel =  this.getDeviceModel();
        String deviceVendor = this.getDeviceVendor();
        String carrier = this.getCarrier();
        String xaid = this.getAndroidIdfa(dxContext);
        String userid = this.getUserId();
        String applicationPackage = this.getCurrentApplicationPackageName();
        String applicationVersion = this.getCurrentApplicationVersionName();

        if (currentClickId != null && !currentClickId.equals(""))
        {
            qs += "&clickid=" + currentClickId;
        }
        if (clickPath != null && !clickPath.equals(""))
        {
            qs += "&clickpath=" + clickPath;
        }
        if (xtid != null && !xtid.equals(""))
        {
            qs += "&xtid=" + URLEncoder.encode(xtid);
        }
        if (xcc != null && !xcc.equals(""))
        {
            qs += "&xcc=" + URLEncoder.encode(xcc);
        }
        if (xcv != null && !xcv.equals(""))
        {
            qs += "&xcv=" + URLEncoder.encode(xcv);
        }
        if (xqty != null && !xqty.equals(""))
        {
            qs += "&xqty=" + URLEncoder.encode(xqty);
        }
        if (xcuid != null && !xcuid.equals(""))
        {
            qs += "&xcuid=" + URLEncoder.encode(xcuid);
        }
        if (xcmail != null && !xcmail.equals(""))
        {
            qs += "&xcmail=" + URLEncoder.encode(xcmail);
        }
        if (xcphone != null && !xcphone.equals(""))
        {
            qs += "&xcphone=" + URLEncoder.encode(xcphone);
        }
        // getOsType never returns null, so xos is always present.
        if (osType != null)
        {
            qs += "&xos=" + osType;
        }
        if (osVersion != null && !osVersion.equals(""))
        {
            qs += "&xosv=" + osVersion;
        }
        if (deviceVendor != null && !deviceVendor.equals(""))
        {
            qs += "&xdv=" + deviceVendor;
        }
        if (deviceModel != null && !deviceModel.equals(""))
        {
            qs += "&xdm=" + deviceModel;
        }
        if (carrier != null && !carrier.equals(""))
        {
            qs += "&xdc=" + carrier;
        }
        if (xaid != null && !xaid.equals(""))
        {
            qs += "&xdid=" + xaid;
        }
        if (applicationPackage != null && !applicationPackage.equals(""))
        {
            qs += "&domain=" + applicationPackage;
        }

        if (applicationVersion != null && !applicationVersion.equals(""))
        {
            qs += "&xmcv=" + applicationVersion;
        }
        if (stage1 != null && !stage1.equals(""))
        {
            qs += "&xstage1=" + URLEncoder.encode(stage1);
        }
        if (stage2 != null && !stage2.equals(""))
        {
            qs += "&xstage2=" + URLEncoder.encode(stage2);
        }
        if (stage3 != null && !stage3.equals(""))
        {
            qs += "&xstage3=" + URLEncoder.encode(stage3);
        }
        if (stage4 != null && !stage4.equals(""))
        {
            qs += "&xstage4=" + URLEncoder.encode(stage4);
        }
        if (stage5 != null && !stage5.equals(""))
        {
            qs += "&xstage5=" + URLEncoder.encode(stage5);
        }
        if (stage6 != null && !stage6.equals(""))
        {
            qs += "&xstage6=" + URLEncoder.encode(stage6);
        }
        if (stage7 != null && !stage7.equals(""))
        {
            qs += "&xstage7=" + URLEncoder.encode(stage7);
        }
        if (stage8 != null && !stage8.equals(""))
        {
            qs += "&xstage8=" + URLEncoder.encode(stage8);
        }
        if (stage9 != null && !stage9.equals(""))
        {
            qs += "&xstage9=" + URLEncoder.encode(stage9);
        }
        if (stage10 != null && !stage10.equals(""))
        {
            qs += "&xstage10=" + URLEncoder.encode(stage10);
        }

        if (xcart != null && !xcart.equals(""))
        {
            qs += "&xcart=" + URLEncoder.encode(xcart);
        }

        if (userid != null && !userid.equals(""))
        {
            qs += "&userid=" + URLEncoder.encode(userid);
        }
        String versionName = "1.3.2";
        if (versionName != null)
        {

            qs += "&xmv=M" + URLEncoder.encode(versionName);
        }
        try{
            // Because of the renaming above, this block runs only when xgid is still AppInstall,
            // that is, on the referrer-client path.
            if (xgid!= null && xgid.equals(INSTALL_GOAL))
            {
                // When no time is stored, the current time in milliseconds is sent instead.
                String clickTime = pref.getString("DxReferrerClickTime", Long.toString(System.currentTimeMillis()));
                String installTime = pref.getString("DxReferrerInstallTime", Long.toString(System.currentTimeMillis()));
                if(isViaReferrerClient){
                    qs += "&xicts=" + URLEncoder.encode(clickTime);
                    qs += "&xits=" + URLEncoder.encode(installTime);
                }
                qs += "&xmref=" + URLEncoder.encode(pref.getString("DxReferrer", ""));
            }

        }catch(Exception ex){
            PingDebug(GetExceptionMessage(ex), "generateTrackingQs");
        }
        return qs;
        }

    /**
     * Attributes an install from the stored DxReferrer string: a dxid becomes the current click,
     * and content paired with xnw or with xtm_source each trigger a click, so both pairs can fire.
     * It then sends AppInstall as via the referrer client. No flag is checked here, so each call
     * repeats all of these pings.
     */
    public void attributeInstall(){
        try {
            String referrer = pref.getString("DxReferrer", "");
            // Each lookup parses the referrer string again; missing keys come back as null.
            String content = getQueryValues(referrer).get("xtm_content");
            String xnw = getQueryValues(referrer).get("xnw");
            String source = getQueryValues(referrer).get("xtm_source");
            String dxid = getQueryValues(referrer).get("dxid");
            if(dxid!= null && !dxid.equals("")){
                setCurrentClickId(dxid,false);
            }
            if(xnw != null && !xnw.equals("") && content != null && !content.equals("")){
                trackClick(content,xnw,null);
            }
            if(source != null && !source.equals("") && content != null && !content.equals("")){
                trackClick(content,null,source);
            }
            trackEvent(null, null, null, null,
                    null, null, null, INSTALL_GOAL, null, null, null,
                    null, null, null, null, null, null, null, null, true);

        }catch(Exception ex){
            PingException(GetExceptionMessage(ex),"attributeInstall");
        }
    }
    /**
     * Same flow as attributeInstall, but it reads DxReferrerB, sends the install as a broadcast,
     * and runs at most once per xb through the _referrerPingedB flag.
     */
    public void attributeInstallBroadcast(){
        try {
            Boolean installAttributed = pref.getBoolean(_xb + "_referrerPingedB", false);
            if(!installAttributed){
                String referrer = pref.getString("DxReferrerB", "");
                String content = getQueryValues(referrer).get("xtm_content");
                String xnw = getQueryValues(referrer).get("xnw");
                String source = getQueryValues(referrer).get("xtm_source");
                String dxid = getQueryValues(referrer).get("dxid");
                if(dxid!= null && !dxid.equals("")){
                    setCurrentClickId(dxid,false);
                }
                if(xnw != null && !xnw.equals("") && content != null && !content.equals("")){

                    trackClick(content,xnw,null);
                }
                if(source != null && !source.equals("") && content != null && !content.equals("")){
                    trackClick(content,null,source);
                }
                trackEvent(null, null, null, null,
                        null, null, null, INSTALL_GOAL, null, null, null,
                        null, null, null, null, null, null, null, null, false);
                // The flag is set only after the pings, so a failure in parsing or in setting the
                // click id reaches the catch first and leaves the attempt to repeat on the next
                // call.
                this.editor.putBoolean(_xb + "_referrerPingedB",true);
                this.editor.apply();
            }
        }catch(Exception ex){
            PingException(GetExceptionMessage(ex),"attributeInstallBroadCast");
        }
    }

    /**
     * Sends an error report to the error endpoint and swallows any failure of its own, so callers
     * can report from inside their own catch blocks.
     */
    public void PingException(String exc, String method)
    {
        try
        {
            String versionName = "1.3.2";
            String applicationPackage = getCurrentApplicationPackageName();
            String applicationVersion = "";
            // Skips the version lookup when the failing method is that lookup, so a failure there
            // does not report itself over and over.
            if (method != null && !method.equals("getCurrentApplicationVersionName") && !method.equals("getCurrentApplicationVersionName(Generic exception)"))
            {
                applicationVersion = getCurrentApplicationVersionName();
            }

            // messageType and userid are added without encoding, while the message text and xb are
            // encoded.
            String qs = "messageType=" + method + "&message=" + URLEncoder.encode(exc) + "&xmv=M" + versionName + "&xb=" + URLEncoder.encode(_xb) + "&domain=" + applicationPackage + "&xmcv=" + applicationVersion + "&userid=" + getUserId();
            String finalUrl = String.format("%s&%s", ERROR_ENDPOINT, qs);
            MakeRequest(finalUrl);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Same as PingException except that it targets the debug endpoint; it also swallows its own
     * failures.
     */
    public void PingDebug(String exc, String method)
    {
        try
        {
            String versionName = "1.3.2";

            String applicationPackage = getCurrentApplicationPackageName();
            String applicationVersion = "";
            if (method != null && !method.equals("getCurrentApplicationVersionName") && !method.equals("getCurrentApplicationVersionName(Generic exception)"))
            {
                applicationVersion = getCurrentApplicationVersionName();
            }

            String qs = "messageType=" + method + "&message=" + URLEncoder.encode(exc) + "&xmv=M" + versionName + "&xb=" + URLEncoder.encode(_xb) + "&domain=" + applicationPackage + "&xmcv=" + applicationVersion + "&userid=" + getUserId();
            String finalUrl = String.format("%s&%s", DEBUG_ENDPOINT, qs);
            MakeRequest(finalUrl);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Returns the stored referrer and its click and install times; any key that was never stored
     * comes back as an empty string.
     */
    public HashMap<String, String> getReferrerDetails(){
        String referrer = pref.getString("DxReferrer", "");
        String clickTime = pref.getString("DxReferrerClickTime", "");
        String installTime = pref.getString("DxReferrerInstallTime", "");
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("referrer",referrer);
        map.put("clickTime",clickTime);
        map.put("installTime",installTime);
        return map;
    }

    /**
     * Reads the click id and path for the given xb, not for _xb.
     */
    public HashMap<String,String> getClickDetails(String xb){
        String currentClick = pref.getString(xb + "-clickid", "");
        String clickPath = pref.getString(xb + "-cp", "");
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("clickid",currentClick);
        map.put("clickpath",clickPath);
        return map;
    }

    /**
     * Parses a query-like string into a dictionary; on any exception, such as a null input, it
     * reports through PingDebug and returns what it collected so far.
     */
    public Dictionary<String, String> getQueryValues(String qs)
    {
        // Breaks the url into key value pairs into a dictionary
        Dictionary<String, String> qValues = new Hashtable<String, String>();
        try {
            String originalQs = qs;
            String decodedQs = URLDecoder.decode(originalQs);
            // Decodes until the string stops changing, which removes nested encoding: "a%253Db"
            // becomes "a%3Db", then "a=b", which decodes to itself, so the loop stops.
            while (originalQs != null && !originalQs.equals(decodedQs))
            {
                originalQs = decodedQs;
                decodedQs = URLDecoder.decode(originalQs);
            }
            // Splitting after decoding means an encoded '&' inside a value also acts as a
            // separator.
            String[] qArray = decodedQs.split("&");
            for (String query : qArray) {
                // Entries without a value are dropped, and for "k=v=w" only "v" is kept; a
                // repeated key keeps its last value.
                String[] querySplit = query.split("=");
                if (querySplit.length > 1) {
                    qValues.put(querySplit[0], querySplit[1]);
                }
            }
            return qValues;
        } catch (Exception ex) {
            PingDebug(GetExceptionMessage(ex), "getQueryValues");
            return qValues;
        }
    }

    /**
     * Returns the SHA-256 of the value's UTF-8 bytes as 64 lowercase hex characters, or an empty
     * string when the digest is unavailable or the value cannot be hashed.
     */
    public String HashValue(String value){
        MessageDigest digest=null;
        StringBuffer hexString = new StringBuffer();
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            PingException(GetExceptionMessage(e),"HashValue Digest");
        }

        try {
            byte[] hash = (digest !=null)? digest.digest(value.getBytes("UTF-8")) : new byte[0];
            for (int i = 0; i < hash.length; i++) {
                // Adding 0x100 forces three hex digits, and dropping the first one keeps a leading
                // zero: byte 0x0a becomes "10a" and then "0a".
                String hexValue = Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1);
                hexString.append( hexValue );
            }
        } catch (Exception e) {
            PingException(GetExceptionMessage(e),"HashValue Append");
        }

        return hexString.toString();
    }

    /**
     * Returns the full stack trace as text, cut to at most 1500 characters; any failure while
     * formatting gives an empty string.
     */
    public String GetExceptionMessage(Throwable ex)
    {
        String finalMessage = "";
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            finalMessage = sw.toString();
            if (finalMessage == null)
            {
                finalMessage = "NULL exception message";
            }

            if (finalMessage.length() > 1500)
            {
                finalMessage = finalMessage.substring(0, 1500);
            }
        }
        catch (Exception e)
        {

        }

        return finalMessage;
    }

    /**
     * Sends the URL and blocks until the request's result is ready, returning it; an interrupt or
     * execution failure returns an empty string, and other exceptions reach the caller.
     */
    public String MakeRequest(String url){
        try {
            DXHttpRequest postRequest = new DXHttpRequest();
            // The URL is recorded before sending, so LatestUrlPinged holds it even when the
            // request fails.
            this.editor.putString("LatestUrlPinged",url);
            this.editor.apply();
           return postRequest.execute(url,deviceType).get();

        }catch(InterruptedException e){
            return "";
        }catch (ExecutionException e){
            return "";
        }
    }
    /**
     * Rewrites a short link's "/go/" path to "/j/", appends the click query and returns the
     * request's result, or an empty string on failure.
     */
    public String getShortCodeDetails(String shortURL)
    {
        try
        {
            String shortUriInfo = shortURL.replace("/go/", "/j/");
            String qs = this.generateClickQs();
            Uri sUri = Uri.parse(shortURL);
            String existingQs = sUri.getQuery();
            // The separator is chosen from the original link's query: "?" when it has none,
            // otherwise "&".
            if (existingQs == null || existingQs.equals(""))
            {
                shortUriInfo += "?"+ qs;
            }
            else
            {
                shortUriInfo += "&"+ qs;
            }
            return MakeRequest(shortUriInfo);
        }
        catch (Exception ex)
        {
            PingException(GetExceptionMessage(ex), "GetShortCodeDetails");
            return "";
        }
    }

}
