/*
 * Immutable rule tables for the adjustment checks: which data-status codes count as effective, and
 * which standard organisation types may sit above or below one another in the four-level model,
 * all built from four private type ids.
 */
package kd.hr.homs.business.service.validcommon;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * 行政组织调整校验常量
 */
public class OrgBatchCheckConstants {

    /**
     * 行政组织类型标准类型：集团、公司、片区、部门
     */
    private static final long STD_GROUP = 1010L;
    private static final long STD_COMPANY = 1020L;
    /**
     * Region appears only in ADMINORGTYPE_SYSPRESET_ID, not in any of the above or below rule
     * sets.
     */
    private static final long STD_REGION = 1030L;
    /**
     * The group, company and department values equal the NUMBER_ORGTYPE_ ids in
     * OrgBatchChgBillConstants.
     */
    private static final long STD_DEPARTMENT = 1040L;

    /**
     * 已生效数据状态：生效中、已失效
     */
    public static final Set<String> DATASTATUS_EFFECT_SET = ImmutableSet.of("1", "2");

    /**
     * 非失效数据状态：待生效、生效中、已失效
     */
    public static final Set<String> DATASTATUS_FUTURE_EFFECT_SET = ImmutableSet.of("0", "1", "2");

    /**
     * 集团的上级只能为集团
     */
    public static final Set<Long> LEVEL4_ABOVE_GROUP = ImmutableSet.of(STD_GROUP);

    /**
     * 公司的上级只能为集团、公司
     */
    public static final Set<Long> LEVEL4_ABOVE_COMPANY = ImmutableSet.of(STD_GROUP, STD_COMPANY);

    /**
     * 公司的下级只能为公司、部门
     */
    public static final Set<Long> LEVEL4_LOWER_COMPANY = ImmutableSet.of(STD_COMPANY, STD_DEPARTMENT);

    /**
     * 部门的下级只能为部门
     */
    public static final Set<Long> LEVEL4_LOWER_DEPT = ImmutableSet.of(STD_DEPARTMENT);

    /**
     * 根组织只能为集团、公司
     */
    public static final Set<Long> LEVEL4_COMPANY_GROUP = ImmutableSet.of(STD_GROUP, STD_COMPANY);

    /**
     * 系统预置的行政组织类型标准类型
     */
    public static final List<Long> ADMINORGTYPE_SYSPRESET_ID = ImmutableList.of(STD_GROUP, STD_COMPANY, STD_REGION, STD_DEPARTMENT);

    /**
     * 变更信息校验的集团、公司、部门字段
     */
    public static final String[] INFOCHG_CHECK_COMPANY_GROUP_FIELD = {"companytype", "industrytype", "departmenttype", "groupvision", "groupmission"};

    /**
     * Private, so the class only holds constants.
     */
    private OrgBatchCheckConstants() {
    }
}
