package com.garmeto.tracker;

import android.net.Uri;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Use DeltaXLink class to grab the click details of the user who opened a dynamic link or a short link.
 */
public class DeltaXLink {

    private OnSuccessListener onSuccessListener=null;
    private OnFailureListener onFailureListener=null;
    private Uri clickUrl;
    private DXUtils util;
    private DeltaXLinkTypes linkType;
    /**
     *
     * @param util DXUtil
     * @param uri Uri
     * @param linkType type of the link
     * @see DeltaXLinkTypes
     */
    public DeltaXLink(DXUtils util,Uri uri,DeltaXLinkTypes linkType){
        this.clickUrl=uri;
        this.util=util;
        this.linkType=linkType;
    }

    /**
     * Runs once both listeners are set. A short link is resolved through util and its click id
     * stored; a long link is passed through unchanged.
     */
    private void getDetails(){

        if(linkType==DeltaXLinkTypes.ShortLink){
            String details=util.getShortCodeDetails(clickUrl.toString());
            // An empty response is treated as a failed lookup.
            if(details.equals("")){
                onFailureListener.onFailure(new Exception("Unable to fetch details."));
            }
            else {
                try {
                    JSONObject jsonObject = new JSONObject(details);
                    String xu=jsonObject.get("exu").toString();
                    String clickId=jsonObject.get("clickid").toString();
                    // The click id is stored before the success callback, so the callback can rely
                    // on it.
                    util.setCurrentClickId(clickId,false);
                    onSuccessListener.onSuccess(new DeltaXPendingLinkData(xu));
                }
                catch (Exception ex){
                    onFailureListener.onFailure(ex);
                }
            }
        }
        else {
            // A null long link calls neither listener.
            if(clickUrl!=null){
                onSuccessListener.onSuccess(new DeltaXPendingLinkData(clickUrl.toString()));
            }
        }
    }
    public interface OnFailureListener {
        void onFailure(@NonNull Exception exception);
    }


    public interface OnSuccessListener{
        /**
         * (Required) The callback method that will be called when this DeltaXLink has been generated successfully.
         */
        void onSuccess(DeltaXPendingLinkData link);
    }
    /**
     * (Required) Sets the callback that will be called when this DeltaXLink has been generated successfully.
     * @param onSuccessListener
     * @return DeltaXLink
     */
    public DeltaXLink setOnSuccessListener(OnSuccessListener onSuccessListener){
        this.onSuccessListener=onSuccessListener;
        // Whichever listener is set second starts the lookup; setting one again after both are
        // present fetches the details again.
        if(this.onFailureListener!=null)
            getDetails();
        return this;

    }


    /**
     * Sets the callback that will be called if error occurs while generating the link.
     * @param onFailureListener
     * @return DeltaXLink
     */
    public DeltaXLink setOnFailureListener(OnFailureListener onFailureListener){
        this.onFailureListener=onFailureListener;
        if(this.onSuccessListener!=null)
            getDetails();
        return this;
    }


}
