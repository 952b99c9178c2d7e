package com.garmeto.tracker;

import android.net.Uri;

/**
 * Holds the resolved long link parsed as a Uri.
 */
public class DeltaXPendingLinkData {
    private Uri actualURL;
    public DeltaXPendingLinkData(String url){
        actualURL= Uri.parse(url);
    }

    /**
     * Get the actual long link.
     * @return Uri
     */
    public Uri getLink() {
        return actualURL;
    }
}
