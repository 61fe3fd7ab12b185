/*
 * Drives the app under Robolectric in place of the device. The constructor resets static
 * singletons through reflection and points nativeLibraryDir at a folder holding a link to a system
 * ffmpeg binary. runUntil then loops: it idles the main looper and takes each service and activity
 * start request from the shadow application's queues. A DownloadService is created on the test
 * thread and handled on one background executor, and it is destroyed once its future is done.
 * Every activity built is kept in opened, oldest first. dump, screen and notifications turn what
 * is shown into text that tests can print or compare.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SelectResolutionActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part, as Android would do it: runs each service the app starts on a worker thread,
 * opens each activity the app starts, and unpacks the bundled ffmpeg (here Debian's) into
 * nativeLibraryDir. It also reads the screen out.
 */
public class Host {
    /**
     * The application Robolectric built for this test. Every Host in one test gets the same
     * object, so settings written through one Host are still there for the next.
     */
    public final Tweet2gif app = (Tweet2gif) RuntimeEnvironment.getApplication();
    /** The resolution dialog's item to tap; null lets the dialog time out. */
    public Integer pick = 0;
    /**
     * Every activity this Host built, oldest first, finished ones included. top() walks it
     * backwards, and tests search it for a screen of a given class.
     */
    public final List<Activity> opened = new ArrayList<>();
    /**
     * One worker thread, so queued service intents are handled one at a time, in the order they
     * were started.
     */
    private final ExecutorService serviceThread = Executors.newSingleThreadExecutor();
    /**
     * Services that are still working, or done but not yet destroyed. Only the thread calling
     * runUntil or startService touches this list. runUntilIdle counts the app as idle once the
     * list is empty.
     */
    private final List<Future<ServiceController<DownloadService>>> services = new ArrayList<>();

    /** Runs when the resolution dialog opens, before it is answered. */
    public Runnable whenDialogOpens;

    /** A new process: the singletons of the app and of its libraries start empty. */
    public Host() throws Exception {
        // Each listed class must have a static field named instance, or getDeclaredField throws
        // NoSuchFieldException and the constructor fails. Passing null as the target sets the
        // static field itself.
        for (Class<?> type : new Class<?>[]{FirebaseWrapper.class, MediaStorageManager.class, KeywordManager.class,
                com.google.firebase.auth.FirebaseAuth.class, com.google.firebase.analytics.FirebaseAnalytics.class,
                com.google.firebase.database.FirebaseDatabase.class,
                com.google.firebase.remoteconfig.FirebaseRemoteConfig.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The shared AndroidViewModelFactory is cached statically with the application it was made
        // for. Clearing it means view models are built for this test's application.
        java.lang.reflect.Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class
                .getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // Resolved against the JVM's working directory, then made absolute so the path stays valid
        // wherever it is read.
        File dir = new File("target/native-libs").getAbsoluteFile();
        dir.mkdirs();
        File ffmpeg = new File(dir, "libffmpeg.so");
        // The link stays in place between tests, so it is made only the first time. A regular file
        // with this name would make createSymbolicLink throw FileAlreadyExistsException.
        if (!Files.isSymbolicLink(ffmpeg.toPath())) {
            // Needs a file system that allows symbolic links. The link is created even if
            // /usr/bin/ffmpeg is absent, and only fails when something uses it.
            Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));
        }
        // Set on the application's shared ApplicationInfo, so anything that reads nativeLibraryDir
        // afterwards gets this folder.
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity is
     * already resumed and on screen. Recording it lets top() find it.
     */
    public MainActivity startMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        opened.add(controller.get());
        return controller.get();
    }

    /**
     * Builds the text/plain ACTION_SEND intent that a share from another app brings, with the text
     * in EXTRA_TEXT. It can be passed to startMain.
     */
    public static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Runs the app until no service runs and nothing is pending, or until the timeout. */
    public void runUntilIdle(long timeoutMillis) throws Exception {
        runUntil(null, timeoutMillis);
    }

