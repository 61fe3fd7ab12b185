/*
 * Checks how KeywordManager keeps keywords in the app's settings: lowercasing, newest-first order,
 * survival across a new Host, grouping of related words, and limits taken from remote config. Each
 * test builds a Host first, so KeywordManager starts from a cleared singleton. tearDown clears the
 * remote-config file property so limits set in one test don't reach the next.
 */
package org.calbenex.nowhere.tweet2gif;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeywordManagerTest {

    @After
    public void tearDown() {
        System.clearProperty("firebase.remoteconfig.file");
    }

    @Test
    public void keptLowercasedNewestFirstAcrossInstances() throws Exception {
        Host host = new Host();
        KeywordManager.getInstance(host.app).addKeywords(new String[]{"Cats", "no", "DOGS"});
        // A second Host clears the singleton, so the keywords below come back from the settings
        // that the shared application kept.
        host = new Host();
        KeywordManager keywords = KeywordManager.getInstance(host.app);
        // Lowercased, newest first, and the two-letter "no" is not kept.
        assertEquals("dogs,cats", host.app.getSettings().getString("stored_keywords", ""));
        assertEquals(Arrays.asList("dogs", "cats"), keywords.getActiveKeywords());
    }

    @Test
    public void relatedWordsRankUnderTheirShortestForm() throws Exception {
        KeywordManager keywords = KeywordManager.getInstance(new Host().app);
        keywords.addKeywords(Arrays.asList("dog", "cats", "cat", "kitty", "catsy"));
        // cats, catsy and cat end up as a single entry, shown as cat.
        assertEquals(Arrays.asList("cat", "kitty", "dog"), keywords.getActiveKeywords());
    }

    @Test
    public void limitsComeFromRemoteConfig() throws Exception {
        StandIns.remoteConfig("keywords_max_stored=4\nkeywords_max_active=2\n");
        Host host = new Host();
        // getFirebase followed by runUntilIdle lets the remote values load before KeywordManager
        // reads its limits.
        host.app.getFirebase();
        host.runUntilIdle(1000);
        KeywordManager keywords = KeywordManager.getInstance(host.app);
        keywords.addKeywords(new String[]{"aaa", "bbb", "ccc", "ddd", "eee"});
        // With at most 4 stored, the oldest of the five, aaa, is dropped. With at most 2 active,
        // only the two newest are active.
        assertEquals("eee,ddd,ccc,bbb", host.app.getSettings().getString("stored_keywords", ""));
        assertEquals(Arrays.asList("eee", "ddd"), keywords.getActiveKeywords());
    }
}
