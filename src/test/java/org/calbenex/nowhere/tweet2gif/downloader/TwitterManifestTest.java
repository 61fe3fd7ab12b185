/*
 * Robolectric tests of TwitterManifest reading a Twitter JSON answer keyed by tweet id under
 * globalObjects.tweets. Tweet 42 carries two hashtags and an animated_gif media entry with three
 * variants, of which only the two video/mp4 URLs count, in their order. Lookups of an unknown id,
 * or on a body that is not JSON, give 0, empty lists or "" instead of throwing.
 */
package org.calbenex.nowhere.tweet2gif.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterManifestTest {
    /**
     * The m3u8 variant sits between the two mp4 ones, so the expected list checks both the
     * content_type filter and that order is kept.
     */
    private static final String MANIFEST = "{\"globalObjects\":{\"tweets\":{\"42\":{"
            + "\"entities\":{\"hashtags\":[{\"text\":\"gif\"},{\"text\":\"cats\"}]},"
            + "\"extended_entities\":{\"media\":[{\"type\":\"animated_gif\","
            + "\"expanded_url\":\"https://twitter.com/someone/status/42/photo/1\",\"video_info\":{\"variants\":["
            + "{\"content_type\":\"video/mp4\",\"url\":\"https://video.twimg.com/a.mp4\"},"
            + "{\"content_type\":\"application/x-mpegURL\",\"url\":\"https://video.twimg.com/a.m3u8\"},"
            + "{\"content_type\":\"video/mp4\",\"url\":\"https://video.twimg.com/b.mp4\"}]}}]}}}}}";

    @Test
    public void readsTweetsVariantsUrlTypeAndHashtags() {
        TwitterManifest manifest = new TwitterManifest(MANIFEST);
        assertEquals(Collections.singletonList("42"), manifest.getTweets());
        assertEquals(2, manifest.countExtendedVariantsVideo("42"));
        assertEquals(Arrays.asList("https://video.twimg.com/a.mp4", "https://video.twimg.com/b.mp4"),
                manifest.getExtendedVariantsVideo("42"));
        assertEquals("https://twitter.com/someone/status/42/photo/1", manifest.getExtendedUrl("42"));
        assertEquals("animated_gif", manifest.getExtendedType("42"));
        assertEquals(Arrays.asList("gif", "cats"), manifest.getHashtags("42"));
        // Only that the raw tweet object holds the hashtags key is asserted, not its exact
        // formatting.
        assertTrue(manifest.getTweetObjectUnformatted("42").contains("hashtags"));
    }

    @Test
    public void emptyAnswersForMissingKeysAndNonJson() {
        for (TwitterManifest manifest : new TwitterManifest[]{new TwitterManifest(MANIFEST),
                new TwitterManifest("<html>not json</html>")}) {
            assertEquals(0, manifest.countExtendedVariantsVideo("7"));
            assertTrue(manifest.getExtendedVariantsVideo("7").isEmpty());
            assertEquals("", manifest.getExtendedUrl("7"));
            assertEquals("", manifest.getExtendedType("7"));
            assertTrue(manifest.getHashtags("7").isEmpty());
            assertEquals("", manifest.getTweetObjectUnformatted("7"));
        }
        // getTweets is checked for emptiness only on a non-JSON body, since the real manifest does
        // hold tweet 42.
        assertTrue(new TwitterManifest("not json").getTweets().isEmpty());
    }
}
