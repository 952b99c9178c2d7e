package com.garmeto.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;
import java.util.Map;

/**
 * Server side tracking library for Android
 */
public class DeltaXLibrary {
    private static DeltaXLibrary instance;
    /**
     * Keyed by xb; a null xb is always stored as "". Hashtable synchronizes single calls, but
     * iteration by callers is not synchronized.
     */
    private final static Map<String,DeltaXTracker> instances=new Hashtable<>();
    private static SharedPreferences.Editor editor;
    private static DeltaXTracker defaultInstance;

    /**
     * Private so the class is used only through its static methods and getInstance.
     */
    private DeltaXLibrary() {
    }

    /**
     * Disable DeltaX Tracking
     *
     * @param dxContext Context
     */
    public static void disableTracking(Context dxContext) {
        // Any failure is ignored, so the flag may silently stay unchanged.
        try{
            SharedPreferences pref = dxContext.getSharedPreferences("DeltaXLibrary", Context.MODE_PRIVATE);
            editor = pref.edit();
            editor.putBoolean("TrackingDisabled", true);
            editor.apply();
        }
        catch (Exception e){

        }

    }

    /**
     * Enable DeltaX Tracking
     *
     * @param dxContext Application Context
     */
    public static void enableTracking(Context dxContext){
        try {
            SharedPreferences pref = dxContext.getSharedPreferences("DeltaXLibrary", Context.MODE_PRIVATE);
            editor = pref.edit();
            editor.putBoolean("TrackingDisabled", false);
            editor.apply();

        }
        catch (Exception e){

        }

    }
    /**
     * Get a DeltaX Library Instance.
     * @see DeltaXLibrary
     *
     * @return DeltaXLibrary
     */
    public static DeltaXLibrary getInstance() {
        if (instance == null) {
            instance = new DeltaXLibrary();
        }
        return instance;
    }

    /**
     * Initiate a DeltaX Tracker instance. Use this method if you need to send data to multiple xad's in the same application.
     * The first instance created becomes the default instance.
     * @param xb Unique identifier for DeltaX Tracker Instance.
     * @param dxContextParam Context
     * @see DeltaXTracker
     */
    public static void initTrackerInstance(String xb,Context dxContextParam){
        try {
            xb=xb==null ? "":xb;
            // A repeat call with an existing xb keeps the first tracker and ignores the new
            // context.
            if(instances.get(xb)==null){
                DeltaXTracker track=new DeltaXTracker(xb,dxContextParam);
                // Only the first instance registered becomes the default.
                if(instances.size()==0)
                    defaultInstance=track;
                instances.put(xb,track);
            }
        }
        catch (Exception e){

        }

    }

    /**
     * Get a Custom Tracker Instance. Returns the default tracker instance if the Tracker instance with the mentioned xb value does not exist.
     * @param xb xb value of the instance. null is treated as ""
     * @return DeltaX Tracker Instance.
     * @see DeltaXTracker
     */
    public static DeltaXTracker getTrackerInstance(String xb){
        // Falls back to the default, which is null if no instance has been initiated.
        xb=xb==null ? "":xb;
        if(instances.get(xb)==null)
            return defaultInstance;
        return instances.get(xb);
    }

    /**
     * Get default Tracker Instance.
     * @return DeltaX Tracker Instance.
     * @see DeltaXTracker
     */
    public static DeltaXTracker getTrackerInstance(){
        return defaultInstance;
    }

    /**
     * Set the Default Tracker Instance.
     * @param xb xb value of an already initiated instance; ignored if no such instance exists
     * @see DeltaXTracker
     */
    public static void setDefaultInstance(String xb){
        xb=xb==null ? "":xb;
        if(instances.get(xb)!=null)
            defaultInstance =instances.get(xb);
    }

    /**
     * Returns the live map, so callers see and can change the registry itself.
     */
    public static Map<String, DeltaXTracker> getAllInstances(){
        return instances;
    }
}
