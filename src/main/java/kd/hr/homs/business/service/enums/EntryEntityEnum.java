/*
 * Lists the entry tabs of the batch adjustment bill, each carrying a tab key, a display name and a
 * change-type code. getEntryKeys walks the constants in declaration order, so moving a constant
 * changes the order of the returned keys.
 */
package kd.hr.homs.business.service.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 行政组织批量调整单分录页签：页签标识、页签名称、变更类型
 */
public enum EntryEntityEnum {

    addEntry("entryentity_add", "新增组织", "0"),
    parentEntry("entryentity_parent", "调整上级", "1"),
    /**
     * Declaration order and change-type order differ: this tab has code "3" while the next has
     * "2", so do not derive one from the other.
     */
    infoEntry("entryentity_info", "变更信息", "3"),
    disableEntry("entryentity_disable", "停用组织", "2"),
    mergeEntry("entryentity_merge", "合并组织", "4"),
    splitEntry("entryentity_split", "拆分组织", "5");

    private final String entryKey;
    private final String entryName;
    private final String changeType;

    EntryEntityEnum(String entryKey, String entryName, String changeType) {
        this.entryKey = entryKey;
        this.entryName = entryName;
        this.changeType = changeType;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getChangeType() {
        return changeType;
    }

    /**
     * 所有页签标识，按页签顺序
     */
    public static List<String> getEntryKeys() {
        // values() returns a new array on each call; the list is sized to its length and filled in
        // declaration order.
        List<String> entryKeys = new ArrayList<>(values().length);
        for (EntryEntityEnum entryEntity : values()) {
            entryKeys.add(entryEntity.entryKey);
        }
        return entryKeys;
    }
}
