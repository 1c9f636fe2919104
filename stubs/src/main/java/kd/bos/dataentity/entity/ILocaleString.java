// Stand-in for the host platform: a multi-language text, a map of locale id to text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String CURRENT_LOCALE = "zh_CN";

    default String getLocaleValue() {
        return get(CURRENT_LOCALE);
    }

    default String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    default String getLocaleValue_en() {
        return get("en_US");
    }
}
