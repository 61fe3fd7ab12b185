/*
 * Chooses where exported media files go: either the system shared MediaStore collections, which is
 * the default, or a document tree URI the user picked. The choice is saved under
 * "pref_base_directory_shared" and "pref_base_directory_uri". The constructor restores it, and the
 * two setters update the fields and save them together. insert creates the target entry, falls
 * back to shared storage if the tree cannot be used, then copies the file's bytes through a
 * content resolver stream. The static helpers read columns or types for a URI and return a message
 * or default instead of throwing.
 */
package org.calbenex.nowhere.tweet2gif;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import org.calbenex.nowhere.tweet2gif.plus.R;

public class MediaStorageManager {

    /**
     * Permission list passed to requestPermissions by verifyStoragePermissions.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static MediaStorageManager instance = null;
    private final Tweet2gif app;
    /**
     * Null whenever defaultSharedStorage is true; the constructor and both setters keep the two
     * fields consistent.
     */
    private Uri dedicatedPermanentStorageUri;
    private boolean defaultSharedStorage;

    public static MediaStorageManager getInstance(Tweet2gif application) {
        if (instance == null) instance = new MediaStorageManager(application);
        return instance;
    }

    private MediaStorageManager(Tweet2gif appData) {
        app = appData;
        // On first run this saves shared mode with an empty URI, so both keys exist from then on.
        if (!appData.getSettings().contains("pref_base_directory_shared")) setDefaultSharedStorage();
        defaultSharedStorage = appData.getSettings().getBoolean("pref_base_directory_shared", true);
        dedicatedPermanentStorageUri = null;
        if (!defaultSharedStorage) {
            try {
                // An empty or unparsable stored URI switches to shared mode in memory only; the
                // settings are not rewritten.
                dedicatedPermanentStorageUri = Uri.parse(appData.getSettings().getString("pref_base_directory_uri", ""));
                if (dedicatedPermanentStorageUri.toString().equals("")) {
                    defaultSharedStorage = true;
                    dedicatedPermanentStorageUri = null;
                }
            } catch (Exception e) {
                defaultSharedStorage = true;
                dedicatedPermanentStorageUri = null;
            }
        }
    }

    /**
     * insert later opens this value with DocumentFile.fromTreeUri, so it must be a tree URI.
     */
    public void setDefaultDedicatedStorage(Uri value) {
        defaultSharedStorage = false;
        dedicatedPermanentStorageUri = value;
        storePreferences();
    }

    public void setDefaultSharedStorage() {
        defaultSharedStorage = true;
        dedicatedPermanentStorageUri = null;
        storePreferences();
    }

    private void storePreferences() {
        SharedPreferences.Editor editor = app.getSettings().edit();
        // An empty string marks shared mode, matching the constructor's empty-URI check.
        editor.putString("pref_base_directory_uri", (defaultSharedStorage) ? "" : dedicatedPermanentStorageUri.toString());
        editor.putBoolean("pref_base_directory_shared", defaultSharedStorage);
        editor.apply();
    }

    public String getPrintableStorageName() {
        if (defaultSharedStorage) {
            return app.getResources().getString(R.string.system_shared_media);
        } else {
            return dedicatedPermanentStorageUri.getPath();
        }
    }

    /**
     * Only the extension chooses the collection: a name ending in ".gif" in any case goes to
     * Images, anything else such as "clip.mp4" goes to Video. In dedicated mode the tree URI is
     * returned for every name.
     */
    public Uri getTargetStorageUri(String filename) {
        if (defaultSharedStorage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (filename.toLowerCase().endsWith(".gif"))
                    return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                if (filename.toLowerCase().endsWith(".gif"))
                    return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
        }
        return dedicatedPermanentStorageUri;
    }

    /**
     * Logs what the content resolver, DocumentFile and a full-row query report for the URI; any
     * failure is logged, never thrown.
     */
    public void debugUri(Uri uri) {
        try {
            app.debug("DEBUG URI: " + uri.toString());
            app.debug("DEBUG URI ContentResolver name:" + getFileNameFromUri(uri, app) + " mime:" + getMimeFromUri(uri, app) + " size:" + getFileSizeFromUri(uri, app));
            app.debug("DEBUG URI DocumentFile Single uri:" + DocumentFile.fromSingleUri(app, uri).getUri());
            app.debug("DEBUG URI DocumentFile Single isFile:" + DocumentFile.fromSingleUri(app, uri).isFile() + " isDirectory:" + DocumentFile.fromSingleUri(app, uri).isDirectory() + " getName:" + DocumentFile.fromSingleUri(app, uri).getName() + " getType:" + DocumentFile.fromSingleUri(app, uri).getType()
                    + " length:" + DocumentFile.fromSingleUri(app, uri).length() + " canRead:" + DocumentFile.fromSingleUri(app, uri).canRead() + " canWrite:" + DocumentFile.fromSingleUri(app, uri).canWrite() + " isVirtual:" + DocumentFile.fromSingleUri(app, uri).isVirtual());
            Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            for (String column : cursor.getColumnNames()) {
                app.debug("DEBUG URI CR Column:" + column + " value:" + cursor.getString(cursor.getColumnIndex(column)));
            }
            cursor.close();
        } catch (Exception e) {
            app.debug("Exception debugging Uri: " + e.getMessage());
        }

    }

