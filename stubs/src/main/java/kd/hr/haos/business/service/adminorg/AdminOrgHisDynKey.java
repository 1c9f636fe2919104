// Stand-in for the host platform: the entities that keep admin-org history versions.
package kd.hr.haos.business.service.adminorg;

import java.util.Arrays;
import java.util.List;

public enum AdminOrgHisDynKey {

    ADMIN_ORG_KEY("haos_adminorgdetail"),
    ADMIN_STRUCT_KEY("haos_adminorgstruct"),
    ADMIN_SORT_KEY("haos_orgsortcode"),
    ADMIN_GROUP_KEY("haos_adminorggroup"),
    ADMIN_COMPANY_KEY("haos_adminorgcompany"),
    ADMIN_DEPARTMENT_KET("haos_adminorgdepartment");

    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    public String getDynKey() {
        return dynKey;
    }

    /** the constant of an entity number, or null */
    public static AdminOrgHisDynKey getDynKey(String entityNumber) {
        return Arrays.stream(values()).filter(key -> key.dynKey.equals(entityNumber)).findFirst().orElse(null);
    }

    /** the org-history entities whose versions belong to one admin org (the detail by boid, the others by adminorg) */
    public static List<AdminOrgHisDynKey> getOrgHisDynKeyList() {
        return Arrays.asList(ADMIN_ORG_KEY, ADMIN_STRUCT_KEY, ADMIN_GROUP_KEY, ADMIN_DEPARTMENT_KET, ADMIN_COMPANY_KEY);
    }
}
