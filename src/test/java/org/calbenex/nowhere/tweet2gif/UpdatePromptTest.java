package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    private Host host;

    @After
    public void tearDown() {
        System.clearProperty("firebase.remoteconfig.file");
    }

    /** Starts the app with that remote config (fetched on the first start), then starts it again. */
    private MainActivity startWithNewest(String version) throws Exception {
        if (version != null) {
            StandIns.remoteConfig("newest_version_to_push=" + version + "\n");
        } else {
            System.clearProperty("firebase.remoteconfig.file");
        }
        host = new Host();
        host.startMain(new Intent(Intent.ACTION_MAIN));
        host.runUntilIdle(1000);
        return host.startMain(new Intent(Intent.ACTION_MAIN));
    }

    private static View button(Dialog dialog, String text) {
        ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
        // Buttons are looked for only among the direct children of the first view under the
        // content frame, matched by exact text.
        layout = (ViewGroup) layout.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                return child;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void newerVersionPromptsAndUpdateOpensMarket() throws Exception {
        MainActivity main = startWithNewest("1.6.0");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        button(dialog, "Update Tweet2Gif").performClick();
        assertFalse(dialog.isShowing());
        Intent market = shadowOf(host.app).getNextStartedActivity();
        // Other activities may be started first, so intents are skipped until the first
        // ACTION_VIEW one.
        while (!Intent.ACTION_VIEW.equals(market.getAction())) {
            market = shadowOf(host.app).getNextStartedActivity();
        }
        assertEquals("market://details?id=org.calbenex.nowhere.tweet2gif.plus", market.getDataString());
    }

    @Test
    public void remindMeLaterAndIgnoreStopThePrompt() throws Exception {
        startWithNewest("1.6.0");
        button(ShadowDialog.getLatestDialog(), "Remind me later").performClick();
        assertFalse(host.app.isNewVersionAvailable());
        // Removing the postponement brings the flag back, which shows that "Remind me later" only
        // delays the prompt.
        host.app.getSettings().edit().remove("update_postponed_until").commit();
        assertTrue(host.app.isNewVersionAvailable());
        host.startMain(new Intent(Intent.ACTION_MAIN));
        button(ShadowDialog.getLatestDialog(), "I don't care").performClick();
        assertFalse(host.app.isNewVersionAvailable());
    }

    @Test
    public void sameOlderOrMissingVersionPromptsNothing() throws Exception {
        for (String version : new String[]{"1.5.1", "1.4.9", "1.5.1b", null}) {
            // Reset so that a dialog left from the previous version is not taken for this one.
            ShadowDialog.reset();
            startWithNewest(version);
            assertFalse(String.valueOf(version), host.app.isNewVersionAvailable());
            assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
