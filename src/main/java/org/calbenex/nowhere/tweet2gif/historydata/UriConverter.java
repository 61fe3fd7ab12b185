/*
 * Converts a Uri to and from its string form, giving null when parsing fails and an empty string
 * when conversion fails, for example on a null Uri.
 */
package org.calbenex.nowhere.tweet2gif.historydata;

import android.net.Uri;

class UriConverter {
    public static Uri toUri(String uriString) {
        try {
            return Uri.parse(uriString);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toString(Uri uri) {
        try {
            return uri.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
