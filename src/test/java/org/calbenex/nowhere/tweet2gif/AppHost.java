/*
 * Drives the real application under Robolectric from system properties. It applies settings,
 * clipboard text and a shared URL, then works through a comma-separated list of presses, and
 * prints the resulting screens, dialogs and toasts, followed by notifications, saved files and
 * history rows. Host starts activities, records every opened screen in order and runs the looper.
 * AppHost decides which screen each press acted on and prints it. Settings are committed before
 * the main screen starts so that its first read sees them, and the final report runs after all
 * presses.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.List;

import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;
import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.RegressionTestingActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the real application and main screen under Robolectric as the Android host,
 * with the user's input from system properties (see README), and prints what the screen shows.
 * Not a test (surefire runs it only when named with -Dtest=AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Replaced by the restart and message presses. print compares a screen against it to choose
     * the main-screen format.
     */
    private MainActivity main;

    /**
     * Looks up a view id by its resource name at run time. getIdentifier returns 0 when no id has
     * that name.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                "org.calbenex.nowhere.tweet2gif.plus");
    }

    /** Clicks the view in the tree whose text is that. */
    private static boolean click(View view, String text) {
        // Depth-first search by exact text. The first match wins and stops the search.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            view.performClick();
            return true;
        }
        // ListView rows are matched by String.valueOf of the adapter item, because rows need not
        // exist as child views yet.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
                    // A row view is built for the click, and the position is passed as both
                    // position and id.
                    return list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Prints a screen: the main screen's fields, or another screen's texts, buttons and rows. */
    private void print(Host host, Activity screen) {
        // Header such as "screen SettingsActivity (dark)", with "(closed)" added once the screen
        // is finishing.
        StringBuilder out = new StringBuilder("screen " + screen.getClass().getSimpleName()
                + (Host.isDark(screen) ? " (dark)" : "") + (screen.isFinishing() ? " (closed)" : "") + "\n");
        if (screen == main) {
            out.append(host.screen(main));
        } else {
            Host.dump(screen.getWindow().getDecorView(), out);
        }
        System.out.print(out);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        String pick = System.getProperty("pick", "0");
        // -Dpick=none stores null, and any other value must be an integer, or Integer.valueOf
        // throws. The default is 0.
        host.pick = pick.equals("none") ? null : Integer.valueOf(pick);
        SharedPreferences.Editor settings = host.app.getSettings().edit();
        // Example: -Dset=pref_dark_theme=true,pref_history_limit=20 stores a boolean and the
        // string "20". Splitting with limit 2 lets a value contain "=", and entries without "="
        // are skipped.
        for (String setting : System.getProperty("set", "").split(",")) {
            if (setting.contains("=")) {
                String[] kv = setting.split("=", 2);
                if (kv[1].equals("true") || kv[1].equals("false")) {
                    settings.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
                } else {
                    settings.putString(kv[0], kv[1]);
                }
            }
        }
        // commit writes synchronously, so the settings are in place before the main screen starts.
        settings.commit();
        if (System.getProperty("clip") != null) {
            ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("clip", System.getProperty("clip")));
        }
        // -Dshare builds a share intent through Host; without it the app starts as if from the
        // launcher.
        Intent intent = System.getProperty("share") != null ? Host.share(System.getProperty("share"))
                : new Intent(Intent.ACTION_MAIN);
        main = host.startMain(intent);
        // Lets startup work settle before anything is printed.
        host.runUntilIdle(10000);
        // The URL is typed into the field only after the screen has settled.
        if (System.getProperty("url") != null) {
            ((EditText) main.findViewById(R.id.txt_url)).setText(System.getProperty("url"));
        }
        System.out.println("== main screen");
        // Every screen still open after startup is printed.
        for (Activity screen : host.opened) {
            if (!screen.isFinishing()) {
                print(host, screen);
            }
        }

        // Each press is either a bare word or "kind:name". name is the text after the first colon,
        // or the whole press when there is no colon.
        for (final String press : System.getProperty("press", "").split(",")) {
            if (press.isEmpty()) {
                continue;
            }
            System.out.println("== press " + press);
            String name = press.substring(press.indexOf(':') + 1);
            Activity top = host.top();
            // Recorded so that screens opened by this press can be found afterwards.
            int before = host.opened.size();
            switch (press.contains(":") ? press.substring(0, press.indexOf(':')) : press) {
                case "mp4":
                case "gif":
                    final int button = press.equals("mp4") ? R.id.but_download_mp4 : R.id.but_download_gif;
                    // Boolean.getBoolean reads the system property "cancel". When it is set, the
                    // hook prints the main screen and clicks the same download button again once a
                    // dialog opens.
                    if (Boolean.getBoolean("cancel")) {
                        host.whenDialogOpens = () -> {
                            System.out.println("== press cancel");
                            print(host, main);
                            main.findViewById(button).performClick();
                        };
                    }
                    main.findViewById(button).performClick();
                    break;
                case "share":
                    main.findViewById(R.id.but_share).performClick();
                    // The share button starts a chooser, and the actual send intent is nested in
                    // its EXTRA_INTENT.
                    Intent chooser = shadowOf(main).getNextStartedActivity();
                    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("chooser: " + chooser.getStringExtra(Intent.EXTRA_TITLE) + " -> "
                            + send.getParcelableExtra(Intent.EXTRA_STREAM) + " (" + send.getType() + ")");
                    break;
                case "paste":
                    main.findViewById(R.id.but_paste).performClick();
                    break;
                case "restart":
                    main = host.startMain(new Intent(Intent.ACTION_MAIN));
                    break;
                case "menu":
                    shadowOf(main).clickMenuItem(id(name));
                    // Prints "process killed" when the menu action killed the app's process.
                    System.out.println(ShadowProcess.wasKilled(android.os.Process.myPid()) ? "process killed" : "");
                    break;
                case "pref":
                    ((PreferenceFragmentCompat) ((SettingsActivity) top).getSupportFragmentManager()
                            .findFragmentById(R.id.fragment_settings)).findPreference(name).performClick();
                    break;
                case "tap":
                    top.findViewById(id(name)).performClick();
                    break;
                case "open":
                    // Only activities marked exported are opened, as another app could open them.
                    Intent open = new Intent().setClassName(host.app, name);
                    if (host.app.getPackageManager().getActivityInfo(open.getComponent(), 0).exported) {
                        host.open(open);
                    }
                    break;
                case "dialog":
                    // Clicks text inside the latest dialog. The owning activity is then found by
                    // unwrapping ContextWrappers and becomes the screen to print.
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    click(dialog.getWindow().getDecorView(), name);
                    Context owner = dialog.getContext();
                    while (!(owner instanceof Activity)) {
                        owner = ((android.content.ContextWrapper) owner).getBaseContext();
                    }
                    top = (Activity) owner;
                    break;
                case "message":
                    // "title/body/offer" form. For example "Update/New build/yes" sets title
                    // Update, body New build and offer_play_store yes, while missing parts give an
                    // empty body and no offer.
                    String[] parts = name.split("/");
                    Bundle message = new Bundle();
                    message.putString("gcm.n.e", "1");
                    message.putString("gcm.n.title", parts[0]);
                    message.putString("gcm.n.body", parts.length > 1 ? parts[1] : "");
                    if (parts.length > 2) {
                        message.putString("offer_play_store", parts[2]);
                    }
                    Robolectric.buildService(FirebaseWrapper.CloudMessageReceiverService.class).create().get()
                            .onMessageReceived(new RemoteMessage(message));
                    System.out.print(host.notifications());
                    NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A posted notification whose title matches is opened by restarting main with
                    // its saved content intent.
                    for (Notification posted : shadowOf(manager).getAllNotifications()) {
                        if (parts[0].equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                            main = host.startMain(shadowOf(posted.contentIntent).getSavedIntent());
                        }
                    }
                    break;
                default:
                    System.out.println("unknown input: " + press);
            }
            // A longer settling bound than at startup, since downloads and conversions can run
            // here.
            host.runUntilIdle(300000);
            // The newest screen that the press opened and that stays open; else the one it acted on.
            Activity opened = null;
            // Keeps the last of the newly opened screens that is not finishing.
            for (Activity screen : host.opened.subList(before, host.opened.size())) {
                opened = screen.isFinishing() ? opened : screen;
            }
            // With no new screen, pref, tap and dialog presses stay on the screen they acted on,
            // and every other press falls back to main.
            top = opened != null ? opened : press.matches("(pref|tap|dialog):.*") ? top : main;
            // The regression screen is waited on until its status reports "EVERYTHING took". A
            // timeout is printed rather than failing the run.
            if (top instanceof RegressionTestingActivity) {
                final Activity regression = top;
                try {
                    host.runUntil(() -> Host.text(regression, R.id.txt_statusRegression).contains("EVERYTHING took"),
                            600000);
                } catch (AssertionError timeout) {
                    System.out.println(timeout.getMessage());
                }
            }
            print(host, top);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog is printed only while it is still showing.
            if (dialog != null && dialog.isShowing()) {
                StringBuilder out = new StringBuilder("dialog\n");
                Host.dump(dialog.getWindow().getDecorView(), out);
                System.out.print(out);
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        System.out.print(host.notifications());
        // listFiles returns null when the base directory does not exist, and nothing is listed
        // then.
        File[] files = new File(host.app.getBaseDirectory()).listFiles();
        if (files != null) {
            for (File file : files) {
                System.out.println("saved file: " + file + " (" + file.length() + " bytes)");
            }
        }
        // getValue is null when the history was never published.
        List<HistoryEntity> history = host.app.getHistoryRepository().getLiveHistory().getValue();
        if (history != null) {
            for (HistoryEntity row : history) {
                System.out.println("history: " + (row.isSuccess() ? "ok " : "failed ") + row.getFileName() + " | "
                        + row.getUrl() + (row.getThumbnail() != null ? " | thumbnail "
                        + row.getThumbnail().getWidth() + "x" + row.getThumbnail().getHeight() : ""));
            }
        }
    }
}
