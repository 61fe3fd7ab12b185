/*
 * Central application object that reads and writes the user's settings in the default
 * SharedPreferences, exposes BuildConfig facts and hands out shared services. Settings are reached
 * through typed getters that each supply a default, so a key that was never stored still reads a
 * value. The history repository is created on first request and reused after that, while the
 * Firebase wrapper and media storage come from their own getInstance calls on each use. Update
 * prompting combines the remotely pushed version with two stored values, the ignored-version set
 * and a postponement time: addIgnoredVersion and dontBotherUpdate write them, and
 * isNewVersionAvailable reads them.
 */
package org.calbenex.nowhere.tweet2gif;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.calbenex.nowhere.tweet2gif.historydata.HistoryRepository;
import org.calbenex.nowhere.tweet2gif.plus.R;

/**
 * The application: settings, build facts, and the shared services (Firebase wrapper, history).
 */
public class Tweet2gif extends Application {

    /**
     * Sent to DownloadService as the ordinal, so the order is part of the protocol.
     */
    public enum Action {NONE, DOWNLOAD_MP4, DOWNLOAD_GIF, DOWNLOAD_AUTO}

    /**
     * getDefaultQuality maps the stored preference string to one of these values, and any
     * unrecognised string gives ASK.
     */
    public enum Default_Quality {ASK, HIGHEST, LOWEST}

    /**
     * How long "remind me later" keeps the update prompt away.
     */
    private static final long UPDATE_POSTPONE_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Stays null until the first getHistoryRepository call. Access goes through that synchronized
     * method.
     */
    private HistoryRepository historyRepository;

    @Override
    public void onCreate() {
        super.onCreate();
        // With readAgain false, the XML defaults are written only if they have never been applied,
        // so values the user changed are kept. This runs before any screen reads the settings.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    public FirebaseWrapper getFirebase() {
        return FirebaseWrapper.getInstance(this);
    }

    public void debug(String msg) {
        Log.d("Tweet2gif", msg);
    }

    public SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean isDarkTheme() {
        return getSettings().getBoolean("pref_dark_theme", false);
    }

    public String getBaseDirectory() {
        // The fallback path under the external storage root applies only while pref_base_directory
        // is unset. DirectorySelectorActivity builds the same default.
        return getSettings().getString("pref_base_directory",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/tweet2gif");
    }

    /**
     * The default is true, so a fresh install reads true until setJustInstalled(false) is called.
     */
    public boolean isJustInstalled() {
        return getSettings().getBoolean("just_installed", true);
    }

    public void setJustInstalled(boolean value) {
        getSettings().edit().putBoolean("just_installed", value).apply();
    }

    public boolean isPaidVersion() {
        return BuildConfig.PAID_VERSION;
    }

    public String getApplicationID() {
        return BuildConfig.APPLICATION_ID;
    }

    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public boolean isDebugEnabled() {
        return BuildConfig.DEBUG;
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. For example, manufacturer "Acme" with model "Acme One"
        // uses the model alone, which avoids a doubled brand. Model "One", or "acme One", gives
        // the manufacturer, a space, then the model.
        if (model.startsWith(manufacturer)) {
            return Tools.capitalize(model);
        }
        return Tools.capitalize(manufacturer) + " " + model;
    }

    public String getLastURL() {
        return getSettings().getString("last_url", "");
    }

    public void setLastURL(String url) {
        // apply updates the in-memory value at once and writes to disk in the background.
        getSettings().edit().putString("last_url", url).apply();
    }

    public String getLastError() {
        return getSettings().getString("last_error", "");
    }

    public void setLastError(String error) {
        getSettings().edit().putString("last_error", error).apply();
    }

    public boolean verifyStoragePermissions(Activity activity) {
        return MediaStorageManager.verifyStoragePermissions(activity);
    }

    public Uri getUriFromFile(File file) {
        return MediaStorageManager.getInstance(this).getUriFromFile(file);
    }

    /**
     * synchronized so that two threads calling at once cannot create two repositories, each with
     * its own LiveData.
     */
    public synchronized HistoryRepository getHistoryRepository() {
        if (historyRepository == null) {
            historyRepository = new HistoryRepository(this);
        }
        return historyRepository;
    }

    public boolean isHistoryEnabled() {
        return getSettings().getBoolean("pref_history_enabled", true);
    }

    /**
     * Falls back to 50 when the setting is not a number.
     */
    public int getHistoryLimit() {
        try {
            // trim lets a value such as " 30 " parse. An empty or non-numeric string, such as
            // "abc", falls to 50. A negative number is returned unchanged.
            return Integer.parseInt(getSettings().getString("pref_history_limit", "50").trim());
        } catch (NumberFormatException e) {
            return 50;
        }
    }

    public Default_Quality getDefaultQuality() {
        // A stored string outside the two known values, including the default "quality_ask",
        // yields ASK.
        switch (getSettings().getString("pref_default_quality", "quality_ask")) {
            case "quality_highest":
                return Default_Quality.HIGHEST;
            case "quality_lowest":
                return Default_Quality.LOWEST;
            default:
                return Default_Quality.ASK;
        }
    }

    public boolean isFastGifEnabled() {
        return getSettings().getBoolean("pref_fast_gif", false);
    }

    public boolean isTuneFpsEnabled() {
        return getSettings().getBoolean("pref_tune_fps_enabled", false);
    }

    public String getTuneFps() {
        // Returned as the raw stored string and not parsed here. The default is "10".
        return getSettings().getString("pref_tune_fps", "10");
    }

    /**
     * True when remote config pushes a version newer than this one, that version is not ignored
     * and the prompt is not postponed.
     */
    public boolean isNewVersionAvailable() {
        String newest = getFirebase().getNewestVersionToPush();
        try {
            // A result of zero or less means the pushed version is not newer than the installed
            // one. A version string that makes the comparison throw NumberFormatException also
            // suppresses the prompt.
            if (Tools.versionCompare(newest, getVersion()) <= 0) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        // A version the user chose to ignore never prompts, even when it is newer.
        if (getSettings().getStringSet("ignored_versions", new HashSet<String>()).contains(newest)) {
            return false;
        }
        // The default of 0 means "never postponed", so this is true as soon as the checks above
        // pass.
        return System.currentTimeMillis() >= getSettings().getLong("update_postponed_until", 0);
    }

    public void dontBotherUpdate() {
        // Example: postponing at time T stores T + 86,400,000 ms, so isNewVersionAvailable returns
        // false for the next 24 hours.
        getSettings().edit()
                .putLong("update_postponed_until", System.currentTimeMillis() + UPDATE_POSTPONE_MILLIS)
                .apply();
    }

    public void addIgnoredVersion(String version) {
        // The set from getStringSet is copied before adding, because SharedPreferences does not
        // support changing the returned set in place. Adding a version that is already present
        // leaves the set unchanged.
        Set<String> ignored = new HashSet<>(getSettings().getStringSet("ignored_versions", new HashSet<String>()));
        ignored.add(version);
        getSettings().edit().putStringSet("ignored_versions", ignored).apply();
    }

    /**
     * Counts the successful downloads.
     */
    public void app_succeeded() {
        // Reads the current count, 0 if none, and stores one more.
        getSettings().edit().putInt("downloads_succeeded", getSettings().getInt("downloads_succeeded", 0) + 1).apply();
    }
}
