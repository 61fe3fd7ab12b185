/*
 * Runs one download request at a time on the IntentService worker thread. It reads a URL and an
 * action from the intent, then either fetches a direct .gif/.mp4 link or parses a tweet into video
 * URLs, downloads the pieces, joins them when there are several, converts to GIF when wanted, and
 * moves the result into the base directory. Progress is mapped into fixed bands (parse 0–15,
 * download 15–40, concat 40–60, GIF 60–80) and goes both to a foreground notification and to
 * "message_from_tweet2gif_service" broadcasts carrying a DownloadStatus. A "stop" broadcast sets
 * the shared volatile stop flag and calls stop() on whichever worker objects are current, and the
 * pipeline checks that flag between phases. Every path that reaches notifyStart ends in
 * notifySuccess or notifyError, which log timings, post a result notification, store a history
 * entry when history is enabled, and leave the foreground state.
 */
package org.calbenex.nowhere.tweet2gif;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calbenex.nowhere.tweet2gif.downloader.ChunkDownloader;
import org.calbenex.nowhere.tweet2gif.downloader.TwitterParser;
import org.calbenex.nowhere.tweet2gif.downloader.UrlTools;
import org.calbenex.nowhere.tweet2gif.downloader.VideoConverter;
import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;
import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SelectResolutionActivity;

/**
 * One instance handles queued intents one after another, so every per-request field below is reset
 * at the top of onHandleIntent rather than in the constructor.
 */
public class DownloadService extends IntentService {

    /**
     * Set from the intent's "action" ordinal for each request; notifyStart, notifySuccess and
     * selectResolution branch on it.
     */
    private Tweet2gif.Action action;
    private Tweet2gif tweet2gif;
    /**
     * mBuilder is built in notifyStart and then mutated by notifyProgress, notifySuccess and
     * notifyError, so those depend on notifyStart having run first in the same request.
     */
    private NotificationManagerCompat mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Filled in onCreate by benchmarkCPU, which yields a value from 1 to 10, and passed unchanged
     * to every VideoConverter.
     */
    private int slowFactor   = 1;        // slow device = 10; fast device = 1
    /**
     * Holds the requested link, replaced by a fetched tweet URL when the request was "random";
     * error notifications and history entries use this value.
     */
    private String original_url = "";
    /**
     * Written by StopReceiver.onReceive on the main thread and read by onHandleIntent on the
     * worker thread, hence volatile.
     */
    private volatile boolean stop = false; // to signal interruption, set from the main thread
    /**
     * Phase durations in milliseconds, set from local_timer after each phase; a phase that did not
     * run stays at 0 in the TIME log line.
     */
    private int time_url;
    private int time_download;
    private int time_concat;
    private int time_convert;
    /**
     * Optional hint passed to TwitterParser.setSuggestedTweetId; cleared per request so a previous
     * request's id cannot leak into the next.
     */
    private String tweet_id;              // suggested tweet id

    /**
     * global_timer spans the whole request from notifyStart to the TIME log; local_timer is
     * restarted before each phase and read right after it.
     */
    private Timer global_timer;
    private Timer local_timer;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it covers all queued requests of
     * this instance.
     */
    StopReceiver stopReceiver;

    /**
     * References StopReceiver uses to interrupt the running work; each is replaced when a new
     * phase starts, and the UrlTools one is created once in onCreate.
     */
    ChunkDownloader currentChunkDownloader;
    TwitterParser currentTwitterParser;
    UrlTools currentUrlDownload;
    VideoConverter currentVideoConverter;

    /**
     * Directory of the app's packaged native libraries, handed to VideoConverter.
     */
    String nativeLibraryDir;

    /**
     * Set to true at the start of each handled intent and back to false only in onDestroy, so it
     * stays true across queued requests.
     */
    public static volatile boolean isIntentServiceRunning;

    /**
     * Values sent as the "message" extra of the service's broadcasts; PROGRESS adds "progress",
     * FINISHED adds "filename" and maybe "warning", ERROR adds "error".
     */
    public enum DownloadStatus {DOWNLOADING_MP4, DOWNLOADING_GIF, DOWNLOADING_AUTO, PROGRESS, CANCELLING, FINISHED, ERROR}

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tweet2gif = (Tweet2gif) getApplication();
        tweet2gif.getFirebase().debugRemote("Create DownloadService");
        tweet_id = null;

        mNotifyManager = NotificationManagerCompat.from(this);
        // The benchmark runs on the thread that calls onCreate and spins for at least half a
        // second before the service is ready.
        slowFactor = benchmarkCPU();
        tweet2gif.getFirebase().logEvent("PERFORMANCE", "Slow_Factor", slowFactor);

        tweet2gif.getFirebase().debugRemote("  slow factor. " + tweet2gif.getDeviceName() + ": " + slowFactor);
        // Listens for the "stop" action with the default category; because it is registered here,
        // a stop can arrive while onHandleIntent is busy on the worker thread.
        IntentFilter intentFilter = new IntentFilter("stop");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        stopReceiver = new StopReceiver();
        registerReceiver(stopReceiver, intentFilter);

        //init timer
        global_timer = new Timer();
        local_timer = new Timer();

        getApplicationContext().getCacheDir();
        // Kept for VideoConverter, which needs the location of the native binaries it launches.
        nativeLibraryDir = getApplicationInfo().nativeLibraryDir;

