/*
 * Fixed string tags naming kinds of tracker work: install attribution by client or broadcast, a
 * change, click tracking and generation, and events.
 */
package com.garmeto.tracker;

class DXRunnableEventTypes {
    public static final String AttributeInstall ="AttributeInstall";
    public static final String XChange= "XChange";
    public static final String AttributeInstallBroadcast="AttributeInstallBroadcast";
    public static final String TrackClick = "TrackClick";
    public static final String GenerateClick = "GenerateClick";
    public static final String TrackEvent = "TrackEvent";
}
