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

/**
 * One instance per tracker key xb. The key prefixes that tracker's preference entries, while the
 * referrer, user GUID and TrackingDisabled entries are shared by all trackers.
 */
class DXUtils {

	// ////////////////////////////////////////////////////////////////////////
	// Class Variables //
	// ////////////////////////////////////////////////////////////////////////

    // /(Context of Consumer Application)
    private final Context dxContext;
    // /(Shared Preferences for settings)
    private final SharedPreferences pref;
    // /(Editor for Shared Preferences)
    private final SharedPreferences.Editor editor;
    // /(Tracker key xb, also used to key preferences)
    private String _xb;

    // // End points
    private final String TRACKING_ENDPOINT = "https://d.adx.io/conversions";
    private final String ERROR_ENDPOINT = "https://rs.adx.io/events?xevent=xerror";

   // // Event Names
    private final String INSTALL_GOAL = "AppInstall";


	// ////////////////////////////////////////////////////////////////////////
	// Constructor //
	// ////////////////////////////////////////////////////////////////////////
	public DXUtils(Context context, String xb) {

		this.dxContext = context;

		this.pref = dxContext.getSharedPreferences("DeltaXLibrary",
				Context.MODE_PRIVATE);
		this.editor = pref.edit();

		// initializing pingInfo for install
		if (!pref.contains(xb + "_referrerPinged")) {
			// The flag is seeded only when absent, so a value already set to true survives a
			// restart.
			editor.putBoolean(xb + "_referrerPinged", false);
			editor.commit();
		}
        // initializing broadcast pingInfo for install
        if (!pref.contains(xb + "_referrerPingedB")) {
            editor.putBoolean(xb + "_referrerPingedB", false);
            editor.commit();
        }

		setXb(xb);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Public Methods //
	// ////////////////////////////////////////////////////////////////////////

	// // Update Current Click Id
    public void setCurrentClickId(String clickId) {
		// This is not committed until the commit call below, which also stores the click path.
		editor.putString(this._xb + "-clickid", clickId);

		// handle clickpath
		String currentClickPath = pref.getString(_xb + "-cp", "");

		// append new click to path
		String ClickPath = currentClickPath
				+ ((currentClickPath.length() > 0) ? "," : "")
				+ ((clickId == null) ? "" : clickId);
		// delete hops after the limit has been reached
		List<String> clicks = new ArrayList<String>(Arrays.asList(currentClickPath.split(",")));
        // A null clickId is added as null. An empty stored path splits to [""], so the list starts
        // with one empty entry.
        clicks.add(clickId);

        // check number of click in path
        int clicksCount = clicks.size();
        int MAX_HOPS = 20;
        // Keeps at most the last 20 hops. For example, with 22 entries, additionalClicks is 2.
        if (clicksCount > MAX_HOPS)
        {
            int additionalClicks = clicksCount - MAX_HOPS;
            for(int i = 0 ; i < additionalClicks;i++)
            {
                // The oldest entry is always at index 0 after the previous removal.
                clicks.remove( 0 );
            }

            StringBuilder sb = new StringBuilder();
            for( String n : clicks )
            {
                if( sb.length() > 0 ) {
                    sb.append(',');
                    }
                    sb.append(n);
            }
            // The rebuilt string replaces the appended one only when the limit is exceeded.
            // Otherwise the null-safe append above is what gets stored.
            ClickPath = sb.toString();
        }

        if (ClickPath == null)
            ClickPath = "";

        editor.putString(_xb + "-cp", ClickPath);
        editor.commit();
	}

	// // Get OS Type
    public String getOsType() {
		return ("android");
	}

	// // Get OS Version
    public String getOsVersion() {
		return URLEncoder.encode(Build.VERSION.RELEASE);
	}

	// // Get device model
    public String getDeviceModel() {
		return URLEncoder.encode(Build.MODEL);
	}

	// // Get device vendor
    public String getDeviceVendor() {
		return URLEncoder.encode(Build.MANUFACTURER);
	}

	// // Get user carrier
    public String getCarrier(Context context) {

		TelephonyManager telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));

