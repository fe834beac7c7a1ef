/*
 * Stand-in for the AdMob mediation adapter class of Google Mobile Ads (not available here). The
 * project only names it as the key of a request's network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
