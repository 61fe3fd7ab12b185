/*
 * Exercises the settings screen through its PreferenceFragmentCompat. It checks that every
 * preference exists, that defaults and summaries follow stored values, the storage permission
 * check, the debugging mail, the dark-theme restart, and choosing a download folder through
 * DirectorySelectorActivity, which the main screen then shows. setUp builds a fresh Host before
 * the settings activity, so values start from default settings. The last test also checks that an
 * unusable folder is reset at start and that a download lands in the folder chosen afterwards.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;

import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.DirectorySelectorActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SettingsActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Host host;
    private SettingsActivity settings;
    private PreferenceFragmentCompat fragment;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is found through its container id. pref() returns null for a key that is
        // not on the screen.
        fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    @Test
    public void everyPreferenceWithItsDefaultAndSummary() {
        for (String key : new String[]{"pref_dark_theme", "pref_base_directory", "pref_check_storage_permissions",
                "pref_debugging_info", "pref_history_enabled", "pref_history_limit", "pref_default_quality",
                "pref_fast_gif", "pref_tune_fps_enabled", "pref_tune_fps"}) {
            assertTrue(key, pref(key) != null);
        }
        // Defaults when nothing is stored: history on and limited to 50 items, quality Ask, fps
        // tuning value "10".
        assertEquals(50, host.app.getHistoryLimit());
        assertEquals(Tweet2gif.Default_Quality.ASK, host.app.getDefaultQuality());
        assertEquals("10", host.app.getTuneFps());
        assertTrue(host.app.isHistoryEnabled());
        // The summary shows the current choice in brackets.
        assertEquals("For automatic downloads [Ask]", pref("pref_default_quality").getSummary().toString());

        // commit writes synchronously. Idling the main looper then runs any posted work before the
        // summaries are read again.
        host.app.getSettings().edit().putString("pref_default_quality", "quality_highest")
                .putString("pref_history_limit", "20").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("For automatic downloads [Highest]", pref("pref_default_quality").getSummary().toString());
        assertEquals("Items kept [20]", pref("pref_history_limit").getSummary().toString());
        assertEquals(Tweet2gif.Default_Quality.HIGHEST, host.app.getDefaultQuality());
    }

    @Test
    public void storagePermissionsAreAskedThenConfirmed() {
        // Without permission, the first click requests it, with READ_EXTERNAL_STORAGE first.
        pref("pref_check_storage_permissions").performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions granted, the second click only confirms with a toast.
        pref("pref_check_storage_permissions").performClick();
        assertEquals("Storage permissions granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debuggingInfoMailHoldsTheFacts() {
        host.app.setLastURL("https://twitter.com/someone/status/1");
        host.app.setLastError("boom");
        pref("pref_debugging_info").performClick();
        // The click starts a chooser. The mail intent itself is carried in its EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each fact must appear in the mail body. The ID comes from the same Firebase wrapper the
        // app uses.
        for (String fact : new String[]{"Device: Robolectric", "Package: org.calbenex.nowhere.tweet2gif.plus",
                "Version: 1.5.1", "ID: " + host.app.getFirebase().getUserId(),
                "Last URL: https://twitter.com/someone/status/1", "Last Error: boom"}) {
            assertTrue(fact, text.contains(fact));
        }
    }

    @Test
    public void darkThemeRestartsSettings() {
        // Toggling the theme stores it, finishes the screen and starts a new SettingsActivity.
        pref("pref_dark_theme").performClick();
        assertTrue(host.app.isDarkTheme());
        assertTrue(settings.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadFolderIsChosenSavedAndShown() throws Exception {
        pref("pref_base_directory").performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        Activity selector = Robolectric.buildActivity(DirectorySelectorActivity.class, open).setup().get();
        // The chooser opens as a platform Fragment in the selector. Idling lets it show before its
        // views are read.
        selector.findViewById(R.id.btnChoose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = selector.getFragmentManager().getFragments().get(0);
        // The folder shown as selected must exist. Confirming it stores it as the base directory
        // and shows it on the selector.
        File root = new File(((android.widget.TextView) dialog.getView().findViewById(
                net.rdrei.android.dirchooser.R.id.txtvSelectedFolder)).getText().toString());
        assertTrue(root.isDirectory());
        dialog.getView().findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        assertEquals(root.getPath(), host.app.getBaseDirectory());
        assertEquals(root.getPath(), Host.text(selector, R.id.textDirectory));

        // The gallery button sets the base directory to the DCIM folder of external storage.
        selector.findViewById(R.id.btnGallery).performClick();
        String dcim = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM;
        assertEquals(dcim, host.app.getBaseDirectory());
        selector.findViewById(R.id.btnBack).performClick();
        assertTrue(selector.isFinishing());

        // Created so the folder is usable when the main screen starts. The next test shows an
        // unusable folder being reset there.
        new File(dcim).mkdirs();
        settings.finish();
        MainActivity main = host.startMain(new Intent(Intent.ACTION_MAIN));
        assertEquals("Download to: " + dcim, Host.text(main, R.id.txt_intro).trim());

        // The summary must show the path verbatim, "$1" included.
        String dollar = dcim + "/Clips $1";
        host.app.getSettings().edit().putString("pref_base_directory", dollar).commit();
        assertTrue(pref("pref_base_directory").getSummary().toString().endsWith("[" + dollar + "]"));
    }

    @Test
    public void unwritableFolderIsResetAndDownloadsLandInTheChosenOne() throws Exception {
        host.app.getSettings().edit().putString("pref_base_directory", "/nonexistent/folder").commit();
        MainActivity main = host.startMain(new Intent(Intent.ACTION_MAIN));
        // An unusable folder is replaced by the tweet2gif folder on external storage when the main
        // screen starts.
        String reset = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tweet2gif";
        assertEquals("Download to: " + reset, Host.text(main, R.id.txt_intro).trim());

        // With StandIns.twitter() set up, a direct .mp4 URL is downloaded through the mp4 button.
        // runUntilIdle starts DownloadService and waits up to 60 s. The file, named after the
        // URL's last segment, must appear in the folder chosen after the reset.
        StandIns.twitter();
        File chosen = new File(Environment.getExternalStorageDirectory(), "Movies");
        host.app.getSettings().edit().putString("pref_base_directory", chosen.getPath()).commit();
        ((EditText) main.findViewById(R.id.txt_url)).setText("https://www.example.org/clip.mp4");
        main.findViewById(R.id.but_download_mp4).performClick();
        host.runUntilIdle(60000);
        assertTrue(new File(chosen, "clip.mp4").length() > 0);
    }
}
