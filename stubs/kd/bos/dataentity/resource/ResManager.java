// Stand-in for the Cosmic platform class ResManager, written from this project's calls.
package kd.bos.dataentity.resource;

public class ResManager {

    /** Gives the text itself: the stand-in has no resource files of other languages. */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
