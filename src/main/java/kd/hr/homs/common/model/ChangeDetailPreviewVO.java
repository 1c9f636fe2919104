/*
 * Plain mutable holder for one previewed change. Each field is set through its setter and returned
 * as stored, with no checks, so any field stays null until a caller fills it. The four value
 * fields are typed Object, so the caller decides what kind of value each one holds.
 */
package kd.hr.homs.common.model;

/**
 * 变更预览的一行：字段名称，变更前、变更后的显示文本及带编码的显示值
 */
public class ChangeDetailPreviewVO {

    private String displayName;
    private Object before;
    private Object beforeValue;
    private Object after;
    private Object afterValue;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Object getBefore() {
        return before;
    }

    public void setBefore(Object before) {
        this.before = before;
    }

    public Object getBeforeValue() {
        return beforeValue;
    }

    public void setBeforeValue(Object beforeValue) {
        this.beforeValue = beforeValue;
    }

    public Object getAfter() {
        return after;
    }

    public void setAfter(Object after) {
        this.after = after;
    }

    public Object getAfterValue() {
        return afterValue;
    }

    public void setAfterValue(Object afterValue) {
        this.afterValue = afterValue;
    }
}
