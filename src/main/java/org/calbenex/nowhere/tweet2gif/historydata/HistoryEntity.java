package org.calbenex.nowhere.tweet2gif.historydata;

import android.graphics.Bitmap;

import java.util.Calendar;

/**
 * One download in the history: the requested URL, the saved file's name (or the error text of a
 * failed download), its folder, a thumbnail, when it happened and whether it succeeded.
 */
public class HistoryEntity {
    private final String url;
    private final String fileName;
    private final String folder;
    private final Bitmap thumbnail;
    private final Calendar date;
    private final boolean success;

    public HistoryEntity(String url, String fileName, String folder, Bitmap thumbnail, Calendar date, boolean success) {
        this.url = url;
        this.fileName = fileName;
        this.folder = folder;
        this.thumbnail = thumbnail;
        this.date = date;
        this.success = success;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFolder() {
        return folder;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Calendar getDate() {
        return date;
    }

    public boolean isSuccess() {
        return success;
    }
}
