// Stand-in for the host platform: the value of a multi-language field of a data entity.
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        super(text);
    }

    public static OrmLocaleValue of(Object value) {
        OrmLocaleValue result = new OrmLocaleValue();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> result.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        } else if (value != null) {
            result.put(CURRENT_LOCALE, String.valueOf(value));
        }
        return result;
    }
}
