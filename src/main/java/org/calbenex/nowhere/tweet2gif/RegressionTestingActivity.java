/*
 * Runs a fixed suite of download requests through DownloadService and reports pass or fail for
 * each one. The first onStart starts a background thread that sends one request and then blocks in
 * expect on a semaphore. The broadcast receiver records the outcome and releases that semaphore
 * when the service reports FINISHED or ERROR. expect then posts a coloured PASSED or FAILED line
 * to the status view on the UI thread. A per-download timer and a whole-suite timer add their
 * elapsed times to the same text view.
 */
package org.calbenex.nowhere.tweet2gif;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

import org.calbenex.nowhere.tweet2gif.plus.R;

public class RegressionTestingActivity extends Activity
{
   private Tweet2gif tweet2gif;
    /**
     * Follows the service's current stage: set from the DOWNLOADING_* statuses and put back to
     * NONE by finish_download.
     */
    private Tweet2gif.Action action;
    private TextView txt_status;
    private CheckBox chkbox_auto;

    /**
     * Restarted by each download_* call after startService, and printed by finish_download.
     */
    private Timer local_timer;
    /**
     * Started once at the top of the suite thread and printed after the last test.
     */
    private Timer global_timer;

    /**
     * Starts with no permits, so each acquire in expect waits until the receiver releases one on
     * FINISHED or ERROR.
     */
    private Semaphore lock = new Semaphore(0);
    private boolean started = false;

    /**
     * Measures wall-clock time since start. time stays 0 until start is called, so print_ms before
     * start would report milliseconds since the epoch.
     */
    protected class Timer
    {
        private long time;

        public void start()
        {
            time = System.currentTimeMillis();
        }

        public String print_ms()
        {
            long cur_time = System.currentTimeMillis();

            return (cur_time - time) + " ms";
        }
    }

    /**
     * Written by the receiver on the main thread and compared in the runnable that expect posts to
     * the same thread.
     */
    private boolean last_succeeded = false;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get extra data included in the Intent
            DownloadService.DownloadStatus status = (DownloadService.DownloadStatus) intent.getSerializableExtra("message");

            switch(status)
            {
                case DOWNLOADING_GIF:
                {
                    action = Tweet2gif.Action.DOWNLOAD_GIF;
                    txt_status.append("Downloading GIF... ");
                } break;

                case DOWNLOADING_MP4:
                {
                    txt_status.append("Downloading MP4... ");
                    action = Tweet2gif.Action.DOWNLOAD_MP4;
                } break;

                case DOWNLOADING_AUTO:
                {
                    txt_status.append("Downloading AUTO... ");
                    action = Tweet2gif.Action.DOWNLOAD_AUTO;
                } break;

                // One "+" is appended per progress broadcast, so the number of pluses shows how
                // many reports arrived.
                case PROGRESS:
                {
                    txt_status.append("+");
                } break;

                case FINISHED:
                {
                    String filename = intent.getStringExtra("filename");
                    txt_status.append("Downloaded: " + filename + "\n");

                    // Runs before release, so the "operation took" line always comes before the
                    // PASSED or FAILED line that expect posts after waking.
                    finish_download();

                    // Set before release, so the result that expect posts after its acquire
                    // reflects this download and not the one before it.
                    last_succeeded = true;
                    lock.release();
                } break;

                case ERROR:
                {
                    String error = intent.getStringExtra("error");
                    txt_status.append(error + "\n");

                    finish_download();

                    last_succeeded = false;
                    lock.release();
                } break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regression_testing);

        tweet2gif = (Tweet2gif) getApplication();

        txt_status = findViewById(R.id.txt_statusRegression);
        chkbox_auto = findViewById(R.id.chkbox_auto);

        // No download is active until the service reports a DOWNLOADING_* status.
        action = Tweet2gif.Action.NONE;

        local_timer = new Timer();
        global_timer = new Timer();

