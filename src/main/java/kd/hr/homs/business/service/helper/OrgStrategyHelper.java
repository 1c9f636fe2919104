/*
 * Keeps homs_orgstrategy in step with batch adjustment entries. Every public method goes through
 * synStrategy, which loads the existing strategies of the entries' organisations, creates missing
 * ones, sets the managing org from the entry and the enable flag when one is given, and saves them
 * in one call.
 */
package kd.hr.homs.business.service.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织管控策略（homs_orgstrategy）：记录行政组织由哪个组织体系管理组织管控及是否可用，
 * 随批量调整单的新增、变更、停用、启用同步
 */
public class OrgStrategyHelper {

    private static final HRBaseServiceHelper STRATEGY_HELPER = new HRBaseServiceHelper("homs_orgstrategy");

    /**
     * 新增组织建立可用的策略
     */
    public static void addStrategy4BatchModify(List<DynamicObject> entries) {
        synStrategy(entries, "1");
    }

    /**
     * 变更组织的策略改为分录上的管理组织，可用状态不变
     */
    public static void changeStrategy4BatchModify(List<DynamicObject> entries) {
        synStrategy(entries, null);
    }

    public static void disableStrategy4BatchModify(List<DynamicObject> entries) {
        synStrategy(entries, "0");
    }

    public static void enableStrategy4BatchModify(List<DynamicObject> entries) {
        synStrategy(entries, "1");
    }

    /**
     * Static synchronized, so calls within one JVM run one at a time and two bills cannot load and
     * save the same strategies in parallel here.
     */
    private static synchronized void synStrategy(List<DynamicObject> entries, String enable) {
        // Empty input returns early, so no query or save is issued.
        if (entries.isEmpty()) {
            return;
        }
        Set<Long> boIds = entries.stream().map(entry -> entry.getLong("adminorg.boid")).collect(Collectors.toSet());
        Map<Long, DynamicObject> boVsStrategy = Arrays.stream(STRATEGY_HELPER.loadDynamicObjectArray(
                        new QFilter[]{new QFilter("adminorg", "in", boIds)}))
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy, (first, second) -> first));
        for (DynamicObject entry : entries) {
            long boId = entry.getLong("adminorg.boid");
            // A missing strategy is created and put into the map, so it is saved together with the
            // loaded ones; repeated entries for one organisation share the same object.
            DynamicObject strategy = boVsStrategy.computeIfAbsent(boId, key -> {
                DynamicObject dy = STRATEGY_HELPER.generateEmptyDynamicObject();
                dy.set("adminorg", key);
                return dy;
            });
            // An entry without an org (id 0) keeps the strategy's current org; with repeated
            // entries the last non-zero org wins.
            if (entry.getLong("org.id") != 0L) {
                strategy.set("org", entry.getLong("org.id"));
            }
            // null comes from changeStrategy4BatchModify and leaves the enable flag unchanged.
            if (enable != null) {
                strategy.set("enable", enable);
            }
        }
        // Saves every strategy in the map, including those whose values were not changed.
        STRATEGY_HELPER.save(boVsStrategy.values().toArray(new DynamicObject[0]));
    }
}
