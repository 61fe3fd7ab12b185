/*
 * Tests where MediaStorageManager saves a file: by default into the system media store, or into a
 * chosen document tree that falls back to shared media when writing there fails. Also covers the
 * MIME lookup by file name and the storage permission request. MediaStoreStandIn is registered
 * under MediaStore.AUTHORITY. It numbers inserted rows and keeps each row's bytes in a cache file,
 * so a returned Uri can be read back through the content resolver.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaStorageManagerTest {

    /** The host's system media store: rows in memory, each row's bytes in a file. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Row counter shared by every collection, so no two inserted rows get the same number.
         */
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Pre-increment, so numbering starts at 1. The first insert into the images collection
            // returns that collection's Uri plus "/1".
            return Uri.withAppendedPath(uri, String.valueOf(++rows));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is keyed only by the row number. Because numbers are unique across
            // collections, each row gets its own file.
            File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
            // MODE_CREATE lets the app write to a row that has no file yet. A later read of the
            // same Uri returns what was written.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // An empty result with only the DATA column, so any lookup of a row's file path finds
            // no rows.
            return new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Host host;
    private File gif;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Registered under the media store's authority, so the app's MediaStore Uris resolve to
        // MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        gif = new File(host.app.getCacheDir(), "in.gif");
        Files.write(gif.toPath(), "GIF89a-bytes".getBytes());
    }

    /**
     * Reads everything behind a Uri through the resolver, as the provider's openFile serves it.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void sharedStorageByDefaultTakesGifsToImagesOthersToVideo() throws Exception {
        MediaStorageManager storage = MediaStorageManager.getInstance(host.app);
        assertEquals("System shared media", storage.getPrintableStorageName());
        // A .gif name goes to the images collection of the primary external volume, and an .mp4
        // name to video.
        Uri image = storage.insert(gif, "1.gif");
        assertTrue(image.toString().startsWith(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString()));
        assertArrayEquals("GIF89a-bytes".getBytes(), read(image));
        Uri video = storage.insert(gif, "1.mp4");
        assertTrue(video.toString().startsWith(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString()));
    }

    @Test
    public void chosenTreePersistsAcrossInstancesAndFallsBackWhenItFails() throws Exception {
        // No provider is set up for this authority in the test, so writing into the tree fails.
        // That failure leads to the fallback checked below.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies");
        MediaStorageManager.getInstance(host.app).setDefaultDedicatedStorage(tree);
        // A new Host clears the singleton, so the chosen tree must come back from settings.
        host = new Host();
        MediaStorageManager storage = MediaStorageManager.getInstance(host.app);
        assertEquals(tree, storage.getTargetStorageUri("1.mp4"));
        assertEquals(tree.getPath(), storage.getPrintableStorageName());

        // Even after the tree write fails, the bytes are saved and readable, the name reads shared
        // media again, and the shared-storage flag is set in settings.
        Uri saved = storage.insert(gif, "1.gif");
        assertArrayEquals("GIF89a-bytes".getBytes(), read(saved));
        assertEquals("System shared media", storage.getPrintableStorageName());
        assertTrue(host.app.getSettings().getBoolean("pref_base_directory_shared", false));
    }

    @Test
    public void mimeFromName() {
        assertEquals("image/gif", MediaStorageManager.getMimeFromName("a.gif"));
        assertEquals("video/mp4", MediaStorageManager.getMimeFromName("a.mp4"));
    }

    @Test
    public void storagePermissionsAreRequestedUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Nothing is granted at first, so the call requests permissions, READ_EXTERNAL_STORAGE
        // first, and returns false.
        assertFalse(MediaStorageManager.verifyStoragePermissions(activity));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(MediaStorageManager.verifyStoragePermissions(activity));
    }
}
