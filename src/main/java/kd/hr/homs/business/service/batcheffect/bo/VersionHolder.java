/*
 * Mutable per-organization record that VersionRecorder fills one field at a time.
 */
package kd.hr.homs.business.service.batcheffect.bo;

/**
 * 一个组织生效后各实体的新版本id（未记录为0）
 */
public class VersionHolder {

    public long masterData;

    public long struct;

    public long group;

    public long company;

    public long department;
}
