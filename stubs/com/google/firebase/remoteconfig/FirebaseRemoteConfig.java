/*
 * Remote config replacement (firebase-config is not served here): FirebaseRemoteConfig with the
 * members that MainActivity calls, doing the real work. Its server is a stand-in on this machine:
 * a properties file whose path the system property firebase.remoteconfig.file gives
 * (stubs/remote-config.properties is a sample). A fetch reads it, at most once per minimum fetch
 * interval from the same file; activated values win over the defaults; unknown keys read "" or 0.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    public static final String SERVER_PROPERTY = "firebase.remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> activated = new HashMap<>();
    /** Twelve hours until settings say otherwise. */
    private long minimumFetchIntervalInSeconds = 12 * 60 * 60;
    private String fetchedFrom;
    private long fetchedAtMillis;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalInSeconds = settings.getMinimumFetchIntervalInSeconds();
        return Tasks.forResult(null);
    }

    /**
     * Answers whether the activated values changed; fails when the server cannot be read.
     */
    public synchronized Task<Boolean> fetchAndActivate() {
        String server = System.getProperty(SERVER_PROPERTY);
        long now = System.currentTimeMillis();
        // The throttle is tied to the file path as well as the interval, so pointing the property
        // at another file reads it at once; with the default 43200 seconds, a second call on the
        // same file within twelve hours returns false unread, and an interval of zero or less
        // reads every time.
        if (server != null && server.equals(fetchedFrom)
                && now - fetchedAtMillis < minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(false);
        }

        Properties fetched = new Properties();
        try {
            // Unlike the real service, a missing property fails the fetch with this IOException,
            // and keys absent from the file fall back to their defaults.
            if (server == null) throw new IOException("No remote config server: " + SERVER_PROPERTY + " is not set");
            try (Reader in = new InputStreamReader(new FileInputStream(server), StandardCharsets.UTF_8)) {
                fetched.load(in);
            }
        } catch (IOException ex) {
            return Tasks.forException(ex);
        }

        Map<String, String> values = new HashMap<>();
        for (String key : fetched.stringPropertyNames()) values.put(key, fetched.getProperty(key));
        boolean changed = !values.equals(activated);
        activated = values;
        fetchedFrom = server;
        fetchedAtMillis = now;
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        String value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        return (value == null) ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
