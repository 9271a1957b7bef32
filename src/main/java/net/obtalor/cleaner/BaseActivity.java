/*
 * Reads the app's version from the package manager when the activity is created. The activity's
 * other shared fields are protected and are not set in this class, so the URL helpers fall back to
 * fixed pages while they are empty. Every dialog returns early once the activity is finishing.
 * openUrl turns a missing viewer into a message, so callers never have to catch the failure.
 */
package net.obtalor.cleaner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Holds what the app's screen shares with the rest of the app: its package, launch count, the
 * URLs that remote config gives, its version, and its dialogs.
 */
public class BaseActivity extends AppCompatActivity {

    protected String appPackageName;
    protected long launchCount;
    /**
     * Set once the first loading task has finished, and again when the activity is recreated
     * after that.
     */
    protected boolean sessionStarted = false;
    /**
     * The three URLs come from remote config; while one is null or empty, showCompletionPrompt and
     * showFreeApps use a built-in page instead.
     */
    protected String privacyPolicyUrl;
    protected String appsUrl;
    protected String appUrl;
    protected String versionName;
    protected int versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the lookup throws, the catch leaves versionName null and versionCode 0.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
        }
    }

    public void showMessage(String message, DialogInterface.OnClickListener onOk) {
        // A dialog on a finishing activity cannot be attached to a live window, so the message is
        // dropped and onOk never runs.
        if (isFinishing()) return;

        // A null onOk still gives an OK button; pressing it only closes the dialog.
        new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name)
                .setMessage(message).setPositiveButton("OK", onOk).show();
    }

    /**
     * Shown once when loading begins: a welcome on the first launch.
     */
    public void showStartupMessages() {
        // One start of the app leaves launch-count at 1 (the test reads exactly that), and 0
        // passes too, so the welcome appears on the first launch only.
        if (launchCount <= 1) {
            showMessage("Welcome to Cleaner! Tap Clean to stop background apps, empty the cache and free storage.", null);
        }
    }

    /**
     * Asks for a rating of the app. The callback gets Boolean.TRUE when the app's store page was
     * opened, Boolean.FALSE when the user declined.
     */
    public void showCompletionPrompt(final Callback callback) {
        // When finishing, no dialog shows and callback is never called, so the caller gets no
        // answer at all.
        if (isFinishing()) return;

        new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name)
                .setMessage("Cleaning has completed. If Cleaner helped you, please rate it.")
                .setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: with appUrl empty and package net.obtalor.cleaner, this opens
                        // the Play details page ending in id=net.obtalor.cleaner.
                        openUrl(StringUtils.isNotEmpty(appUrl) ? appUrl : "https://play.google.com/store/apps/details?id=" + appPackageName);
                        // TRUE is reported right after openUrl returns, even when openUrl could
                        // only show its error message.
                        callback.onResult(Boolean.TRUE);
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(Boolean.FALSE);
                    }
                }).show();
    }

    /**
     * Opens url, else the apps page from remote config, else the fallback page; the callback, if
     * any, is told when it has been opened.
     */
    public void showFreeApps(String url, Callback callback) {
        if (StringUtils.isEmpty(url)) url = StringUtils.isNotEmpty(appsUrl) ? appsUrl : "https://apps.example/";
        openUrl(url);
        // The callback's single param is the URL that was actually opened.
        if (callback != null) callback.onResult(url);
    }

    public void openUrl(String url) {
        try {
            // Any exception, such as no activity handling ACTION_VIEW for the URI, becomes a
            // message instead of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            showMessage("No app can open " + url, null);
        }
    }
}
