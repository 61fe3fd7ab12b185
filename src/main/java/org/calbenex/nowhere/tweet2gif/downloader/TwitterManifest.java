/*
 * Reads a JSON document that keeps tweets as objects under globalObjects.tweets, keyed by tweet
 * id, and answers questions about one tweet: its raw JSON, hashtags, and the URL, type and video
 * variants of its first extended media entry. Private helpers walk the nested path step by step
 * and throw JSONException when any key is missing. Each public getter catches that exception and
 * returns an empty string or whatever it had collected so far, so callers never see an exception.
 */
package org.calbenex.nowhere.tweet2gif.downloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterManifest {
    /**
     * Set once by the constructor and never null afterwards; every lookup starts from it.
     */
    JSONObject manifest;

    public TwitterManifest(String content) {
        try {
            this.manifest = new JSONObject(content);
        } catch (JSONException ignored) {
            // Content that is not valid JSON gives an empty manifest, so every getter answers
            // with an empty value.
            this.manifest = new JSONObject();
        }
    }

    /**
     * Returns the keys of globalObjects.tweets, which are the tweet ids the other getters accept;
     * it is empty when either key is absent.
     */
    public List<String> getTweets() {
        List<String> list = new ArrayList<>();
        try {
            Iterator<String> iter = manifest.getJSONObject("globalObjects").getJSONObject("tweets").keys();
            while (iter.hasNext()) {
                list.add(iter.next());
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    public String getTweetObjectUnformatted(String tweetId) {
        String str = "";
        try {
            str = getTweetObject(tweetId).toString();
        } catch (JSONException ignored) {
        }
        return str;
    }

    /**
     * Counts the variants whose content_type contains "video/". For example, content types
     * video/mp4, video/mp4 and application/x-mpegURL give 2. If a variant has no content_type, the
     * loop stops and the count reached so far is returned.
     */
    public int countExtendedVariantsVideo(String tweetId) {
        int c = 0;
        try {
            JSONArray variants = getExtendedVariants(tweetId);
            for (int i = 0; i < variants.length(); i++) {
                if (variants.getJSONObject(i).getString("content_type").contains("video/"))
                    c++;
            }
            return c;
        } catch (JSONException ignored) {
        }
        return c;
    }

    /**
     * Uses the same filter as countExtendedVariantsVideo and keeps array order, so when every
     * variant is well formed the list size equals that count.
     */
    public List<String> getExtendedVariantsVideo(String tweetId) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray variants = getExtendedVariants(tweetId);
            for (int i = 0; i < variants.length(); i++) {
                JSONObject variant = variants.getJSONObject(i);
                if (variant.getString("content_type").contains("video/"))
                    list.add(variant.getString("url"));
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    /**
     * Only the first entry of extended_entities.media is read; any other media on the tweet are
     * ignored.
     */
    public String getExtendedUrl(String tweetId) {
        try {
            return getExtendedMedia(tweetId).getString("expanded_url");
        } catch (JSONException ignored) {
        }
        return "";
    }

    public String getExtendedType(String tweetId) {
        try {
            return getExtendedMedia(tweetId).getString("type");
        } catch (JSONException ignored) {
        }
        return "";
    }

    public List<String> getHashtags(String tweetId) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray hashtags = getTweetObject(tweetId).getJSONObject("entities").getJSONArray("hashtags");
            for (int i = 0; i < hashtags.length(); i++) {
                JSONObject hashtag = hashtags.getJSONObject(i);
                list.add(hashtag.getString("text"));
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    /**
     * Throws when the tweet id is not a key under globalObjects.tweets, and the public getters
     * rely on this to return their empty results.
     */
    private JSONObject getTweetObject(String tweetId) throws JSONException {
        return manifest.getJSONObject("globalObjects").getJSONObject("tweets").getJSONObject(tweetId);
    }

    private JSONObject getExtendedMedia(String tweetId) throws JSONException {
        return getTweetObject(tweetId).getJSONObject("extended_entities").getJSONArray("media").getJSONObject(0);
    }

    /**
     * The path is tweet, then extended_entities.media[0], then video_info.variants; a tweet
     * without video has no video_info and makes this throw.
     */
    private JSONArray getExtendedVariants(String tweetId) throws JSONException {
        return getExtendedMedia(tweetId).getJSONObject("video_info").getJSONArray("variants");
    }
}
