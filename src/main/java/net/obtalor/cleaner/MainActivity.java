/*
 * Runs a one-screen cleaning app. onCreate reads the persisted ad flag and any saved state, then
 * initialize counts the launch, seeds Remote Config defaults and, on API 23+, requests missing
 * permissions before startLoader runs. The first load shows startup messages, fetches Firebase
 * Remote Config and checks Play services, and every load runs LoadingTask, which waits, samples
 * memory, reveals the buttons and reports to onTaskFinished. The clean button starts a worker
 * thread that advances a shared progress counter to 100, runs the kill, cache, storage and WebView
 * steps at fixed counts, and posts dialog updates through handler. Banner and interstitial ads
 * depend on adsEnabled, which setAdsEnabled persists and checkAllowedDevices can turn off.
 */
package net.obtalor.cleaner;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends BaseActivity {

    /**
     * Checked one by one in requestPermissions. Only the ones not yet granted are requested, and
     * if none are missing loading starts at once.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            "android.permission.CLEAR_APP_CACHE",
            "android.permission.KILL_BACKGROUND_PROCESSES",
            "com.android.browser.permission.WRITE_HISTORY_BOOKMARKS",
            "com.android.browser.permission.READ_HISTORY_BOOKMARKS",
            "android.permission.ACCESS_WIFI_STATE"
    };

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so runnables
     * that the clean worker thread posts here run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Re-entry guard for initialize. It is reset at the end of that method, so it only blocks
     * nested calls made while initialize is still running.
     */
    private boolean initializing = false;
    private int sdkInt = -1;
    /**
     * Becomes true the first time beginLoading runs. It is saved and restored across recreation,
     * so startup messages, the config fetch and the Play services check are not repeated after a
     * rotation.
     */
    private boolean messagesShown = false;
    /**
     * Largest available memory seen so far, in MiB, as recorded by recordMinAvailMemory. It is
     * saved under the "mem" key.
     */
    private long minAvailMemory;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    /**
     * Tick counter for a clean run, from 0 to 100. The worker thread writes it and the runnables
     * posted to handler read it.
     */
    private int progress = 0;
    /**
     * Non-null while a clean run owns the dialog. clean returns early while it is set, and the
     * worker thread sets it back to null after the loop ends.
     */
    private volatile ProgressDialog progressDialog;
    /**
     * Step text that the worker thread sets. The posted runnables copy it into the dialog message.
     */
    private String statusMessage;
    private BillingManager billingManager;
    private ConsentManager consentManager;
    private String deviceId;
    private String androidId;
    private ProgressBar progressBar;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * 900 seconds. It is passed as the minimum fetch interval, so a fetch within that window is
     * answered from the Remote Config cache.
     */
    private long fetchIntervalSeconds = 60 * 15;
    /**
     * Set once any LoadingTask reaches onTaskFinished. It is saved under "created", and resumeAds
     * only acts once it or sessionStarted is true.
     */
    private boolean created = false;
    /**
     * Read from the "cleaner-x" preferences in onCreate, defaulting to true. setAdsEnabled and
     * disableAds change it, and every ad path checks it first.
     */
    private volatile boolean adsEnabled = true;
    /**
     * Re-entry guard for resumeAds. onPause also clears it so the next resume always runs.
     */
    private boolean resuming = false;
    /**
     * Not saved in the instance state. The first qualifying completion in this instance shows the
     * completion prompt, and later ones go straight to showInterstitialIfDue.
     */
    private boolean completionAdShown = false;

    /**
     * Shows a cancelable progress dialog, sleeps in the background, records memory, then dismisses
     * the dialog, shows the buy and clean buttons and passes its message to onTaskFinished. It
     * holds the activity through a WeakReference, and each step checks that the activity is still
     * alive.
     */
    private static class LoadingTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        private final String message;
        private final WeakReference<MainActivity> activityRef;

        LoadingTask(MainActivity activity, String message) {
            this.message = message;
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * isDestroyed only exists from API 17, so older devices can only be checked with
         * isFinishing.
         */
        private boolean isAlive(MainActivity activity) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return (activity != null && !activity.isFinishing());
            else return (activity != null && !activity.isFinishing() && !activity.isDestroyed());
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Fixed 4000 ms pause. If the sleep is interrupted, the task simply continues.
                Thread.sleep(1000 * 4);
            } catch (Exception ex) {
            }

            //recalculate the memory...
            final MainActivity activity = activityRef.get();
            if (isAlive(activity))
                activity.recordMinAvailMemory();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                //dismiss the dialog box once done
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ex) {
            } finally {
                // The field is cleared even if dismiss throws, for example because the window is
                // already gone.
                progressDialog = null;
            }


            final MainActivity activity = activityRef.get();
            if (isAlive(activity)) {

                // The buttons are revealed after every load. The message lets onTaskFinished tell
                // a completed clean from a plain startup load.
                activity.findViewById(R.id.btn_buy).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.cleanBtn).setVisibility(View.VISIBLE);

                activity.onTaskFinished(message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //display a progress dialog here...
            final MainActivity activity = activityRef.get();
            if (isAlive(activity)) {
                // The dialog is only created for a live activity. If it was not created,
                // onPostExecute finds it null and skips the dismiss.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle("Please wait");
                progressDialog.setMessage(message);
                // Back can close the dialog early. The task keeps running, and onPostExecute only
                // dismisses the dialog if it is still showing.
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
        }
    }

    private void debugLog(String str) {
    }

    /**
     * Used by exitWithAd. Before the wait it shows the progress bar and makes sure an interstitial
     * exists and is loading. After the wait it hides the bar and calls finishAfterAd(true), which
     * shows the ad if it is loaded and then runs the base back handling.
     */
    static class InterstitialDelayTask extends AsyncTask<Boolean, Object, Object> {

        final WeakReference<MainActivity> activityRef;

        public InterstitialDelayTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Boolean... isAdReady) {
            long timeout = 3000;
            // A true first argument means the ad was already loaded when exit began, so the wait
            // is 500 ms. A false or null argument gives the interstitial 3000 ms to load.
            if (isAdReady != null && isAdReady[0]) timeout = 500;

            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object param) {
            super.onPostExecute(param);

            final MainActivity activity = activityRef.get();
            if (isActivityAlive(activity)) {
                activity.setProgressVisible(false);
                activity.finishAfterAd(true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            final MainActivity activity = activityRef.get();
            if (isActivityAlive(activity)) {
                activity.setProgressVisible(true);
                activity.preloadInterstitial();
            }
        }
    }

    /**
     * Collects every permission from REQUIRED_PERMISSIONS that is not granted and asks for them
     * with request code 21, which onRequestPermissionsResult matches. initialize only calls this
     * on API 23 and up.
     */
    private void requestPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (!missing.isEmpty()) {
            // Copies the list into an array, in the same order.
            String[] array = new String[missing.size()];
            for (int i = 0; i < missing.size(); i++) {
                array[i] = missing.get(i);
            }
            ActivityCompat.requestPermissions(this, array, 21);
        } else {
            startLoader();
        }
    }

    /**
     * Runs from onCreate after any restored state has been applied, so sessionStarted already
     * reflects a recreated session. Before API 23 it starts loading directly, because permissions
     * are granted at install time.
     */
    private void initialize() {
        if (initializing) return;
        initializing = true;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.mipmap.ic_launcher);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }

        this.sdkInt = Build.VERSION.SDK_INT;
        this.billingManager = new BillingManager(this);
        appPackageName = getPackageName();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        launchCount = pref.getLong("launch-count", 0);

        // A recreated session (sessionStarted) is not counted again. The cap stops the increment
        // from overflowing; for example, a count of Long.MAX_VALUE - 2 stays unchanged.
        if (!sessionStarted && launchCount < Long.MAX_VALUE - 2) {
            launchCount++;
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("launch-count", launchCount);
            editor.apply();
        }

        // Until a fetch has been activated, getLong("vcodeLive") returns this -1 default.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("vcodeLive", -1);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(defaults);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        } else {
            startLoader();
        }

        initializing = false;
    }

    /**
     * Changes visibility only when it differs from the requested state. A null progressBar is
     * ignored. GONE also removes the bar from the layout.
     */
    public void setProgressVisible(final boolean visible) {
        if (visible && progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (!visible && progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if the activity is finishing or destroyed. The callback receives true for the
     * positive button and false for the negative one, and closing the dialog any other way calls
     * neither.
     */
    void showConfirmDialog(String title, CharSequence message, String btnOkCaption, String btnCancelCaption, final Callback callback) {
        if (!isActivityAlive(this)) return;

        new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(title).setMessage(message)
                .setPositiveButton(btnOkCaption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInt, int which) {
                        dialogInt.dismiss();
                        if (callback != null) callback.onResult(true);
                    }

                }).setNegativeButton(btnCancelCaption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInt, int which) {
                        dialogInt.dismiss();
                        if (callback != null) callback.onResult(false);
                    }
                }).show();
    }

    private void showFetchError() {
        showMessage("Failed to fetch app settings, please restart the app to try again.", null);
    }

    /**
     * Called from onResume and onTopResumedActivityChanged. After a load has finished or a session
     * was restored, it resumes the banner, reloads the interstitial if it is idle, and resumes
     * billing.
     */
    private void resumeAds() {
        if (resuming) return;
        resuming = true;

        if (created || sessionStarted) {
            if (bannerAd != null) bannerAd.resume();

            loadInterstitialIfNeeded();

            if (billingManager != null) {
                billingManager.resume();
            }
        }

        resuming = false;
    }

    /**
     * Runs only after fetchAndActivate succeeds. It copies the URLs into fields that the menu and
     * other screens use, then checks whether this device is on one of the ad-free lists.
     */
    private void applyRemoteConfig() {
        remoteConfig.getLong("vcodeLive");
        privacyPolicyUrl = remoteConfig.getString("policyUrl");
        remoteConfig.getString("termsUrl");
        appsUrl = remoteConfig.getString("appsUrl");
        appUrl = remoteConfig.getString("appUrl");

        checkAllowedDevices();
    }

    /**
     * Only reloads an interstitial that already exists and is neither loading nor loaded. If
     * initAds has not created one, nothing happens.
     */
    private void loadInterstitialIfNeeded() {
        if (!adsEnabled) return;

        if (interstitialAd != null && !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            interstitialAd.loadAd(buildAdRequest());
        }
    }

    /**
     * Creates the interstitial if it is missing, then starts a load unless one is already in
     * progress or finished.
     */
    private void preloadInterstitial() {
        if (interstitialAd == null) {
            debugLog("Interstitial is null on QUIT - creating new one");
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.cleaner_interstitial));
        }

        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            debugLog("Preloading interstitial on QUIT");
            interstitialAd.loadAd(buildAdRequest());
        }
    }

    private void exitWithAd() {
        // Passes whether the interstitial is ready right now, which selects the 500 or 3000 ms
        // wait.
        new InterstitialDelayTask(this).execute(interstitialAd != null && interstitialAd.isLoaded());
    }

    /**
     * Calls super.onBackPressed rather than this class's override, so exiting does not start
     * another ad wait.
     */
    private void finishAfterAd(boolean allowExit) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

        if (allowExit) super.onBackPressed();
    }

    /**
     * Shows the ad only on even launch counts. For example, launch 4 shows it and launch 5 does
     * not, and nothing shows if no ad is loaded.
     */
    private void showInterstitialIfDue() {
        if (!adsEnabled) return;

        if (launchCount % 2 == 0 && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Marks the session as started for launch counting and resumeAds. Only the exact completion
     * message (case ignored), on a launch after the first, leads to an ad. The prompt callback
     * casts params[0] to Boolean, and a false result falls back to the interstitial.
     */
    private void onTaskFinished(String message) {
        created = true;
        sessionStarted = true;

        if ("Cleaning has completed.".equalsIgnoreCase(message) && launchCount > 1) {
            if (completionAdShown) {
                showInterstitialIfDue();
            } else {
                completionAdShown = true;
                showCompletionPrompt(new Callback() {
                    @Override
                    public void onResult(final Object... params) {
                        Boolean succeeded = (Boolean) params[0];
                        if (!succeeded) showInterstitialIfDue();
                    }
                });
            }
        }
    }

    /**
     * Returns false after the first call in a session, and startLoader then runs a plain
     * LoadingTask. The first call starts the asynchronous config fetch and the Play services
     * check, then the loading task.
     */
    private boolean beginLoading() {
        if (messagesShown) return false;

        messagesShown = true;
        showStartupMessages();

        //fetch remote config
        fetchRemoteConfig();
        checkPlayServices();
        new LoadingTask(this, "Loading...").execute();

        return true;
    }

    /**
     * When ads are on and the consent manager rules out personalized ads, it adds the AdMob "npa"
     * extra with value 1 so the request asks for non-personalized ads. Otherwise it builds a plain
     * request.
     */
    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (adsEnabled && consentManager != null && !consentManager.canShowPersonalizedAds()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Checks three Remote Config strings in order, using substring matching. The first two are
     * matched against the generated ID without dashes and the third against the Android ID. The
     * first match turns ads off and returns, and an empty string skips that list.
     */
    private void checkAllowedDevices() {
        String deviceId = getGeneratedDeviceId();
        String allowed = remoteConfig.getString("allowed_ids");
        if (StringUtils.isNotEmpty(allowed) && allowed.contains(deviceId)) {
            setAdsEnabled(false, "xxxxxxx");
            return;
        }

        allowed = remoteConfig.getString("allowedDevIds");
        if (StringUtils.isNotEmpty(allowed) && allowed.contains(deviceId)) {
            setAdsEnabled(false, "xxxxxxx");
            return;
        }

        allowed = remoteConfig.getString("allowedXIds");
        if (StringUtils.isNotEmpty(allowed) && allowed.contains(getAndroidId())) {
            setAdsEnabled(false, "xxxxxxx");
        }
    }

    /**
     * Shows the error text only for errors the user can resolve. beginLoading ignores the returned
     * boolean.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailabilityLight googleAPI = GoogleApiAvailabilityLight.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {

            if (googleAPI.isUserResolvableError(result)) {
                showMessage(googleAPI.getErrorString(result), null);
            }

            return false;
        }

        return true;
    }

    /**
     * Runs on the clean worker thread. WebView objects must be created on the UI thread, so the
     * cache and history clearing is posted with runOnUiThread. The two deleteDatabase calls remove
     * this app's own database files, and any exception ends the method silently.
     */
    private void clearWebViewData() {
        try {
            if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                clearCookiesLollipop();
            } else {
                if (isActivityAlive(this)) {
                    CookieSyncManager.createInstance(this);
                    CookieManager cookieManager = CookieManager.getInstance();
                    if (cookieManager != null) {
                        cookieManager.removeAllCookie();
                    }
                }
            }

            if (isActivityAlive(this)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView webView = new WebView(MainActivity.this);
                        webView.clearCache(true);
                        webView.clearFormData();
                        webView.clearHistory();
                        webView.clearMatches();
                        webView.clearSslPreferences();
                    }
                });
            }

            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception ex) {
        }
    }

    /**
     * Deletes depth-first, so a directory's contents go before the directory itself, and the root
     * is kept. Example: cache holding a.txt and d/b.txt deletes b.txt, then d, then a.txt,
     * returning 3. A null, non-directory or unlistable root returns 0.
     */
    private int deleteFilesRecursive(File f) {
        int count = 0;
        if (f == null || !f.isDirectory()) return count;

        try {
            File[] children = f.listFiles();
            if (children == null) return 0;

            for (File child : children) {
                if (child != null) {
                    if (child.isDirectory()) {
                        count += deleteFilesRecursive(child);
                    }
                    if (child.delete()) count++;
                }
            }
        } catch (Exception ex) {
        }

        return count;
    }

    /**
     * removeAllCookies was added in API 21, and clearWebViewData only calls this after checking
     * sdkInt. A null callback means no result is reported.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void clearCookiesLollipop() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) cookieManager.removeAllCookies(null);
    }


    /**
     * Applies the fetch-interval settings first and only then calls fetchAndActivate. The inner
     * listener is tied to this activity, so it is dropped once the activity stops. A failure at
     * either stage shows the fetch error message.
     */
    private void fetchRemoteConfig() {
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(fetchIntervalSeconds)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.fetchAndActivate()
                                    .addOnCompleteListener(MainActivity.this, new OnCompleteListener<Boolean>() {
                                        @Override
                                        public void onComplete(Task<Boolean> task) {
                                            if (task.isSuccessful()) {
                                                applyRemoteConfig();
                                            } else {
                                                showFetchError();
                                            }
                                        }
                                    });
                        } else {
                            showFetchError();
                        }
                    }
                });
    }

    /**
     * Divides by 1048576 (1024 × 1024) to get MiB. For example, 1610612736 bytes becomes 1536. The
     * field only ever rises to the largest value seen.
     */
    private void recordMinAvailMemory() {
        //Collect memory info
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

        //get memory info
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);

        long mb = mi.availMem / 1048576L;

        if (minAvailMemory < mb) minAvailMemory = mb;
    }

    /**
     * Uses the cached field if set, otherwise the stored preference, and otherwise creates and
     * stores a random UUID. The field keeps the dashes, while the returned value is 32 characters
     * without them.
     */
    private String getGeneratedDeviceId() {
        if (!StringUtils.isNotEmpty(deviceId)) {
            //Generate id
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            deviceId = pref.getString("deviceId", null);
            if (StringUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("deviceId", deviceId);
                editor.apply();
            }
        }
        return deviceId.replaceAll("-", "");
    }

    /**
     * A cached value is reused only if it is longer than 4 characters after trimming; otherwise
     * ANDROID_ID is read again from Settings.Secure and cached, and that read may return null.
     */
    private String getAndroidId() {
        return (androidId != null && androidId.trim().length() > 4) ? androidId : (androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * Returns the "tx-id" value stored by setAdsEnabled, or null if none has been stored.
     */
    private String getTxId() {
        return getSharedPreferences("cleaner-x", Context.MODE_PRIVATE).getString("tx-id", null);
    }

    /**
     * Only updates the UI and the field. The banner becomes INVISIBLE, so it keeps its layout
     * space. Persisting the choice is left to setAdsEnabled.
     */
    private void disableAds() {
        ((Button) findViewById(R.id.btn_buy)).setText(getString(R.string.btn_buy_coffee));
        findViewById(R.id.myAdView).setVisibility(View.INVISIBLE);
        adsEnabled = false;
    }

    /**
     * Reached from initialize before API 23, from requestPermissions when nothing is missing, and
     * from the permission result.
     */
    private void startLoader() {
        if (!beginLoading()) {
            new LoadingTask(MainActivity.this, "Loading...").execute();
        }
    }

    /**
     * With ads on, leaving goes through InterstitialDelayTask, which ends by calling the base
     * onBackPressed.
     */
    @Override
    public void onBackPressed() {
        if (!adsEnabled) {
            super.onBackPressed();
        } else {
            exitWithAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen flags are set before setContentView so the first layout pass already uses the
        // whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.xmlProgressBar);

        // The consent manager is only created when ads start enabled. Later code therefore checks
        // it for null.
        this.adsEnabled = getSharedPreferences("cleaner-x", Context.MODE_PRIVATE).getBoolean("ads-enabled", true);
        if (adsEnabled) {
            consentManager = ConsentManager.create(this);
        } else {
            disableAds();
        }

        // These keys must match onSaveInstanceState. When created is restored, the session has
        // started, so initialize sets the screen up again without counting a new launch.
        if (savedInstanceState != null) {
            minAvailMemory = savedInstanceState.getLong("mem");
            messagesShown = savedInstanceState.getBoolean("messagesShown");
            created = savedInstanceState.getBoolean("created");
            sessionStarted = created;
        }

        // Runs after the restore block, so a restored session skips the launch count increment.
        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        // System.gc is only a request to the runtime and may do nothing.
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (R.id.action_info == id) {
            showInfo();
            return true;
        }

        if (R.id.action_consent == id) {
            if (consentManager != null && adsEnabled && consentManager.isConsentApplicable()) {
                consentManager.showConsentForm();
            } else {
                showMessage("Not applicable", null);
            }
            return true;
        }

        if (R.id.action_freeapps == id) {
            showFreeApps(null, null);
            return true;
        }

        if (R.id.action_privacy_policy == id) {
            // When Remote Config has not supplied a policy URL, it falls back to the same built-in
            // address used by getPrivacyPolicyUrl.
            String privacyUrl = StringUtils.isNotEmpty(privacyPolicyUrl) ? privacyPolicyUrl : "https://apps.example/p/privacy-policy.html";
            openUrl(privacyUrl);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Clearing the guard here makes sure the next onResume runs resumeAds fully.
        resuming = false;

        if (bannerAd != null) bannerAd.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 21) {
            // denied results are accepted as well; only unexpected results stop the app
            boolean allGranted = true;
            // An empty or null result array, such as when the request is interrupted, leaves
            // allGranted true and loading continues.
            if (grantResults != null) {
                for (int grantResultItem : grantResults) {
                    if (grantResultItem != PackageManager.PERMISSION_GRANTED && grantResultItem != PackageManager.PERMISSION_DENIED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            if (allGranted) {
                startLoader();
                return;
            }
            showMessage("Sorry but the application will not work without the required permissions... Please restart the app to try again.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The app only exits once the user taps the message button.
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Runs after onStart and re-reads the same keys that onCreate already applied. "created" is
     * not read here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        minAvailMemory = savedInstanceState.getLong("mem");
        messagesShown = savedInstanceState.getBoolean("messagesShown");
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeAds();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mem", minAvailMemory);
        outState.putBoolean("messagesShown", messagesShown);
        outState.putBoolean("created", created);
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        resumeAds();
    }

    public String getPrivacyPolicyUrl() {
        // Uses the same fallback as the privacy menu item when no URL has been fetched.
        return StringUtils.isNotEmpty(privacyPolicyUrl) ? privacyPolicyUrl : "https://apps.example/p/privacy-policy.html";
    }

    public void clean(View view) {
        // A clean that is still running keeps its dialog until it ends, so a second one waits.
        if (progressDialog != null) return;
        this.statusMessage = "Releasing unused resources...";
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setMessage(statusMessage);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setProgress(0);
        this.progressDialog.setMax(100);
        this.progressDialog.show();

        // Reset before the thread starts, so the posted runnables read from a fresh run.
        this.progress = 0;

        new Thread(new Runnable() {
            public void run() {
                // Each tick sleeps 100 ms, so 100 ticks take at least 10 seconds plus the time
                // spent on steps. A step runs only when progress equals 10, 30, 60 or 80, and
                // because progress increments after the check, each step runs once.
                while (progress < 100) {
                    //sleep
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }

                    // For example, the tick that finds progress at 10 stops background apps, then
                    // progress becomes 11.
                    if (progress == 10) {
                        statusMessage = "Releasing unused resources...";
                        killBackgroundApps();
                    } else if (progress == 30) {
                        statusMessage = "Clearing cache...";
                        deleteFilesRecursive(getCacheDir());
                    } else if (progress == 60) {
                        statusMessage = "Releasing memory...";
                        freeStorageReflective();
                    } else if (progress == 80) {
                        // The message stays "Releasing memory..." during this step.
                        clearWebViewData();
                    }

                    progress++;

                    // The runnable reads progress when it runs, not when it was posted, so the
                    // dialog can jump ahead. Runnables that run after progress reaches 100 show
                    // "Done" and start the LoadingTask whose message onTaskFinished matches.
                    handler.post(new Runnable() {
                        public void run() {
                            if (progress >= 100) statusMessage = "Done";

                            if (isActivityAlive(MainActivity.this) && progressDialog != null && progressDialog.isShowing())
                                progressDialog.setProgress(progress);
                            if (isActivityAlive(MainActivity.this) && progressDialog != null && progressDialog.isShowing())
                                progressDialog.setMessage(statusMessage);

                            if (progress >= 100) {
                                new LoadingTask(MainActivity.this, "Cleaning has completed.").execute();
                            }
                        }
                    });
                }

                if (progress >= 100) {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    } catch (Exception ex) {
                    } finally {
                        // Clearing the field ends the guard at the top of clean, so the next tap
                        // can start a new run.
                        progressDialog = null;
                    }
                }
            }
        }).start();
    }

    /**
     * Static so the nested tasks can pass in whatever their WeakReference returns, including null.
     */
    public static boolean isActivityAlive(MainActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return (activity != null && !activity.isFinishing());
        else return (activity != null && !activity.isFinishing() && !activity.isDestroyed());
    }

    /**
     * Skips everything when ads are off. Otherwise it initializes Mobile Ads, shows and loads the
     * banner, then creates and loads the interstitial. Both requests come from buildAdRequest, so
     * the consent extra applies to each.
     */
    public void initAds() {
        if (!adsEnabled) return;

        try {
            MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        } catch (Exception ex) {
        }

        //find ad from the layout
        bannerAd = findViewById(R.id.myAdView);

        bannerAd.setVisibility(View.VISIBLE);

        //Create ad request
        AdRequest adRequest = buildAdRequest();

        //load ad
        bannerAd.loadAd(adRequest);

        // Defining the interstitial ad
        interstitialAd = new InterstitialAd(this);

        // Set the ad unit ID
        interstitialAd.setAdUnitId(getString(R.string.cleaner_interstitial));

        //Create ad request
        adRequest = buildAdRequest();
        // Initiate a general request to load it with an ad
        interstitialAd.loadAd(adRequest);
    }

    public void showInfo() {
        String dev = getGeneratedDeviceId();
        // Empty values are shown as "N/A".
        dev = StringUtils.isEmpty(dev) ? "N/A" : dev;

        String tx = getTxId();
        tx = StringUtils.isEmpty(tx) ? "N/A" : tx;

        String msg = "Cleaner " + versionName + " (" + versionCode + ")" +
                "\n\nid1:" + dev +
                "\nid2:" + getAndroidId() +
                "\ntx:" + tx;
        showMessage(msg, null);
    }

    /**
     * Lists installed applications with no extra flags and asks ActivityManager to kill background
     * processes for the ones that remain after filtering. It runs on the clean worker thread.
     */
    private void killBackgroundApps() {
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);

        if (packages.isEmpty()) return;

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) return;

        final String myPackage = getPackageName();

        for (ApplicationInfo pai : packages) {
            // System apps, this app and any package whose name contains "net.obtalor." are
            // skipped. Killing needs KILL_BACKGROUND_PROCESSES, and a failure on one package does
            // not stop the loop.
            if (pai != null && ((pai.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)) { //not system apps
                String pname = pai.packageName;
                if (pname != null
                        && !pname.equals(myPackage)
                        && !pname.contains("net.obtalor.")) //and not our apps
                {
                    try {
                        activityManager.killBackgroundProcesses(pai.packageName);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * The dialog text mentions removing ads only while ads are on. A positive answer arrives as
     * true, is parsed through toString, and starts the purchase through billingManager.
     */
    public void onBuyClicked(View view) {
        showConfirmDialog(
                "Cleaner",
                (!adsEnabled) ? "Great! Thank you for your support." : "Great! Thank you for your support. We will remove third-party ads from the app for you.",
                "OK, let's do it",
                "Maybe later",
                new Callback() {
                    @Override
                    public void onResult(Object... params) {
                        if (Boolean.parseBoolean(params[0].toString())) {
                            if (MainActivity.this.billingManager != null) {
                                MainActivity.this.billingManager.purchase();
                            } else {
                                showMessage("Oops, please restart the app to try again", null);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Stores the flag, and the tx id if one is given, in the "cleaner-x" preferences that onCreate
     * and getTxId read. Passing false also hides the ads at once. Passing true only stores the
     * flag and sets the field; the banner and button are not changed here.
     */
    public void setAdsEnabled(boolean enabled, String txId) {
        SharedPreferences.Editor edit = getSharedPreferences("cleaner-x", Context.MODE_PRIVATE).edit();
        edit.putBoolean("ads-enabled", enabled);
        if (StringUtils.isNotEmpty(txId)) edit.putString("tx-id", txId);
        edit.apply();
        adsEnabled = enabled;

        if (!enabled) disableAds();
    }

    /**
     * Uses reflection to look for methods named freeStorage or freeStorageAndNotify on the runtime
     * PackageManager class. Two-parameter variants get (Long.MAX_VALUE, null) and three-parameter
     * variants get a string, Long.MAX_VALUE and null. A failed invoke is logged with its cause,
     * and any other failure ends the method silently.
     */
    private void freeStorageReflective() {
        try {
            final long desiredFreeStorage = Long.MAX_VALUE;
            PackageManager pm = getPackageManager();
            if (pm == null) return;
            // getDeclaredMethods only returns methods declared by that concrete class, not
            // inherited ones.
            Method[] methods = pm.getClass().getDeclaredMethods();
            if (methods == null) return;

            for (Method m : methods) {
                if (m == null) continue;
                if (StringUtils.areEqual(m.getName(), "freeStorage") || StringUtils.areEqual(m.getName(), "freeStorageAndNotify")) {
                    Class<?>[] args = m.getParameterTypes();
                    try {
                        if (args.length == 2) {
                            m.invoke(pm, desiredFreeStorage, null);
                        } else if (args.length == 3) {
                            m.invoke(pm, "9000", desiredFreeStorage, null);
                        }
                    } catch (Exception ex) {
                        if (ex.getCause() != null && ex.getCause().getMessage() != null) {
                            Log.e("MainActivity", "Method invocationerror: " + ex.getCause().getMessage());
                        } else {
                            Log.e("MainActivity", "Method invocationerror", ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