		if (telephonyManager != null) {
			String carrierName = telephonyManager.getNetworkOperatorName();
			// If the network operator name is empty, the method returns null and the xdc parameter
			// is left out.
			if (!carrierName.equals(""))
				return URLEncoder.encode(carrierName);
		}
		return null;
	}

	// /(Method to get Advertisement Intefication for ANdrid Application)
    public String getAndroidIdfa(Context context) {

		// Play Services is reached by reflection, so the library compiles without it. If the class
		// is missing, the call throws and this returns null.
		try {
			// - Fetch the AdvertisingIdClient.Info object
			Object AdvertisingInfoObject = invokeStaticMethod(
					"com.google.android.gms.ads.identifier.AdvertisingIdClient",
					"getAdvertisingIdInfo", new Class[] { Context.class },
					context);

			// - Call the methods using your fetched AdvertisingInfoObject
			boolean isLimitAdTrackingEnabled = (Boolean) invokeInstanceMethod(
					AdvertisingInfoObject, "isLimitAdTrackingEnabled", null);
			String androidId = URLEncoder
					.encode((String) invokeInstanceMethod(
							AdvertisingInfoObject, "getId", null));
			// When the user has limited ad tracking, the ID is dropped.
			if (isLimitAdTrackingEnabled)
				androidId = null;
			return androidId;
		} catch (Exception e) {

			PingException(e.getMessage());
			Log.e("DeltaXSDK", e.getMessage());
		}
		return null;

	}

	private static Object invokeStaticMethod(String className,
											 String methodName, Class[] cArgs, Object... args)
			throws Exception {
		Class classObject = Class.forName(className);
		return invokeMethod(classObject, methodName, null, cArgs, args);
	}

	private static Object invokeInstanceMethod(Object instance,
											   String methodName, Class[] cArgs, Object... args) throws Exception {
		Class classObject = instance.getClass();
		return invokeMethod(classObject, methodName, instance, cArgs, args);
	}

	// /(Generic method to call any class using Reflection)
	private static Object invokeMethod(Class<?> classObject, String methodName,
									   Object instance, Class[] cArgs, Object... args) throws Exception {
		// getMethod finds only public methods, and a null cArgs means the method takes no
		// parameters.
		Method methodObject = classObject.getMethod(methodName, cArgs);
		return methodObject.invoke(instance, args);
	}

	// / (Tracking method which is being called from internal applicaiont)
    public void trackEvent(String xtid, String xcc, String xcv, String xqty,
			String xcuid, String xcmail, String xcphone, String xgid,
			String stage1, String stage2, String stage3, String stage4,
			String stage5, String stage6, String stage7, String stage8,
			String stage9, String stage10, String xcart, Boolean isViaReferrerClient) {

		// Build the query string
		String qs = generateTrackingQs(xtid, xcc, xcv, xqty, xcuid, xcmail,
				xcphone, xgid, stage1, stage2, stage3, stage4, stage5, stage6,
				stage7, stage8, stage9, stage10, xcart,isViaReferrerClient);

		// Send the Request
		String finalUrl = String.format("%s?%s", TRACKING_ENDPOINT, qs);
		DXHttpRequest postRequest = new DXHttpRequest();

		try {
			// TrackingDisabled is a global preference shared by all trackers. When it is set, no
			// request is sent.
			boolean isTrackingDisabled = pref
					.getBoolean("TrackingDisabled", false);
			if (!isTrackingDisabled)
				postRequest.execute(finalUrl).get();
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

	// // Get current Application Version Name
    public String getCurrentApplicationVersionName() {
		PackageManager packageManager = dxContext.getPackageManager();
		PackageInfo info;
		try {
			info = packageManager.getPackageInfo(dxContext.getPackageName(), 0);
			String versionName = info.versionName == null ? "" : info.versionName;
			return URLEncoder.encode(versionName);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e("DeltaXSDK", ex.getMessage());
			PingException(ex.getMessage());
		}
		return null;
	}

	// // Get Current Application Package Name
	public String getCurrentApplicationPackageName() {
		return URLEncoder.encode(dxContext.getPackageName());
	}

	// / Track Click information
    public void trackClick(String content, String xnw, String source) {
		// Build url Use String Build
		String xnwQs = xnw == null ? "" : "&xnw=" + URLEncoder.encode(xnw);
		String sourceQs = source == null ? "" : "&xtm_source=" + URLEncoder.encode(source);
		// The SDK version is reported as "M" followed by this value in the xmv parameter.
		String versionName = "1.1.8";

		String qs = generateClickQs();

		// Call click API via AsyncTask
		String clickUrl = String
				.format("https://d.adx.io/dclicks?xb=%s&xd=30%s&xtm_content=%s&xnr=1%s&xmv=M%s%s",
						_xb, xnwQs, URLEncoder.encode(content), sourceQs,
						URLEncoder.encode(versionName), qs);

		DXHttpRequest postRequest = new DXHttpRequest();

		try {
			boolean isTrackingDisabled = pref
					.getBoolean("TrackingDisabled", false);
			if (!isTrackingDisabled) {
				// The response body of the click request is taken as the new click id.
				String clickId = postRequest.execute(clickUrl).get();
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

	// / Get GUID for User
	public String getUserId() {
		String userGuid = pref.getString("dxUserGUID", null);
		// The GUID is created once and then reused by every tracker on this install.
		if (userGuid == null) {
			userGuid = UUID.randomUUID().toString();
			editor.putString("dxUserGUID", userGuid);
			editor.commit();
		}
		return userGuid;
	}

	// / (Build Input QueryString for Click Ping for API)
	public String generateClickQs() {
		String qs = "";
		String osType = getOsType(); // Assigning variable so no need to call it
										// again if not null
		String osVersion = getOsVersion(); // Assigning variable so no need to
											// call it again if not null
		String deviceModel = getDeviceModel(); // Assigning variable so no need
												// to call it again if not null
		String deviceVendor = getDeviceVendor(); // Assigning variable so no need
												// to call it again if not null
		String carrier = getCarrier(dxContext); // Assigning variable so no need
												// to call it again if not null
		String xaid = getAndroidIdfa(dxContext); // Assigning variable so no
													// need to call it again if
													// not null
		String userid = getUserId(); // Assigning variable so no need to call it
										// again if not null
		String applicationPackage = getCurrentApplicationPackageName(); // Assigning
																		// variable
																		// so no
																		// need
																		// to
																		// call
																		// it
																		// again
																		// if
																		// not
																		// null
		String applicationVersion = getCurrentApplicationVersionName(); // Assigning
																			// variable
																			// so
																			// no
																			// need
																			// to
																			// call
																			// it
																			// again
																			// if
																			// not
																			// null
		String ClickPath = URLEncoder.encode(pref.getString(this._xb + "-cp", ""));
		// The decoded path is encoded again when sent.
		if (!"".equals(ClickPath))
			qs += "&clickpath=" + ClickPath;
		if (osType != null)
			qs += "&xos=" + osType;
		if (osVersion != null) // Checking against null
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
		// The generated userid is sent only when no advertising ID is available.
		if (xaid != null)
			qs += "&xdid=" + xaid;
		else if (userid != null) {
			qs += "&userid=" + userid;
		}
		return qs;
	}

	// / (Build Input QueryString for Event Ping for API)
	public String generateTrackingQs(String xtid, String xcc, String xcv,
			String xqty, String xcuid, String xcmail, String xcphone,
			String xgid, String stage1, String stage2, String stage3,
			String stage4, String stage5, String stage6, String stage7,
			String stage8, String stage9, String stage10, String xcart,Boolean isViaReferrerClient) {

        String CurrentClickId = URLEncoder
                .encode(pref.getString(this._xb + "-clickid", ""));
        String ClickPath = URLEncoder.encode(pref.getString(this._xb
                + "-cp", ""));

        // A broadcast-sourced install gets the suffix "Broadcast": "AppInstallBroadcast". The
        // suffix is added before the install check below.
        if(!isViaReferrerClient && INSTALL_GOAL.equals(xgid))
            xgid = xgid + "Broadcast";

		String qs = String.format("xb=%s&xgid=%s", _xb, xgid);
		String osType = getOsType(); // Assigning variable so no need to call it
										// again if not null
		String osVersion = getOsVersion(); // Assigning variable so no need to
											// call it again if not null
		String deviceModel = getDeviceModel(); // Assigning variable so no need
												// to call it again if not null
		String deviceVendor = getDeviceVendor(); // Assigning variable so no need
												// to call it again if not null
		String carrier = getCarrier(dxContext); // Assigning variable so no need
												// to call it again if not null
		String xaid = getAndroidIdfa(dxContext); // Assigning variable so no
													// need to call it again if
													// not null
		String applicationPackage = getCurrentApplicationPackageName(); // Assigning
																		// variable
																		// so no
																		// need
																		// to
																		// call
																		// it
																		// again
																		// if
																		// not
																		// null
		String applicationVersion = getCurrentApplicationVersionName(); // Assigning
																			// variable
																			// so
																			// no
																			// need
																			// to
																			// call
																			// it
																			// again
																			// if
																			// not
																			// null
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
		if (osVersion != null) // Checking against null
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
		String versionName = "1.1.8";
		if (versionName != null)
			qs += "&xmv=M" + URLEncoder.encode(versionName);
        // Both the client and the broadcast install goal get the referrer block.
        if(INSTALL_GOAL.equals(xgid) || (INSTALL_GOAL + "Broadcast").equals(xgid)){

            // Without stored times, the current time in seconds, the unit of the stored times.
            String clickTime = pref.getString("DxReferrerClickTime", Long.toString(System.currentTimeMillis() / 1000));
            String installTime = pref.getString("DxReferrerInstallTime", Long.toString(System.currentTimeMillis() / 1000));

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));

            Date clickTimeDate = new Date();
            Date installTimeDate = new Date();
            if (isViaReferrerClient) {
                // The stored times are treated as seconds. For example, "1700000000" becomes
                // 1700000000000 ms and is formatted in GMT.
                clickTimeDate = new Date(Long.parseLong(clickTime) * 1000);
                installTimeDate = new Date(Long.parseLong(installTime) * 1000);
                qs += "&xicts=" + df.format(clickTimeDate);
                qs += "&xits=" + df.format(installTimeDate);
            } else {
                qs += "&xicts=";
                qs += "&xits=";
            }

            qs += "&xmref=" + URLEncoder.encode(pref.getString("DxReferrer", ""));

        }
		return qs;

    }

	// / (Method tof attrubute install on invoking attributeInstall method from
	// Application main class)
    public void attributeInstall() {
		// The flag is set and committed before the event is sent, so a failed send is not retried.
		Boolean installAttributed = pref.getBoolean(_xb
				+ "_referrerPinged", false);
		if (!installAttributed) {
			editor.putBoolean(_xb + "_referrerPinged", true);
			editor.commit();

			String referrer = pref.getString("DxReferrer", "");
			String dxid = getQueryValues(referrer).get("dxid");

			setCurrentClickId(dxid);

			trackEvent(null, null, null, null, null, null, null, INSTALL_GOAL,
					null, null, null, null, null, null, null, null, null, null,
					null,true);

		}
    }

    // / (Method tof attrubute install on invoking attributeInstallBroadcast
    // method from Application Tracking Broadcast Reciever)
    public void attributeInstallBroadcast() {
        Boolean installAttributed = pref.getBoolean(_xb
                + "_referrerPingedB", false);
        if (!installAttributed) {
            String referrer = pref.getString("DxReferrerB", "");
            // The referrer is decoded and split into a key-value table. A missing dxid gives a
            // null click id.
            String dxid = getQueryValues(referrer).get("dxid");
            setCurrentClickId(dxid);

            trackEvent(null, null, null, null, null, null, null, INSTALL_GOAL,
                    null, null, null, null, null, null, null, null, null, null,
                    null,false);

            // Unlike the client path, the flag is set only after the event has been sent.
            editor.putBoolean(_xb
                    + "_referrerPingedB", true);
            editor.commit();
        }
    }

    // // (This is to ping if there is any error in Client Library)
	public void PingException(String exc) {
		String versionName = "1.1.8";
		String qs = "";
		qs += "message=" + URLEncoder.encode(String.valueOf(exc));
		// The message is URL-encoded so it cannot break the query string.
		qs += "&xmv=" + versionName;

		String finalUrl = String.format("%s&%s", ERROR_ENDPOINT, qs);
		DXHttpRequest postRequest = new DXHttpRequest();

		try {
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

	// / (Method to getReferrerDetails)
    public HashMap<String, String> getReferrerDetails() {
		// get value from preferences
		String referrer = pref.getString("DxReferrer", "");
        String clickTime = pref.getString("DxReferrerClickTime", "");
        String installTime = pref.getString("DxReferrerInstallTime", "");

        // No timezone is set here, so the device default is used, unlike the GMT in
        // generateTrackingQs.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date clickTimeDate = new Date();
        Date installTimeDate = new Date();
        String clickTimeS = "";
        String installTimeS = "";
        // Empty stored times give empty strings instead of a parse error.
        if(clickTime.length() > 0 && installTime.length() > 0)
        {
            clickTimeDate = new Date(Long.parseLong(clickTime) * 1000);
            installTimeDate = new Date(Long.parseLong(installTime) * 1000);
            clickTimeS = df.format(clickTimeDate);
            installTimeS = df.format(installTimeDate);
        }
        else{
            clickTimeS = "";
            installTimeS = "";
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("referrer", referrer);
        map.put("clickTime", clickTimeS);
        map.put("installTime", installTimeS);
		return map;
	}

	// / (Method to getClickDetails)
    public HashMap<String, String> getClickDetails(String xb) {
		// get value from preferences
		String currentClick = pref.getString(xb + "-clickid", "");
		String clickPath = pref.getString(xb + "-cp", "");

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("clickid", currentClick);
		map.put("clickpath", clickPath);
		return map;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Private Methods //
	// ////////////////////////////////////////////////////////////////////////

	// //// (Method to get QueryString valus as a Dictionary)
    private Dictionary<String, String> getQueryValues(String qs) {
		Dictionary<String, String> qValues = new Hashtable<String, String>();
		try {
			String originalQs = qs;
			String decodedQs = URLDecoder.decode(originalQs);
			// keep decoding until the string no longer changes
			while (originalQs != decodedQs) {
				originalQs = decodedQs;
				decodedQs = URLDecoder.decode(originalQs);
			}
			String[] qArray = decodedQs.split("&");
			for (String query : qArray) {
				// A pair with no "=" or no value is skipped, so the pairs after it are still read.
				String[] querySplit = query.split("=");
				if (querySplit.length > 1)
					qValues.put(querySplit[0], querySplit[1]);
			}
			return qValues;
		} catch (Exception ex) {
			PingException(ex.getMessage());
			qValues.put("Error", ex.getMessage());
		}
		return qValues;
	}

	// // (Method to Set XB variable)
    private void setXb(String xb) {
		this._xb = xb;
	}

	public String HashValue(String value) {
		// SHA
		MessageDigest digest = null;
		StringBuffer hexString = new StringBuffer();

		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// handle error
			PingException(e.getMessage());
		}

		try {
			byte[] hash;
			// If SHA-256 was unavailable, digest is null and this line throws.
			hash = digest.digest(value.getBytes("UTF-8"));

			for (int i = 0; i < hash.length; i++) {
				// Adding 0x100 and dropping its digit keeps the leading zero of bytes below 0x10.
				hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
			}

		} catch (UnsupportedEncodingException e) {
			PingException(e.getMessage());
		}

		return (hexString.toString());
	}

}
