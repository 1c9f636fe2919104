/*
 * Records the before and after values of one field per organisation bo id. Either setter creates
 * the FieldChangeHolder on first use, so the two values can be set in any order; getHolder returns
 * null for an id never recorded.
 */
package kd.hr.homs.business.service.batcheffect.fieldchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按组织bo记录字段变更前后值
 */
public class FieldChangeRecorder<T> {

    /**
     * computeIfAbsent on the ConcurrentHashMap creates one holder per id even when ids are
     * recorded from several threads; the holder's own setters are not synchronized.
     */
    private final Map<Long, FieldChangeHolder<T>> boVsHolder = new ConcurrentHashMap<>();

    public void setOldValue(long boId, T oldValue) {
        boVsHolder.computeIfAbsent(boId, key -> new FieldChangeHolder<>()).setOldValue(oldValue);
    }

    public void setNewValue(long boId, T newValue) {
        boVsHolder.computeIfAbsent(boId, key -> new FieldChangeHolder<>()).setNewValue(newValue);
    }

    /**
     * @return 未记录过该组织时返回null
     */
    public FieldChangeHolder<T> getHolder(long boId) {
        return boVsHolder.get(boId);
    }
}
