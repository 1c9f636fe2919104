/*
 * Set once through its constructor: the fields are final and the dates are kept as the references
 * passed in.
 */
package kd.hr.homs.common.model;

import java.util.Date;

/**
 * 行政组织名称及其有效期间
 */
public class OrgNameBean {

    private final String name;
    private final Date startDate;
    private final Date endDate;

    public OrgNameBean(String name, Date startDate, Date endDate) {
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
