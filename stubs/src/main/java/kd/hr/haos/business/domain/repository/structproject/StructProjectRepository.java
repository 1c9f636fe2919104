// Stand-in for the host platform: structure projects (haos_structproject) by id.
package kd.hr.haos.business.domain.repository.structproject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StructProjectRepository {

    private static final StructProjectRepository INSTANCE = new StructProjectRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");

    public static StructProjectRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryByPks(String selectFields, Set<Long> ids) {
        return helper.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryByStructProjectIds(String selectFields, Set<Long> ids) {
        return queryByPks(selectFields, ids);
    }
}
