/*
 * Checks the ways a download request from MainActivity is refused or ends in failure: shared text
 * with no URL, no active network, a tweet id that ends in an I/O error, and a clipboard that holds
 * a URI instead of text. Each test calls StandIns.twitter() and then builds a fresh Host. It
 * starts MainActivity with a shared or launcher intent, clicks a button, and reads the status
 * text, the progress bar, notifications and started services through Robolectric shadows.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadErrorTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        StandIns.twitter();
        host = new Host();
    }

    @Test
    public void textWithoutUrlIsRefused() {
        // The refusal is already shown when the activity opens with text that has no link.
        // Clicking MP4 leaves the status unchanged, and no service is started, so
        // getNextStartedService returns null.
        MainActivity main = host.startMain(Host.share("no link here"));
        assertEquals("No valid URL received", Host.text(main, R.id.txt_status));
        main.findViewById(R.id.but_download_mp4).performClick();
        assertEquals("No valid URL received", Host.text(main, R.id.txt_status));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void noNetworkIsRefused() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network must be read as offline. The message then appears both in the
        // status view and as the application's last error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = host.startMain(Host.share("https://twitter.com/someone/status/100"));
        main.findViewById(R.id.but_download_gif).performClick();
        assertEquals("No network connection", Host.text(main, R.id.txt_status));
        assertEquals("No network connection", host.app.getLastError());
    }

    @Test
    public void unknownTweetFailsWithRetryNotification() throws Exception {
        String url = "https://twitter.com/someone/status/999";
        MainActivity main = host.startMain(Host.share(url));
        main.findViewById(R.id.but_download_mp4).performClick();
        // The failure is only reported when the download work ends, so the status is read after
        // Host.runUntilIdle returns.
        host.runUntilIdle(120000);
        assertTrue(Host.text(main, R.id.txt_status).startsWith("Download failed. Input/output error: java.io.FileNotFoundException"));
        LayerDrawable bar = (LayerDrawable) ((ProgressBar) main.findViewById(R.id.progressBar)).getProgressDrawable();
        // A colour filter on the progress layer is how the test detects that the bar was tinted
        // for the error.
        assertNotNull(bar.findDrawableByLayerId(android.R.id.progress).getColorFilter());

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The error notification is looked up by id 2. Its first action, Retry, saves an intent
        // that carries the original URL as EXTRA_TEXT, and starting MainActivity with that intent
        // must refill the URL field.
        Notification error = shadowOf(manager).getNotification(2);
        assertEquals("Retry", error.actions[0].title);
        Intent retry = shadowOf(error.actions[0].actionIntent).getSavedIntent();
        assertEquals(url, retry.getStringExtra(Intent.EXTRA_TEXT));
        MainActivity again = host.startMain(retry);
        assertEquals(url, ((EditText) again.findViewById(R.id.txt_url)).getText().toString());
    }

    @Test
    public void pasteOnlyFromTextClip() {
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A raw URI clip is not plain text, so Paste stays disabled. After a plain-text clip is
        // set, a new MainActivity enables Paste, and clicking it copies the text into the URL
        // field.
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://x/y")));
        MainActivity main = host.startMain(new Intent(Intent.ACTION_MAIN));
        assertTrue(!main.findViewById(R.id.but_paste).isEnabled());

        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://twitter.com/someone/status/100"));
        main = host.startMain(new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.but_paste).performClick();
        assertEquals("https://twitter.com/someone/status/100",
                ((EditText) main.findViewById(R.id.txt_url)).getText().toString());
    }
}
