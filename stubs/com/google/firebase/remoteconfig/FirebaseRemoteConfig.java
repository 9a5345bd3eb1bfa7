// Stand-in for Firebase Remote Config's FirebaseRemoteConfig, written from this app's caller
// (RemoteConfigManager). The "server" is a local java.util.Properties file whose path is given by
// the Java system property "remoteconfig.file". fetchAndActivate() reads it on a background thread
// and activates its values; it fails, as an unreachable server would, when the property is unset or
// the file can't be read. A fetch within the minimum interval of the last successful one keeps the
// active values without reading. Getters return the active value or Firebase's defaults (false, "").
// Task listeners run on the main thread (play-services-tasks' default).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    /** System property naming the properties file that plays the config server. */
    public static final String FILE_PROPERTY = "remoteconfig.file";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private volatile Properties active = new Properties();
    private volatile FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private volatile long lastFetchMillis = -1;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Completes with true when values were read and activated, false when the interval kept the old ones. */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        long intervalMillis = settings.getMinimumFetchIntervalInSeconds() * 1000;
        new Thread(() -> {
            long now = System.currentTimeMillis();
            if (lastFetchMillis >= 0 && now - lastFetchMillis < intervalMillis) {
                source.setResult(false);
                return;
            }
            String path = System.getProperty(FILE_PROPERTY);
            if (path == null) {
                source.setException(new IOException("No config file: system property " + FILE_PROPERTY + " is not set"));
                return;
            }
            Properties values = new Properties();
            try (InputStream in = new FileInputStream(path)) {
                values.load(in);
            } catch (IOException e) {
                source.setException(e);
                return;
            }
            active = values;
            lastFetchMillis = now;
            source.setResult(true);
        }).start();
        return source.getTask();
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(active.getProperty(key, "false").trim());
    }

    public String getString(String key) {
        return active.getProperty(key, "");
    }
}
