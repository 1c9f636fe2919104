// Stand-in for the host platform: ids of the org-team cooperation relation types.
package kd.hr.haos.common.constants;

public class TeamCoopRelConstants {

    /** the affiliation (parent) relation */
    public static final Long AFFILIATION_ID = 1010L;
}
