/*
 * Keeps the download history in one SQLite table and mirrors its whole contents into a LiveData
 * list, ordered by date and then id, newest first. Each write method changes the table and then
 * calls publish, which re-reads every row, so observers always receive a full fresh list. publish
 * uses postValue, so it can run on any thread, and observers get the value on the main thread.
 * Thumbnails are stored as PNG bytes and decoded back into bitmaps on every load, and the write
 * methods are synchronized on the repository.
 */
package org.calbenex.nowhere.tweet2gif.historydata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The download history, stored in SQLite, newest first. Every change is published to the live
 * history, so an observer sees the list as it is stored.
 */
public class HistoryRepository extends SQLiteOpenHelper {

    /**
     * Holds no value until the first publish. getLiveHistory triggers that first load.
     */
    private final MutableLiveData<List<HistoryEntity>> liveHistory = new MutableLiveData<>();

    public HistoryRepository(Context context) {
        // Database file history.db, schema version 1. onCreate runs only when the file does not
        // exist yet.
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, file_name TEXT, "
                + "folder TEXT, thumbnail BLOB, date INTEGER, success INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the item and keeps only the newest limit items.
     */
    public synchronized void addHistoryItem(HistoryEntity entity, int limit) {
        ContentValues values = new ContentValues();
        values.put("url", entity.getUrl());
        values.put("file_name", entity.getFileName());
        values.put("folder", entity.getFolder());
        if (entity.getThumbnail() != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect.
            entity.getThumbnail().compress(Bitmap.CompressFormat.PNG, 100, png);
            values.put("thumbnail", png.toByteArray());
        }
        values.put("date", entity.getDate().getTimeInMillis());
        values.put("success", entity.isSuccess() ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("history", null, values);
        // Keeps the newest limit rows by date, with ties broken by the higher id, and deletes the
        // rest. Example: with limit 50 and 51 rows, the single oldest row goes. With limit 0 the
        // subquery is empty, so every row, including the one just inserted, is deleted.
        db.execSQL("DELETE FROM history WHERE id NOT IN "
                + "(SELECT id FROM history ORDER BY date DESC, id DESC LIMIT ?)", new Object[]{limit});
        publish();
    }

    public synchronized void deleteAllHistory() {
        getWritableDatabase().delete("history", null, null);
        publish();
    }

    public LiveData<List<HistoryEntity>> getLiveHistory() {
        // Loads on first request. Because postValue delivers later, getValue can still be null
        // right after this call.
        if (liveHistory.getValue() == null) {
            publish();
        }
        return liveHistory;
    }

    private void publish() {
        liveHistory.postValue(loadAll());
    }

    private List<HistoryEntity> loadAll() {
        List<HistoryEntity> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("history",
                new String[]{"url", "file_name", "folder", "thumbnail", "date", "success"},
                null, null, null, null, "date DESC, id DESC")) {
            while (c.moveToNext()) {
                byte[] png = c.getBlob(3);
                // A NULL blob gives a null thumbnail rather than a decode attempt.
                Bitmap thumbnail = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(c.getLong(4));
                // success is stored as 1 or 0, and any value other than 1 reads as false.
                list.add(new HistoryEntity(c.getString(0), c.getString(1), c.getString(2), thumbnail,
                        date, c.getInt(5) == 1));
            }
        }
        return list;
    }
}
