/*
 * Runs a fixed list of download cases against DownloadService and shows each as passed or failed
 * on screen. onStart registers a broadcast receiver and starts one background thread. For each
 * case, that thread asks the service for a download through download_mp4, download_gif or
 * download_auto, then blocks in expect. The receiver runs on the main thread and appends progress
 * text. On a FINISHED or ERROR status it records the outcome in last_succeeded and releases one
 * semaphore permit, which lets expect compare that outcome with the expected one. Two Timer
 * instances time each download and the whole run.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

import org.calbenex.nowhere.tweet2gif.DownloadService;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.plus.R;

public class RegressionTestingActivity extends Activity {
    private TextView txt_status;
    private CheckBox chkbox_auto;
    private ScrollView regressionScrollView;
    private Tweet2gif.Action action;
    /**
     * Starts with zero permits, so expect blocks until the receiver releases one. A result that
     * arrives before expect is called stays counted as a permit and is not lost.
     */
    private Semaphore lock = new Semaphore(0);
    /**
     * Outcome of the most recent finished download: true for FINISHED, false for ERROR. The
     * receiver writes it, and the check that expect posts to the UI thread reads it.
     */
    private boolean last_succeeded = false;
    private boolean started = false;
    /**
     * local_timer is restarted by each download helper and read in finish_download; global_timer
     * spans the whole run.
     */
    private Timer local_timer;
    private Timer global_timer;
    private Tweet2gif tweet2gif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regression_testing);
        tweet2gif = (Tweet2gif) getApplication();

        txt_status = findViewById(R.id.txt_statusRegression);
        chkbox_auto = findViewById(R.id.chkbox_auto);
        regressionScrollView = findViewById(R.id.regressionScrollView);

        action = Tweet2gif.Action.NONE;
        local_timer = new Timer();
        global_timer = new Timer();

        // Ensure read/write permissions at runtime
        tweet2gif.verifyStoragePermissions(this);
    }

    // Registers the message receiver
    @Override
    protected void onStart() {
        super.onStart();
        // One run per screen: coming back to it while the run goes on starts no second one.
        if (started) {
            return;
        }
        started = true;

        // register the message receiver
        IntentFilter messageFilter = new IntentFilter("message_from_tweet2gif_service");
        // Registered here and unregistered in onDestroy, so no result is lost while the screen is
        // in the background.
        registerReceiver(mMessageReceiver, messageFilter);


        // Spawn a background thread to test a bunch of navigationURLs
        new Thread(new Runnable() {
            public void run() {
                // Started once before the first case, so the last line reports the time taken by
                // all cases together.
                global_timer.start();

                // big ol' list of test cases
                download_mp4("https://twitter.com/BreakingNews/status/998976946909401088");  // 1 attached MP4, finish
                // Each download call is followed by expect, which blocks this thread until that
                // download ends, so the cases run strictly one after another. Test numbers are
                // printed as written here.
                expect(1, true);
                download_gif("https://twitter.com/Ghostbusters/status/743242949660553218");  // 2 attached GIF, finish
                expect(2, true);
                download_mp4("https://twitter.com/example_user1/status/641123404116955136");  // 4 attached GIF, error
                // This case passes only if the service reports ERROR, because expect compares
                // last_succeeded with false.
                expect(4, false);
                download_mp4("https://twitter.com/astro_kjell/status/643069534773968897?s=09");  // 5 shared MP4, finish
                expect(5, true);
                download_mp4("https://twitter.com/example_user2/status/646367201612722177?s=09");  // 6 shared MP4, finish
                expect(6, true);
                download_mp4("https://mobile.twitter.com/example_user3/status/642545154184847360");  // 7 mobile Twitter
                expect(7, true);
                download_mp4("https://twitter.com/3ajel_News/status/646511598727663620/video/1");  // 8 video branch
                expect(8, true);
                download_mp4("https://twitter.com/Ghostbusters/status/740442627988815872");  // 10 GIF w/ typos
                expect(10, true);
                download_mp4("https://twitter.com/LVPesCoD/status/746659225485611008?lang=es");  // 11 language=
                expect(11, true);
                download_mp4("https://t.co/eNDpgBMBxX");  // 12 short link, finish
                expect(12, true);
                download_mp4("https://www.gifsite.example/wp-content/uploads/2016/02/che-cosa-farai-a-san-valentino.gif");  // 13 someone's website GIF
                expect(13, true);
                download_gif("https://twitter.com/nowthisnews/status/856541310567817216");  // 14 fetch GIF instead of MP4
                expect(14, true);
                download_auto("random");  // 15 auto
                expect(15, true);
                download_auto("random");  // 16 auto
                expect(16, true);

                // Views may only be changed on the UI thread, so this background thread posts the
                // final line there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        txt_status.append("EVERYTHING took " + global_timer.print_ms() + "\n");
                        regressionScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });

            }
        }).start();

    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast carries its status as a serializable extra named "message"; which
            // other extras are read depends on that status.
            DownloadService.DownloadStatus status = (DownloadService.DownloadStatus)
                    intent.getSerializableExtra("message");
            switch (status) {
                // FINISHED and ERROR each end a case. Each logs the time, records the outcome and
                // releases exactly one permit, which wakes the expect call waiting for that case.
                case FINISHED:
                    txt_status.append("Downloaded: "
                            + intent.getStringExtra("filename") + "\n");
                    finish_download();
                    last_succeeded = true;
                    lock.release();
                    break;
                case DOWNLOADING_MP4:
                    txt_status.append("Downloading MP4... ");
                    action = Tweet2gif.Action.DOWNLOAD_MP4;
                    break;
                case DOWNLOADING_AUTO:
                    txt_status.append("Downloading AUTO... ");
                    action = Tweet2gif.Action.DOWNLOAD_AUTO;
                    break;
                case DOWNLOADING_GIF:
                    txt_status.append("Downloading GIF... ");
                    action = Tweet2gif.Action.DOWNLOAD_GIF;
                    break;
                // A progress update adds one "+" to the current line without ending it.
                case PROGRESS:
                    txt_status.append("+");
                    break;
                case ERROR:
                    String error = intent.getStringExtra("error");
                    txt_status.append( error + "\n");
                    finish_download();
                    last_succeeded = false;
                    lock.release();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregister the message receiver
        unregisterReceiver(mMessageReceiver);
    }


    ///// HELPER METHODS /////

    private void download_mp4(String myURL) {
        tweet2gif.debug("Regression(" + myURL + ")");
        Intent downloadService = new Intent(this, DownloadService.class);
        downloadService.putExtra("url", myURL);
        // The action is sent as the ordinal of Tweet2gif.Action, so its meaning follows the enum's
        // declaration order. With the auto box checked, these cases ask for DOWNLOAD_AUTO instead
        // of DOWNLOAD_MP4.
        downloadService.putExtra("action",
                chkbox_auto.isChecked()?
                        Tweet2gif.Action.DOWNLOAD_AUTO.ordinal() : Tweet2gif.Action.DOWNLOAD_MP4.ordinal()
        );
        downloadService.putExtra("disable_tracking", "yes");
        startService(downloadService);
        // The timer starts after the service is asked to run, so the time shown in finish_download
        // covers the service's work and the delivery of its broadcast.
        local_timer.start();  // start the timer
    }

    private void download_gif(String myURL) {
        tweet2gif.debug("Regression(" + myURL + ")");
        Intent downloadService = new Intent(this, DownloadService.class);
        downloadService.putExtra("url", myURL);
        // Always asks for a GIF, whatever the auto box says.
        downloadService.putExtra("action", Tweet2gif.Action.DOWNLOAD_GIF.ordinal());
        downloadService.putExtra("disable_tracking", "yes");
        startService(downloadService);
        local_timer.start();  // start the timer
    }

    private void download_auto(String myURL) {
        tweet2gif.debug("Regression(" + myURL + ")");
        Intent downloadService = new Intent(this, DownloadService.class);
        downloadService.putExtra("url", myURL);
        // Always asks for DOWNLOAD_AUTO, whatever the auto box says.
        downloadService.putExtra("action", Tweet2gif.Action.DOWNLOAD_AUTO.ordinal());
        downloadService.putExtra("disable_tracking", "yes");
        startService(downloadService);
        local_timer.start();  // start the timer
    }

    /**
     * Blocks the calling background thread until one FINISHED or ERROR broadcast has been handled.
     * It then posts a green PASSED or red FAILED line for test_number. result is the outcome the
     * case should have. It must not run on the UI thread, because the receiver that releases the
     * permit runs there.
     */
    private void expect(final int test_number, final boolean result) {
        // wait for result
        try {
            lock.acquire();

            // determine if it succeeded or not
            runOnUiThread(new Runnable() {
                public void run() {
                    if (last_succeeded == result) {
                        Spanned succeeded = Html.fromHtml("<font color='green'>TEST " + test_number + " PASSED</font><br><br>");
                        txt_status.append(succeeded);
                    } else {
                        Spanned failed = Html.fromHtml("<font color='red'>TEST " + test_number + " FAILED</font><br><br>");
                        txt_status.append(failed);
                    }
                    regressionScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });

        } catch (InterruptedException ie) {

        }
    }


    /**
     * Called from the receiver on the UI thread when a download ends. It prints the time since a
     * download helper last started local_timer, then resets action to NONE.
     */
    private void finish_download() {
        // log how long the process took
        txt_status.append("operation took " + local_timer.print_ms() + "\n");

        action = Tweet2gif.Action.NONE;
        regressionScrollView.fullScroll(View.FOCUS_DOWN);
    }

    /** Timer - for tracking process speed */
    protected class Timer {
        private long time;

        public void start() {
            time = System.currentTimeMillis();
        }

        /**
         * Gives the wall-clock milliseconds since the last start. For example, a start at 1000 and
         * a call at 1750 gives "750 ms".
         */
        public String print_ms() {
            return (System.currentTimeMillis() - time) + " ms";
        }
    }
}
