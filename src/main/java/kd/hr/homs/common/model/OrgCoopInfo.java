/*
 * Value object for one cooperation relation whose equals and hashCode both cover all three ids, so
 * it can serve as a set or map key. All fields are final, so the hash of a stored instance cannot
 * change.
 */
package kd.hr.homs.common.model;

import java.util.Objects;

/**
 * 行政组织的一条协作关系：组织、协作组织、协作类型
 */
public class OrgCoopInfo {

    private final Long orgId;
    private final long coopOrgId;
    private final long coopTypeId;

    public OrgCoopInfo(Long orgId, long coopOrgId, long coopTypeId) {
        this.orgId = orgId;
        this.coopOrgId = coopOrgId;
        this.coopTypeId = coopTypeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrgCoopInfo)) {
            return false;
        }
        OrgCoopInfo other = (OrgCoopInfo) o;
        // orgId is a boxed Long that may be null, so it is compared with Objects.equals, while the
        // two primitives use ==.
        return coopOrgId == other.coopOrgId && coopTypeId == other.coopTypeId && Objects.equals(orgId, other.orgId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, coopOrgId, coopTypeId);
    }
}
