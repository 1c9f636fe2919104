// Stand-in for the host platform: writes submitted history versions into the store (new version rows, cut or superseded neighbours, refreshed current rows).
package kd.hr.hbp.business.application.impl.newhismodel;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import static kd.hr.hbp.business.domain.model.newhismodel.task.HisSynDataStatusServicerHelper.statusOf;
import static kd.hr.hbp.business.domain.model.newhismodel.task.HisSynDataStatusServicerHelper.toCurrent;
import static kd.hr.hbp.business.domain.model.newhismodel.task.HisSynDataStatusServicerHelper.toDate;
import static kd.hr.hbp.business.domain.model.newhismodel.task.HisSynDataStatusServicerHelper.toLocalDate;

public class HisModelController {

    private static final String TEMP = EnumHisDataVersionStatus.TEMP.getStatus();

    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    public synchronized HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo paramList) {
        List<VersionChangeRespData> result = new ArrayList<>();
        for (HisVersionParamBo param : paramList.getListHisVersionParamBo()) {
            DynamicObject[] rows = param.getHisDyns() == null ? new DynamicObject[0] : param.getHisDyns();
            result.add(new VersionChangeRespData(param.getEntityNumber(),
                    change(param.getEntityNumber(), rows, param.getFirstVersionIds())));
        }
        return HisResponse.success(new BatchVersionChangeRespData(result));
    }

    private DynamicObject[] change(String entityNumber, DynamicObject[] rows, long[] firstVersionIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
        List<DynamicObject> written = new ArrayList<>();
        // bo -> 提交前的当前行（null 表示尚无）
        Map<Long, DynamicObject> boVsCurrent = new LinkedHashMap<>();
        Map<Long, Boolean> boVsNew = new HashMap<>();
        Map<Long, List<DynamicObject>> boVsWritten = new HashMap<>();
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = rows[i];
            long id = row.getLong("id");
            long boId = row.getLong("boid") != 0L ? row.getLong("boid") : id;
            if (boId == 0L) {
                boId = ORM.create().genLongId(entityNumber);
            }
            if (!boVsCurrent.containsKey(boId)) {
                DynamicObject current = helper.loadSingle(boId);
                if (current != null && !current.getBoolean("iscurrentversion")) {
                    current = null;
                }
                boVsCurrent.put(boId, current);
                boVsNew.put(boId, current == null || TEMP.equals(current.getString("datastatus")));
            }
            boolean isNew = boVsNew.get(boId);
            long versionId;
            if (isNew && id == boId && firstVersionIds != null && i < firstVersionIds.length && firstVersionIds[i] != 0L) {
                versionId = firstVersionIds[i];
            } else if (id != boId && id != 0L && helper.loadSingle(id) == null) {
                versionId = id;
            } else {
                versionId = ORM.create().genLongId(entityNumber);
            }

            DynamicObject version = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(row, version);
            if (row.getDate("bsled") == null) {
                version.set("bsled", date2999);
            }
            DynamicObject current = boVsCurrent.get(boId);
            Date firstBsed = row.getDate("firstbsed") != null ? row.getDate("firstbsed")
                    : current != null && current.getDate("firstbsed") != null ? current.getDate("firstbsed") : row.getDate("bsed");
            version.set("id", versionId);
            version.set("boid", boId);
            version.set("iscurrentversion", Boolean.FALSE);
            version.set("sourcevid", versionId);
            version.set("firstbsed", firstBsed);
            if (HRStringUtils.isEmpty(version.getString("initstatus"))) {
                version.set("initstatus", "2");
            }
            version.set("datastatus", statusOf(version.getDate("bsed"), version.getDate("bsled")));
            releaseRange(helper, boId, versionId, version.getDate("bsed"), version.getDate("bsled"));
            helper.save(version);
            row.set("datastatus", version.getString("datastatus"));
            written.add(version);
            boVsWritten.computeIfAbsent(boId, key -> new ArrayList<>()).add(version);
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : boVsWritten.entrySet()) {
            DynamicObject current = refreshCurrent(helper, entry.getKey(), boVsCurrent.get(entry.getKey()),
                    boVsNew.get(entry.getKey()), entry.getValue());
            if (current != null) {
                written.add(current);
            }
        }
        return written.toArray(new DynamicObject[0]);
    }

    /**
     * 新版本区间[start, end]内不再保留其他非暂存历史版本：覆盖起点的版本截止到前一天，
     * 完全落在区间内的版本作废删除，跨过终点的部分从终点次日起保留；起点前已结束的版本状态随今天
     */
    private void releaseRange(HRBaseServiceHelper helper, long boId, long versionId, Date start, Date end) {
        LocalDate s = toLocalDate(start);
        LocalDate e = toLocalDate(end);
        for (DynamicObject other : helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", "0")})) {
            if (other.getLong("id") == versionId || TEMP.equals(other.getString("datastatus"))) {
                continue;
            }
            LocalDate os = toLocalDate(other.getDate("bsed"));
            LocalDate oe = toLocalDate(other.getDate("bsled"));
            if (oe.isBefore(s)) {
                String status = statusOf(other.getDate("bsed"), other.getDate("bsled"));
                if (!status.equals(other.getString("datastatus"))) {
                    other.set("datastatus", status);
                    helper.save(other);
                }
                continue;
            }
            if (os.isAfter(e)) {
                continue;
            }
            if (os.isBefore(s)) {
                if (oe.isAfter(e)) {
                    DynamicObject tail = helper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(other, tail);
                    long tailId = ORM.create().genLongId(helper.getEntityName());
                    tail.set("id", tailId);
                    tail.set("sourcevid", tailId);
                    setRange(tail, e.plusDays(1), other.getDate("bsled"));
                    helper.save(tail);
                }
                setRange(other, null, toDate(s.minusDays(1)));
                helper.save(other);
            } else if (oe.isAfter(e)) {
                setRange(other, e.plusDays(1), null);
                helper.save(other);
            } else {
                helper.deleteByFilter(new QFilter[]{new QFilter("id", "=", other.getLong("id"))});
            }
        }
    }

    private void setRange(DynamicObject version, LocalDate start, Date end) {
        if (start != null) {
            version.set("bsed", toDate(start));
        }
        if (end != null) {
            version.set("bsled", end);
        }
        version.set("datastatus", statusOf(version.getDate("bsed"), version.getDate("bsled")));
    }

    /**
     * 当前行跟随今天所在的版本；新组织尚无生效版本时取最早的预生效版本
     */
    private DynamicObject refreshCurrent(HRBaseServiceHelper helper, long boId, DynamicObject current,
                                         boolean isNew, List<DynamicObject> written) {
        DynamicObject covering = null;
        for (DynamicObject version : helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", "0")})) {
            if ("1".equals(version.getString("datastatus"))) {
                covering = version;
            }
        }
        DynamicObject source = covering;
        if (source == null && isNew) {
            source = written.stream().min(Comparator.comparing(dy -> dy.getDate("bsed"))).orElse(null);
        }
        if (source == null) {
            return null;
        }
        long sourceId = source.getLong("id");
        if (!isNew && current.getLong("sourcevid") == sourceId
                && written.stream().noneMatch(dy -> dy.getLong("id") == sourceId)) {
            return null;
        }
        DynamicObject newCurrent = toCurrent(source, current == null ? helper.generateEmptyDynamicObject() : current);
        helper.save(newCurrent);
        return newCurrent;
    }
}
