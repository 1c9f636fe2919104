// Stand-in for the host platform: display names of the languages an org name can be kept in.
package kd.hr.haos.common.constants;

public enum MultiLangEnum {

    ZH_CN("zh_CN", "简体中文"),
    ZH_TW("zh_TW", "繁体中文"),
    EN_US("en_US", "English");

    private final String localeId;
    private final String name;

    MultiLangEnum(String localeId, String name) {
        this.localeId = localeId;
        this.name = name;
    }

    /** the language's display name; an unknown code is returned as it is */
    public static String getName(String localeId) {
        for (MultiLangEnum lang : values()) {
            if (lang.localeId.equals(localeId)) {
                return lang.name;
            }
        }
        return localeId;
    }
}
