// Stand-in for the host platform: lists the separators an org name may not contain, for messages.
package kd.hr.haos.business.util;

public class NameSeparatorTipsUtil {

    public String getAllSeparator() {
        return String.join(" ", PatternUtil.SEPARATORS);
    }
}
