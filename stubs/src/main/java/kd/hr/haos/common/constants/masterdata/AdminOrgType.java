// Stand-in for the host platform: the standard admin-org types (ids of adminorgtypestd).
package kd.hr.haos.common.constants.masterdata;

public enum AdminOrgType {

    GROUP(1010L),
    COMPANY(1020L),
    REGION(1030L),
    DEPARTMENT(1040L);

    private final long id;

    AdminOrgType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** null or an unknown id gives null */
    public static AdminOrgType getById(Long id) {
        for (AdminOrgType type : values()) {
            if (id != null && type.id == id) {
                return type;
            }
        }
        return null;
    }
}
