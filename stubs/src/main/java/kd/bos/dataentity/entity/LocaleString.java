// Stand-in for the host platform: a multi-language text (locale id to text).
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String text) {
        if (text != null) {
            put(CURRENT_LOCALE, text);
        }
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