        tweet2gif.verifyStoragePermissions(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        tweet2gif.track_screen("RegressionTestingActivity");

        // One suite per screen: coming back to it while the suite runs starts no second one.
        if (started) {
            return;
        }
        started = true;

        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "message_from_tweet2gif_service".
        IntentFilter filter = new IntentFilter("message_from_tweet2gif_service");
        // Registered here and unregistered in onDestroy, so no broadcast is lost while the activity
        // is in the background.
        registerReceiver(mMessageReceiver, filter);

        // The tests run off the main thread because expect blocks. onReceive runs on the main
        // thread, so blocking it there would mean nothing could ever release the lock. The first
        // onStart launches the whole suite on a new thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // start timer
                global_timer.start();

                // start tests
                String url;
                boolean expectation;

                // mp4
                url = "https://twitter.com/BreakingNews/status/998976946909401088";
                // Every download call is followed at once by expect, which blocks until that
                // download reports. So the requests run strictly one at a time, in the order
                // listed.
                expectation = true;
                download_mp4(url);
                expect(1, expectation);

                // gif
                url = "https://twitter.com/Ghostbusters/status/743242949660553218";
                expectation = true;
                download_gif(url);
                expect(2, expectation);

                // mp4
                url = "https://twitter.com/sample_user_a/status/641123404116955136";
                expectation = true;
                download_mp4(url);
                expect(4, expectation);

                url = ("https://twitter.com/sample_user_b/status/643069534773968897?s=09");
                expectation = true;
                download_mp4(url);
                expect(5, expectation);

                url = "https://twitter.com/sample_user_c/status/646367201612722177?s=09";
                expectation = true;
                download_mp4(url);
                expect(6, expectation);

                url = "https://mobile.twitter.com/sample_user_d/status/642545154184847360";
                expectation = true;
                download_mp4(url);
                expect(7, expectation);

                url = "https://twitter.com/3ajel_News/status/646511598727663620/video/1";
                expectation = true;
                download_mp4(url);
                expect(8, expectation);

                url = "https://twitter.com/Ghostbusters/status/740442627988815872";
                expectation = true;
                download_mp4(url);
                expect(10, expectation);

                url = "https://twitter.com/sample_user_e/status/746659225485611008?lang=es";
                expectation = true;
                download_mp4(url);
                expect(11, expectation);

                url = "https://t.co/eNDpgBMBxX";
                expectation = true;
                download_mp4(url);
                expect(12, expectation);

                url = "https://www.gif-host.example/wp-content/uploads/2016/02/che-cosa-farai-a-san-valentino.gif";
                expectation = true;
                download_mp4(url);
                expect(13, expectation);

                url = "https://twitter.com/nowthisnews/status/856541310567817216";
                expectation = true;
                download_gif(url);
                expect(14, expectation);

                expectation = true;
                // Each test number is used only to label its report line.
                download_auto("random");
                expect(15, expectation);

                expectation = true;
                download_auto("random");
                expect(16, expectation);

                // end timer
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_status.append("EVERYTHING took " + global_timer.print_ms() + "\n");
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registerReceiver in the first onStart, so broadcasts keep arriving while
        // the activity is in the background.
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * Runs on the suite thread. When the auto checkbox is ticked at call time, the request uses
     * DOWNLOAD_AUTO instead of DOWNLOAD_MP4. The action is sent as the enum ordinal, so reordering
     * the constants of Tweet2gif.Action changes the number that is sent.
     */
    private void download_mp4(String text)
    {
        tweet2gif.debug("Regression(" + text + ")");
        Intent mServiceIntent = new Intent(this, DownloadService.class);
        mServiceIntent.putExtra("url", text);

        int download_option;
        if(chkbox_auto.isChecked())
            download_option = Tweet2gif.Action.DOWNLOAD_AUTO.ordinal();
        else
            download_option = Tweet2gif.Action.DOWNLOAD_MP4.ordinal();

        mServiceIntent.putExtra("action", download_option);
        mServiceIntent.putExtra("disable_tracking", "yes");
        startService(mServiceIntent);

        // start timer
        local_timer.start();
    }

    private void download_gif(String text)
    {
        tweet2gif.debug("Regression(" + text + ")");
        Intent mServiceIntent = new Intent(this, DownloadService.class);
        mServiceIntent.putExtra("url", text);

        int download_option = Tweet2gif.Action.DOWNLOAD_GIF.ordinal();

        mServiceIntent.putExtra("action", download_option);
        mServiceIntent.putExtra("disable_tracking", "yes");
        startService(mServiceIntent);

        // start timer
        local_timer.start();
    }

    private void download_auto(String text)
    {
        tweet2gif.debug("Regression(" + text + ")");
        Intent mServiceIntent = new Intent(this, DownloadService.class);
        mServiceIntent.putExtra("url", text);

        int download_option = Tweet2gif.Action.DOWNLOAD_AUTO.ordinal();

        mServiceIntent.putExtra("action", download_option);
        mServiceIntent.putExtra("disable_tracking", "yes");
        startService(mServiceIntent);

        // start timer
        local_timer.start();
    }

    /**
     * Waits for the current download's result, then compares it on the UI thread with the expected
     * value. If the wait is interrupted, nothing is appended for that test and the suite moves on.
     */
    private void expect(final int test_number, final boolean succeeded)
    {
        try {
            lock.acquire();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        if(last_succeeded == succeeded)
                        {
                            // Html.fromHtml turns the font tag into coloured text and the br tag
                            // into a line break inside the TextView.
                            Spanned text = Html.fromHtml("<font color='green'>TEST " + test_number + " PASSED</font><br>");
                            txt_status.append(text);
                        }
                        else
                        {
                            Spanned text = Html.fromHtml("<font color='red'>TEST" + test_number + " FAILED</font><br>");
                            txt_status.append(text);
                        }
                }
            });
        } catch (InterruptedException e) {
        }
    }

    /**
     * Called only from onReceive on the main thread, so it can write to txt_status directly.
     */
    private void finish_download()
    {
        // end timer
        txt_status.append("operation took " + local_timer.print_ms() + "\n");

        action = Tweet2gif.Action.NONE;
    }
}