    //insert a File on the appropiate storage
    public Uri insert(File file, String fileName) throws IOException, SecurityException {
        // The metadata built here is used both for the MediaStore insert and for the fallback
        // insert when the dedicated tree fails.
        Uri targetStorageUri = getTargetStorageUri(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Guessed from the file extension only.
        String mimetype = getMimeFromName(fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);
        Uri uriFile;
        if (defaultSharedStorage) {
            try {
                uriFile = app.getContentResolver().insert(targetStorageUri, values);
                // below API 29 a gif may be stored with a .jpg extension; fix the _DATA path
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                } else if (fileName.toLowerCase().endsWith(".gif")) {
                    try {
                        // Below API 29, reads the real path from the _DATA column and swaps ".jpg"
                        // for ".gif", e.g. ".../anim.jpg" becomes ".../anim.gif". Errors here are
                        // ignored and the copy still happens.
                        String realName = getDataColumnFromUri(uriFile, app);
                        if (realName.endsWith(".jpg")) {
                            values.put(MediaStore.MediaColumns.DATA, realName.replace(".jpg", ".gif"));
                            app.getContentResolver().update(uriFile, values, null, null);
                            app.getFirebase().debugRemote("Renamed deprecated _DATA field (from .jpg to .gif)");
                            app.getFirebase().logEvent("RENAMED_DATA_FIELD");
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (IllegalArgumentException e) {
                // Remote debugging is enabled before the message is logged, and callers then
                // receive a SecurityException instead of the IllegalArgumentException.
                app.getFirebase().enableRemoteDebugTemporarily();
                app.getFirebase().debugRemote("Fake illegalargumentexception: " + e.getMessage());
                throw new SecurityException("illegalargumentexception");
            }
            app.getFirebase().logEvent("INSERT_FILE_shared");
        } else {
            try {
                // Creates a new document in the chosen tree. On any failure, such as lost access,
                // shared mode is switched on and saved for good, and the file goes into the
                // MediaStore instead. Exceptions from that fallback insert are not wrapped.
                uriFile = DocumentFile.fromTreeUri(app, targetStorageUri)
                        .createFile(mimetype, fileName).getUri();
                app.getFirebase().logEvent("INSERT_FILE_private");
            } catch (Exception e) { //setDefaultSharedStorage if has a problem accessing the private storage
                setDefaultSharedStorage();
                targetStorageUri = getTargetStorageUri(fileName);
                uriFile = app.getContentResolver().insert(targetStorageUri, values);
            }
        }
        app.getFirebase().debugRemote("Inserting ProposedFileName:"+fileName+" MimeType:"+mimetype+" URIFile:" + uriFile);
        app.debug("  collection URI: " + targetStorageUri.toString());

        // Below API 29, creates the parent folders of the _DATA path before writing; failures are
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                String destinationFolder = getDataColumnFromUri(uriFile,app);
                new File(destinationFolder).getParentFile().mkdirs();
            } catch (Exception e) {
                // not fatal, try to write the file anyway
            }
        }
        //With the URI open a Stream to the new file on the filesystem and write the file
        // A null or rejected URI surfaces here as FileNotFoundException. Both streams are closed
        // however the copy ends.
        try (InputStream is = new FileInputStream(file);
             OutputStream os = getOutputStreamFromUri(uriFile, app)) {
            // Copies 1 KB at a time until read returns -1.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
        }
        app.debug("Inserted URI File:" + uriFile);
        return uriFile;
    }

    /**
     * Returns true only when both permissions are already granted. Otherwise it starts an
     * asynchronous request with code 1 and returns false; the answer reaches the activity later.
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permissionW = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionR = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionW != PackageManager.PERMISSION_GRANTED || permissionR != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    1 // request code
            );
            return false;
        } else return true;
    }


    /**
     * On any failure, including a missing row or column, this returns the exception message, so
     * the result is not always a file name.
     */
    public static String getFileNameFromUri(Uri uri, Context context) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Returns 0 when the query, row or column is unavailable.
     */
    public static long getFileSizeFromUri(Uri uri, Context context) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only NullPointerException is caught; getType itself may return null for an unknown URI.
     */
    public static String getMimeFromUri(Uri uri, Context context) {
        try {
            return context.getContentResolver().getType(uri);
        } catch (NullPointerException e) {
            return "uri not found";
        }
    }

    /**
     * Turns null or rejected URIs into FileNotFoundException, so insert's callers only have to
     * handle IOException.
     */
    public static OutputStream getOutputStreamFromUri(Uri uri, Context context) throws FileNotFoundException {
        try {
            return context.getContentResolver().openOutputStream(uri);
        } catch (NullPointerException | IllegalArgumentException e) {
            throw new FileNotFoundException();
        }
    }

    /**
     * Guesses by extension, e.g. "a.gif" gives "image/gif".
     */
    public static String getMimeFromName(String name) {
        try {
            return URLConnection.guessContentTypeFromName(name);
        } catch (Exception e) {
            return "application/octet-stream";
        }
    }

    public Uri getUriFromFile(File file) {
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
        } catch (IllegalArgumentException e) {
            // fall back to a file:// uri with a relaxed VM policy
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Reads the _DATA path. Like getFileNameFromUri, it returns the exception message on failure
     * instead of a path.
     */
    public static String getDataColumnFromUri(Uri uri, Context context) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
