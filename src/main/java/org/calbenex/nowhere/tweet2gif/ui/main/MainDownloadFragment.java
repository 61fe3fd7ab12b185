/*
 * Runs the download screen. It takes a link shared into the activity, or pasted from the
 * clipboard, and asks DownloadService to fetch it as a GIF or MP4. The service's status broadcasts
 * then drive the buttons, status text and progress bar. onActivityCreated wires the views and
 * listeners and registers mMessageReceiver, which onDestroy unregisters, while onStart refreshes
 * the paste button, the target directory and the update prompt. The field action holds the
 * download state last reported by the service, so a download button works as a cancel button while
 * its own download runs. last_downloaded_filename, set when a download finishes, is what the share
 * button sends.
 */
package org.calbenex.nowhere.tweet2gif.ui.main;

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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calbenex.nowhere.tweet2gif.DownloadService;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.downloader.UrlTools;
import org.calbenex.nowhere.tweet2gif.plus.R;

public class MainDownloadFragment extends Fragment {

    private ImageButton but_paste;
    private Button but_download_gif;
    private Button but_download_mp4;
    private Button but_share;
    private ClipboardManager clipboard;
    private TextView txt_intro;

    private EditText txt_url;
    private TextView txt_status;

    /**
     * True only when the activity was started by ACTION_SEND with type text/plain and the shared
     * text gave a non-empty url_orig.
     */
    private boolean valid;

    private ProgressBar progressBar;
    private Tweet2gif tweet2gif;
    /**
     * Set by the DOWNLOADING_* broadcasts and put back to NONE by wrap_up_download; the download
     * buttons read it to choose between starting and cancelling.
     */
    private Tweet2gif.Action action;
    /**
     * Name relative to the app's base directory, taken from the FINISHED broadcast; the share
     * button is enabled only after that, so its click handler sees a value.
     */
    private String last_downloaded_filename;