    /** Runs the app until the condition holds (or, without one, until it is idle), or until the timeout. */
    public void runUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) throws Exception {
        // Wall-clock deadline. It is checked only between passes, so a long looper task or a long
        // service can run past it before the AssertionError.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Runs every due main-looper task. These tasks may queue service or activity starts,
            // which are picked up below.
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the next intent removes it from the queue, so each start request is handled
            // once.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                // Start over so the looper is idled again and further requests are handled one per
                // pass before anything else is checked.
                continue;
            }
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null) {
                open(activity);
                continue;
            }
            // Iterates over a copy because finished entries are removed inside the loop. get()
            // cannot block once isDone is true. It rethrows any exception from onHandleIntent as
            // an ExecutionException, which ends runUntil.
            for (Future<ServiceController<DownloadService>> done : new ArrayList<>(services)) {
                if (done.isDone()) {
                    services.remove(done);
                    // onDestroy runs here on the test thread, after the background work has ended.
                    done.get().destroy();
                }
            }
            // The condition is reached only in a pass that found no queued start. With no
            // condition, idle means every service has been destroyed. With a condition, running
            // services are not waited for.
            if (condition == null ? services.isEmpty() : condition.getAsBoolean()) {
                return;
            }
            // Gives the service thread time to work. The main looper only advances on the next
            // pass.
            Thread.sleep(20);
        }
        throw new AssertionError("the app did not finish in " + timeoutMillis + " ms");
    }

    public void startService(final Intent intent) {
        // Only DownloadService is run. Other service intents, and those without a component, are
        // dropped, since they were already taken off the queue.
        if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
            return;
        }
        // onCreate runs on the test thread; only onHandleIntent runs on serviceThread.
        final ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent);
        controller.create();
        // The future hands back the same controller, so runUntil can destroy the exact instance
        // that did the work.
        services.add(serviceThread.submit(() -> {
            controller.get().onHandleIntent(intent);
            return controller;
        }));
    }

    public void open(Intent intent) throws Exception {
        // Intents with no component are printed with their data URI, if any, and are not opened.
        if (intent.getComponent() == null) {
            System.out.println("started: " + intent + (intent.getDataString() != null ? " " + intent.getDataString() : ""));
            return;
        }
        // A class name that cannot be found throws ClassNotFoundException, which fails the caller.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // Components that are not activities are skipped after being taken off the queue.
        if (!Activity.class.isAssignableFrom(type)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        opened.add(activity);
        if (activity instanceof SelectResolutionActivity) {
            // The list is filled through posted work, so the looper is idled before its rows are
            // read and printed.
            ListView list = activity.findViewById(R.id.listView_choices);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("dialog item: " + list.getAdapter().getItem(i));
            }
            // Runs after the rows are shown and before any answer, so a test can act while the
            // dialog waits.
            if (whenDialogOpens != null) {
                whenDialogOpens.run();
            }
            if (pick != null) {
                System.out.println("tap: " + list.getAdapter().getItem(pick));
                // Goes through the list's item click listener, the same path a tap on that row
                // would take.
                shadowOf(list).performItemClick(pick);
            } else {
                System.out.println("no tap: the dialog times out");
                // Moves the main looper's clock ten seconds ahead, so any task the dialog posted
                // with a delay of up to ten seconds runs now.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            }
        }
    }

    /** The newest activity that is not finishing. */
    public Activity top() {
        // Walks newest first. For example, with [main, dialog] and the dialog finishing, main is
        // returned. Returns null when nothing was opened or everything is finishing.
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).isFinishing()) {
                return opened.get(i);
            }
        }
        return null;
    }

    /** What a view tree shows: its texts, buttons (and whether they work) and list rows. */
    public static void dump(View view, StringBuilder out) {
        // INVISIBLE and GONE views are left out, along with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and CompoundButtons are TextViews, so they are handled here and shown in
        // brackets. A checked, enabled switch labelled Wifi prints as "  [Wifi (on)]", and a
        // disabled OK button as "  [OK] (disabled)". Empty texts print nothing, and extra lines
        // are indented.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(view instanceof Button || view instanceof android.widget.CompoundButton ? "  [" : "  ")
                        .append(text.toString().trim().replace("\n", "\n  "))
                        .append(view instanceof android.widget.Checkable && ((android.widget.Checkable) view).isChecked() ? " (on)" : "")
                        .append(view instanceof Button || view instanceof android.widget.CompoundButton ? "]" : "")
                        .append(view.isEnabled() ? "" : " (disabled)").append('\n');
            }
        } else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            // Each row is built fresh through getView without a recycled view and printed under
            // its "row i:" header. The ListView's own children are not walked.
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                dump(list.getAdapter().getView(i, null, list), out.append("  row ").append(i).append(":\n"));
            }
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof PreferenceGroupAdapter) {
            // Rows are read from the Preference objects, not from views. Each prints its title,
            // with (on) or (off) for two-state items, and the summary indented below when there is
            // one.
            PreferenceGroupAdapter preferences = (PreferenceGroupAdapter) ((RecyclerView) view).getAdapter();
            for (int i = 0; i < preferences.getItemCount(); i++) {
                Preference preference = preferences.getItem(i);
                out.append("  ").append(preference.getTitle()).append(preference instanceof TwoStatePreference
                        ? (((TwoStatePreference) preference).isChecked() ? " (on)" : " (off)") : "").append('\n');
                if (preference.getSummary() != null) {
                    out.append("    ").append(preference.getSummary()).append('\n');
                }
            }
        } else if (view instanceof android.view.ViewGroup) {
            // Any other container is walked child by child. Leaf views that are not TextViews add
            // nothing.
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Returns an empty string when no view has that id. A view that is not a TextView throws
     * ClassCastException.
     */
    public static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /**
     * resolveAttribute puts the boolean isLightTheme in data, and 0 means false, so the theme
     * counts as dark.
     */
    public static boolean isDark(Activity activity) {
        android.util.TypedValue light = new android.util.TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        return light.data == 0;
    }

    /**
     * One line per fixed view of the main screen. A multi-line status is joined, so
     * "Downloading\n50%" becomes "Downloading / 50%". Every listed id must exist, since
     * findViewById results are used directly.
     */
    public String screen(MainActivity main) {
        StringBuilder out = new StringBuilder();
        out.append("intro:    ").append(text(main, R.id.txt_intro).trim()).append('\n');
        out.append("url:      ").append(((EditText) main.findViewById(R.id.txt_url)).getText()).append('\n');
        out.append("status:   ").append(text(main, R.id.txt_status).replace("\n", " / ")).append('\n');
        out.append("progress: ").append(((ProgressBar) main.findViewById(R.id.progressBar)).getProgress()).append('\n');
        for (int id : new int[]{R.id.but_download_mp4, R.id.but_download_gif, R.id.but_share}) {
            Button button = main.findViewById(id);
            out.append("button:   ").append(button.getText()).append(button.isEnabled() ? "" : " (disabled)").append('\n');
        }
        out.append("paste:    ").append(main.findViewById(R.id.but_paste).isEnabled() ? "enabled" : "disabled").append('\n');
        return out.toString();
    }

    /**
     * One line per notification Robolectric recorded: title, text, then each action's title in
     * brackets, for example "notification: Done - clip.gif [Share]". A missing title or text
     * appends as "null".
     */
    public String notifications() {
        StringBuilder out = new StringBuilder();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            Bundle extras = n.extras;
            out.append("notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
                    .append(extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) {
                for (Notification.Action action : n.actions) {
                    out.append(" [").append(action.title).append(']');
                }
            }
            out.append('\n');
        }
        return out.toString();
    }
}
