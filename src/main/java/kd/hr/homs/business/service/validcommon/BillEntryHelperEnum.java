/*
 * An enum with no constants, used only to hold a static lookup from change type to entry name.
 */
package kd.hr.homs.business.service.validcommon;

import kd.hr.homs.business.service.enums.EntryEntityEnum;

/**
 * 分录变更类型对应的操作描述
 */
public enum BillEntryHelperEnum {
    ;

    /**
     * 按变更类型取操作描述，如“调整上级”
     *
     * @param changeType 变更类型，见 EntryEntityEnum.getChangeType()
     * @return 操作描述，未知变更类型返回空串
     */
    public static String getEntryDescriptionByChangeName(String changeType) {
        for (EntryEntityEnum entryEntity : EntryEntityEnum.values()) {
            // A linear scan in which the first match wins; if nothing matches, the empty string is
            // returned.
            if (entryEntity.getChangeType().equals(changeType)) {
                return entryEntity.getEntryName();
            }
        }
        return "";
    }
}
