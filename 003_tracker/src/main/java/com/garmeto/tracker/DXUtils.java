/*
 * Collects device, app and click-attribution data and sends it as query-string GET pings to
 * tracking endpoints for one account key, held in _xb. The constructor opens the "DeltaXLibrary"
 * preferences, makes sure a user GUID exists and seeds the two referrer-pinged flags. Those
 * preferences hold the state shared across calls: the current click id and comma-separated click
 * path per key, the referrer strings and times, and a global TrackingDisabled switch. trackClick
 * sends a click ping and stores the returned click id; trackEvent, xChangeUser and the
 * install-attribution methods build a query string from that stored click state plus device fields
 * and send it. Each ping goes through DXHttpRequest and waits for its result, and failures of the
 * other pings are logged and reported through PingException.
 */
package com.garmeto.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

class DXUtils {

    /**
     * One private preferences file serves every instance whatever its xb. Keys prefixed with xb
     * keep per-key state apart, while dxUserGUID, TrackingDisabled and the DxReferrer keys are
     * shared by all keys.
     */
    private final SharedPreferences pref;
    /**
     * A single editor is reused by every method. apply() makes the new values visible to pref at
     * once and writes them to disk in the background, so a read right after a put sees the new
     * value.
     */
    private final SharedPreferences.Editor editor;
    private final String TRACKING_ENDPOINT = "https://d.tracker.example/conversions";
    private final String XCHANGE_ENDPOINT = "https://d.tracker.example/events?xevent=xchange";
    private final String ERROR_ENDPOINT = "https://rs.tracker.example/events?xevent=xerror";
    private final String INSTALL_GOAL = "AppInstall";
    private final Context dxContext;
    /**
     * Account key, sent as the xb parameter and used as the prefix of the "-clickid", "-cp",
     * "_referrerPinged" and "_referrerPingedB" preference keys.
     */
    private String _xb;

    public DXUtils(Context context, String xb) {
        dxContext = context;
        pref = dxContext.getSharedPreferences("DeltaXLibrary",
                Context.MODE_PRIVATE);
        // Editor for Shared preferences
        editor = pref.edit();
        // Called for its side effect: on first run it creates and stores the GUID, so every later
        // ping carries the same userid.
        getUserId();

        // The contains check keeps a flag that is already true from being reset to false each time
        // an instance is built.
        if (!pref.contains(xb + "_referrerPinged")) {
            editor.putBoolean(xb + "_referrerPinged", false);
            editor.apply();
        }
        if (!pref.contains(xb + "_referrerPingedB")) {
            editor.putBoolean(xb + "_referrerPingedB", false);
            editor.apply();
        }
        // The key is stored last; the steps above use the xb argument directly, not _xb.
        setXb(xb);
    }

    private void setXb(String xb) {
        _xb = xb;
    }

    /**
     * Records clickId as the current click and appends it to the comma-separated click path.
     * Example: path "a,b" and clickId "c" give "a,b,c". The path is kept to the 20 newest entries.
     */
    public void setCurrentClickId(String clickId) {
        editor.putString(_xb + "-clickid", clickId);
        String currentClickPath = pref.getString(_xb + "-cp", "");
        String ClickPath = currentClickPath
                + (currentClickPath.length() > 0 ? "," : "")
                + (clickId == null ? "" : clickId);

        List<String> clicks = new ArrayList<>();
        clicks.addAll(Arrays.asList(currentClickPath.split(",")));
        if (!clicks.contains(clickId))
            clicks.add(clickId);

        int clicksCount = clicks.size();
        final int MAX_HOPS = 20;
        // Only when the list grows past the cap is the path rebuilt from the list. Example: a
        // stored path of 20 entries plus one new id gives 21, additionalClicks is 1, index 0 is
        // removed and the 20 remaining ids are joined with the newest last.
        if (clicksCount > MAX_HOPS) {
            int additionalClicks = clicksCount - MAX_HOPS;
            // The oldest entry is always at index 0 after the previous removal.
            for (int i = 0; i < additionalClicks; i++)
                clicks.remove(0);
            StringBuilder sb = new StringBuilder();
            for (String n : clicks) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(n);
            }
            ClickPath = sb.toString();
        }

        if (ClickPath == null)
            ClickPath = "";

