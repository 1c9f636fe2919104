/*
 * Maps each org bo to a VersionHolder that setters create on demand and then update one field of.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按组织bo记录生效产生的新版本id
 */
public class VersionRecorder {

    /**
     * computeIfAbsent on a ConcurrentHashMap creates the holder atomically per key, so concurrent
     * callers for the same bo get the same holder.
     */
    private final Map<Long, VersionHolder> boVsVersion = new ConcurrentHashMap<>();

    public void setMasterData(long orgBo, long versionId) {
        getVersion(orgBo).masterData = versionId;
    }

    public void setStruct(long orgBo, long versionId) {
        getVersion(orgBo).struct = versionId;
    }

    public void setGroup(long orgBo, long versionId) {
        getVersion(orgBo).group = versionId;
    }

    public void setCompany(long orgBo, long versionId) {
        getVersion(orgBo).company = versionId;
    }

    public void setDepartment(long orgBo, long versionId) {
        getVersion(orgBo).department = versionId;
    }

    /**
     * @return 从不为null，未记录的组织得到全0的版本
     */
    public VersionHolder getVersion(long orgBo) {
        // Reading also stores a new holder for an unknown bo, so the map grows with every bo asked
        // about.
        return boVsVersion.computeIfAbsent(orgBo, key -> new VersionHolder());
    }
}
