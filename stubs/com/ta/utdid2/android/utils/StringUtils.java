// Small replacement for UTDID's StringUtils (the served utdid jar has no such class): only isEmpty.
package com.ta.utdid2.android.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
