/*
 * Generic tree node that pairs a value with the LocalDateRange in which it holds. Children live in
 * a final list created with the node, so getChildList never returns null. There is no add method:
 * callers grow the tree by adding to the returned live list.
 */
package kd.hr.homs.business.service.batcheffect.cascade.tree;

import java.util.ArrayList;
import java.util.List;

import kd.hr.haos.common.util.LocalDateRange;

/**
 * 带生效日期区间的树节点
 */
public class DateRangeNode<T> {

    private T val;

    private LocalDateRange dateRange;

    private final List<DateRangeNode<T>> childList = new ArrayList<>();

    public T getVal() {
        return val;
    }

    public void setVal(T val) {
        this.val = val;
    }

    public LocalDateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(LocalDateRange dateRange) {
        this.dateRange = dateRange;
    }

    public List<DateRangeNode<T>> getChildList() {
        return childList;
    }
}
