/*
 * Holds the before and after values of one field. isChanged compares them with Objects.equals, so
 * two nulls count as unchanged, and null against a value counts as changed.
 */
package kd.hr.homs.business.service.batcheffect.fieldchange;

import java.util.Objects;

/**
 * 字段变更前后值
 */
public class FieldChangeHolder<T> {

    private T oldValue;

    private T newValue;

    public T getOldValue() {
        return oldValue;
    }

    public void setOldValue(T oldValue) {
        this.oldValue = oldValue;
    }

    public T getNewValue() {
        return newValue;
    }

    public void setNewValue(T newValue) {
        this.newValue = newValue;
    }

    public boolean isChanged() {
        return !Objects.equals(oldValue, newValue);
    }
}
