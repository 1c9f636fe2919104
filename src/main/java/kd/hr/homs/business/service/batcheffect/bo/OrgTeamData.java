/*
 * Pairs an org team record with its team structure record.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织团队及其团队结构（结构可为空）
 */
public class OrgTeamData {

    public DynamicObject orgTeamDy;

    public DynamicObject structDy;
}
