// Stand-in for the host platform: the HR org permission of the current user; the sign-in side here grants every org.
package kd.hr.haos.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class OrgPermHelper {

    public static HasPermOrgResult getHRPermOrg(String formId) {
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return true;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return new ArrayList<>();
            }
        };
    }
}
