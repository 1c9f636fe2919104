/*
 * Id constants for change types, change scenes and standard organisation types. Ids repeat across
 * these groups: 1010 is both add and group, and 1020 is the parent change type, the parent scene
 * and company. So a value has meaning only next to the field it is compared with.
 */
package kd.hr.homs.common.constants.batchchg;

/**
 * 组织批量变更单常量：变更类型、变更场景与标准组织类型的id
 */
public class OrgBatchChgBillConstants {

    /** 变更类型：新增组织 */
    public static final Long CHANGE_TYPE_ADD = 1010L;

    /** 变更类型：调整上级 */
    public static final Long CHANGE_TYPE_PARENT = 1020L;

    /** 变更类型：变更信息 */
    public static final Long CHANGE_TYPE_INFO = 1030L;

    /** 变更类型：停用组织 */
    public static final Long CHANGE_TYPE_DISABLE = 1040L;

    /** 变更类型：合并组织 */
    public static final Long CHANGE_TYPE_MERGE = 1050L;

    /** 变更类型：拆分组织 */
    public static final Long CHANGE_TYPE_SPLIT = 1060L;

    /** 变更场景：修改上级 */
    public static final Long CHANGE_SCENE_PARENT = 1020L;

    /** 变更场景：信息修改 */
    public static final Long CHANGE_SCENE_INFO = 1030L;

    /** 变更场景：组织启用 */
    public static final Long CHANGE_SCENE_ENABLE = 1070L;

    /** 标准组织类型：集团 */
    public static final Long NUMBER_ORGTYPE_GROUP = 1010L;

    /** 标准组织类型：公司 */
    public static final Long NUMBER_ORGTYPE_COMPANY = 1020L;

    /** 标准组织类型：部门 */
    public static final Long NUMBER_ORGTYPE_DEPARTMENT = 1040L;

    /**
     * Private, so the class cannot be instantiated.
     */
    private OrgBatchChgBillConstants() {
    }
}
