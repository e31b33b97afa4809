// Stand-in for the Cosmic platform class StringUtils, written from this project's calls.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
