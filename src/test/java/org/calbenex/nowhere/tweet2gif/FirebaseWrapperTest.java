/*
 * Tests the Firebase wrapper through the log lines written under the tags FirebaseDatabase and
 * FirebaseAnalytics. StandIns.remoteConfig writes the regex settings that decide whether debug
 * lines are sent at once, held back, or blocked, and the system property
 * firebase.remoteconfig.file is cleared after every test. Lines passed to debugRemote wait in a
 * queue until the config fetch completes on the main looper. They are then sent in order under a
 * path built from the user id, month and hour. Cloud messages are checked too: they become
 * notifications whose intents open a popup in MainActivity.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseWrapperTest {

    @After
    public void tearDown() {
        // Keeps a config file set in one test from reaching the next test's Host.
        System.clearProperty("firebase.remoteconfig.file");
    }

    /** A fresh process whose remote config file holds these lines; the fetch completes. */
    private Host start(String config) throws Exception {
        StandIns.remoteConfig(config);
        Host host = new Host();
        host.app.getFirebase();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** The log lines the database stand-in received, as "path = message". */
    private static List<String> sent() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseDatabase")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static List<String> sentMessages() {
        List<String> messages = new ArrayList<>();
        for (String line : sent()) {
            // Each line reads "path = message". The message starts 3 characters after the first "
            // = ", so "…ns = one" gives "one".
            messages.add(line.substring(line.indexOf(" = ") + 3));
        }
        return messages;
    }

    @Test
    public void queuedLinesAreSentInOrderUnderTheUsersPath() throws Exception {
        StandIns.remoteConfig("debug_force_ids_regex=.*\n");
        Host host = new Host();
        // Until the main looper is idled the fetch has not completed, so "one" and "two" stay
        // queued and nothing is sent. After the idle the queue goes out in order, and "three" is
        // sent last.
        host.app.getFirebase().debugRemote("one");
        host.app.getFirebase().debugRemote("two");
        assertTrue(sent().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        host.app.getFirebase().debugRemote("three");

        String uid = host.app.getFirebase().getUserId();
        Date now = new Date();
        // The expected path has a fixed prefix, then the yyyyMM month, then the user id's first
        // and second characters as two nested folders, then the id itself, and finally the month
        // followed by "dd HH" and "h/".
        String month = new SimpleDateFormat("yyyyMM", Locale.ENGLISH).format(now);
        String hour = new SimpleDateFormat("dd HH", Locale.ENGLISH).format(now);
        String path = "debug/1_5_1/" + month + "/" + uid.charAt(0) + "/" + uid.charAt(1) + "/" + uid + "/"
                + month + hour + "h/";
        for (String line : sent()) {
            assertTrue(line, line.startsWith(path));
            // After the path comes a key of five digits, "s", at least nine digits and "ns", then
            // " = " and the message.
            assertTrue(line, line.substring(path.length()).matches("\\d{5}s\\d{9,}ns = .*"));
        }
        List<String> messages = sentMessages();
        assertEquals("one", messages.get(0));
        assertEquals("two", messages.get(1));
        // The line two before "FB User ID: <uid>" must be ten hash signs, a separator in the
        // header block that is sent along with the queue.
        assertEquals("##########", messages.get(messages.indexOf("FB User ID: " + uid) - 2));
        assertEquals("three", messages.get(messages.size() - 1));
    }

    @Test
    public void errorOpensWindowUnlessFiltered() throws Exception {
        // A propose regex that matches nobody holds lines back until enableRemoteDebugTemporarily
        // sends them. In the second case the version filter blocks sending even after enabling.
        // The Java literal writes two backslashes before each dot into the file.
        Host host = start("debug_propose_ids_regex=nobody\n");
        host.app.getFirebase().debugRemote("kept back");
        assertTrue(sent().isEmpty());
        host.app.getFirebase().enableRemoteDebugTemporarily();
        assertTrue(sentMessages().contains("kept back"));

        ShadowLog.clear();
        host = start("debug_filter_version_regex=1\\\\.5\\\\.1\n");
        host.app.getFirebase().enableRemoteDebugTemporarily();
        host.app.getFirebase().debugRemote("filtered");
        assertTrue(sent().isEmpty());
    }

    @Test
    public void nothingIsSentWithoutConfigAndTheQueueKeepsTheNewest200() throws Exception {
        // With no config file at all, even enabling remote debug sends nothing.
        System.clearProperty("firebase.remoteconfig.file");
        Host host = new Host();
        host.app.getFirebase();
        shadowOf(Looper.getMainLooper()).idle();
        host.app.getFirebase().enableRemoteDebugTemporarily();
        assertTrue(sent().isEmpty());

        host = start("debug_propose_ids_regex=nobody\n");
        for (int i = 0; i < 250; i++) {
            host.app.getFirebase().debugRemote("line " + i);
        }
        host.app.getFirebase().enableRemoteDebugTemporarily();
        List<String> messages = sentMessages();
        assertFalse(messages.contains("line 49"));
        assertEquals("line 249", messages.get(messages.indexOf("line 50") + 199));
    }

    @Test
    public void failedFetchIsTriedAgainAndTheQueueIsSentOnceTheConfigIsActive() throws Exception {
        // With no config the fetch fails. Once a config file exists, the next idle must retry the
        // fetch and send "offline" first, followed by "online".
        System.clearProperty("firebase.remoteconfig.file");
        Host host = new Host();
        host.app.getFirebase().debugRemote("offline");
        shadowOf(Looper.getMainLooper()).idle();
        StandIns.remoteConfig("debug_force_ids_regex=.*\n");
        host.app.getFirebase().debugRemote("online");
        assertTrue(sent().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = sentMessages();
        assertTrue(messages.toString(), messages.indexOf("offline") == 0 && messages.contains("online"));
    }

    @Test
    public void analyticsEventsReachTheStandInWithParameters() throws Exception {
        Host host = new Host();
        // A profile link has no status id, so the MP4 download fails. Analytics must still receive
        // the share, click, performance, not-found and failure events with their parameters.
        MainActivity main = host.startMain(Host.share("https://twitter.com/someone"));
        main.findViewById(org.calbenex.nowhere.tweet2gif.plus.R.id.but_download_mp4).performClick();
        host.runUntilIdle(30000);
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        assertTrue(events.contains("USER_ACTION_Share_with_external"));
        assertTrue(events.contains("USER_ACTION_Download_MP4"));
        assertTrue(events.toString().contains("PERFORMANCE Slow_Factor="));
        assertTrue(events.contains("ERROR_tweetId_not_found URL=https://twitter.com/someone"));
        assertTrue(events.contains("RESULT_FAILURE"));
    }

    /**
     * The notification keys are set only when a title is given, and offer_play_store only when it
     * is non-null. A null title therefore gives a message that carries data only.
     */
    private static RemoteMessage message(String title, String body, String offerPlayStore) {
        Bundle bundle = new Bundle();
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        if (offerPlayStore != null) {
            bundle.putString("offer_play_store", offerPlayStore);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void cloudMessageNotifiesAndOpensThePopup() throws Exception {
        Host host = new Host();
        FirebaseWrapper.CloudMessageReceiverService service =
                Robolectric.buildService(FirebaseWrapper.CloudMessageReceiverService.class).create().get();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message that carries data only must post no notification.
        service.onMessageReceived(message(null, null, "true"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        service.onMessageReceived(message("News", "Hello there", "true"));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent opens MainActivity, which shows a popup. In its layout the first
        // child joins title and body with a newline, and the second child is the Play Store
        // button.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
        Dialog popup = ShadowDialog.getLatestDialog();
        ViewGroup layout = (ViewGroup) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("News\nHello there", ((android.widget.TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("Play Store", ((Button) layout.getChildAt(1)).getText().toString());
        popup.dismiss();
        int shown = ShadowDialog.getShownDialogs().size();
        // After the popup is dismissed, a stop and restart cycle must not show it again, so the
        // shown-dialog count stays the same.
        main.pause().stop().restart().start().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Without offer_play_store the second button must read Dismiss. The loop finds that
        // notification by its body text.
        service.onMessageReceived(message("News", "No store", null));
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            if (posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("No store")) {
                host.startMain(shadowOf(posted.contentIntent).getSavedIntent());
            }
        }
        layout = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Dismiss", ((Button) layout.getChildAt(1)).getText().toString());

        // A new messaging token must be readable afterwards through getMessagingToken.
        service.onNewToken("token-1");
        assertEquals("token-1", host.app.getFirebase().getMessagingToken());
    }
}
