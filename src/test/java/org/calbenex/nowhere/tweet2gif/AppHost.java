package org.calbenex.nowhere.tweet2gif;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;
import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the real application and main screen under Robolectric as the Android host,
 * with the user's input from system properties (see README), and prints what the screen shows.
 * Not a test (surefire runs it only when named with -Dtest=AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        String pick = System.getProperty("pick", "0");
        host.pick = pick.equals("none") ? null : Integer.valueOf(pick);
        SharedPreferences.Editor settings = host.app.getSettings().edit();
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
        settings.commit();
        if (System.getProperty("clip") != null) {
            ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("clip", System.getProperty("clip")));
        }
        Intent intent = System.getProperty("share") != null ? Host.share(System.getProperty("share"))
                : new Intent(Intent.ACTION_MAIN);
        final MainActivity main = host.startMain(intent);
        host.runUntilIdle(10000);
        if (System.getProperty("url") != null) {
            ((EditText) main.findViewById(R.id.txt_url)).setText(System.getProperty("url"));
        }
        System.out.println("== main screen");
        System.out.print(host.screen(main));

        for (final String press : System.getProperty("press", "").split(",")) {
            if (press.isEmpty()) {
                continue;
            }
            System.out.println("== press " + press);
            switch (press) {
                case "mp4":
                case "gif":
                    final int button = press.equals("mp4") ? R.id.but_download_mp4 : R.id.but_download_gif;
                    if (Boolean.getBoolean("cancel")) {
                        host.whenDialogOpens = () -> {
                            System.out.println("== press cancel");
                            System.out.print(host.screen(main));
                            main.findViewById(button).performClick();
                        };
                    }
                    main.findViewById(button).performClick();
                    host.runUntilIdle(300000);
                    break;
                case "share":
                    main.findViewById(R.id.but_share).performClick();
                    Intent chooser = shadowOf(main).getNextStartedActivity();
                    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("chooser: " + chooser.getStringExtra(Intent.EXTRA_TITLE) + " -> "
                            + send.getParcelableExtra(Intent.EXTRA_STREAM) + " (" + send.getType() + ")");
                    break;
                case "paste":
                    main.findViewById(R.id.but_paste).performClick();
                    break;
                default:
                    System.out.println("unknown input: " + press);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.print(host.screen(main));
        }
        System.out.print(host.notifications());
        File[] files = new File(host.app.getBaseDirectory()).listFiles();
        if (files != null) {
            for (File file : files) {
                System.out.println("saved file: " + file + " (" + file.length() + " bytes)");
            }
        }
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
