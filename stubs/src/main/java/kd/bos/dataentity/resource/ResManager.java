// Stand-in for the host platform: localized texts; the given text is the text of the current locale.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String systemId) {
        return text;
    }

    public static String loadKDString(String text, String resId, String systemId, Object... params) {
        return params == null || params.length == 0 ? text : String.format(text, params);
    }

    public static String loadResFormat(String text, String resId, String systemId) {
        return text;
    }
}
