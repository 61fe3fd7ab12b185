// Stand-in for Firebase Remote Config, which no registry here serves. There is no config server:
// fetch() reads the Java properties file that the system property "firebase.remoteconfig.file"
// names, and fails when there is none, as with no server; it completes on the main thread. activate() makes the fetched values
// the active ones, and completes later on the main thread too; getString() answers active values, then defaults, then "".
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** Completes later on the main thread, as a fetch from a server would. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        final TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    completeFetch();
                    result.setResult(null);
                } catch (IOException e) {
                    result.setException(e);
                }
            }
        });
        return result.getTask();
    }

    private synchronized void completeFetch() throws IOException {
        String file = System.getProperty("firebase.remoteconfig.file");
        lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
        if (file == null || file.isEmpty()) {
            throw new IOException("no remote config server");
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        fetched = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            fetched.put(key, properties.getProperty(key));
        }
        lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
    }

    /** Completes later on the main thread, as the activation on a device does. */
    public Task<Boolean> activate() {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseRemoteConfig.this) {
                    boolean activated = fetched != null;
                    if (activated) {
                        active.clear();
                        active.putAll(fetched);
                        fetched = null;
                    }
                    result.setResult(activated);
                }
            }
        });
        return result.getTask();
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    public FirebaseRemoteConfigInfo getInfo() {
        final int status;
        synchronized (this) {
            status = lastFetchStatus;
        }
        return new FirebaseRemoteConfigInfo() {
            @Override
            public int getLastFetchStatus() {
                return status;
            }
        };
    }
}
