package org.calbenex.nowhere.tweet2gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The host's media decoder: Robolectric has none, so metadata and frames of a file come from
 * Debian's ffprobe and ffmpeg, as a device's decoder would give them.
 */
@Implements(MediaMetadataRetriever.class)
public class FfmpegMediaRetriever extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        String entry = key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? "stream=width"
                : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? "stream=height"
                : key == MediaMetadataRetriever.METADATA_KEY_DURATION ? "format=duration" : null;
        if (entry == null) {
            return null;
        }
        // In an MPEG-TS file ffprobe prints the value once for its program and once for its stream.
        String value = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry,
                "-of", "csv=p=0", path).split("\\s+")[0];
        return key == MediaMetadataRetriever.METADATA_KEY_DURATION
                ? String.valueOf((long) (Double.parseDouble(value) * 1000)) : value;
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        return frame(timeUs, "null");
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height,
                                          MediaMetadataRetriever.BitmapParams params) {
        return frame(timeUs, "scale=" + width + ":" + height + ":force_original_aspect_ratio=decrease");
    }

    private Bitmap frame(long timeUs, String filter) {
        try {
            File png = File.createTempFile("frame", ".png");
            // Seeking after -i decodes from the start: seeking before it finds no frame in a short MPEG-TS file.
            run("ffmpeg", "-v", "error", "-y", "-i", path, "-ss", String.valueOf(timeUs / 1e6),
                    "-frames:v", "1", "-vf", filter, png.getPath());
            Bitmap bitmap = png.length() == 0 ? null : BitmapFactory.decodeFile(png.getPath());
            png.delete();
            return bitmap;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static String run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            p.waitFor();
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
