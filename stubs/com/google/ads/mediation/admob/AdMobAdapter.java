/* Ad stand-in (play-services-ads is not served here): the key under which AdMob's extras go. */
package com.google.ads.mediation.admob;

/**
 * Empty here, unlike the real AdMob mediation adapter class.
 */
public final class AdMobAdapter {
}
