// Stand-in for the host platform: the bos whose version status one sync run processed.
package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.util.List;

public class HisSyncStatusEntityDataBo {

    private final String entityNumber;
    private final List<Long> boIds;

    public HisSyncStatusEntityDataBo(String entityNumber, List<Long> boIds) {
        this.entityNumber = entityNumber;
        this.boIds = boIds;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<Long> getBoIds() {
        return boIds;
    }
}
