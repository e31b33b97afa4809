// Stand-in for the Cosmic platform class ObjectUtils, written from this project's calls.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    public static String nullSafeToString(Object obj) {
        return obj == null ? "null" : obj.toString();
    }
}
