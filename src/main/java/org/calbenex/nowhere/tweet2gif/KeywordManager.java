/*
 * Keeps a newest-first list of lowercase keywords, saved as one comma-joined string under
 * "stored_keywords" in the app settings and reloaded by the constructor. addKeywords puts new
 * words in front, cuts the list to the stored limit and saves it. getActiveKeywords groups related
 * words, where one contains the other, and returns the most frequent groups up to the active
 * limit. Both limits are parsed from config strings read through app.getFirebase(), falling back
 * to 50 stored and 5 active when the string does not parse.
 */
package org.calbenex.nowhere.tweet2gif;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KeywordManager {
    /**
     * Created on the first getInstance call; later calls return it and ignore their argument.
     */
    private static KeywordManager instance = null;
    private final Tweet2gif app;

    /**
     * Newest first, lowercased, only words longer than two characters, and at most getMaxStored()
     * entries after each addKeywords.
     */
    private List<String> keywordList;

    public static KeywordManager getInstance(Tweet2gif application) {
        if (instance == null) instance = new KeywordManager(application);
        return instance;
    }

    public KeywordManager(Tweet2gif appData) {
        app = appData;
        keywordList = new ArrayList<>();
        try {
            // An empty preference splits to a single empty string, which addKeywords drops for its
            // length. Any exception is swallowed, leaving whatever was added so far.
            String[] keywords = app.getSettings().getString("stored_keywords", "").split(",");
            // Stored newest first, and addKeywords puts each word in front, so the oldest goes in first.
            Collections.reverse(Arrays.asList(keywords));
            addKeywords(keywords);
        } catch (Exception e) {
        }
    }

    private int getMaxStored() {
        String maxstored = app.getFirebase().getConfigString("keywords_max_stored");
        try {
            return Integer.parseInt(maxstored);
        } catch (Exception e) {
            return 50;
        }
    }

    private int getMaxActive() {
        String maxactive = app.getFirebase().getConfigString("keywords_max_active");
        try {
            return Integer.parseInt(maxactive);
        } catch (Exception e) {
            return 5;
        }
    }

    /**
     * When either limit is 0, nothing is added and nothing is saved. Each word is inserted at
     * index 0, so ["cat","dogs"] ends up as ["dogs","cat", older...]. Duplicates are kept, because
     * repeats raise a word's count in getActiveKeywords.
     */
    public void addKeywords(String[] keywords) {
        int maxActive = getMaxActive();
        int maxStored = getMaxStored();
        if (keywords == null) return;
        if (maxActive == 0) return;
        if (maxStored == 0) return;
        for (String keyword : keywords) {
            if (keyword.length() > 2) {
                keywordList.add(0, keyword.toLowerCase(Locale.ROOT));
            }
        }
        // Keeps the first maxStored entries, e.g. 50 out of 51 when the limit is 50.
        if (keywordList.size() > maxStored) keywordList = keywordList.subList(0, maxStored);
        // apply() saves the list in the background without waiting for the write to finish.
        SharedPreferences.Editor editor = app.getSettings().edit();
        editor.putString("stored_keywords", TextUtils.join(",", keywordList));
        editor.apply();
    }

    public void addKeywords(List<String> keywords) {
        // Arrays.copyOf with String[].class throws ArrayStoreException if an element is not a
        // String.
        addKeywords(Arrays.copyOf(keywords.toArray(), keywords.size(), String[].class));
    }

    public List<String> getActiveKeywords() {
        int maxActive = getMaxActive();
        int maxStored = getMaxStored();
        // Trims again because the stored limit may have dropped since the last add.
        if (keywordList.size() > maxStored) keywordList = keywordList.subList(0, maxStored);
        List<Map.Entry<String, Integer>> countList = new ArrayList<>();
        int maxCount = 0;
        for (String word : keywordList) {
            boolean found = false;
            for (Map.Entry<String, Integer> entry : countList) {
                // Each word joins only the first matching entry, so "cat" and "cats" are counted
                // together.
                if (entry.getKey().equals(word) || entry.getKey().contains(word) || word.contains(entry.getKey())) {
                    found = true;
                    int count = entry.getValue() + 1;
                    entry.setValue(count);
                    if (count > maxCount) maxCount = count;
                    // keep the shortest form of related keywords
                    if (entry.getKey().length() > word.length()) {
                        // The entry keeps the shorter spelling and the new count: "cats"(1)
                        // followed by "cat" becomes "cat"(2).
                        Map.Entry<String, Integer> shorterEntry = new AbstractMap.SimpleEntry<>(word, count);
                        countList.set(countList.indexOf(entry), shorterEntry);
                    }
                    break;
                }
            }
            if (!found) {
                // Raises maxCount to 1 so that a list of words that are all distinct still reaches
                // the selection loop.
                if (maxCount == 0) maxCount = 1;
                countList.add(new AbstractMap.SimpleEntry<>(word, 1));
            }
        }

        List<String> bestWordList = new ArrayList<>();
        // Walks counts from highest to lowest, keeping countList order within a tie. With cat=3,
        // dog=1, sun=1 and a limit of 2 this gives [cat, dog]. An empty list gives an empty
        // result.
        for (int i = maxCount; i > 0; i--) {
            for (Map.Entry<String, Integer> entry : countList) {
                if (entry.getValue() == i) {
                    bestWordList.add(entry.getKey());
                    if (bestWordList.size() >= maxActive) break;
                }
            }
            if (bestWordList.size() >= maxActive) break;
        }
        return bestWordList;
    }
}
