/*
 * Checks the secondary screens and the menu. It covers which activity or market link each menu
 * item starts, instructions shown only on the first start, dismiss buttons finishing their
 * screens, the dark theme on every screen, and the main screen restarting with its shared text
 * when the theme changed while hidden. setUp opens MainActivity through a fresh Host. The tests
 * read start requests from main's shadow queue and do not let the Host open them.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import java.util.ArrayList;

import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.DirectorySelectorActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.HelpActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.InstructionsActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.RegressionTestingActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SelectResolutionActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SettingsActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.StorageChangedActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = host.startMain(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Returns the next request in main's queue. Any older request, such as the first-start
     * instructions, must be drained first or it is returned instead.
     */
    private Intent menu(int item) {
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The next started activity of that class, passing over others (such as the permission request). */
    private Intent started(Class<?> type) {
        Intent intent;
        // Consumes every request it passes over. Returns null once the queue is empty.
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void menuOpensScreensAndMarket() {
        // Drains the instructions request from the first start, so menu() sees only the requests
        // made by the menu.
        started(InstructionsActivity.class);
        assertEquals(SettingsActivity.class.getName(), menu(R.id.action_settings).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), menu(R.id.action_help).getComponent().getClassName());
        assertEquals(InstructionsActivity.class.getName(), menu(R.id.action_instructions).getComponent().getClassName());
        assertEquals(RegressionTestingActivity.class.getName(),
                menu(R.id.action_regression_testing).getComponent().getClassName());
        assertEquals("market://details?id=org.calbenex.nowhere.tweet2gif.plus", menu(R.id.action_rate_update).getDataString());
        assertEquals("market://details?id=org.calbenex.nowhere.tweet2gif.plus", menu(R.id.action_go_pro).getDataString());
        shadowOf(main).clickMenuItem(R.id.action_exit);
        // ShadowProcess records the kill of the current pid instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void instructionsOnlyOnFirstStartAndDismiss() {
        Intent instructions = started(InstructionsActivity.class);
        assertTrue(instructions != null);
        // A second main screen in the same test must not ask for instructions again.
        host.startMain(new Intent(Intent.ACTION_MAIN));
        assertNull(started(InstructionsActivity.class));

        // The instructions screen is built from the captured intent, just as it would be started.
        Activity shown = Robolectric.buildActivity(InstructionsActivity.class, instructions).setup().get();
        shown.findViewById(R.id.but_dismiss).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void helpShowsTextAndDismisses() {
        Activity help = Robolectric.buildActivity(HelpActivity.class, menu(R.id.action_help)).setup().get();
        assertTrue(help.getWindow().getDecorView().findViewById(R.id.but_dismiss) != null);
        assertTrue(help.getString(R.string.help_text).startsWith("Help"));
        help.findViewById(R.id.but_dismiss).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void storageNoticeDismissesOrChangesFolder() {
        // Built without an intent. Each button finishes the screen, and the change button first
        // starts the folder picker.
        Activity notice = Robolectric.buildActivity(StorageChangedActivity.class).setup().get();
        notice.findViewById(R.id.but_dismiss).performClick();
        assertTrue(notice.isFinishing());

        notice = Robolectric.buildActivity(StorageChangedActivity.class).setup().get();
        notice.findViewById(R.id.but_change_dir).performClick();
        assertEquals(DirectorySelectorActivity.class.getName(),
                shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notice.isFinishing());
    }

    @Test
    public void darkThemeOnEveryScreen() {
        assertFalse(Host.isDark(main));
        host.app.getSettings().edit().putBoolean("pref_dark_theme", true).commit();
        // SelectResolutionActivity is given an empty ResolutionOptions list, the extra it is
        // opened with.
        Intent resolution = new Intent().putStringArrayListExtra("ResolutionOptions", new ArrayList<String>());
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, SettingsActivity.class,
                HelpActivity.class, InstructionsActivity.class, StorageChangedActivity.class,
                DirectorySelectorActivity.class}) {
            // The screen's name is the assertion message, so a failure says which screen was not
            // dark.
            assertTrue(screen.getSimpleName(), Host.isDark(Robolectric.buildActivity(screen).create().get()));
        }
        assertTrue(Host.isDark(Robolectric.buildActivity(SelectResolutionActivity.class, resolution).create().get()));
    }

    @Test
    public void mainRestartsWhenThemeChangedWhileHidden() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                Host.share("https://twitter.com/someone/status/100")).setup();
        // Hidden first, then the setting flips, then shown again. The activity must finish and ask
        // for a new MainActivity carrying the same shared text.
        controller.pause().stop();
        host.app.getSettings().edit().putBoolean("pref_dark_theme", true).commit();
        controller.restart().start();
        assertTrue(controller.get().isFinishing());
        Intent again = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("https://twitter.com/someone/status/100", again.getStringExtra(Intent.EXTRA_TEXT));
    }
}
