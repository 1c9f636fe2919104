// Stand-in for the host platform: tells whether an org name contains a separator reserved for long names.
package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.List;

public class PatternUtil {

    /** the separators the admin-org service reserves for joining names into long names */
    static final List<String> SEPARATORS = Arrays.asList("/", "\\", "|");

    /** true when the name contains a reserved separator */
    public boolean validName4Config(String name) {
        return name != null && SEPARATORS.stream().anyMatch(name::contains);
    }
}
