/*
 * Tests the download history shown in MainActivity and kept by HistoryRepository. The download
 * helper types each URL into one MainActivity that is reused across calls, so every run adds to
 * the same list. The main looper is idled before each read of the ListView adapter. Cases cover
 * the order and content of success and failure rows, the size limit, turning history off,
 * confirming delete-all, and the repository ordering rows by date.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Calendar;
import java.util.List;

import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;
import org.calbenex.nowhere.tweet2gif.historydata.HistoryRepository;
import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StandIns.twitter();
        host = new Host();
    }

    /**
     * The activity is created on first use and reused afterwards. Each download waits in
     * Host.runUntilIdle with 60000.
     */
    private void download(String url) throws Exception {
        if (main == null) {
            main = host.startMain(new Intent(Intent.ACTION_MAIN));
        }
        ((EditText) main.findViewById(R.id.txt_url)).setText(url);
        main.findViewById(R.id.but_download_mp4).performClick();
        host.runUntilIdle(60000);
    }

    private ListAdapter rows() {
        // Idling first lets pending history updates reach the adapter before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) main.findViewById(R.id.listHistory)).getAdapter();
    }

    private String rowText(int position, int id) {
        // Asks the adapter for a new row view, passing no view to reuse, and reads the TextView
        // with the given id.
        View row = rows().getView(position, null, (ListView) main.findViewById(R.id.listHistory));
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsSuccessAndFailureNewestFirst() throws Exception {
        download("https://www.example.org/media/clip.mp4");
        assertEquals(1, rows().getCount());
        download("https://twitter.com/someone");
        assertEquals(2, rows().getCount());

        // Newest first: the failed profile link is row 0. Where a file name would go it shows the
        // error text, along with a ✗.
        assertEquals("This link is not a tweet with a video", rowText(0, R.id.history_file_name));
        assertEquals("\u2717", rowText(0, R.id.history_success));
        assertEquals("https://twitter.com/someone", rowText(0, R.id.history_url));

        View ok = rows().getView(1, null, (ListView) main.findViewById(R.id.listHistory));
        assertEquals("clip.mp4", rowText(1, R.id.history_file_name));
        assertEquals("\u2713", rowText(1, R.id.history_success));
        assertEquals("https://www.example.org/media/clip.mp4", rowText(1, R.id.history_url));
        // A success row shows ✓, the date as yyyy-MM-dd HH:mm, and a thumbnail bitmap 96 pixels
        // wide.
        assertTrue(rowText(1, R.id.history_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) ok.findViewById(R.id.history_thumbnail)).getDrawable();
        assertEquals(96, thumbnail.getBitmap().getWidth());
    }

    @Test
    public void onlyNewestRowsUpToTheLimitRemain() throws Exception {
        // The limit is stored as the string "2". After three downloads only the c and b rows
        // remain, newest first.
        host.app.getSettings().edit().putString("pref_history_limit", "2").commit();
        download("https://a.example/clip.mp4");
        download("https://b.example/clip.mp4");
        download("https://c.example/clip.mp4");
        assertEquals(2, rows().getCount());
        assertEquals("https://c.example/clip.mp4", rowText(0, R.id.history_url));
        assertEquals("https://b.example/clip.mp4", rowText(1, R.id.history_url));
    }

    @Test
    public void nothingIsAddedWithHistoryOff() throws Exception {
        host.app.getSettings().edit().putBoolean("pref_history_enabled", false).commit();
        download("https://www.example.org/media/clip.mp4");
        download("https://twitter.com/someone");
        assertEquals(0, rows().getCount());
    }

    @Test
    public void deleteAllAsksFirst() throws Exception {
        download("https://twitter.com/someone");
        shadowOf(main).clickMenuItem(R.id.action_history_delete_all);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete all history?", shadowOf(confirm).getMessage().toString());
        // Cancelling keeps the row. Confirming the second time clears the list and shows the
        // "History deleted" toast.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, rows().getCount());

        shadowOf(main).clickMenuItem(R.id.action_history_delete_all);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, rows().getCount());
        assertEquals("History deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repositoryKeepsNewestByDateWhateverTheInsertOrder() {
        HistoryRepository repository = host.app.getHistoryRepository();
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Rows go in newest first with a limit argument of 5, yet are listed by date. A later
        // insert of an older row with limit 1 leaves only today's row, so trimming keeps the
        // newest by date, not by the order of inserts.
        repository.addHistoryItem(new HistoryEntity("u1", "today.mp4", "/d", null, today, true), 5);
        repository.addHistoryItem(new HistoryEntity("u2", "yesterday.mp4", "/d", null, yesterday, true), 5);
        shadowOf(Looper.getMainLooper()).idle();
        List<HistoryEntity> rows = repository.getLiveHistory().getValue();
        assertEquals("today.mp4", rows.get(0).getFileName());
        assertEquals("yesterday.mp4", rows.get(1).getFileName());

        repository.addHistoryItem(new HistoryEntity("u3", "older.mp4", "/d", null, yesterday, false), 1);
        shadowOf(Looper.getMainLooper()).idle();
        rows = repository.getLiveHistory().getValue();
        assertEquals(1, rows.size());
        assertEquals("today.mp4", rows.get(0).getFileName());
        assertNotNull(rows.get(0).getDate());
    }
}
