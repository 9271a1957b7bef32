/* Ad stand-in (see AdView): what MobileAds.initialize reports; the app reads nothing of it. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