        editor.putString(_xb + "-cp", ClickPath);
        editor.apply();
    }

    public String getOsType() {
        return "android";
    }

    /**
     * The device getters URL-encode their values so the query builders can append them as they
     * are.
     */
    public String getOsVersion() {
        return URLEncoder.encode(Build.VERSION.RELEASE);
    }

    public String getDeviceModel() {
        return URLEncoder.encode(Build.MODEL);
    }

    public String getDeviceVendor() {
        return URLEncoder.encode(Build.MANUFACTURER);
    }

    /**
     * Returns null rather than an empty string when there is no telephony service or the operator
     * name is empty, so the query builders leave xdc out.
     */
    public String getCarrier(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));
        // Getting Network Operator
        if (telephonyManager != null) {
            String carrierName = telephonyManager.getNetworkOperatorName();

            if (!carrierName.equals(""))
                return URLEncoder.encode(carrierName);
        }
        return null;
    }

    /**
     * Reaches the advertising id client by reflection, so no compile-time link to it is needed. If
     * the class is missing at run time, Class.forName throws, the error is reported and null is
     * returned, and the builders then omit xdid.
     */
    public String getAndroidIdfa(Context context) {
        try {
            Object AdvertisingInfoObject = invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo",
                    new Class[]{Context.class},
                    context);
            boolean isLimitAdTrackingEnabled = (boolean) invokeInstanceMethod(AdvertisingInfoObject, "isLimitAdTrackingEnabled", null);
            String androidId = URLEncoder.encode((String) invokeInstanceMethod(AdvertisingInfoObject, "getId", null));
            // With limit-ad-tracking on, the id is dropped so it is never sent, although it was
            // already read and encoded above.
            if (isLimitAdTrackingEnabled)
                androidId = null;
            return androidId;
        } catch (Exception e) {
            PingException(e.getMessage());
            Log.e("DeltaXSDK", e.getMessage());
        }
        return null;
    }

    private static Object invokeStaticMethod(String className, String methodName, Class[] cArgs,
                                             Object... pArgs) throws Exception {
        Class classObject = Class.forName(className);
        return invokeMethod(classObject, methodName, null, cArgs, pArgs);
    }

    private static Object invokeInstanceMethod(Object instance, String methodName, Class[] cArgs,
                                               Object... pArgs) throws Exception {
        Class classObject = instance.getClass();
        return invokeMethod(classObject, methodName, instance, cArgs, pArgs);
    }

    /**
     * getMethod finds public methods only, inherited ones included; a null cArgs is treated as an
     * empty parameter list. For static calls the instance is null.
     */
    private static Object invokeMethod(Class<?> classObject, String methodName,
                                       Object instance, Class cArgs[], Object... pArgs) throws Exception {
        Method methodObject = classObject.getMethod(methodName, cArgs);
        return methodObject.invoke(instance, pArgs);
    }

    /**
     * Builds the conversion query with generateTrackingQs and sends it to TRACKING_ENDPOINT,
     * discarding the response. TrackingDisabled is checked only after the query is built, so
     * device lookups, and any advertising-id error report, still happen when tracking is off.
     */
    public void trackEvent(String xtid, String xcc, String xcv, String xqty,
                           String xcuid, String xcmail, String xcphone, String xgid,
                           String stage1, String stage2, String stage3, String stage4,
                           String stage5, String stage6, String stage7, String stage8,
                           String stage9, String stage10, String xcart, Boolean isViaReferrerClient) {

        String qs = generateTrackingQs(xtid, xcc, xcv, xqty, xcuid, xcmail, xcphone, xgid, stage1,
                stage2, stage3, stage4, stage5, stage6, stage7, stage8, stage9, stage10, xcart,
                isViaReferrerClient);

        // generateTrackingQs always starts with "xb=", so joining with "?" gives a well-formed URL
        // such as ".../conversions?xb=...&xgid=...".
        String finalUrl = String.format("%s?%s", TRACKING_ENDPOINT, qs);

        DXHttpRequest ping = new DXHttpRequest();
        try {

            boolean isTrackingDisabled = pref.getBoolean("TrackingDisabled", false);
            if (!isTrackingDisabled) {
                // get() blocks the calling thread until the request task finishes.
                ping.execute(finalUrl).get();
            }

        } catch (InterruptedException e) {
            Log.e("DeltaXSDK", e.getMessage());
            PingException(e.getMessage());
        } catch (ExecutionException e) {
            Log.e("DeltaXSDK", e.getMessage());
            PingException(e.getMessage());
        } catch (Exception ex) {
            Log.e("DeltaXSDK", ex.getMessage());
            PingException(ex.getMessage());
        }
    }

    /**
     * A null versionName becomes "", so the builders still append "&xmcv=" with an empty value;
     * null is returned only when the package lookup fails.
     */
    public String getCurrentApplicationVersionName() {
        PackageManager packageManager = dxContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    dxContext.getPackageName(), 0);
            return URLEncoder.encode((packageInfo.versionName == null) ? "" : packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("DeltaXSDK", ex.getMessage());
            PingException(ex.getMessage());
        }
        return null;
    }

    public String getCurrentApplicationPackageName() {
        return URLEncoder.encode(dxContext.getPackageName());
    }

    /**
     * The optional arguments are turned into ready "&name=value" fragments or "", so the format
     * string places them without further checks. Example: xnw "fb" and a null source give
     * "&xnw=fb" and "".
     */
    public void trackClick(String content, String xnw, String source) {

        xnw = (xnw == null) ? "" : ("&xnw=" + URLEncoder.encode(xnw));
        source = (source == null) ? "" : ("&xtm_source=" + URLEncoder.encode(source));
        String versionName = "1.2.2";
        // This reads the click path before the new click id is added, so the click ping carries
        // the path only up to the previous click.
        String qs = generateClickQs();
        String clickUrl = String.format(
                "https://d.tracker.example/dclicks?xb=%s&xd=30%s&xtm_content=%s&xnr=1%s&xmv=M%s%s",
                _xb, xnw, URLEncoder.encode(content), source, URLEncoder.encode(versionName), qs);

        DXHttpRequest ping = new DXHttpRequest();

        try {
            boolean isTrackingDisabled = pref.getBoolean("TrackingDisabled", false);
            if (!isTrackingDisabled) {
                // The response body is taken as the new click id; setCurrentClickId stores it and
                // extends the click path.
                String clickId = ping.execute(clickUrl).get();
                setCurrentClickId(clickId);
            }

        } catch (InterruptedException e) {
            Log.e("DeltaXSDK", e.getMessage());
            PingException(e.getMessage());
        } catch (ExecutionException e) {
            Log.e("DeltaXSDK", e.getMessage());
            PingException(e.getMessage());
        } catch (Exception ex) {
            Log.e("DeltaXSDK", ex.getMessage());
            PingException(ex.getMessage());
        }
    }

    /**
     * Sends userId as xcuid with the standard device and click fields. xgid is null, so the
     * install referrer block is never added.
     */
    public void xChangeUser(String userId) {

        String qs = generateTrackingQs(null, null, null, null, userId, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, false);

        String finalUrl = String.format("%s?%s", XCHANGE_ENDPOINT, qs);

        DXHttpRequest ping = new DXHttpRequest();
        try {
            boolean isTrackingDisabled = pref.getBoolean("TrackingDisabled", false);
            if (!isTrackingDisabled) {
                ping.execute(finalUrl).get();
            }
        } catch (InterruptedException e) {
            Log.e("DeltaXSDK", e.getMessage());
            PingException(e.getMessage());
        } catch (ExecutionException e) {
            Log.e("DeltaXSDK", e.getMessage());
            PingException(e.getMessage());
        } catch (Exception ex) {
            Log.e("DeltaXSDK", ex.getMessage());
            PingException(ex.getMessage());
        }
    }

    /**
     * Creates a random UUID once and stores it under an unprefixed key, so every xb on the device
     * shares it; the method never returns null.
     */
    public String getUserId() {
        String userGuid;
        userGuid = pref.getString("dxUserGUID", null);
        if (userGuid == null) {
            userGuid = UUID.randomUUID().toString();
            editor.putString("dxUserGUID", userGuid);
            editor.apply();
        }

        return userGuid;
    }

    /**
     * Every fragment begins with "&" because the result is appended after the fixed parameters of
     * the click URL. Unlike the tracking query, this one carries no click id.
     */
    public String generateClickQs() {
        String qs = "";
        String osType = getOsType();
        String osVersion = getOsVersion();
        String deviceModel = getDeviceModel();
        String deviceVendor = getDeviceVendor();
        String carrier = getCarrier(dxContext);
        String xaid = getAndroidIdfa(dxContext);
        String userid = getUserId();
        String applicationPackage = getCurrentApplicationPackageName();
        String applicationVersion = getCurrentApplicationVersionName();
        // The whole path is encoded, so its separating commas are sent as %2C.
        String ClickPath = URLEncoder.encode(pref.getString(_xb + "-cp", ""));

        if (!"".equals(ClickPath))
            qs += "&clickpath=" + ClickPath;
        if (osType != null)
            qs += "&xos=" + osType;
        if (osVersion != null)
            qs += "&xosv=" + osVersion;
        if (deviceVendor != null)
            qs += "&xdv=" + deviceVendor;
        if (deviceModel != null)
            qs += "&xdm=" + deviceModel;
        if (carrier != null)
            qs += "&xdc=" + carrier;
        if (applicationPackage != null)
            qs += "&domain=" + applicationPackage;
        if (applicationVersion != null)
            qs += "&xmcv=" + applicationVersion;
        if (xaid != null)
            qs += "&xdid=" + xaid;
        if (userid != null)
            qs += "&userid=" + URLEncoder.encode(userid);

        return qs;
    }

    /**
     * Builds the conversion query, which begins with "xb=" and not "&". Stored click id and path
     * are read first, then each optional argument is appended only when it is not null, with the
     * device fields, stages, cart, userid and SDK marker in a fixed order.
     */
    public String generateTrackingQs(String xtid, String xcc, String xcv,
                                     String xqty, String xcuid, String xcmail, String xcphone, String xgid,
                                     String stage1, String stage2, String stage3, String stage4,
                                     String stage5, String stage6, String stage7, String stage8,
                                     String stage9, String stage10, String xcart, Boolean isViaReferrerClient) {
        String CurrentClickId = URLEncoder.encode(pref
                .getString(_xb + "-clickid", ""));
        String ClickPath = URLEncoder.encode(pref.getString(_xb + "-cp", ""));

        // For attributeInstallBroadcast, which passes INSTALL_GOAL with false, xgid becomes
        // "AppInstallBroadcast".
        if (!isViaReferrerClient && xgid == INSTALL_GOAL)
            xgid += "Broadcast";

        String qs = String.format("xb=%s", _xb);

        // xgid is appended without URL encoding, unlike the other caller-supplied values.
        if (xgid != null)
            qs += "&xgid=" + xgid;

        String osType = getOsType();
        String osVersion = getOsVersion();
        String deviceModel = getDeviceModel();
        String deviceVendor = getDeviceVendor();
        String carrier = getCarrier(dxContext);
        String xaid = getAndroidIdfa(dxContext);
        String userid = getUserId();
        String applicationPackage = getCurrentApplicationPackageName();
        String applicationVersion = getCurrentApplicationVersionName();

        if (!"".equals(CurrentClickId))
            qs += "&clickid=" + CurrentClickId;
        if (!"".equals(ClickPath))
            qs += "&clickpath=" + ClickPath;
        if (xtid != null)
            qs += "&xtid=" + URLEncoder.encode(xtid);
        if (xcc != null)
            qs += "&xcc=" + URLEncoder.encode(xcc);
        if (xcv != null)
            qs += "&xcv=" + URLEncoder.encode(xcv);
        if (xqty != null)
            qs += "&xqty=" + URLEncoder.encode(xqty);
        if (xcuid != null)
            qs += "&xcuid=" + URLEncoder.encode(xcuid);
        if (xcmail != null)
            qs += "&xcmail=" + URLEncoder.encode(xcmail);
        if (xcphone != null)
            qs += "&xcphone=" + URLEncoder.encode(xcphone);
        if (osType != null)
            qs += "&xos=" + osType;
        if (osVersion != null)
            qs += "&xosv=" + osVersion;
        if (deviceVendor != null)
            qs += "&xdv=" + deviceVendor;
        if (deviceModel != null)
            qs += "&xdm=" + deviceModel;
        if (carrier != null)
            qs += "&xdc=" + carrier;
        if (xaid != null)
            qs += "&xdid=" + xaid;
        if (applicationPackage != null)
            qs += "&domain=" + applicationPackage;
        if (applicationVersion != null)
            qs += "&xmcv=" + applicationVersion;

        if (stage1 != null)
            qs += "&xstage1=" + URLEncoder.encode(stage1);
        if (stage2 != null)
            qs += "&xstage2=" + URLEncoder.encode(stage2);
        if (stage3 != null)
            qs += "&xstage3=" + URLEncoder.encode(stage3);
        if (stage4 != null)
            qs += "&xstage4=" + URLEncoder.encode(stage4);
        if (stage5 != null)
            qs += "&xstage5=" + URLEncoder.encode(stage5);
        if (stage6 != null)
            qs += "&xstage6=" + URLEncoder.encode(stage6);
        if (stage7 != null)
            qs += "&xstage7=" + URLEncoder.encode(stage7);
        if (stage8 != null)
            qs += "&xstage8=" + URLEncoder.encode(stage8);
        if (stage9 != null)
            qs += "&xstage9=" + URLEncoder.encode(stage9);
        if (stage10 != null)
            qs += "&xstage10=" + URLEncoder.encode(stage10);
        if (xcart != null)
            qs += "&xcart=" + URLEncoder.encode(xcart);

        if (userid != null)
            qs += "&userid=" + URLEncoder.encode(userid);
        String versionName = "1.2.2";
        // Always sent, as "&xmv=M1.2.2".
        if (versionName != null)
            qs += "&xmv=M" + URLEncoder.encode(versionName);

        // Both the client and the broadcast install goal get the referrer block.
        if (INSTALL_GOAL.equals(xgid) || (INSTALL_GOAL + "Broadcast").equals(xgid)) {
            // When no referrer time is stored, the default is the current time in seconds, the
            // unit of the stored times.
            String clickTime = pref.getString("DxReferrerClickTime", Long.toString(System.currentTimeMillis() / 1000));
            String installTime = pref.getString("DxReferrerInstallTime", Long.toString(System.currentTimeMillis() / 1000));
            // Times are formatted in GMT here, whereas getReferrerDetails uses the default time
            // zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));

            Date clickTimeDate = new Date();
            Date installTimeDate = new Date();
            // Only the referrer-client path turns the stored seconds into dates; the broadcast
            // path sends xicts and xits empty. Example: a stored "1000" becomes Date(1000000 ms),
            // formatted "1970-01-01 00:16:40.000".
            if (isViaReferrerClient) {
                clickTimeDate = new Date(Long.parseLong(clickTime) * 1000);
                installTimeDate = new Date(Long.parseLong(installTime) * 1000);
                qs += "&xicts=" + df.format(clickTimeDate);
                qs += "&xits=" + df.format(installTimeDate);
            } else {
                qs += "&xicts=";
                qs += "&xits=";
            }

            // The stored referrer is encoded once more as a single value.
            qs += "&xmref=" + URLEncoder.encode(pref.getString("DxReferrer", ""));
        }
        return qs;
    }

    /**
     * Takes the dxid value from the stored referrer, records it as the current click and sends the
     * install goal with the referrer-client flag set. It neither reads nor sets the
     * _referrerPinged flag.
     */
    public void attributeInstall() {
        String referrer = pref.getString("DxReferrer", "");

        String dxid = getQueryValues(referrer).get("dxid");

        setCurrentClickId(dxid);

        trackEvent(null, null, null, null, null, null, null, INSTALL_GOAL,
                null, null, null, null, null, null, null, null, null, null,
                null, true);
    }

    /**
     * Sends the broadcast install at most once per key. The flag is set after trackEvent returns,
     * and since trackEvent catches its own errors, a failed ping still marks the install as sent.
     */
    public void attributeInstallBroadcast() {
        Boolean installAttributed = pref
                .getBoolean(_xb + "_referrerPingedB", false);

        if (!installAttributed) {
            String referrer = pref.getString("DxReferrerB", "");

            String dxid = getQueryValues(referrer).get("dxid");

            setCurrentClickId(dxid);

            trackEvent(null, null, null, null, null, null, null, INSTALL_GOAL,
                    null, null, null, null, null, null, null, null, null, null,
                    null, false);
            editor.putBoolean(_xb + "_referrerPingedB", true);
            editor.apply();
        }
    }

    /**
     * Sent even when TrackingDisabled is set. ERROR_ENDPOINT already has a query, so the fields
     * are joined with "&". Example: "x y" gives "...xerror&message=x+y&xmv=1.2.2".
     */
    public void PingException(String exc) {
        String versionName = "1.2.2";
        // The message is encoded with the platform default charset. A null message is sent as
        // "null".
        String qs = "message="
                + URLEncoder.encode(String.valueOf(exc))
                + "&xmv="
                + versionName;

        String finalUrl = String.format("%s&%s", ERROR_ENDPOINT, qs);

        DXHttpRequest ping = new DXHttpRequest();
        try {
            ping.execute(finalUrl).get();
        } catch (InterruptedException e) {
            // A failed report is only logged; reporting it again could fail the same way.
            Log.e("DeltaXSDK", e.getMessage());
        } catch (ExecutionException e) {
            Log.e("DeltaXSDK", e.getMessage());
        } catch (Exception ex) {
            Log.e("DeltaXSDK", ex.getMessage());
        }
    }

    /**
     * Returns the stored referrer and its click and install times as formatted strings. Both times
     * must be stored for either to be converted; if one is empty, both are returned as "".
     */
    public HashMap<String, String> getReferrerDetails() {

        String referrer = pref.getString("DxReferrer", "");
        String clickTime = pref.getString("DxReferrerClickTime", "");
        String installTime = pref.getString("DxReferrerInstallTime", "");

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        Date clickTimeDate = new Date();
        Date installTimeDate = new Date();
        String clickTimeS = "";
        String installTimeS = "";
        if (clickTime.length() > 0 && installTime.length() > 0) {
            clickTimeDate = new Date(Long.parseLong(clickTime) * 1000);
            installTimeDate = new Date(Long.parseLong(installTime) * 1000);
            clickTimeS = df.format(clickTimeDate);
            installTimeS = df.format(installTimeDate);
        } else {
            clickTimeS = "";
            installTimeS = "";
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("referrer", referrer);
        map.put("clickTime", clickTimeS);
        map.put("installTime", installTimeS);

        return map;
    }

    /**
     * Takes its key as an argument rather than using _xb, so it can read any key's click state.
     * The path is returned raw, commas included.
     */
    public HashMap<String, String> getClickDetails(String xb) {
        String currentClick = pref.getString(xb + "-clickid", "");
        String clickPath = pref.getString(xb + "-cp", "");

        HashMap<String, String> map = new HashMap<>();
        map.put("clickid", currentClick);
        map.put("clickpath", clickPath);

        return map;
    }

    /**
     * Parses a referrer string into name/value pairs. On any exception the error is reported and
     * the map is returned with an "Error" entry.
     */
    private Dictionary<String, String> getQueryValues(String qs) {
        Dictionary<String, String> qValues = new Hashtable<>();
        try {

            String originalQs = qs;
            String decodedQs = URLDecoder.decode(originalQs);

            // Decoding repeats until a pass hands back the very string it was given, so a referrer
            // that was encoded more than once is plain before it is split.
            while (originalQs != decodedQs) {
                originalQs = decodedQs;
                decodedQs = URLDecoder.decode(originalQs);
            }

            // An empty referrer splits into one empty pair, which is skipped, so the map is empty
            // and get("dxid") returns null.
            String[] qArray = decodedQs.split("&");

            for (String query : qArray) {
                // Each pair is split on '='. A pair with no '=' or no value is skipped, so the pairs
                // after it are still read. For a value that itself contains '=', only the text
                // before its second '=' is kept.
                String[] querySplit = query.split("=");
                if (querySplit.length > 1)
                    qValues.put(querySplit[0], querySplit[1]);
            }

            return qValues;
        } catch (Exception ex) {
            PingException(ex.getMessage());
            qValues.put("Error", ex.getMessage());
            return qValues;
        }
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes of value as a hex string, with each byte written as
     * two digits.
     */
    public String HashValue(String value) {
        MessageDigest digest = null;
        StringBuffer hexString = new StringBuffer();
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            PingException(e.getMessage());
        }

        try {
            byte[] hash = digest.digest(value.getBytes("UTF-8"));

            for (int i = 0; i < hash.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // leaving two. Example: byte 0x0a gives 10 + 256 = 266, "10a", then "0a".
                hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
            }

        } catch (UnsupportedEncodingException e) {
            PingException(e.getMessage());
        }
        return hexString.toString();
    }

}
