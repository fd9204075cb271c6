/*
 * Stand-in for the host platform: loads a localized text by its resource id and system type. It
 * holds no translations, so the default (Chinese) text is returned, formatted with the arguments
 * when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
