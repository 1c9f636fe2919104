// Stand-in for the host platform: ids of change-transaction types and sub-scenes.
package kd.hr.haos.common.constants.changetransaction;

public class ChangeTransactionConstants {

    /** change type: add org */
    public static final Long ADD = 1010L;

    /** sub-scene: organisation structure change */
    public static final long SCENE_SUB_ORG = 1020L;
}
