/*
 * Gives one shared query object for the homs_orgoperatetask entity, which returns the tasks whose
 * status is "0" with only their adminorgid and structlongnumber fields.
 */
package kd.hr.homs.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织变动异步处理任务（homs_orgoperatetask）查询
 */
public class OrgOperateTaskRepository {

    /**
     * 任务状态：执行中
     */
    private static final String TASK_STATUS_ING = "0";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgoperatetask");

    private OrgOperateTaskRepository() {
    }

    /**
     * The holder class is initialised only on the first getInstance call, and class initialisation
     * creates INSTANCE exactly once.
     */
    private static class OrgOperateTaskInstance {
        private static final OrgOperateTaskRepository INSTANCE = new OrgOperateTaskRepository();
    }

    public static OrgOperateTaskRepository getInstance() {
        return OrgOperateTaskInstance.INSTANCE;
    }

    /**
     * 获取所有执行中的任务
     *
     * @return 任务（adminorgid、structlongnumber）
     */
    public DynamicObject[] getAllOrgTaskByIng() {
        return serviceHelper.query("adminorgid,structlongnumber", new QFilter[]{new QFilter("taskstatus", "=", TASK_STATUS_ING)});
    }
}
