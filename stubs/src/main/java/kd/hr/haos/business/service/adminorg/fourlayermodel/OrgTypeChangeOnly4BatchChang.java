// Stand-in for the host platform: the four-layer rows (group/company/department) an org needs after its type changed.
package kd.hr.haos.business.service.adminorg.fourlayermodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class OrgTypeChangeOnly4BatchChang {

    static final String GROUP = "haos_adminorggroup";
    static final String COMPANY = "haos_adminorgcompany";
    static final String DEPARTMENT = "haos_adminorgdepartment";

    public static class RuleEngine {

        /**
         * 新类型需要的层启用（沿用旧行或新建），只属于旧类型的层停用
         */
        public static Map<String, DynamicObject> process(OrgInfoExpression expression) {
            long boId = expression.getCurOrg().getLong("boid");
            List<String> oldLayers = layersOf(expression.getTypePair().getKey());
            List<String> newLayers = layersOf(expression.getTypePair().getValue());
            Map<String, DynamicObject> result = new LinkedHashMap<>();
            for (String layer : newLayers) {
                result.put(layer, copyOf(layer, expression.getOldLayerByOrg(layer).get(boId), boId, "1"));
            }
            for (String layer : oldLayers) {
                DynamicObject old = expression.getOldLayerByOrg(layer).get(boId);
                if (!newLayers.contains(layer) && old != null) {
                    result.put(layer, copyOf(layer, old, boId, "0"));
                }
            }
            return result;
        }

        private static DynamicObject copyOf(String layer, DynamicObject old, long boId, String enable) {
            DynamicObject row = new HRBaseServiceHelper(layer).generateEmptyDynamicObject();
            if (old != null) {
                HRDynamicObjectUtils.copy(old, row);
            }
            row.set("adminorg", boId);
            row.set("enable", enable);
            return row;
        }

        private static List<String> layersOf(AdminOrgType type) {
            if (type == null) {
                return Collections.emptyList();
            }
            switch (type) {
                case GROUP:
                    return Arrays.asList(GROUP, COMPANY);
                case COMPANY:
                    return Collections.singletonList(COMPANY);
                case DEPARTMENT:
                    return Collections.singletonList(DEPARTMENT);
                default:
                    return Collections.emptyList();
            }
        }
    }
}