    /**
     * Comes from the sharing intent and is cleared by the paste button; it is sent to the service
     * only while the requested URL still equals url_orig.
     */
    private String tweet_id;
    /**
     * Either the literal "random", the first URL UrlTools.extractUrls found in the shared text, or
     * "" when none was found.
     */
    private String url_orig;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_main_download, container, false);
    }

    /**
     * Views are looked up through the activity, so they must already be in its layout when this
     * runs; every listener set here uses the fields filled at the start.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.onCreate(savedInstanceState);
        tweet2gif = (Tweet2gif) getActivity().getApplication();

		/*
		 Init views
		 */
        but_paste = getActivity().findViewById(R.id.but_paste);
        txt_intro = getActivity().findViewById(R.id.txt_intro);
        txt_url = getActivity().findViewById(R.id.txt_url);
        but_download_mp4 = getActivity().findViewById(R.id.but_download_mp4);
        but_download_gif = getActivity().findViewById(R.id.but_download_gif);
        but_share = getActivity().findViewById(R.id.but_share);
        txt_status = getActivity().findViewById(R.id.txt_status);
        progressBar = getActivity().findViewById(R.id.progressBar);
        // A scale of 100 matches the service's progress values as percentages; wrap_up_download
        // treats anything below 100 as a download that did not finish.
        progressBar.setMax(100);

        txt_status.setText(getText(R.string.ready));
        action = Tweet2gif.Action.NONE;


        Intent intent = getActivity().getIntent();

        // Log all received extras
        try {
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    if (value != null)
                        tweet2gif.getFirebase().debugRemote(
                                String.format("Extra: %s %s (%s)",
                                        key,
                                        value.toString(),
                                        value.getClass().getName()
                                )
                        );
                }
            }
        } catch (NullPointerException e) {
        }


        String intent_action = intent.getAction();
        String type = intent.getType();
        // A launcher start has no type and often no text; mapping nulls to "" lets the equals
        // checks below run without null tests.
        if (type == null) {
            type = "";
        }
        String tweet_text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (tweet_text == null) {
            tweet_text = "";
        }
        // The word "random" skips URL extraction and is passed on as the URL itself;
        // initiateDownload treats the edit box the same way.
        if (tweet_text.equals("random")) {
            url_orig = "random";
        } else {
            List<String> url_list = UrlTools.extractUrls(tweet_text);
            if (url_list.size() > 0) {
                url_orig = url_list.get(0);
            } else {
                url_orig = "";
            }
        }
        // For example, ACTION_SEND with text/plain but no link in the text gives valid false, and
        // the else-if then shows the no-valid-url status; a plain launch matches neither branch
        // and keeps "ready".
        this.valid = Intent.ACTION_SEND.equals(intent_action) && "text/plain".equals(type) && !url_orig.equals("");

        if (valid) {
            txt_url.setText(url_orig);
            tweet2gif.getFirebase().logEvent("USER_ACTION_Share_with_external");
            but_paste.setEnabled(false);
            progressBar.setVisibility(View.INVISIBLE);

            tweet2gif.getFirebase().debugRemote("Added url from external app: " + txt_url.getText().toString());
            tweet_id = intent.getStringExtra("tweet_id");
        } else if ("text/plain".equals(type)) {
            txt_status.setText(getText(R.string.no_valid_url_received));
        }


        // Share stays off until a FINISHED broadcast has set last_downloaded_filename.
        but_share.setEnabled(false);
        but_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The greedy ^.* keeps only what follows the last dot, so "a.b.mp4" gives "mp4"; a
                // name without a dot does not match and is returned whole, giving no known MIME
                // type.
                String extension = last_downloaded_filename.replaceAll("^.*\\.(.*)$", "$1");
                String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                File mediafile = new File(tweet2gif.getBaseDirectory(), last_downloaded_filename);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                Uri uri = tweet2gif.getUriFromFile(mediafile);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setDataAndType(uri, mime_type);
                // setFlags replaces any flags and addFlags then adds NEW_TASK; the read grant lets
                // the chosen app open the content URI.
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share) + " " + last_downloaded_filename));
                tweet2gif.debug("share enabled for " + last_downloaded_filename + " " + mime_type);
            }
        });

        // The receiver stays registered from here until onDestroy, so status updates arrive even
        // while the fragment is stopped.
        IntentFilter message_intentFilter = new IntentFilter("message_from_tweet2gif_service");
        getActivity().registerReceiver(mMessageReceiver, message_intentFilter);

        but_download_mp4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DOWNLOADING_MP4 relabels this button to cancel, so a click during that download
                // sends the stop broadcast and removes all of the app's notifications instead of
                // starting a new download.
                if (action == Tweet2gif.Action.DOWNLOAD_MP4) {
                    tweet2gif.debug("Cancelling on user request");
                    txt_status.setText(getText(R.string.cancelled));
                    tweet2gif.getFirebase().logEvent("USER_ACTION_Cancel_MP4");
                    forceStopDownload();
                    try {
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                    } catch (NullPointerException e) {
                    }
                } else {
                    initiateDownload(true);
                }
            }
        });

        but_download_gif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same start-or-cancel toggle as the MP4 button, keyed on DOWNLOAD_GIF.
                if (action == Tweet2gif.Action.DOWNLOAD_GIF) {
                    tweet2gif.debug("Cancelling on user request");
                    txt_status.setText(getText(R.string.cancelled));
                    tweet2gif.getFirebase().logEvent("USER_ACTION_Cancel_GIF");
                    forceStopDownload();
                    try {
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                    } catch (NullPointerException e) {
                    }
                } else {
                    initiateDownload(false);
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        txt_intro.setText(getText(R.string.download_to) + ": " + tweet2gif.getBaseDirectory() + "\n");

        // Enable the paste-from-clipboard button only if there is a valid value in the clipboard
        try {
            // The paste button is enabled only when the clipboard holds a primary clip described
            // as plain text; any exception while checking leaves it disabled.
            clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            but_paste.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Takes the first item of the primary clip; if there is no clip the
                        // exception is ignored and the field keeps its text.
                        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                        txt_url.setText(item.getText());
                    } catch (Exception e) {
                    }
                    // Cleared even when pasting failed, so a pasted link is never sent with the id
                    // of the tweet that was shared in.
                    tweet_id = null;
                }
            });
            if (!clipboard.hasPrimaryClip()) {
                but_paste.setEnabled(false);
            } else if (!clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                but_paste.setEnabled(false);
            } else {
                but_paste.setEnabled(true);
            }
        } catch (Exception e) {
            but_paste.setEnabled(false);
        }

        // When the base directory is not writable, the stored preference is reset to a tweet2gif
        // folder on external storage and the intro line is rebuilt; commit writes synchronously
        // before that rebuild.
        if (!new File(tweet2gif.getBaseDirectory()).canWrite()) {
            String reset_base_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tweet2gif";
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("pref_base_directory", reset_base_dir);
            editor.commit();
            txt_intro.setText(getText(R.string.download_to) + ": " + tweet2gif.getBaseDirectory() + "\n");
            tweet2gif.debug("resetting base_dir because of no write permissions");
        }

        if (tweet2gif.isNewVersionAvailable()) {
            showUpdateDialog(getActivity(), tweet2gif.getFirebase().getNewestVersionToPush());
        }

    }


    // Handler for received Intents for messages from the download service
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts whose "message" extra is missing or is not a DownloadStatus are dropped.
            DownloadService.DownloadStatus s = null;
            try {
                s = (DownloadService.DownloadStatus) intent.getSerializableExtra("message");
            } catch (ClassCastException e) {
            }
            if (s == null) {
                return;
            }
            switch (s) {
                case PROGRESS:
                    // -1 is the fallback when the broadcast carries no progress value.
                    progressBar.setProgress(intent.getIntExtra("progress", -1));
                    break;
                case FINISHED:
                    txt_status.setText(getText(R.string.downloaded) + ": " + intent.getStringExtra("filename"));
                    if (intent.hasExtra("warning")) {
                        txt_status.append("\n" + intent.getStringExtra("warning") + "\n" + getText(R.string.check_help));
                    }
                    // Forcing 100 makes wrap_up_download take the success path instead of tinting
                    // the bar red.
                    progressBar.setProgress(100);
                    last_downloaded_filename = intent.getStringExtra("filename");
                    but_share.setEnabled(true);
                    wrap_up_download();
                    break;
                case ERROR:
                    String error_msg = intent.getStringExtra("error") + "\n" + getText(R.string.check_help);
                    txt_status.setText(error_msg);
                    // Any "http" in the error text turns the web addresses in the status view into
                    // clickable links.
                    Pattern url_regex = Pattern.compile("http");
                    Matcher matcher = url_regex.matcher(error_msg);
                    if (matcher.find()) {
                        Linkify.addLinks(txt_status, Linkify.WEB_URLS);
                    }
                    wrap_up_download();
                    break;
                // Each DOWNLOADING_* state turns its own button into cancel and disables the other
                // button and share. It also clears the red tint and the progress left by an earlier
                // download.
                case DOWNLOADING_GIF:
                    action = Tweet2gif.Action.DOWNLOAD_GIF;
                    txt_status.setText(getText(R.string.downloading_gif));
                    but_download_gif.setText(getResources().getText(R.string.cancel));
                    but_download_mp4.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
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
                // Only the state is recorded; neither button is relabelled, so neither acts as a
                // cancel button for this kind of download.
                case DOWNLOADING_AUTO:
                    action = Tweet2gif.Action.DOWNLOAD_AUTO;
                    break;
                case CANCELLING:
                    txt_status.setText(getText(R.string.cancelling));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onActivityCreated.
        getActivity().unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * The raw text and the remote debug lines are recorded before validation, so even a request
     * with no URL is logged. The service is started only when a URL was found and a network is
     * connected; otherwise a status message and last error are set. The action travels as the enum
     * ordinal, so the service must read it back with the same enum order. For example, if the user
     * edits the shared link to a different one, url no longer equals url_orig and tweet_id is left
     * out.
     */
    private void initiateDownload(boolean mp4) {
        String url_plaintext = txt_url.getText().toString();
        String url;
        if (url_plaintext.equals("random")) {
            url = "random";
        } else {
            url = UrlTools.extractFirstUrl(url_plaintext);
        }
        tweet2gif.setLastURL(url_plaintext);
        tweet2gif.getFirebase().debugRemote((mp4 ? "# DOWNLOAD MP4   " : "# DOWNLOAD GIF   ") + getDate());
        tweet2gif.getFirebase().debugRemote("  requesting URL: " + url_plaintext);
        if (url.equals("")) {
            txt_status.setText(getText(R.string.no_valid_url_received));
            tweet2gif.setLastError("No valid url received");
            return;
        }
        try {
            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                tweet2gif.getFirebase().logEvent(mp4 ? "USER_ACTION_Download_MP4" : "USER_ACTION_Download_GIF");

                Intent i = new Intent(getActivity(), DownloadService.class);
                i.putExtra("url", url);
                i.putExtra("action", (mp4 ? Tweet2gif.Action.DOWNLOAD_MP4 : Tweet2gif.Action.DOWNLOAD_GIF).ordinal());
                if (tweet_id != null && url.equals(url_orig)) {
                    i.putExtra("tweet_id", tweet_id);
                }
                getActivity().startService(i);
            } else {
                txt_status.setText(getText(R.string.no_network_connection));
                tweet2gif.setLastError("No network connection");
            }

        } catch (NullPointerException e) {
        }


    }

    /**
     * Runs after FINISHED or ERROR. It restores both buttons to their download labels and enabled
     * state and clears action. A bar below 100 is tinted red, and the tint stays until the next
     * DOWNLOADING_* state clears it. A full bar reports success to the application object, and the
     * update prompt may then be shown.
     */
    private void wrap_up_download() {
        but_download_gif.setEnabled(true);
        but_download_mp4.setEnabled(true);
        but_download_gif.setText(getResources().getText(R.string.download_gif));
        but_download_mp4.setText(getResources().getText(R.string.download_mp4));
        action = Tweet2gif.Action.NONE;
        if (progressBar.getProgress() < 100) {
            progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        } else {
            tweet2gif.app_succeeded();
        }

        if (tweet2gif.isNewVersionAvailable()) {
            showUpdateDialog(getActivity(), tweet2gif.getFirebase().getNewestVersionToPush());
        }

    }

    /**
     * Builds the dialog in code with a text and three buttons, each of which closes it. The update
     * button opens the market page for the application id and ignores the case where no app
     * handles market URIs. The later button calls dontBotherUpdate, and the ignore button stores
     * target_version as ignored. It is shown from onStart and after each download whenever
     * isNewVersionAvailable is true.
     */
    public void showUpdateDialog(final Context context, final String target_version) {
        final Dialog dialog = new Dialog(context);
        String dialog_title = context.getText(R.string.update) + " Tweet2Gif";
        dialog.setTitle(dialog_title);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView textView = new TextView(context);
        textView.setText(context.getText(R.string.update_app_full_text));
        textView.setWidth(240);
        textView.setPadding(4, 0, 4, 10);
        layout.addView(textView);

        Button button_update_plus = new Button(context);
        button_update_plus.setText(dialog_title);
        button_update_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + tweet2gif.getApplicationID())));
                } catch (ActivityNotFoundException ignored) {
                }
                dialog.dismiss();
            }
        });
        layout.addView(button_update_plus);

        Button button_later = new Button(context);
        button_later.setText(context.getText(R.string.remind_me_later));
        button_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tweet2gif.dontBotherUpdate();
                dialog.dismiss();
            }
        });
        layout.addView(button_later);

        Button button_ignore = new Button(context);
        button_ignore.setText(context.getText(R.string.i_dont_care));
        button_ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tweet2gif.addIgnoredVersion(target_version);
                dialog.dismiss();
            }
        });
        layout.addView(button_ignore);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Sends an implicit broadcast with action "stop"; this fragment's buttons are reset only when
     * a later FINISHED or ERROR status reaches wrap_up_download.
     */
    private void forceStopDownload() {
        Intent intent = new Intent();
        intent.setAction("stop");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Gives the current local time as "yyyy-MM-dd HH:mm:ss" in the device's default zone, used to
     * stamp each download request in the remote log.
     */
    private String getDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(c.getTime());
    }

}
