/*
 * Reads on/off switches for organisation adjustment from haos_odcconfigparam. Each getter ignores
 * its buOrgId argument and queries the parameter by number on every call, without caching.
 */
package kd.hr.homs.business.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织调整开关参数，保存在行政组织配置参数（haos_odcconfigparam）中，对所有业务单元生效；
 * 参数存在且值不为"0"时开启，未配置时不允许
 */
public class SystemParamHelper {

    /**
     * 是否允许待停用组织变更
     */
    public static boolean getAllowTobeDisableChg(Long buOrgId) {
        return isParamOn("allowTobeDisableChg");
    }

    /**
     * 是否允许停用存在启用中岗位的组织
     */
    public static boolean getAllowEnabledPosition(Long buOrgId) {
        return isParamOn("allowEnabledPosition");
    }

    /**
     * 是否允许停用仍存在任职信息的组织
     */
    public static boolean getAllowPersonOnPosDisableParameter(Long buOrgId) {
        return isParamOn("allowPersonOnPosDisable");
    }

    private static boolean isParamOn(String number) {
        // A new helper and a new query on each call, so a changed parameter takes effect on the
        // next check.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_odcconfigparam");
        DynamicObject config = serviceHelper.queryOne("value", new QFilter("number", "=", number).toArray());
        // Example: a stored "1" returns true, "0" returns false, and a missing parameter row
        // returns false.
        return config != null && !HRStringUtils.equals(config.getString("value"), "0");
    }
}
