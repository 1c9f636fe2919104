// Stand-in for the host platform: finds the bos of an entity that have a history version due for a status change.
package kd.hr.hbp.business.domain.repository;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.task.HisSynDataStatusServicerHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisSyncDataStatusRepository {

    private static final HisSyncDataStatusRepository INSTANCE = new HisSyncDataStatusRepository();

    public static HisSyncDataStatusRepository getInstance() {
        return INSTANCE;
    }

    public List<Long> getNeedSyncVersion(HRBaseServiceHelper helper) {
        Set<Long> boIds = new LinkedHashSet<>();
        for (DynamicObject row : helper.queryOriginalCollection("boid,datastatus,bsed,bsled", new QFilter[]{
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "in", new String[]{"0", "1"})})) {
            String status = HisSynDataStatusServicerHelper.statusOf(row.getDate("bsed"), row.getDate("bsled"));
            if (!status.equals(row.getString("datastatus"))) {
                boIds.add(row.getLong("boid"));
            }
        }
        return new ArrayList<>(boIds);
    }
}
