/*
 * Stand-in for the Adjust SDK's attribution (the Adjust service is not available here).
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