        // This single UrlTools serves every direct download of this instance, which is why
        // StopReceiver can always reach it through currentUrlDownload.
        currentUrlDownload = new UrlTools();
        currentUrlDownload.setHooks(new UrlTools.Hooks() {
            @Override
            public void debugRemoteHook(String msg) {
                tweet2gif.getFirebase().debugRemote(msg);
            }

            @Override
            public void debugHook(String msg) {
                tweet2gif.debug(msg);
            }
        });

    }

    private void notifyStart(Tweet2gif.Action action) {
        // Starting here means the "everything" time includes notification setup, parsing,
        // resolution choice, download and conversion.
        global_timer.start();

        tweet2gif  = (Tweet2gif) getApplication();

        // Sets an ID for the notification, so it can be updated
        int notification_id_progress = 1;
        // Notification channels exist only from Android O on; recreating a channel with the same
        // id on each request leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = "tweet2gif.notif.channel3";
            CharSequence name = "Tweet2gif notifications";
            NotificationChannel channel = new NotificationChannel(channel_id, name,
                    NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            channel.enableLights(false);
            // Sound, vibration and lights are off so the frequent progress re-posts on this
            // channel stay silent.
            channel.setSound(null, null);
            channel.setShowBadge(true);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // The builder targets the same channel id as above; on older releases the id is ignored.
        mBuilder = new NotificationCompat.Builder(this, "tweet2gif.notif.channel3");

        mBuilder.setContentTitle("Tweet2gif");

        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // Ongoing keeps the progress notification from being swiped away until stopForeground
        // removes it.
        mBuilder.setOngoing(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setSound(null);
        mBuilder.setVibrate(null);

        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setContentText(getString(R.string.downloading));
        mBuilder.setProgress(100, 0, false);
        // Foreground notification id 1 is the one notifyProgress updates; result notifications use
        // id 2, so they survive stopForeground(true).
        startForeground(notification_id_progress, mBuilder.build());

        // finally notify MainActivity
        Intent broadcastIntent = new Intent("message_from_tweet2gif_service");
        // DOWNLOAD_GIF and DOWNLOAD_MP4 map to their own status; any other action is reported as
        // DOWNLOADING_AUTO.
        if (action == Tweet2gif.Action.DOWNLOAD_GIF) {
            broadcastIntent.putExtra("message", DownloadStatus.DOWNLOADING_GIF);
        } else if (action == Tweet2gif.Action.DOWNLOAD_MP4) {
            broadcastIntent.putExtra("message", DownloadStatus.DOWNLOADING_MP4);
        } else {
            broadcastIntent.putExtra("message", DownloadStatus.DOWNLOADING_AUTO);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Cleared only when the whole service ends, not after each request.
        isIntentServiceRunning = false;
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    /**
     * Expects progress in 0..100, usually already mapped by fitProgress into a phase band. A
     * NullPointerException, as when mBuilder has not been built, is caught so reporting can never
     * abort the download.
     */
    private void notifyProgress(int progress) {
        try {
            mBuilder.setProgress(100, progress, false);
            // Re-posting id 1 replaces the foreground notification in place; setOnlyAlertOnce
            // keeps it from alerting again.
            mNotifyManager.notify(1, mBuilder.build());
            // finally notify MainActivity
            Intent broadcastIntent = new Intent("message_from_tweet2gif_service");
            broadcastIntent.putExtra("message", DownloadStatus.PROGRESS);
            broadcastIntent.putExtra("progress", progress);
            sendBroadcast(broadcastIntent);
        } catch (NullPointerException e) {

        }
    }

    /**
     * Called only after the result was moved into the base directory, so filename is resolved
     * relative to that directory.
     */
    private void notifySuccess(String filename, final String original_url, boolean tweet_is_a_gif) {
        int notification_id = 2;
        File dir_out = new File(tweet2gif.getBaseDirectory());

        tweet2gif.getFirebase().logEvent("RESULT_SUCCESS");

        // let's print statistics for each download
        tweet2gif.getFirebase().debugRemote("TIME everything="+global_timer.getInt()
                          +" url="+time_url
                          +" download="+time_download
                          +" concat="+time_concat
                          +" convert="+time_convert);

        tweet2gif.setLastError("");

        // The regex keeps only the text after the last dot, e.g. "12345.gif" gives "gif" and so
        // "image/gif", and "12345.mp4" gives "video/mp4"; an unknown extension yields a null MIME
        // type.
        String filetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.replaceAll("^.*\\.(.*)$","$1"));

        File file = new File(dir_out, filename);
        tweet2gif.debug("Play file: "+file.toString());


        tweet2gif.getFirebase().debugRemote("Notify Success, file="+filename+" url="+original_url);


        Intent playbackIntent = new Intent();
        playbackIntent.setAction(android.content.Intent.ACTION_VIEW);


        // The same URI serves both the Open and the Share actions.
        Uri uri   = tweet2gif.getUriFromFile(file);
        playbackIntent.setDataAndType(uri, filetype);
        tweet2gif.debug("URI/mime: "+uri+" "+filetype);
        playbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        playbackIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        PendingIntent pendingI = PendingIntent.getActivity(this, 0, playbackIntent, 0);


        Intent shareIntent    = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setDataAndType(uri, filetype);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Wrapping in a chooser lets the user pick the target app; the chooser title is the
        // localized "share" text followed by the file name.
        PendingIntent pendingShareIntent = PendingIntent.getActivity(this, 0, Intent.createChooser(shareIntent, getResources().getText(R.string.share)+" "+filename), 0);

        tweet2gif.debug("share enabled for "+filename+" "+filetype );


        // The text is set both as content and as BigTextStyle so long file names are shown in full
        // when expanded.
        String notif_text = getString(R.string.downloaded)+ ": "+ filename;
        mBuilder.setContentText(notif_text);
        mBuilder.setTicker(notif_text);
        mBuilder.setSmallIcon(R.mipmap.ic_done_black_24dp); // Done
        mBuilder.setProgress(100, 100, false);
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setSound(null);
        mBuilder.setOngoing(false);
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notif_text));

        mBuilder.addAction(android.R.drawable.ic_media_play, getString(R.string.open), pendingI);
        mBuilder.addAction(android.R.drawable.ic_menu_share, getString(R.string.share), pendingShareIntent);
        mNotifyManager.notify(notification_id, mBuilder.build());


        // finally notify MainActivity
        Intent broadcastIntent = new Intent("message_from_tweet2gif_service");
        // MainActivity receives the bare file name, not a path.
        broadcastIntent.putExtra("message",DownloadStatus.FINISHED);
        broadcastIntent.putExtra("filename", filename);
        if (action == Tweet2gif.Action.DOWNLOAD_GIF) {
            // The size warning is added only for the DOWNLOAD_GIF action and only above 1,000,000
            // bytes, e.g. a 1.4 MB GIF gets it and a 900 KB one does not.
            if (file.length() > 1000*1000) {
                broadcastIntent.putExtra("warning", getText(R.string.warning_output_gif_too_big));
            }
        }
        sendBroadcast(broadcastIntent);


        // A ".nomedia" file in the output directory turns off both the scanner call and the scan
        // broadcast, keeping the result out of media galleries.
        if (!new File(dir_out, ".nomedia").exists()) {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            tweet2gif.debug("ExternalStorage Scanned " + path + ":");
                            tweet2gif.debug("ExternalStorage -> uri=" + uri);
                        }
                    });
            Intent scan_intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                sendBroadcast(scan_intent);
        }

        // A failed thumbnail does not block the entry: any exception leaves bitmap null and the
        // item is still saved as a success.
        if (tweet2gif.isHistoryEnabled()) {
            Bitmap bitmap = null;
            try {
                // GIFs are decoded directly as a bitmap, while videos use the platform's micro
                // video thumbnail.
                if (tweet_is_a_gif) {
                    bitmap = createThumbnailFromGif(file.getAbsolutePath());
                } else {
                    bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                }
            } catch (Exception e) {

            }
            // The repository gets the configured history limit along with the item, so trimming
            // old entries is left to it.
            HistoryEntity historyEntity = new HistoryEntity(original_url, filename,
                    dir_out.getAbsolutePath(), bitmap, Calendar.getInstance(), true);
            tweet2gif.getHistoryRepository().addHistoryItem(historyEntity, tweet2gif.getHistoryLimit());
        }

        // Removes only the ongoing id 1 notification; the id 2 result notification posted above
        // stays.
        stopForeground(true);
    }

    /**
     * text is appended to the notification, broadcast, last-error store and history entry, so it
     * should already be localized.
     */
    private void notifyError(final String original_url, CharSequence text) {   //text is usually of type Spanned coming from getText
        int error_notification_id = 2;

        tweet2gif.getFirebase().logEvent("RESULT_FAILURE");

        // let's print statistics for each download
        tweet2gif.getFirebase().debugRemote("TIME everything="+global_timer.getInt()
                +" url="+time_url
                +" download="+time_download
                +" concat="+time_concat
                +" convert="+time_convert);

        tweet2gif.getFirebase().debugRemote("Notify Error, url="+original_url+" error="+text);
        // notifySuccess resets this to an empty string, so the stored value reflects only the
        // latest request.
        tweet2gif.setLastError(text.toString());

        // Retry reopens MainActivity as if the link had been shared to it again, with the URL both
        // as data and as EXTRA_TEXT.
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setAction(android.content.Intent.ACTION_SEND);
        resultIntent.setDataAndType(Uri.parse(original_url), "text/plain");

        resultIntent.putExtra(Intent.EXTRA_TEXT, original_url);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this,
                0,
                resultIntent,
                0              // no fill in flags
        );
        // The broadcast below carries this combined text, not only the caller's message.
        String notif_text = getString(R.string.download_failed)+". " + text;
        mBuilder.setContentText(notif_text);
        mBuilder.setTicker(getString(R.string.download_failed));
        mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert);
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(false);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notif_text));

        // The Retry action launches the MainActivity intent built above, while tapping the body
        // uses the empty content intent.
        mBuilder.addAction(android.R.drawable.ic_dialog_alert, getString(R.string.retry), resultPendingIntent);
        mNotifyManager.notify(error_notification_id, mBuilder.build());


        // finally notify MainActivity
        Intent broadcastIntent = new Intent("message_from_tweet2gif_service");
        // MainActivity receives the same combined text that the notification shows.
        broadcastIntent.putExtra("message",DownloadStatus.ERROR);
        broadcastIntent.putExtra("error",notif_text);
        sendBroadcast(broadcastIntent);

        // Failures are recorded too, with the error text in the slot where notifySuccess puts the
        // file name, an empty directory, no thumbnail and a false flag.
        if (tweet2gif.isHistoryEnabled()) {
            HistoryEntity historyEntity = new HistoryEntity(original_url, text.toString(), "",
                    null, Calendar.getInstance(), false);
            tweet2gif.getHistoryRepository().addHistoryItem(historyEntity, tweet2gif.getHistoryLimit());
        }
        tweet2gif.debug("enabling remote debug temporarily");
        // Remote debug is switched on after each failure so later attempts report more detail.
        tweet2gif.getFirebase().enableRemoteDebugTemporarily();

        stopForeground(true);
    }

    /**
     * Dialog to Select Resolution
     */
    // The choice is made in SelectResolutionActivity and passed back through a ResultReceiver
    private String selectResolution(ArrayList<String> urls) {
        // if there is only one resolution, select it
        if (urls.size() == 1) {
            return urls.get(0);
        }

        // A copy is sorted so the caller's list keeps its order; res_urls and urls_x_y are swapped
        // in lockstep so index k in both lists refers to the same URL.
        ArrayList<String>  res_urls        = new ArrayList<>();
        for (String s : urls) res_urls.add(s);
        ArrayList<Pair<Integer,Integer>>  urls_x_y = new ArrayList<>();
        // Matches a resolution path segment, e.g. ".../vid/640x360/abc.mp4" gives width 640 and
        // height 360.
        Pattern res_pattern = Pattern.compile("/([0-9]+)[xX]([0-9]+)/");

        // find X and Y per url
        for (String s : res_urls) {
            Matcher matcher = res_pattern.matcher(s);
            // If any URL lacks a WxH segment the whole comparison is dropped and the first URL, in
            // the caller's order, is returned.
            if (!matcher.find()) {
                return urls.get(0);
            }
            urls_x_y.add(new Pair<>(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
        }

        // bubble sort by X (width)
        int i = 0;
        boolean flip = true;
        while (flip) {
            flip = false;
            i++;
            for (int j = 0; j < urls_x_y.size()-i; j++) {
                Pair<Integer,Integer> pij = urls_x_y.get(j);
                Pair<Integer,Integer> pij1 = urls_x_y.get(j + 1);
                if (pij.first > pij1.first) {
                    Collections.swap(urls_x_y, j, j + 1);
                    Collections.swap(res_urls, j, j + 1);
                    flip = true;
                }
            }
        }

        // for the free version:
        if (action == Tweet2gif.Action.DOWNLOAD_GIF && !tweet2gif.isPaidVersion()) {
            return(res_urls.get(0));
        }

        // for auto only, when configured to download highest resolution
        if (action == Tweet2gif.Action.DOWNLOAD_AUTO && tweet2gif.getDefaultQuality() == Tweet2gif.Default_Quality.HIGHEST) {
            return(res_urls.get(res_urls.size()-1));
        }

        // for auto only, when configured to download lowest resolution
        if (action == Tweet2gif.Action.DOWNLOAD_AUTO && tweet2gif.getDefaultQuality() == Tweet2gif.Default_Quality.LOWEST) {
            return(res_urls.get(0));
        }

        // if there is only one resolution (x_y) it does not make sense to ask
        if (urls_x_y.size() < 2) {
            return(res_urls.get(0));
        }

        // The receiver is parcelled into the activity intent; with a null handler, onReceiveResult
        // runs on whatever thread delivers the result, while the loop below polls getResult.
        @SuppressLint("ParcelCreator")
        class MyResultReceiver extends ResultReceiver
        {
            MyResultReceiver(Handler handler)
            {
                super(handler);
            }

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                // Only result code 1 stores a choice; any other code leaves result at -1, which
                // the wait loop treats as no answer.
                switch(resultCode)
                {
                    case 1:
                        result = resultData.getInt("SelectResolutionResult", -1);
                        break;
                }
            }

            private int result = -1;
            int getResult() { return result;}
        }

        // Created fresh per call so a choice from an earlier dialog cannot be read here.
        MyResultReceiver res = new MyResultReceiver(null);


        Intent selectResActIntent = new Intent(this, SelectResolutionActivity.class);
        selectResActIntent.putExtra("SelectResolutionReceiver", res);
        // Labels are built from the sorted pairs, so the index the activity returns points into
        // res_urls in the same order.
        ArrayList<String> display_res = new ArrayList<>();
        for (Pair<Integer,Integer> p : urls_x_y) {
            display_res.add("- " + p.first + " x " + p.second);
        }
        selectResActIntent.putStringArrayListExtra("ResolutionOptions", display_res);
        // In auto mode the activity's task is cleared before the dialog starts; NEW_TASK is
        // required because the start comes from a service, not an activity.
        if (action == Tweet2gif.Action.DOWNLOAD_AUTO) {
            selectResActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        selectResActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(selectResActIntent);
        // wait up to 10 seconds for the user's choice
        int watchdog = 20;
        while (watchdog > 0) {
            watchdog--;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                break;
            }
            // Setting watchdog to 0 ends the loop right after a choice arrives instead of sleeping
            // out the full time.
            if (res.getResult() != -1) {
                watchdog = 0;
            }
        }

        // With no answer in time the narrowest resolution is used, so the download still goes
        // ahead.
        if (res.getResult() == -1) {
            return(res_urls.get(0));
        } else {
            return (res_urls.get(res.getResult()));
        }
    }

    private boolean downloadToFile(String url, File outputFile) throws IOException {
        // Goes through the shared UrlTools, so a stop broadcast reaches this download via
        // currentUrlDownload; the returned flag tells success.
        return currentUrlDownload.downloadUrlToFile(url, outputFile, 3);
    }

    private void finishKilledByUser() {
        // Routes a user stop into the normal error path, so the user sees a failure notification
        // with a Retry action.
        tweet2gif.getFirebase().logEvent("ERROR_interrupted_by_user");
        notifyError(original_url, getText(R.string.killed_by_user));
    }

    /**
     * Maps a worker's 0–100 progress into the band [from, to] with integer math, multiplying
     * before dividing: 50 in band 15–40 gives 15 + 25*50/100 = 27.
     */
    private int fitProgress (int vlc_progress, int from, int to) {
        return (from + (to-from)*vlc_progress/100);
    }

    /**
     * Copies then deletes instead of renaming, so the temp file and the output directory may lie
     * on different storage.
     */
    private void moveResultToTargetDirectory(File file_in, String file_out) throws IOException {
        File dir_out = new File(tweet2gif.getBaseDirectory());
        // Creates the base directory on first use.
        dir_out.mkdirs();
        File newFile = new File(dir_out, file_out);
        tweet2gif.getFirebase().debugRemote("  copy_and_delete_mp4("+file_in.getName()+" -> "+newFile.getName()+")");
        Files.copy(file_in, newFile);
        file_in.delete();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Resetting here matters because the same instance handles queued intents and a stop from
        // the previous request must not cancel this one.
        stop = false;
        isIntentServiceRunning = true;
        time_url = 0;
        time_download = 0;
        time_concat = 0;
        time_convert = 0;
        // check if a URL was passed in ...
        try {
            // The request ends silently on a missing URL or action: notifyStart has not run yet,
            // so no notification or broadcast is sent.
            original_url = intent.getStringExtra("url");
        } catch (Exception e) {
            return;
        }
        if (original_url == null)  return;    // no    URL provided
        if (!intent.hasExtra("action") ) return; // no action provided
        tweet2gif.getFirebase().debugRemote("Service received intent, original_url="+original_url);

        // The action travels as an ordinal index into Tweet2gif.Action; a missing value cannot
        // occur here because hasExtra was checked above.
        action = Tweet2gif.Action.values() [intent.getIntExtra("action",0)];
        tweet2gif.getFirebase().debugRemote("  service received action="+action.toString());

        tweet_id = null;
        if (intent.getStringExtra("tweet_id") != null) {
            tweet_id = intent.getStringExtra("tweet_id");
            tweet2gif.getFirebase().debugRemote("  service received tweet_id="+tweet_id);
        }

        // "random" picks a random tweet
        if (original_url.equals("random")) {
            // The parser is stored in currentTwitterParser so a stop can reach it while it fetches
            // a random tweet URL.
            TwitterParser twitterParser = new TwitterParser();
            currentTwitterParser = twitterParser;
            original_url        = twitterParser.getRandomTweetUrl();
        }

        // From here on each path ends in notifySuccess or notifyError, which call stopForeground.
        notifyStart(action);


        try {
            // direct .gif/.mp4 links can be downloaded without further checks
            if (  original_url.endsWith(".gif") ||
                    original_url.endsWith(".mp4")
                    ) {
                notifyProgress(1);
                String file_out = original_url.substring( original_url.lastIndexOf("/") + 1 );
                tweet2gif.getFirebase().debugRemote("  download_video_direct("+original_url+", "+file_out+")");
                // The download goes to a temp file first so a failed transfer does not leave a
                // partial file in the output directory.
                File tmpFile = File.createTempFile("videodirect", "tmp");
                if (downloadToFile(original_url, tmpFile)) {
                    moveResultToTargetDirectory(tmpFile, file_out);
                    // For direct links the GIF flag comes only from the extension, which picks the
                    // thumbnail method in notifySuccess.
                    notifySuccess(file_out, original_url, original_url.endsWith(".gif"));
                } else {
                    tweet2gif.getFirebase().logEvent("ERROR_direct_download_failed");
                    notifyError(original_url, getText(R.string.error_download_failed));
                }
                return;
            }

            /*
             * (1) parse the tweet and find the video URLs
             */

            notifyProgress(1);

            // The parser reports progress in the 0–15 band and may call selectResolution, which
            // can block this thread for up to about 10 seconds waiting for the user.
            TwitterParser twitterParser = new TwitterParser();
            currentTwitterParser = twitterParser;
            twitterParser.setSuggestedTweetId(tweet_id);
            twitterParser.setHooks(new TwitterParser.Hooks() {
                @Override
                public void notifyProgressHook(int progress) {
                    notifyProgress(fitProgress(progress, 0, 15));
                }

                @Override
                public String selectResolutionHook(ArrayList<String> available_resolutions) {
                    return selectResolution(available_resolutions);
                }

                @Override
                public void debugHook(String msg) {
                    tweet2gif.debug(msg);
                }

                @Override
                public void debugRemoteHook(String msg) {
                    tweet2gif.getFirebase().debugRemote(msg);
                }
            });
            local_timer.start();
            // Blocks until parsing finishes; the elapsed time is logged and kept as time_url.
            boolean parsed = twitterParser.runBlocking(original_url);
            tweet2gif.debug("twitterParser.run() took "+ local_timer.print_ms());
            time_url = local_timer.getInt();
            // Each known parser error code maps to its own analytics event and user message; code
            // 5 is a user stop.
            if (!parsed) {
                int error = twitterParser.getError();
                switch (error) {
                    case 0:
                        tweet2gif.getFirebase().logEvent("ERROR_unknown_TwitterParser");
                        break;
                    case 1:
                        tweet2gif.getFirebase().logEvent("ERROR_video_type_unknown");
                        tweet2gif.getFirebase().logEvent("UNKNOWN_VIDEO_TYPE", "URL", original_url);
                        notifyError(original_url, getText(R.string.error_link_does_not_contain_known_video));
                        break;
                    case 3:
                        tweet2gif.getFirebase().logEvent("ERROR_IO_exception_TwitterParser");
                        tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", twitterParser.getErrorExtra());
                        notifyError(original_url, getText(R.string.error_io_exception)+": "+twitterParser.getErrorExtra());
                        break;
                    case 5:
                        finishKilledByUser();
                        break;
                    case 6:
                        tweet2gif.getFirebase().logEvent("ERROR_inconsistency_"+twitterParser.getTrack());
                        notifyError(original_url, getText(R.string.error_twitter_video_url_cannot_be_parsed));
                        break;
                    case 7:
                        tweet2gif.getFirebase().logEvent("ERROR_tweetId_not_found", "URL", original_url);
                        notifyError(original_url, getText(R.string.error_link_does_not_contain_known_video_not_twitter));
                        break;
                    case 8:
                        tweet2gif.getFirebase().logEvent("ERROR_tweet_but_not_video", "URL", original_url);
                        notifyError(original_url, getText(R.string.error_link_does_not_contain_known_video));
                        break;
                    default:
                        tweet2gif.getFirebase().logEvent("ERROR_unknown_TwitterParser");
                }
                return;
            }

            // Parsing succeeded, so the target URLs and the GIF flag describe the tweet's media.
            tweet2gif.getFirebase().logEvent("GOOD_TRACK_"+twitterParser.getTrack());
            ArrayList<String> target_files = twitterParser.getTargetUrls();
            boolean tweet_is_a_gif        = twitterParser.isGif();

            tweet2gif.getFirebase().debugRemote("  tweet_is_a_gif= " + tweet_is_a_gif);

            // DOWNLOAD_GIF always converts, DOWNLOAD_AUTO converts only when the tweet is itself a
            // GIF, and DOWNLOAD_MP4 keeps the video.
            boolean convertToGifWanted = (action == Tweet2gif.Action.DOWNLOAD_GIF || (action == Tweet2gif.Action.DOWNLOAD_AUTO && tweet_is_a_gif));

            /*
             * (2) download the video pieces
            */

            if (target_files.size() < 1) {
                // should never happen
                tweet2gif.getFirebase().logEvent("ERROR_empty_TwitterParser_must_not_happen");
                notifyError(original_url, getText(R.string.error_twitter_video_url_cannot_be_parsed));
                return;
            }

            //  download and concatenate mp4 pieces if several
            ChunkDownloader chunkDownloader = new ChunkDownloader();
            // Stored in currentChunkDownloader so a stop reaches it; its progress fills the 15–40
            // band.
            currentChunkDownloader = chunkDownloader;
            chunkDownloader.setHooks(new ChunkDownloader.Hooks() {
                @Override
                public void notifyProgressHook(int progress) {
                    notifyProgress(fitProgress(progress, 15, 40));
                }

                @Override
                public void debugRemoteHook(String msg) {
                    tweet2gif.getFirebase().debugRemote(msg);
                }
            });

            // Timing covers the whole blocking download of all pieces.
            local_timer.start();
            boolean downloaded = chunkDownloader.runBlocking(target_files);
            tweet2gif.debug("chunkDownloader.run() took "+ local_timer.print_ms());
            time_download = local_timer.getInt();
            if (!downloaded) {
                int error = chunkDownloader.getError();
                switch (error) {
                    case 1:
                        tweet2gif.getFirebase().logEvent("ERROR_IO_exception_cannot_create_files");
                        tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", chunkDownloader.getErrorExtra());
                        notifyError(original_url, getText(R.string.error_io_exception)+": "+chunkDownloader.getErrorExtra());
                        break;
                    case 2:
                        tweet2gif.getFirebase().logEvent("ERROR_IO_exception_ChunkDownloader");
                        tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", chunkDownloader.getErrorExtra());
                        notifyError(original_url, getText(R.string.error_io_exception)+": "+chunkDownloader.getErrorExtra());
                        break;
                    case 3:
                        finishKilledByUser();
                        break;
                    default:
                        tweet2gif.getFirebase().logEvent("ERROR_unknown_ChunkDownloader");
                        break;
                }
                // Any partial pieces are removed before giving up.
                chunkDownloader.deleteAll();
                return;
            }


            tweet2gif.getFirebase().logEvent("PERFORMANCE","Downloaded_chunks_time_s",time_download);
            File file_in;

            if (chunkDownloader.getLocalFiles().size() < 1) {
                // should never happen
                tweet2gif.getFirebase().logEvent("ERROR_empty_ChunkDownloader_must_not_happen");
                notifyError(original_url, getText(R.string.error_twitter_video_url_cannot_be_parsed));
                return;
            }


            // A stop that lands after the download returned success is caught here before further
            // work begins.
            if (stop) {
                finishKilledByUser();
                return;
            }

            /*
             * (3) If more than one piece was downloaded, concatenate the mp4s (otherwise use the single piece)
             */

            String output_mp4_filename = twitterParser.getTweetId() + ".mp4";

            // Several URLs mean several pieces that must be joined first; a single URL uses its
            // downloaded file as is.
            if (target_files.size() > 1) { // concat mode

                // The joined file goes to the default temp directory with an .mp4 suffix.
                file_in  = File.createTempFile("combined",   ".mp4");

                local_timer.start();

                // getTuneFps must hold an integer string, since parseInt would throw here
                // otherwise; this converter fills the 40–60 band.
                currentVideoConverter = new VideoConverter(nativeLibraryDir, slowFactor, tweet2gif.isTuneFpsEnabled(), Integer.parseInt(tweet2gif.getTuneFps()));
                currentVideoConverter.setHooks(new VideoConverter.Hooks() {
                    @Override
                    public void notifyProgressHook(int progress) {
                        notifyProgress(fitProgress(progress, 40, 60));
                    }

                    @Override
                    public void debugRemoteHook(String msg) {
                        tweet2gif.getFirebase().debugRemote(msg);
                    }
                });
                boolean concatenated;

                // Both branches differ only in the last argument, which equals convertToGifWanted.
                if (convertToGifWanted) {
                    concatenated = currentVideoConverter.combine_video_pieces(chunkDownloader.getLocalFiles(), file_in,
                            true);
                } else {
                    concatenated = currentVideoConverter.combine_video_pieces(chunkDownloader.getLocalFiles(), file_in,
                            false);
                }

                tweet2gif.debug("combine_video_pieces took "+ local_timer.print_ms());
                time_concat = local_timer.getInt();
                // The pieces are deleted whether or not joining worked, since either file_in now
                // holds the result or the request ends.
                chunkDownloader.deleteAll();
                if (!concatenated) {
                    int error = currentVideoConverter.getError();
                    switch (error) {
                        case 1:
                            tweet2gif.getFirebase().logEvent("ERROR_timeout_in_concatenate");
                            tweet2gif.getFirebase().logEvent("PERFORMANCE", "concatenation_timeout", target_files.size());
                            tweet2gif.getFirebase().logEvent("FFMPEG_ERROR", "Message", currentVideoConverter.getErrorExtra());
                            notifyError(original_url, getText(R.string.error_download_failed)+": "+currentVideoConverter.getErrorExtra());
                            break;
                        case 2:
                            tweet2gif.getFirebase().logEvent("ERROR_IO_exception_in_concatenate");
                            tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", currentVideoConverter.getErrorExtra());
                            notifyError(original_url, getText(R.string.error_io_exception)+": "+currentVideoConverter.getErrorExtra());
                            break;
                        case 3:
                            finishKilledByUser();
                            break;
                        case 4:
                            tweet2gif.getFirebase().logEvent("ERROR_concatenation_size_0");
                            tweet2gif.getFirebase().logEvent("FFMPEG_ERROR", "Message", currentVideoConverter.getErrorExtra());
                            notifyError(original_url, getText(R.string.error_download_failed));
                            break;
                        default:
                            tweet2gif.getFirebase().logEvent("ERROR_unknown_Concatenate");
                            break;
                    }
                    return;
                }

            } else { // single mp4 mode

                // In single-piece mode the downloaded piece becomes file_in directly; a
                // zero-length file counts as a failed download.
                file_in = new File (chunkDownloader.getLocalFiles().get(0));
                if (file_in.length() <= 0L) {
                    tweet2gif.getFirebase().logEvent("ERROR_download_size_below_0");
                    notifyError(original_url, getText(R.string.error_download_failed));
                    return;
                }
            }



            /*
             * (4) Convert to GIF if wanted, and move the result to the output directory
             */
            tweet2gif.getFirebase().logEvent("PERFORMANCE","Downloaded_video_size", (int)file_in.length());

            // MP4 output is moved under the tweet id name, e.g. "<tweetId>.mp4", and reported with
            // the GIF flag false.
            if (!convertToGifWanted) {
                moveResultToTargetDirectory(file_in, output_mp4_filename);
                // mp4 made, notify user and finish
                notifySuccess(output_mp4_filename, original_url, convertToGifWanted);
                return;
            }

            // .mp4 was made and we wanted .gif
            notifyProgress(70);

            // Checked again before the costly conversion so a stop during the move to 70% ends the
            // request.
            if (stop) {
                finishKilledByUser();
                return;
            }


            local_timer.start();
            tweet2gif.getFirebase().debugRemote("  convert_to_gif("+file_in.getName()+")");
            String output_gif_filename  = twitterParser.getTweetId() + ".gif";

            // conversion can fail randomly, so it is retried up to 3 times, unless the user cancelled
            boolean gif_converted = false;
            // The GIF is written to a temp file and only moved into place once conversion
            // succeeds.
            File file_out = File.createTempFile("tmpgif", ".gif");
            int tries = 0;
            // A fresh converter is created for the GIF step, so currentVideoConverter now points
            // at it and its progress fills the 60–80 band.
            currentVideoConverter = new VideoConverter(nativeLibraryDir, slowFactor, tweet2gif.isTuneFpsEnabled(), Integer.parseInt(tweet2gif.getTuneFps()));
            currentVideoConverter.setHooks(new VideoConverter.Hooks() {
                @Override
                public void notifyProgressHook(int progress) {
                    notifyProgress(fitProgress(progress, 60, 80));
                }

                @Override
                public void debugRemoteHook(String msg) {
                    tweet2gif.getFirebase().debugRemote(msg);
                }
            });
            // At most 3 attempts; the loop stops early on success or when stop is set. The
            // fast-GIF setting picks the one-pass method over the two-pass one.
            while (!gif_converted && tries <  3 && !stop) {
                if (tweet2gif.isFastGifEnabled()) {
                    gif_converted = currentVideoConverter.convert_to_gif_1pass(file_in, file_out);
                } else {
                    gif_converted = currentVideoConverter.convert_to_gif_2pass(file_in, file_out);
                }

                tries++;
            }
            // tries counts attempts, so a success on the second attempt logs "2 retries".
            if (gif_converted && tries > 1) {
                tweet2gif.getFirebase().logEvent("CONVERT_TO_GIF worked in " +tries+" retries");
            }
            tweet2gif.debug("convert_to_gif took "+ local_timer.print_ms());
            time_convert = local_timer.getInt();

            // The length is read before the input is deleted, because the timeout log and the size
            // warning below still need it.
            long file_in_length = file_in.length();
            file_in.delete();
            // On success the GIF is moved under the tweet id name, e.g. "<tweetId>.gif".
            if (gif_converted) {
                moveResultToTargetDirectory(file_out, output_gif_filename);
                notifySuccess(output_gif_filename, original_url, convertToGifWanted);
                return;
            }

            // when !gif_converted
            CharSequence error_text = "";
            // The error code read is from the last attempt; codes with no case leave error_text
            // empty.
            int error = currentVideoConverter.getError();
            switch (error) {
                case 1:
                    tweet2gif.getFirebase().logEvent("ERROR_timeout_gif_conversion");
                    tweet2gif.getFirebase().logEvent("PERFORMANCE","Gif_conversion_timeout", (int)file_in_length);
                    tweet2gif.getFirebase().logEvent("FFMPEG_ERROR", "Message", currentVideoConverter.getErrorExtra());
                    error_text = getText(R.string.error_converting_to_gif);
                    break;
                case 2:
                    tweet2gif.getFirebase().logEvent("ERROR_IO_exception_gif_conversion");
                    tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", currentVideoConverter.getErrorExtra());
                    error_text = getText(R.string.error_io_exception);
                    break;
                // Code 3 is a user stop and takes the killed-by-user path instead of the generic
                // error below.
                case 3:
                    finishKilledByUser();
                    return;
                case 4:
                    tweet2gif.getFirebase().logEvent("ERROR_gif_conversion_size_0");
                    tweet2gif.getFirebase().logEvent("FFMPEG_ERROR", "Message", currentVideoConverter.getErrorExtra());
                    error_text = getText(R.string.error_converting_to_gif);
                    break;
                default:
                    tweet2gif.getFirebase().logEvent("ERROR_unknown_GIF_conversion");
                    break;
            }
            // An input over 1,000,000 bytes adds the too-big warning to whatever error text was
            // chosen.
            if (file_in_length > 1000*1000) { // 1MB
                error_text = error_text + "\n" + getText(R.string.warning_output_gif_too_big);
            }
            notifyError(original_url, error_text);
        } catch (IOException e) {
            // Catches IOExceptions from temp file creation, the direct download and the moves into
            // the output directory, all reported as one generic IO error.
            tweet2gif.getFirebase().logEvent("ERROR_IO_exception_GlobalService");
            tweet2gif.getFirebase().logEvent("IO_EXCEPTION", "Message", e.toString());
            notifyError(original_url, getText(R.string.error_io_exception)+": "+e.toString());
        }

    }

    // workload used by the CPU benchmark
    public void computeSHAHash(String text)
    {
        MessageDigest mdSha1 = null;
        try
        {
            // SHA-1 plus Base64 serves only as a fixed amount of CPU work; the hash itself is not
            // used.
            mdSha1 = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            tweet2gif.debug("Benchmark Error initializing SHA1");
        }
        try {
            mdSha1.update(text.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
        }
        // The digest and its encoding are part of the measured work; the resulting string is
        // dropped.
        byte[] data = mdSha1.digest();
        StringBuffer hash = new StringBuffer();
        hash.append(Base64.encodeToString(data, 0, data.length, Base64.DEFAULT));

    }

    // return 10 for slow devices, and 1 for fast devices
    private int benchmarkCPU() {

        // count how many rounds of hashing fit in 0.5 s
        long end  = System.nanoTime();
        // end is the start time and end2 the time after each round; their difference is compared
        // with 500,000,000 ns, that is 0.5 s.
        long end2 = end;

        int val = 0;
        // Each round hashes the long string 50 times and val counts rounds; the check comes after
        // a round, so val is at least 1 and the last round may run past 0.5 s.
        while (((end2 - end)) < 500000000) {
            val++;
            for (int i =0; i <50; i++) {
                computeSHAHash(i+"el lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo ferozel lobo feroz");
            }
            end2 = System.nanoTime();
        }
        // Fewer rounds mean a slower device: val 300 gives ceil(0.5) = 1, val 30 gives 5, and val
        // 10 gives 15, which is capped to 10.
        int speed = (int) Math.ceil(150.0 / val);
        if (speed>10) {
            speed = 10;
        }

        String message = "Device: " + tweet2gif.getDeviceName() + " Repetitions: " + val + "   Score: " + speed;
        tweet2gif.debug(message);
        return speed;
    }


    private Bitmap createThumbnailFromGif(String path) {
        // BitmapFactory returns null when the file cannot be decoded, in which case null is
        // returned without scaling.
        Bitmap thumbnail = BitmapFactory.decodeFile(path);
        if (thumbnail != null) {
            int hTmp, wTmp;
            int baseSize = 100;
            int w = thumbnail.getWidth();
            int h = thumbnail.getHeight();
            // The longer side becomes 100 px and the other keeps the ratio: 400x300 gives 100x75,
            // and 300x400 gives 75x100.
            if (w > h) {
                double ratio = (double) h * 100 / (double) w;
                hTmp = (int) ratio;
                wTmp = baseSize;
            } else if (w < h) {
                double ratio = (double) w * 100 / (double) h;
                wTmp = (int) ratio;
                hTmp = baseSize;
            } else {
                // A square image is not resized and keeps its original size.
                wTmp = w;
                hTmp = h;
            }
            thumbnail = Bitmap.createScaledBitmap(thumbnail, wTmp, hTmp, true);
        }
        return thumbnail;
    }


    /**
     * Registered for the "stop" action in onCreate; it runs on the main thread while the pipeline
     * runs on the worker thread.
     */
    public class StopReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // signal all running workers to stop
            stop = true;    // global variable in DownloadService
            // Each current worker is told to stop; the pipeline then ends through the worker's
            // stop error code or through the stop flag checks.
            if (currentChunkDownloader != null) {
                currentChunkDownloader.stop();
            }
            if (currentTwitterParser != null) {
                currentTwitterParser.stop();
            }

            if (currentUrlDownload != null) {
                currentUrlDownload.stop();
            }

            if (currentVideoConverter != null) {
                currentVideoConverter.stop();
            }

            // CANCELLING is sent at once, before the worker has actually stopped; the final ERROR
            // broadcast follows from finishKilledByUser.
            Intent broadcastIntent = new Intent("message_from_tweet2gif_service");
            broadcastIntent.putExtra("message",DownloadStatus.CANCELLING);
            sendBroadcast(broadcastIntent);
            tweet2gif.getFirebase().debugRemote("Download stopped by the user, killing ffmpeg");
        }
    }

    /**
     * Wall-clock stopwatch in milliseconds; start must be called before reading, or the readings
     * measure time since the epoch.
     */
    protected class Timer {
        private long time;

        /**
         * Restarting overwrites the previous start, which lets local_timer be reused for every
         * phase.
         */
        public void start() {
            time = System.currentTimeMillis();
        }

        /**
         * Returns the elapsed time as text, e.g. "250 ms", for debug logs.
         */
        public String print_ms() {
            return (System.currentTimeMillis() - time) + " ms";
        }

        /**
         * The int cast is enough for durations under about 24 days.
         */
        public int getInt() {
            return (int)(System.currentTimeMillis() - time);
        }
    }

}
