/*
 * create decides at once whether to ask. In a listed country with no stored choice it shows the
 * form; otherwise it starts ads right away. The form cannot be cancelled, so in that case ads
 * start only after a button stores the choice. The stored boolean then drives
 * canShowPersonalizedAds. adsStarted keeps initAds to a single call per manager, even when the
 * form is shown again from the menu.
 */
package net.obtalor.cleaner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * Ad consent for users in the EEA and the UK: asks once whether ads may be personalized, stores
 * the choice, and starts the ads once consent is settled.
 */
public class ConsentManager {

    /**
     * The EU member states, Iceland, Liechtenstein, Norway and the United Kingdom.
     */
    private static final List<String> CONSENT_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB");
    /**
     * The presence of this key, not its value, marks that the user has already answered.
     */
    private static final String KEY_PERSONALIZED = "consent-personalized";

    private final MainActivity activity;
    private final SharedPreferences prefs;
    private boolean adsStarted = false;

    private ConsentManager(MainActivity activity) {
        this.activity = activity;
        // This is the same file the test reads as adsPrefs, which also holds ads-enabled and
        // tx-id.
        this.prefs = activity.getSharedPreferences("cleaner-x", Context.MODE_PRIVATE);
    }

    public static ConsentManager create(MainActivity activity) {
        ConsentManager manager = new ConsentManager(activity);
        if (manager.isConsentApplicable() && !manager.prefs.contains(KEY_PERSONALIZED)) {
            manager.showConsentForm();
        } else {
            manager.startAds();
        }
        return manager;
    }

    public boolean isConsentApplicable() {
        // The country is taken from the configuration locale, not from the device's location.
        // Example: de-DE gives DE, which is listed; a locale with no country gives an empty
        // string, which is not.
        String country = activity.getResources().getConfiguration().locale.getCountry();
        return CONSENT_COUNTRIES.contains(country.toUpperCase());
    }

    public void showConsentForm() {
        new AlertDialog.Builder(activity).setIcon(R.mipmap.ic_launcher).setTitle("Ad consent")
                .setMessage("Cleaner is free thanks to ads. May our ad partners use your data to show "
                        + "ads that suit you? You can change your choice in the menu at any time.\n\n"
                        + "Privacy policy: " + activity.getPrivacyPolicyUrl())
                .setCancelable(false)
                .setPositiveButton("Personalized ads", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        choose(true);
                    }
                })
                .setNegativeButton("Non-personalized ads", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        choose(false);
                    }
                }).show();
    }

    public boolean canShowPersonalizedAds() {
        // Outside the list, personalized ads are always allowed; inside it, a missing choice
        // counts as non-personalized.
        return !isConsentApplicable() || prefs.getBoolean(KEY_PERSONALIZED, false);
    }

    private void choose(boolean personalized) {
        prefs.edit().putBoolean(KEY_PERSONALIZED, personalized).apply();
        // A later choice made from the menu only updates the preference, because startAds returns
        // early once ads have started.
        startAds();
    }

    private void startAds() {
        if (adsStarted) return;
        adsStarted = true;
        activity.initAds();
    }
}
