// Stand-in for the host platform: calls another HR app's service; the person (hrpi_person) and position (hbpm_position) rows are read from the store by admin org; the permission app (hrcs) grants the current user every admin org.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class HRMServiceHelper {

    public static Object invokeHRMPService(String appId, String service, String method, Object[] args) {
        switch (appId + "." + service + "." + method) {
            case "hrpi.IHRPIPersonService.getPersonByOrgs":
                return rowsOfOrgs("hrpi_person", "adminorg,name", args[0], null);
            case "hbpm.IPositionService.queryPositionHisAndFutureByOrgIds":
                Map<String, Object> response = new HashMap<>();
                response.put("code", 200);
                response.put("data", rowsOfOrgs("hbpm_position", "adminorg", args[0], args.length > 1 ? (Date) args[1] : null));
                return response;
            case "hrcs.IHRCSBizDataPermissionService.getUserAdminOrgs":
                return new AuthorizedOrgResult(true, new ArrayList<>());
            case "hrcs.IHRCSBizDataPermissionService.getAllAdminOrgs":
                return Arrays.stream(new HRBaseServiceHelper("haos_adminorgdetail").queryOriginalArray("boid", new QFilter[0]))
                        .map(dy -> dy.getLong("boid")).distinct().collect(Collectors.toList());
            // Only the four calls above are answered in this stub, and any other app, service or
            // method throws, whereas the platform forwards the call to the named app's service.
            default:
                throw new UnsupportedOperationException("service not available: " + appId + "." + service + "." + method);
        }
    }

    /**
     * 其他应用实体中属于这些行政组织（boid）的行，给定日期时只取该日及以后仍有效的，每行为所选字段的Map
     */
    private static List<Map<String, Object>> rowsOfOrgs(String entityNumber, String selectFields, Object orgIds, Date date) {
        QFilter filter = new QFilter("adminorg.id", "in", orgIds);
        if (date != null) {
            filter.and("bsled", ">=", date);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber).queryOriginalCollection(selectFields, filter.toArray())) {
            Map<String, Object> values = new HashMap<>();
            for (String field : selectFields.split(",")) {
                values.put(field, row.get(field));
            }
            rows.add(values);
        }
        return rows;
    }
}
