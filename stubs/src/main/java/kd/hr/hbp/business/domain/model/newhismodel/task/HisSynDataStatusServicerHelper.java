// Stand-in for the host platform: moves due history versions to their status of today and refreshes the current row.
package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.domain.repository.HisSyncDataStatusRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HisSynDataStatusServicerHelper {

    private HisSynDataStatusServicerHelper() {
    }

    /**
     * 同步实体所有到期的版本状态，boIds 中的 bo 除外（BatchEffectService 传入“待同步的 bo 去掉单据上的”，同步的正是单据上的）
     */
    public static HisSyncStatusEntityDataBo processData(String entityNumber, List<Long> boIds, Map<String, Object> options) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        List<Long> dueBoIds = HisSyncDataStatusRepository.getInstance().getNeedSyncVersion(helper);
        dueBoIds.removeAll(boIds);
        if (dueBoIds.isEmpty()) {
            return new HisSyncStatusEntityDataBo(entityNumber, dueBoIds);
        }
        Map<Long, List<DynamicObject>> boVsVersions = Arrays.stream(helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("boid", "in", dueBoIds), new QFilter("iscurrentversion", "=", "0")}))
                .collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        Map<Long, DynamicObject> boVsCurrent = Arrays.stream(helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("id", "in", dueBoIds)})).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        for (Long boId : dueBoIds) {
            DynamicObject covering = null;
            for (DynamicObject version : boVsVersions.getOrDefault(boId, Collections.emptyList())) {
                String status = version.getString("datastatus");
                if (!"0".equals(status) && !"1".equals(status)) {
                    continue;
                }
                String newStatus = statusOf(version.getDate("bsed"), version.getDate("bsled"));
                if (!newStatus.equals(status)) {
                    version.set("datastatus", newStatus);
                    helper.save(version);
                }
                if ("1".equals(newStatus)) {
                    covering = version;
                }
            }
            if (covering != null) {
                DynamicObject current = boVsCurrent.get(boId);
                if (current == null || current.getLong("sourcevid") != covering.getLong("id")
                        || !"1".equals(current.getString("datastatus"))) {
                    helper.save(toCurrent(covering, current == null ? helper.generateEmptyDynamicObject() : current));
                }
            }
        }
        return new HisSyncStatusEntityDataBo(entityNumber, dueBoIds);
    }

    /**
     * 当前版本行：取版本的业务字段，id=boid，来源版本为该版本
     */
    public static DynamicObject toCurrent(DynamicObject version, DynamicObject current) {
        long boId = version.getLong("boid");
        Date firstBsed = current.getDate("firstbsed");
        HRDynamicObjectUtils.copy(version, current);
        current.set("id", boId);
        current.set("boid", boId);
        current.set("iscurrentversion", Boolean.TRUE);
        current.set("sourcevid", version.getLong("id"));
        if (firstBsed != null && firstBsed.before(version.getDate("bsed"))) {
            current.set("firstbsed", firstBsed);
        }
        return current;
    }

    /**
     * 按日期判断版本状态：已结束 "2"，未开始 "0"，否则生效中 "1"
     */
    public static String statusOf(Date bsed, Date bsled) {
        LocalDate today = LocalDate.now(KDDateUtils.getSysTimeZone().toZoneId());
        if (bsled != null && toLocalDate(bsled).isBefore(today)) {
            return "2";
        }
        if (bsed != null && toLocalDate(bsed).isAfter(today)) {
            return "0";
        }
        return "1";
    }

    public static LocalDate toLocalDate(Date date) {
        return ZonedDateTime.ofInstant(date.toInstant(), KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
    }

    public static Date toDate(LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
    }
}
