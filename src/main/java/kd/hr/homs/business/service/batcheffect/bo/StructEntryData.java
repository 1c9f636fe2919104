/*
 * Wraps one other-structure row of a bill entry with the change type chosen by BillData and the
 * org bo of that entry; project and parent ids are read from the row on every call.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分录上一行其他架构（结构项目）调整
 */
public class StructEntryData {

    /**
     * 变动类型：新增、变更、删除
     */
    public static final long CHANGE_TYPE_ADD = 1010L;

    public static final long CHANGE_TYPE_CHANGE = 1020L;

    public static final long CHANGE_TYPE_DELETE = 1040L;

    private final DynamicObject structEntry;

    private final long changeType;

    private final long orgBo;

    /**
     * BillData passes one of the three constants above as changeType.
     */
    public StructEntryData(DynamicObject structEntry, long changeType, long orgBo) {
        this.structEntry = structEntry;
        this.changeType = changeType;
        this.orgBo = orgBo;
    }

    public long getStructProjectId() {
        return structEntry.getLong("struct_project.id");
    }

    public long getChangeType() {
        return changeType;
    }

    public long getOrgBo() {
        return orgBo;
    }

    public long getStructProjectParentId() {
        // Returns 0 when the row has no parent org; BillData turns such a row into a delete or
        // skips it.
        return structEntry.getLong("struct_parent_org.id");
    }

    public DynamicObject getStructEntry() {
        return structEntry;
    }
}
