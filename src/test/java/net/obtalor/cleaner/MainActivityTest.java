/*
 * Drives MainActivity under Robolectric. start() builds and resumes it, answer() feeds the
 * permission result under request code 21, and waitUntil() pumps the main looper while background
 * loading runs. Dialogs are found by their message text among the dialogs Robolectric records.
 * Remote config reads a properties file named by a system property, which reset() restores after
 * each test. Before a start, tests set launch, ads and purchase state through the default prefs,
 * the cleaner-x prefs and the billing client's paid switch.
 */
package net.obtalor.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Read once at class load, before any test changes the property, so reset() can put back the
     * server file the run began with.
     */
    private static final String SAMPLE_SERVER = System.getProperty(FirebaseRemoteConfig.SERVER_PROPERTY);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Records every package whose background processes the app stops. */
    @Implements(ActivityManager.class)
    public static class KillRecorder extends ShadowActivityManager {
        /**
         * Static and not cleared between tests, so the clean test empties it just before pressing
         * Clean; kills from loading or from earlier tests then don't count.
         */
        static final List<String> killed = new ArrayList<>();

        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            // Only records the package; no process is stopped.
            killed.add(packageName);
        }
    }

    @After
    public void reset() {
        // Makes billing unpaid again: later flows are cancelled and the static owned list is
        // emptied, which would otherwise carry a purchase into the next test.
        BillingClient.setPaidForTest(null);
        System.setProperty(FirebaseRemoteConfig.SERVER_PROPERTY, SAMPLE_SERVER);
    }

    // The launcher's part: create, start and resume MainActivity.
    private MainActivity start() {
        // setup() takes the activity through create, start and resume. A second start() in a test
        // replaces controller and activity with a fresh one, while the preferences carry over.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    // The system's part: the answer to the permission request.
    private void answer(int result) {
        // 21 is the request code MainActivity asks with, as the first test checks. 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED; the tests also pass 1, which is neither.
        activity.onRequestPermissionsResult(21, new String[]{"android.permission.CLEAR_APP_CACHE"}, new int[]{result});
        // Runs posted main-thread work, so dialogs shown in response are visible to dialog().
        idle();
    }

    private void load() {
        answer(0);
        waitLoaded();
    }

    private void waitLoaded() {
        // The Clean button becoming visible is the sign that loading has finished.
        waitUntil(() -> view(R.id.cleanBtn).getVisibility() == View.VISIBLE);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper, as the device would, while background work goes on.
    private void waitUntil(BooleanSupplier done) {
        // 30-second deadline. Each pass runs the looper, checks done, then sleeps 10 ms so
        // background threads can move on.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Each recorded dialog is checked with isShowing, so one that has already been
            // dismissed doesn't count.
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        }
        return false;
    }

    private void clean() {
        view(R.id.cleanBtn).performClick();
        // The progress dialog closing marks the end of cleaning.
        waitUntil(() -> !progressShowing());
    }

    // The showing message dialog whose text contains part, else null.
    private AlertDialog dialog(String part) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !(d instanceof ProgressDialog)) {
                CharSequence message = ((ShadowAlertDialog) shadowOf(d)).getMessage();
                // The first showing match wins. Example: dialog("please rate it") finds the
                // completion prompt; null means no such dialog is showing now.
                if (message != null && message.toString().contains(part)) return (AlertDialog) d;
            }
        }
        return null;
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private void menu(int id) {
        // Calls the menu handler directly with a fake item, so no menu has to be inflated or
        // opened.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private String opened() {
        // Each call takes the next recorded intent off Robolectric's queue, so two calls return
        // two different launches.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private Object field(String name) throws Exception {
        // Reads private fields of MainActivity by name through reflection, so renaming
        // interstitialAd or consentManager breaks these tests only when they run.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private boolean interstitialLoaded() throws Exception {
        return ((InterstitialAd) field("interstitialAd")).isLoaded();
    }

    private SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private SharedPreferences adsPrefs() {
        // Same file name and mode as in ConsentManager, so the test sees exactly what the app
        // writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("cleaner-x", Context.MODE_PRIVATE);
    }

    private void serve(String properties) throws Exception {
        // Each call writes a fresh temp file of key=value lines and points the remote config
        // property at it for the next start.
        File file = folder.newFile();
        Files.write(file.toPath(), properties.getBytes("UTF-8"));
        System.setProperty(FirebaseRemoteConfig.SERVER_PROPERTY, file.getPath());
    }

    private void buy(int which) {
        view(R.id.btn_buy).performClick();
        // The buy button first opens a support dialog; which picks its positive button, which goes
        // on to billing, or its negative one.
        press(dialog("Thank you for your support"), which);
    }

    @Test
    public void startAsksPermissionsThenLoads() {
        start();
        assertEquals(21, shadowOf(activity).getLastRequestedPermission().requestCode);
        int options = activity.getSupportActionBar().getDisplayOptions();
        // The mask keeps only the three flags being checked: logo and home are shown, and the
        // title is hidden.
        assertEquals(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME,
                options & (ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The launch counter is already written on create, before any permission answer.
        assertEquals(1, defaultPrefs().getLong("launch-count", 0));
        assertEquals(View.INVISIBLE, view(R.id.btn_buy).getVisibility());

        answer(0);
        // Both the welcome and the progress dialog show, because launch-count is 1 here.
        assertNotNull(dialog("Welcome to Cleaner"));
        assertTrue(progressShowing());
        waitLoaded();
        assertEquals(View.VISIBLE, view(R.id.btn_buy).getVisibility());
        assertFalse(progressShowing());
    }

    @Test
    public void deniedPermissionsLoadButOtherAnswersStop() {
        start();
        answer(1);
        // Result 1 is neither granted nor denied, and the app stops with this dialog as the last
        // one shown.
        AlertDialog sorry = dialog("Sorry but the application will not work");
        assertSame(sorry, ShadowDialog.getLatestDialog());

        start();
        // With -1, a plain denial, loading still goes on.
        answer(-1);
        assertTrue(progressShowing());
        waitLoaded();
    }

    @Test
    public void infoShowsVersionAndIds() {
        start();
        menu(R.id.action_info);
        String info = ((ShadowAlertDialog) shadowOf(ShadowDialog.getLatestDialog())).getMessage().toString();
        // Expects version 1.0 with code 1, a 32-hex-digit id1, any id2, and tx N/A while nothing
        // has been bought.
        assertTrue(info, info.matches("Cleaner 1\\.0 \\(1\\)\n\nid1:[0-9a-f]{32}\nid2:.*\ntx:N/A"));
    }

    @Test
    public void privacyAndFreeAppsOpenRemoteConfigUrls() {
        start();
        menu(R.id.action_privacy_policy);
        // Before loading, the fixed fallback URLs apply; after answer(0) loads remote config, the
        // served URLs take over.
        assertEquals("https://apps.example/p/privacy-policy.html", opened());
        menu(R.id.action_freeapps);
        assertEquals("https://apps.example/", opened());

        answer(0);
        menu(R.id.action_privacy_policy);
        assertEquals("https://apps.example/p/cleaner-privacy-policy.html", opened());
        menu(R.id.action_freeapps);
        assertEquals("https://apps.example/apps.html", opened());
    }

    @Test
    public void listedDevicesTurnAdsOff() throws Exception {
        defaultPrefs().edit().putString("deviceId", "0000-1111").commit();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "android42");
        // Each entry lists this device in one of three ways: by the stored deviceId written
        // without its dash, in a comma list or alone, or by the Android id in a space-separated
        // list.
        for (String listed : new String[]{"allowed_ids=ab,00001111", "allowedDevIds=00001111", "allowedXIds=x android42"}) {
            // Clears the ads state so each case starts with ads on.
            adsPrefs().edit().clear().commit();
            serve(listed);
            start();
            answer(0);
            assertFalse(listed, adsPrefs().getBoolean("ads-enabled", true));
            // A listed device gets the fixed tx-id xxxxxxx instead of an order id.
            assertEquals("xxxxxxx", adsPrefs().getString("tx-id", null));
            assertEquals(View.INVISIBLE, view(R.id.myAdView).getVisibility());
        }
    }

    @Test
    public void unreadableServerShowsFetchError() throws Exception {
        // A path to a file that does not exist makes the fetch fail.
        System.setProperty(FirebaseRemoteConfig.SERVER_PROPERTY, new File(folder.getRoot(), "missing").getPath());
        start();
        answer(0);
        assertNotNull(dialog("Failed to fetch app settings"));
    }

    @Test
    public void backFinishesAfterInterstitialOnlyWithAds() throws Exception {
        start();
        activity.onBackPressed();
        // With ads on, back first shows the progress bar and finishes only later, leaving no
        // interstitial loaded.
        assertEquals(View.VISIBLE, view(R.id.xmlProgressBar).getVisibility());
        assertFalse(activity.isFinishing());
        waitUntil(() -> activity.isFinishing());
        assertFalse(interstitialLoaded());

        // With ads off, back finishes at once.
        adsPrefs().edit().putBoolean("ads-enabled", false).commit();
        start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationLoadsAgainWithoutNewLaunch() {
        start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        load();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Recreating with permissions already granted asks for none and counts no new launch.
        controller.recreate();
        activity = controller.get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, defaultPrefs().getLong("launch-count", 0));

        waitLoaded();
        // Billing is unpaid after reset, so a purchase from the recreated activity ends in the
        // failure message, which shows its billing manager still answers.
        buy(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(dialog("purchase was not completed"));
    }

    @Test
    @Config(shadows = KillRecorder.class)
    public void cleanStopsAppsAndEmptiesCache() throws Exception {
        // Installs three apps: one foreign, one sharing the app's net.obtalor prefix, and one
        // flagged as system. Only the first is expected to be stopped.
        for (String name : new String[]{"com.other.app", "net.obtalor.other", "com.system.app"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.flags = name.startsWith("com.system") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        start();
        load();
        File cache = activity.getCacheDir();
        // Plain files and a nested folder in the cache; cleaning must remove all of them and keep
        // the cache folder itself.
        assertTrue(new File(cache, "a").createNewFile() && new File(cache, "b").createNewFile());
        assertTrue(new File(cache, "d").mkdir() && new File(cache, "d/c").createNewFile());
        KillRecorder.killed.clear();

        view(R.id.cleanBtn).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getMax());
        waitUntil(() -> !progressShowing());

        assertFalse(progress.isShowing());
        // The bar's maximum is 100, and it ends at 90 or more.
        assertTrue(progress.getProgress() >= 90);
        assertTrue(cache.isDirectory());
        assertEquals(0, cache.list().length);
        assertEquals(List.of("com.other.app"), KillRecorder.killed);
    }

    @Test
    public void completionPromptShowsOnceOnSecondLaunch() throws Exception {
        // The stored 1 becomes launch 2 on this start. Rating opens the served app page and leaves
        // an interstitial loaded.
        defaultPrefs().edit().putLong("launch-count", 1).commit();
        start();
        load();
        clean();
        AlertDialog prompt = dialog("please rate it");
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://apps.example/cleaner.html", opened());
        assertTrue(interstitialLoaded());

        clean();
        // A second clean in the same session shows no prompt and leaves no interstitial loaded.
        assertNull(dialog("please rate it"));
        assertFalse(interstitialLoaded());
    }

    @Test
    public void declinedPromptShowsNoInterstitialOnOddLaunch() throws Exception {
        // Launch 3: declining the prompt still leaves an interstitial loaded.
        defaultPrefs().edit().putLong("launch-count", 2).commit();
        start();
        load();
        clean();
        press(dialog("please rate it"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(interstitialLoaded());
    }

    @Test
    public void buyWithoutPayingKeepsAds() {
        start();
        load();
        buy(DialogInterface.BUTTON_NEGATIVE);
        // Declining the support dialog never reaches billing, so no failure message appears.
        assertNull(dialog("purchase was not completed"));

        buy(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(dialog("purchase was not completed"));
        assertTrue(adsPrefs().getBoolean("ads-enabled", true));
        assertNull(adsPrefs().getString("tx-id", null));
        // After a failed purchase, ads stay on, there is no tx-id, and the button still reads
        // Remove ads.
        assertEquals("Remove ads", ((Button) view(R.id.btn_buy)).getText().toString());
    }

    @Test
    public void paidPurchaseTurnsAdsOffForGood() throws Exception {
        // From now on, flows complete with this order id.
        BillingClient.setPaidForTest("GPA.1234");
        start();
        load();
        buy(DialogInterface.BUTTON_POSITIVE);
        assertFalse(adsPrefs().getBoolean("ads-enabled", true));
        assertEquals("GPA.1234", adsPrefs().getString("tx-id", null));
        assertEquals(activity.getString(R.string.btn_buy_coffee), ((Button) view(R.id.btn_buy)).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.myAdView).getVisibility());

        start();
        // On the next start with ads off, no consent manager is created and the banner gets no
        // request.
        assertNull(field("consentManager"));
        assertNull(((AdView) view(R.id.myAdView)).getAdRequest());
        assertEquals(View.INVISIBLE, view(R.id.myAdView).getVisibility());
    }

    @Test
    public void resumeRestoresOwnedPurchase() {
        BillingClient.setPaidForTest("GPA.77");
        start();
        load();
        buy(DialogInterface.BUTTON_POSITIVE);
        // Wipes the local ads state, so only the store's owned list can bring it back.
        adsPrefs().edit().clear().commit();

        start();
        load();
        // Loading alone doesn't restore the purchase; after a pause and a resume, ads are off
        // again with the old order id.
        assertTrue(adsPrefs().getBoolean("ads-enabled", true));
        controller.pause().resume();
        assertFalse(adsPrefs().getBoolean("ads-enabled", true));
        assertEquals("GPA.77", adsPrefs().getString("tx-id", null));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentFormDecidesPersonalizedAds() {
        // The German locale puts the device in a consent country, so the form shows before any ad
        // request is made.
        start();
        AdView banner = (AdView) view(R.id.myAdView);
        AlertDialog form = dialog("Privacy policy: https://apps.example/p/privacy-policy.html");
        assertNull(banner.getAdRequest());
        press(form, DialogInterface.BUTTON_NEGATIVE);
        // Choosing non-personalized ads adds the AdMob extra npa=1 to the banner request.
        assertEquals("1", banner.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        menu(R.id.action_consent);
        // The consent menu item brings the form back.
        assertNotNull(dialog("Privacy policy:"));
    }

    @Test
    public void consentOutsideEeaIsNotApplicable() {
        // The default locale is outside the list: ads start at once without npa extras, and the
        // menu only answers Not applicable.
        start();
        AdView banner = (AdView) view(R.id.myAdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNull(banner.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        menu(R.id.action_consent);
        assertNotNull(dialog("Not applicable"));
    }
}
