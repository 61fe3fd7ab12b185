package org.calbenex.nowhere.tweet2gif;

public class Tools {

    /**
     * Returns -1, 0 or 1. It returns 0 when either string has fewer than two parts, for example
     * "2" against "1.0".
     */
    public static int versionCompare(String str1, String str2) {
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");
        if (vals1.length < 2 || vals2.length < 2)
            return 0;
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            // Parts compare as numbers, so "1.10" is greater than "1.9". A non-numeric part throws
            // NumberFormatException.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    public static String capitalize(String str) {

        // Null and empty both give an empty string, never null.
        if(str == null || str.length()==0){
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }

    }

}
