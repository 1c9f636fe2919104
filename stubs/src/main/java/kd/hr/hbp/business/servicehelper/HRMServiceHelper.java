// Stand-in for the host platform: calls another HR app's service; the person (hrpi) and position (hbpm) apps are not installed here, so they hold no data; the permission app (hrcs) grants the current user every admin org.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String service, String method, Object[] args) {
        switch (appId + "." + service + "." + method) {
            case "hrpi.IHRPIPersonService.getPersonByOrgs":
                return new ArrayList<>();
            case "hbpm.IPositionService.queryPositionHisAndFutureByOrgIds":
                return new HashMap<>();
            case "hrcs.IHRCSBizDataPermissionService.getUserAdminOrgs":
                return new AuthorizedOrgResult(true, new ArrayList<>());
            case "hrcs.IHRCSBizDataPermissionService.getAllAdminOrgs":
                return Arrays.stream(new HRBaseServiceHelper("haos_adminorgdetail").queryOriginalArray("boid", new QFilter[0]))
                        .map(dy -> dy.getLong("boid")).distinct().collect(Collectors.toList());
            default:
                throw new UnsupportedOperationException("service not available: " + appId + "." + service + "." + method);
        }
    }
}
