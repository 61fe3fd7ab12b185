/*
 * Main screen of the app. It takes a URL that is typed, pasted or shared in from another app and
 * starts DownloadService with an MP4 or GIF request. It then follows the service through
 * broadcasts, which mMessageReceiver turns into status text, progress bar and button states. The
 * action field is the shared state that decides whether a download button starts a new job or
 * cancels the running one, and wrap_up_download resets it after FINISHED or ERROR. onCreate wires
 * the listeners and registers the receiver, which onDestroy unregisters; onStart refreshes the
 * parts that depend on settings, such as the theme, download folder, paste button, debug button
 * and pending messages. The options menu and two hand-built dialogs lead to other screens, the
 * store page or process exit.
 */
package org.calbenex.nowhere.tweet2gif;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.calbenex.nowhere.tweet2gif.plus.R;

public class MainActivity extends Activity {

    private Button but_download_mp4;
    private Button but_download_gif;
    private Button but_share;
    private TextView txt_status;
    private ProgressBar progressBar;
    private EditText txt_url;
    private Tweet2gif tweet2gif;
    /**
     * Name of the file from the last FINISHED message, resolved against the base directory when
     * sharing; it stays null until the first success, and the share button stays disabled until
     * then.
     */
    private String last_downloaded_filename;
    /**
     * Id taken from a sharing app's "tweet_id" extra; 0 means none, and it is only forwarded to
     * the service while the extracted URL still equals txt_url_orig.
     */
    private long tweet_id;
    /**
     * URL as filled in from a shared intent, kept to detect later edits; the start value "x" never
     * equals an extracted URL (that is either "" or contains "://"), so without a share no
     * tweet_id is forwarded.
     */
    private String txt_url_orig;
    private Button but_paste;
    private Button but_show_debug; // Only shown if the debug file exists
    /**
     * NONE when idle; it is set by the receiver's DOWNLOADING_* cases rather than by the click, so
     * a button only turns into a cancel button once the service has reported that it started.
     */
    private Tweet2gif.Action action; // current download action

    private TextView txt_intro;

    /**
     * Theme in effect when this instance was created; onStart compares it with the current setting
     * to decide whether to recreate the activity.
     */
    private boolean isDark;

    final int REQUEST_DIRECTORY = 0;

