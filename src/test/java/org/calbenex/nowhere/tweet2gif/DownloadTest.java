/*
 * Drives successful downloads end to end. A shared URL starts MainActivity, a button click starts
 * the download, and the test waits until Host is idle before checking the status text, the saved
 * file, the logs and the notifications. host.pick chooses what the resolution dialog gets: the
 * asserted sizes show that 1 gives 320x180 and null lets the dialog time out to 160x90.
 * host.whenDialogOpens runs code while that dialog is up. ffmpeg passes are recognised from log
 * lines tagged Tweet2gif, and saved files are looked up in the application's base directory.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SelectResolutionActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        StandIns.twitter();
        host = new Host();
    }

    /**
     * Starts MainActivity with the URL shared into it, clicks the given button id, and waits in
     * Host.runUntilIdle. It returns the activity so callers can read its views.
     */
    private MainActivity download(String shared, int button) throws Exception {
        MainActivity main = host.startMain(Host.share(shared));
        main.findViewById(button).performClick();
        host.runUntilIdle(120000);
        return main;
    }

    /**
     * Saved files are named as the status reports them, for example "Downloaded: 100.mp4" gives
     * 100.mp4 in the base directory.
     */
    private File saved(String name) {
        return new File(host.app.getBaseDirectory(), name);
    }

    /**
     * Returns true on the first Tweet2gif log item whose message contains the text, and false when
     * none does, including when nothing was logged.
     */
    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tweet2gif")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mp4OfVideoTweetAtTappedResolution() throws Exception {
        host.pick = 1;
        MainActivity main = download("https://twitter.com/someone/status/100", R.id.but_download_mp4);
        assertEquals("Downloaded: 100.mp4", Host.text(main, R.id.txt_status));
        assertEquals("320x180", StandIns.size(saved("100.mp4")));
        assertTrue(host.notifications().contains("Downloaded: 100.mp4 [Open] [Share]"));
        assertTrue(main.findViewById(R.id.but_share).isEnabled());
        // The worker thread is found by its IntentService name. It must have ended within a 5000
        // ms join, which shows the destroyed service did not leave it running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[DownloadService]")) {
                thread.join(5000);
                assertFalse("the destroyed service's worker thread still runs", thread.isAlive());
            }
        }
    }

    @Test
    public void dialogClosedWithoutChoiceSendsOneResult() {
        // A one-element array lets the anonymous receiver count its calls. The count must be
        // exactly 1 even though the dialog closes with no choice and ten seconds of main looper
        // time then pass.
        final int[] results = {0};
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results[0]++;
            }
        };
        Intent intent = new Intent(host.app, SelectResolutionActivity.class).putExtra("SelectResolutionReceiver", receiver)
                .putStringArrayListExtra("ResolutionOptions", new ArrayList<>(Arrays.asList("- 160 x 90", "- 320 x 180")));
        // Closed before a choice, as back does.
        Robolectric.buildActivity(SelectResolutionActivity.class, intent).setup().get().finish();
        // Advancing the main looper ten seconds gives any delayed result a chance to arrive as a
        // second call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, results[0]);
    }

    @Test
    public void dialogTimeoutTakesLowestResolution() throws Exception {
        // With no pick, the dialog is left to time out, and the saved MP4 must have the lowest
        // option, 160x90.
        host.pick = null;
        download("https://twitter.com/someone/status/100", R.id.but_download_mp4);
        assertEquals("160x90", StandIns.size(saved("100.mp4")));
    }

    @Test
    public void gifInTwoPasses() throws Exception {
        MainActivity main = download("https://twitter.com/someone/status/100", R.id.but_download_gif);
        assertEquals("Downloaded: 100.gif", Host.text(main, R.id.txt_status));
        // A GIF file starts with the ASCII signature "GIF8" (from GIF87a or GIF89a). A logged
        // pass_2 shows that the two-pass conversion ran.
        assertEquals("GIF8", new String(Files.readAllBytes(saved("100.gif").toPath()), 0, 4));
        assertTrue(logged("running pass_2"));
    }

    @Test
    public void fastGifInOnePassAtTunedFpsWarnsOverOneMegabyte() throws Exception {
        // Fast GIF plus a tuned rate of "15" must give one ffmpeg pass whose logged arguments
        // contain "-r, 15,", and no pass_1.
        host.app.getSettings().edit().putBoolean("pref_fast_gif", true).putBoolean("pref_tune_fps_enabled", true)
                .putString("pref_tune_fps", "15").commit();
        host.pick = 1;
        MainActivity main = download("https://twitter.com/someone/status/300", R.id.but_download_gif);
        assertTrue(logged("running single_pass"));
        assertTrue(logged("-r, 15,"));
        assertFalse(logged("running pass_1"));
        // 1000 * 1000 bytes is the one-megabyte size the status warning speaks of. The status text
        // is passed as the assertion message so that a failure shows it.
        assertTrue(saved("300.gif").length() > 1000 * 1000);
        assertTrue(Host.text(main, R.id.txt_status), Host.text(main, R.id.txt_status).contains("larger than 1 MB"));
    }

    @Test
    public void autoWithHighestQualitySkipsDialog() throws Exception {
        // Highest quality is the default and pick is set to 0, the lowest row. A 320x180 result
        // together with no logged creation of SelectResolutionActivity therefore shows that the
        // dialog was skipped.
        host.app.getSettings().edit().putString("pref_default_quality", "quality_highest").commit();
        host.pick = 0;
        // The service is started directly, with no MainActivity, and the action is passed as the
        // ordinal of Tweet2gif.Action.DOWNLOAD_AUTO.
        host.startService(new Intent(host.app, DownloadService.class).putExtra("url",
                "https://twitter.com/someone/status/100").putExtra("action", Tweet2gif.Action.DOWNLOAD_AUTO.ordinal()));
        host.runUntilIdle(120000);
        assertFalse(logged("Create SelectResolutionActivity"));
        assertEquals("320x180", StandIns.size(saved("100.mp4")));
    }

    @Test
    public void autoMakesGifOfGifTweet() throws Exception {
        // In auto mode, tweet 200 must give only a 160x90 GIF and no MP4 file.
        host.startService(new Intent(host.app, DownloadService.class).putExtra("url",
                "https://twitter.com/someone/status/200").putExtra("action", Tweet2gif.Action.DOWNLOAD_AUTO.ordinal()));
        host.runUntilIdle(120000);
        assertEquals("160x90", StandIns.size(saved("200.gif")));
        assertFalse(saved("200.mp4").exists());
    }

    @Test
    public void cancelWhileDownloading() throws Exception {
        final MainActivity main = host.startMain(Host.share("https://twitter.com/someone/status/100"));
        // This runs while the resolution dialog is open. The MP4 button then reads Cancel, and
        // clicking it must leave no notifications, which shows as an empty string. After the run
        // the button reads MP4 again, GIF is enabled, and no file is saved.
        host.whenDialogOpens = () -> {
            assertEquals("Cancel", Host.text(main, R.id.but_download_mp4));
            main.findViewById(R.id.but_download_mp4).performClick();
            assertEquals("", host.notifications());
        };
        main.findViewById(R.id.but_download_mp4).performClick();
        host.runUntilIdle(120000);
        assertTrue(Host.text(main, R.id.txt_status).contains("killed by user"));
        assertEquals("MP4", Host.text(main, R.id.but_download_mp4));
        assertTrue(main.findViewById(R.id.but_download_gif).isEnabled());
        assertFalse(saved("100.mp4").exists());
    }

    @Test
    public void cancelDuringGifConversionFailsOnce() throws Exception {
        host.pick = 1;
        final MainActivity main = host.startMain(Host.share("https://twitter.com/someone/status/300"));
        main.findViewById(R.id.but_download_gif).performClick();
        // palettegen is the ffmpeg filter that builds a GIF palette. Once a child process of this
        // JVM runs it, conversion is under way, and the second GIF click cancels it.
        host.runUntil(() -> ProcessHandle.current().descendants()
                .anyMatch(p -> p.info().commandLine().orElse("").contains("palettegen")), 120000);
        main.findViewById(R.id.but_download_gif).performClick();
        host.runUntilIdle(120000);
        assertTrue(Host.text(main, R.id.txt_status), Host.text(main, R.id.txt_status).contains("killed by user"));
        // A single history row shows that the cancelled conversion was recorded once.
        assertEquals(1, host.app.getHistoryRepository().getLiveHistory().getValue().size());
        assertFalse(saved("300.gif").exists());
    }

    @Test
    public void shareOpensChooserThroughFileProvider() throws Exception {
        MainActivity main = download("https://twitter.com/someone/status/100", R.id.but_download_mp4);
        main.findViewById(R.id.but_share).performClick();
        // Share must start a chooser. The inner intent must carry a content URI under the provider
        // authority with type video/mp4.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("org.calbenex.nowhere.tweet2gif.plus.provider", uri.getAuthority());
        assertEquals("video/mp4", send.getType());
    }

    @Test
    public void directMediaLinkIsSavedAsIs() throws Exception {
        MainActivity main = download("https://www.example.org/media/clip.mp4", R.id.but_download_mp4);
        assertEquals("Downloaded: clip.mp4", Host.text(main, R.id.txt_status));
        // A URL that ends in a media file name is saved under that name, with the same byte length
        // as the file in target/test-media.
        assertEquals(new File("target/test-media/clip.mp4").length(), saved("clip.mp4").length());
    }

    @Test
    public void shortLinkIsFollowedToTheTweet() throws Exception {
        // Three t.co cases are checked. An absolute redirect and a relative one both reach tweet
        // 100, while the loop case must end with a "not a tweet" status.
        MainActivity main = download("https://t.co/abc", R.id.but_download_mp4);
        assertEquals("Downloaded: 100.mp4", Host.text(main, R.id.txt_status));
        main = download("https://t.co/relative", R.id.but_download_mp4);
        assertEquals("Downloaded: 100.mp4", Host.text(main, R.id.txt_status));
        main = download("https://t.co/loop", R.id.but_download_mp4);
        assertTrue(Host.text(main, R.id.txt_status), Host.text(main, R.id.txt_status).contains("not a tweet"));
    }

    @Test
    public void randomTakesATweetFromTheSearchPage() throws Exception {
        MainActivity main = host.startMain(new Intent(Intent.ACTION_MAIN));
        ((EditText) main.findViewById(R.id.txt_url)).setText("random");
        main.findViewById(R.id.but_download_mp4).performClick();
        host.runUntilIdle(120000);
        String status = Host.text(main, R.id.txt_status);
        assertTrue(status, status.matches("Downloaded: [0-9]+\\.mp4"));
        assertTrue(saved(status.substring("Downloaded: ".length())).length() > 0);
    }

    @Test
    public void notSharedTextStartsEmpty() {
        // When launched without a share, the URL field is empty and no service is started.
        MainActivity main = host.startMain(new Intent(Intent.ACTION_MAIN));
        assertEquals("", ((EditText) main.findViewById(R.id.txt_url)).getText().toString());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
