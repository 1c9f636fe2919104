/*
 * Gives three of the six change types in OrgBatchChgBillConstants an enum form carrying their ids:
 * add is 1010, merge 1050 and split 1060.
 */
package kd.hr.homs.common.constants.batchchg;

/**
 * 组织变更类型
 */
public enum ChangeTypeEnum {

    ADD(OrgBatchChgBillConstants.CHANGE_TYPE_ADD),
    MERGE(OrgBatchChgBillConstants.CHANGE_TYPE_MERGE),
    SPLIT(OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);

    private final Long id;

    ChangeTypeEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