    /**
     * Local time in year-month-day hour:minute:second form, used only to stamp download entries in
     * the debug file.
     */
    private String getDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(c.getTime());
    }

    /**
     * Applies the dark style over the base theme each time the theme is requested and the
     * application reports dark mode; if getApplication() returns null, the base theme is returned
     * unchanged.
     */
    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();

        Tweet2gif app = (Tweet2gif) getApplication();
        if (app != null && app.isDarkTheme()) {
            theme.applyStyle(R.style.AppThemeDark, true);
        }

        return theme;
    }

    private String extractUrlFromString(String inputString) {
        String[] words = inputString.split(" ");
        for (String word : words) {
            if (word.contains("://")) {
                return word;
            }
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object serves as the shared helper for settings, logging, tracking and
        // paths, and the rest of this class depends on this cast.
        tweet2gif = (Tweet2gif) getApplication(); // Application-wide helpers
        tweet2gif.debugToFile("Create MainActivity");

        setContentView(R.layout.activity_main);

        // Captured after setContentView so that onStart can later detect a theme switch made in
        // settings.
        this.isDark = tweet2gif.isDarkTheme();

        // Setup which elements we're re-using
        but_paste = (Button) findViewById(R.id.but_paste);
        txt_intro = (TextView) findViewById(R.id.txt_intro);
        txt_url = (EditText) findViewById(R.id.txt_url);
        but_download_mp4 = (Button) findViewById(R.id.but_download_mp4);
        but_download_gif = (Button) findViewById(R.id.but_download_gif);
        but_share = (Button) findViewById(R.id.but_share);
        txt_status = (TextView) findViewById(R.id.txt_status);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(100);
        but_show_debug = (Button) findViewById(R.id.but_show_debug);

        tweet_id = 0;
        txt_url_orig = "x"; // Start with invalid URL

        tweet2gif.verifyStoragePermissions(this);

        if (!tweet2gif.isPaidVersion()) {
            // Only showing ads on non-Plus version
            new AdManager(this, (ViewGroup) this.findViewById(R.id.ad_view), tweet2gif.isDebugEnabled());
        }

        // Force the "action overflow" menu to be displayed even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Clearing this private flag makes the framework treat the device as having no
            // hardware menu key; if the field is missing or inaccessible, the exception is
            // swallowed and the device default stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // T_T well we tried!
        }

        // Initialize various things
        txt_status.setText(getText(R.string.ready));
        // NONE makes both download buttons start downloads instead of cancelling.
        action = Tweet2gif.Action.NONE;

        tweet2gif.debugToFile("ID: " + tweet2gif.getInstallID());
        tweet2gif.debugToFile("Token: " + tweet2gif.getFirebaseToken());
        tweet2gif.debugToFile("AppID: " + tweet2gif.getApplicationID());
        tweet2gif.debugToFile("Version: " + tweet2gif.getVersion());
        tweet2gif.debugToFile("Device: " + tweet2gif.getDeviceName());

        // Handle text shared from another app
        Intent intent = getIntent();
        // Logs every extra for diagnostics; a null value makes value.toString() throw, which ends
        // the loop early, and the catch lets creation continue.
        try {
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    tweet2gif.debugToFile(String.format("Extra: %s %s (%s)", key, value.toString(), value.getClass().getName()));
                }
            }
        }
        catch(NullPointerException e) {
            // Extra doesn't exist, so we shouldn't do anything
        }

        // This local String shadows the action field for the rest of onCreate, which is why the
        // click listeners below write MainActivity.this.action.
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (url != null) {
                    String url_lower = url.toLowerCase();
                    int url_start = url_lower.lastIndexOf("http");

                    if (url_start != -1) {
                        txt_url.setText(url.substring(url_start));

                        // Need this to detect if user has edited URL because we can't pass tweet_id
                        // (as a bundle to DownloadService) if the user has changed the URL
                        txt_url_orig = txt_url.getText().toString();

                        tweet2gif.track("User Action", "Click", "Share with (external)");
                        but_paste.setEnabled(false);  // Can't use "paste" option now
                        progressBar.setVisibility(View.INVISIBLE);
                        tweet2gif.debugToFile("Added url from external app: " + txt_url.getText().toString());
                    }
                }

                // Capture tweet_id if present
                tweet_id = intent.getLongExtra("tweet_id",0);
            }
        }

        // Only visible if the debug file exists; shows its last lines
        but_show_debug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (tweet2gif.getDebugfile().length() > 0) {
                        List<String> lines = Files.readLines(tweet2gif.getDebugfile(), Charset.defaultCharset());
                        int start_line = (lines.size() - 10) < 0 ? 0 : (lines.size() - 10);
                        txt_status.setText(TextUtils.join("\n", lines.subList(start_line, lines.size())));
                    }
                } catch (IOException e) {
                    //do nothing, if we can't read, we can't print
                }
            }
        });

        but_share.setEnabled(false);
        but_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Keeps what follows the last dot, so "clip.mp4" gives "mp4"; a name without a dot
                // is returned whole, and the MIME lookup may then yield null.
                String extension = last_downloaded_filename.replaceAll("^.*\\.(.*)$", "$1");
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                File file = new File(tweet2gif.getBaseDirectory(), last_downloaded_filename);
                // The canonical-path check stops a filename reported by the service from
                // resolving, for example through "..", to a file outside the download folder.
                if (!isInsideBaseDirectory(file)) {
                    tweet2gif.debug("share not possible for " + last_downloaded_filename);
                    return;
                }
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);

                Uri fileURI = tweet2gif.getUriFromFile(file);
                share.putExtra(Intent.EXTRA_STREAM, fileURI);
                share.setDataAndType(fileURI, mimetype);

                // Grant the receiving app read access to the file
                int grantFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                // setFlags replaces all flags, so the read grant is set first and NEW_TASK is
                // added on top; grantFlags only carries each value in turn.
                share.setFlags(grantFlags);
                grantFlags = Intent.FLAG_ACTIVITY_NEW_TASK;
                share.addFlags(grantFlags);
                // The chooser title is the localized share word followed by the file name.
                startActivity(Intent.createChooser(share, getResources().getText(R.string.share) + " " + last_downloaded_filename));
                tweet2gif.debug("share enabled for " + last_downloaded_filename + " " + mimetype);
            }
        });

        // Watch for new messages from service
        IntentFilter filter = new IntentFilter("message_from_tweet2gif_service");
        // The three-argument form with an export flag exists from API 33 on; not exported means
        // only broadcasts from this app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, filter);
        }

        // Setup on-click for downloads
        but_download_mp4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is named through MainActivity.this because the local String action in
                // onCreate would otherwise be used. While an MP4 job is running, this button
                // cancels it.
                if (MainActivity.this.action == Tweet2gif.Action.DOWNLOAD_MP4) {
                    tweet2gif.debug("Cancelling on user request");
                    txt_status.setText(getText(R.string.cancelled));
                    tweet2gif.track("User Action", "Click", "Cancel MP4");
                    forceStopDownload();
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Clears every notification this app has posted, not only the one for this
                    // download.
                    notificationManager.cancelAll();
                } else {
                    String txt_url_full = txt_url.getText().toString();
                    String this_url = extractUrlFromString(txt_url_full);

                    // The URL is recorded and logged before the connectivity check, so it is
                    // stored even when the request goes no further.
                    tweet2gif.setLastURL(this_url);
                    tweet2gif.debugToFile("# DOWNLOAD MP4   " + getDate());
                    tweet2gif.debugToFile("Requested URL: " + this_url);

                    // Without an active, connected network, no service is started and only the
                    // status text changes.
                    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        tweet2gif.track("User Action", "Click", "Download MP4");

                        // Spin off an async process, as we'll get messages back via our broadcast receiver
                        Intent intent = new Intent(MainActivity.this, DownloadService.class);
                        // The action travels as its ordinal, so the service must map the int back
                        // through the same enum order.
                        intent.putExtra("url", new String(this_url));
                        intent.putExtra("action", Tweet2gif.Action.DOWNLOAD_MP4.ordinal());
                        // The shared tweet_id is only sent when the user has not edited the shared
                        // URL, because an edited URL may point to a different post.
                        if (tweet_id > 0 && this_url.equals(txt_url_orig)) {
                            intent.putExtra("tweet_id", tweet_id);
                        }
                        startService(intent);
                    } else {
                        txt_status.setText(getText(R.string.no_network_connection));
                    }
                }
            }
        });

        but_download_gif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the MP4 handler: while a GIF job runs this button cancels it; otherwise
                // it starts a GIF request.
                if (MainActivity.this.action == Tweet2gif.Action.DOWNLOAD_GIF) {
                    tweet2gif.debug("Cancelling on user request");
                    txt_status.setText(getText(R.string.cancelled));
                    tweet2gif.track("User Action", "Click", "Cancel GIF");
                    forceStopDownload();
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                } else {
                    String txt_url_full = txt_url.getText().toString();
                    String this_url = extractUrlFromString(txt_url_full);

                    tweet2gif.setLastURL(this_url);
                    tweet2gif.debugToFile("# DOWNLOAD GIF   " + getDate());
                    tweet2gif.debugToFile("Requested URL: " + this_url);

                    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        tweet2gif.track("User Action", "Click", "Download GIF");

                        // Spin off an async process, as we'll get messages back via our broadcast receiver
                        Intent intent = new Intent(MainActivity.this, DownloadService.class);
                        intent.putExtra("url", new String(this_url));
                        intent.putExtra("action", Tweet2gif.Action.DOWNLOAD_GIF.ordinal());
                        if (tweet_id > 0 && this_url.equals(txt_url_orig)) {
                            intent.putExtra("tweet_id", tweet_id);
                        }
                        startService(intent);
                    } else {
                        txt_status.setText(getText(R.string.no_network_connection));
                    }
                }
            }
        });

        // The flag is cleared right after launching the instructions, so they open automatically
        // only on the first run.
        if (tweet2gif.isJustInstalled()) {
            // First time we've run: offer some instructions
            Intent i_instructions = new Intent(this, InstructionsActivity.class);
            startActivity(i_instructions);
            tweet2gif.setJustInstalled(false);
        }
    }

    /**
     * Runs on every return to the screen, so the settings-dependent parts below are refreshed each
     * time, not only at creation.
     */
    @Override
    protected void onStart(){
        super.onStart();

        Intent intent = getIntent();

        tweet2gif.debugToFile("Start MainActivity");

        // Recreate this activity if the user has switched themes
        if (tweet2gif.isDarkTheme() != this.isDark) {
            // finish() followed by starting the same intent gives a new instance, whose onCreate
            // picks up the new theme through getTheme and captures isDark again; the early return
            // avoids touching views of the finishing instance.
            intent = getIntent();
            finish();
            startActivity(intent);
            // The new instance does the rest, popup included.
            return;
        }

        // To re-evaluate display of "history" menu item
        invalidateOptionsMenu();

        // Show where we're downloading to
        txt_intro.setText(getText(R.string.download_to) + ": " + tweet2gif.getBaseDirectory() + "\n");

        // Synchronize our settings with Firebase
        tweet2gif.syncWithFirebase();

        // Setup the paste button
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // Takes the first clip item and clears tweet_id, so a pasted URL never carries the id of
        // an earlier share.
        but_paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                txt_url.setText(item.getText());
                tweet_id = 0;
            }
        });

        // Enabled only when the clipboard holds plain text; this is evaluated on each start, not
        // when the clipboard changes.
        if (!clipboard.hasPrimaryClip()) {
            //* no paste stuff to do
            but_paste.setEnabled(false);
        } else if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
            // This disables the paste button if there is no text in the clip-board.
            but_paste.setEnabled(false);
        } else {
            but_paste.setEnabled(true);
        }

        if (!tweet2gif.isPaidVersion()) {
            tweet2gif.track_screen("MainActivity");
        } else {
            tweet2gif.track_screen("MainActivityPlus");
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (tweet2gif.getDebugfile().exists()) {
            but_show_debug.setVisibility(View.VISIBLE);
        } else {
            but_show_debug.setVisibility(View.INVISIBLE);
        }

        // Checked on start and again after each download in wrap_up_download, so the dialog can
        // reappear until the user chooses an option in it.
        if (tweet2gif.isNewVersionAvailable()) {
            showUpdateDialog(this, tweet2gif.getNewVersionNumber());
        }

        // The extra lives on the activity's own intent, so removing it below keeps it from showing
        // again on the next onStart.
        if (intent.hasExtra("popup_message")) {
            // There is a message we may want to show
            tweet2gif.debug("new message");
            boolean play_store = intent.getBooleanExtra("offer_play_store", false);
            showPopupMessage(this, (String) intent.getStringExtra("popup_message"), play_store);
            // Shown once: coming back from another screen starts this activity again.
            intent.removeExtra("popup_message");
        }

        // Check that the download directory is still writable
        File writeDir = new File(tweet2gif.getBaseDirectory());
        // If the chosen folder cannot be written, the preference is reset to a tweet2gif folder on
        // external storage.
        if (!writeDir.canWrite()) {
            // If we can't write in the current directory, reset back to default

            String new_basedir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tweet2gif";

            // commit() writes the new folder before the intro text is rebuilt below from
            // getBaseDirectory().
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("pref_base_directory", new_basedir);
            editor.commit();

            // Show where we're downloading to
            txt_intro.setText(getText(R.string.download_to) + ": " + tweet2gif.getBaseDirectory() + "\n");

            tweet2gif.debug("resetting base_dir because of no write permissions");
        }

        tweet2gif.verifyStoragePermissions(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Pairs with the registration in onCreate; the receiver must be removed here, before
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    // Reset things back to initial state after "done" or "error"
    private void wrap_up_download() {
        but_download_gif.setEnabled(true);
        but_download_mp4.setEnabled(true);
        but_download_gif.setText(getResources().getText(R.string.download_gif));
        but_download_mp4.setText(getResources().getText(R.string.download_mp4));
        action = Tweet2gif.Action.NONE;

        // FINISHED sets the bar to 100 just before calling here, which routes to app_succeeded; a
        // bar below 100, as after an ERROR mid-download, turns red instead.
        if (progressBar.getProgress() < 100) {
            progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        } else {
            tweet2gif.app_succeeded();
        }

        if (tweet2gif.isNewVersionAvailable()) {
            showUpdateDialog(this, tweet2gif.getNewVersionNumber());
        }
    }

    // Received Broadcast
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            DownloadService.DownloadStatus message = (DownloadService.DownloadStatus) intent.getSerializableExtra("message");

            // Each DownloadStatus the service sends maps to one change of the UI.
            switch(message) {
                case FINISHED:
                    txt_status.setText(getText(R.string.downloaded) + ": " + intent.getStringExtra("filename"));
                    if (intent.hasExtra("warning")) {
                        txt_status.append("\n" + intent.getStringExtra("warning") + "\n" + getText(R.string.check_help));
                    }
                    // The bar is set to 100 before wrap_up_download so that the run counts as a
                    // success there and the bar is not tinted red.
                    progressBar.setProgress(100);
                    last_downloaded_filename = intent.getStringExtra("filename");
                    but_share.setEnabled(true);
                    wrap_up_download();
                    break;
                case ERROR:
                    String error = intent.getStringExtra("error") + "\n" + getText(R.string.check_help);
                    txt_status.setText(error);
                    // Links are only added when the error text contains "http", so plain messages
                    // keep their plain style.
                    Pattern urlPattern = Pattern.compile("http");
                    if (urlPattern.matcher(error).find()) {
                        Linkify.addLinks(txt_status, Linkify.WEB_URLS);
                    }
                    wrap_up_download();
                    break;
                case PROGRESS:
                    // The fallback of -1 is used when the broadcast has no "progress" extra.
                    progressBar.setProgress(intent.getIntExtra("progress", -1));
                    break;
                // Only the GIF button becomes a cancel button; the MP4 button is disabled so that
                // a second job cannot be started.
                case DOWNLOADING_GIF:
                    action = Tweet2gif.Action.DOWNLOAD_GIF;
                    txt_status.setText(getText(R.string.downloading_gif));
                    but_download_gif.setText(getResources().getText(R.string.cancel));
                    but_download_mp4.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // Removes the red tint and the progress a previous run may have left.
                    progressBar.setProgress(0);
                    progressBar.getProgressDrawable().clearColorFilter();
                    but_share.setEnabled(false);
                    break;
                case DOWNLOADING_MP4:
                    txt_status.setText(getText(R.string.downloading_mp4));
                    action = Tweet2gif.Action.DOWNLOAD_MP4;
                    but_download_mp4.setText(getResources().getText(R.string.cancel));
                    but_download_gif.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    progressBar.getProgressDrawable().clearColorFilter();
                    but_share.setEnabled(false);
                    break;
                // Only the state is recorded: neither button's cancel check matches DOWNLOAD_AUTO,
                // and the buttons keep their labels.
                case DOWNLOADING_AUTO:
                    action = Tweet2gif.Action.DOWNLOAD_AUTO;
                    break;
                case CANCELLING:
                    txt_status.setText(getText(R.string.cancelling));
                    break;
            }
        }
    };

    /**
     * Adding the separator stops prefix matches across siblings: with base "/sdcard/tweet2gif",
     * the path "/sdcard/tweet2gif2/a.gif" is rejected while "/sdcard/tweet2gif/a.gif" passes; an
     * IOException counts as outside.
     */
    private boolean isInsideBaseDirectory(File file) {
        try {
            String base = new File(tweet2gif.getBaseDirectory(), ".").getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // force quit of download service
    private void forceStopDownload() {
        // An implicit broadcast with the action "stop"; the running download only stops if a
        // receiver for that action is registered.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("stop");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Set in onStart and read by the paste listener and the enable check there.
     */
    ClipboardManager clipboard;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rerun after each invalidateOptionsMenu call in onStart, so the history item follows the
        // current setting.
        MenuItem item_history = menu.findItem(R.id.action_history);

        if (tweet2gif.isHistoryEnabled()) {
            tweet2gif.debug("Enable History");
            item_history.setVisible(true);
            item_history.setEnabled(true);
        } else {
            tweet2gif.debug("Disable History");
            item_history.setVisible(false);
            item_history.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_rate_update) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + tweet2gif.getApplicationID())));
            } catch (ActivityNotFoundException anf) {
            }
            return true;
        }
        if (id == R.id.action_go_pro) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getResources().getString(R.string.package_pro_version))));
            return true;
        }

        if (id == R.id.action_settings) {
            Intent i_start_settings = new Intent(this, SettingsActivity.class);
            startActivity(i_start_settings);
            return true;
        }
        if (id == R.id.action_help) {
            Intent i_start_settings = new Intent(this, HelpActivity.class);
            startActivity(i_start_settings);
            return true;
        }
        if (id == R.id.action_history) {
            Intent i_start_history = new Intent(this, HistoryActivity.class);
            startActivity(i_start_history);
            return true;
        }
        if (id == R.id.action_exit) {
            this.tweet2gif.debugToFile("Exit App!");

            // Finds this app's own process by its package name and kills it, which ends every
            // component in it, not just this screen.
            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                String packageName = this.getPackageName();
                if (info.processName.equals(packageName)) {
                    android.os.Process.killProcess(info.pid);
                    break;
                }
            }

            return true;
        }
        if (id == R.id.action_regression_testing) {
            Intent i_start_regression_test = new Intent(this, RegressionTestingActivity.class);
            startActivity(i_start_regression_test);
            return true;
        }
        if (id == R.id.action_instructions) {
            Intent i_start_instructions = new Intent(this, InstructionsActivity.class);
            startActivity(i_start_instructions);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Informs the user that a newer version is available.
     */
    public void showUpdateDialog(Context mContext, String target_version) {
        // To inform user about the update is available
        final Dialog dialog = new Dialog(mContext);

        // The same text serves as the dialog title and the label of the update button.
        String button_positive_text = mContext.getText(R.string.update) + " Tweet2Gif";

        dialog.setTitle(button_positive_text);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText(mContext.getText(R.string.update_app_full_text));
        // Width and padding are raw pixel values, so they are not scaled for screen density.
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button button_positive = new Button(mContext);

        button_positive.setText(button_positive_text);
        button_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + tweet2gif.getApplicationID())));
                } catch (ActivityNotFoundException anf) {
                    // No app can handle market:// links
                }
                dialog.dismiss();
            }
        });

        ll.addView(button_positive);

        Button button_negative = new Button(mContext);
        button_negative.setText(mContext.getText(R.string.remind_me_later));
        button_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Remind me later" only defers the prompt; what "later" means is decided by
                // dontBotherUpdate.
                tweet2gif.dontBotherUpdate();
                dialog.dismiss();
            }
        });

        ll.addView(button_negative);

        Button button_ignore = new Button(mContext);
        button_ignore.setText(mContext.getText(R.string.i_dont_care));
        button_ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds only this target version to the ignored ones, so a newer version can still
                // trigger the dialog.
                tweet2gif.addIgnoredVersion(target_version);
                dialog.dismiss();
            }
        });

        ll.addView(button_ignore);

        dialog.setContentView(ll);
        dialog.show();
    }

    /**
     * Same hand-built layout as the update dialog, with one optional store button above a dismiss
     * button.
     */
    private void showPopupMessage(Context mContext, String message, boolean offer_play_store) {
        // Show a message to the user
        final Dialog dialog = new Dialog(mContext);

        dialog.setTitle("Tweet2gif");

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText(message);
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        // The store button is added only when the sender of the message asked for it through
        // offer_play_store.
        if (offer_play_store) {
            Button button_positive = new Button(mContext);
            button_positive.setText("Play Store");
            button_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.calbenex.nowhere.tweet2gif.plus")));
                    } catch (ActivityNotFoundException anf) {
                        // No app can handle market:// links
                    }
                    dialog.dismiss();
                }
            });

            ll.addView(button_positive);
        }

        Button button_negative = new Button(mContext);
        button_negative.setText(mContext.getText(R.string.dismiss));
        button_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ll.addView(button_negative);

        dialog.setContentView(ll);
        dialog.show();

    }
}
