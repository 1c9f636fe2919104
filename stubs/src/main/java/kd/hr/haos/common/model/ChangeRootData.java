// Stand-in for the host platform: the old and new root org (bo ids) of a root-change bill.
package kd.hr.haos.common.model;

public class ChangeRootData {

    private final long newRootId;

    private final long oldRootId;

    public ChangeRootData(long newRootId, long oldRootId) {
        this.newRootId = newRootId;
        this.oldRootId = oldRootId;
    }

    public long getNewRootId() {
        return newRootId;
    }

    public long getOldRootId() {
        return oldRootId;
    }
}
