// Stand-in for the host platform: admin-org constants (codes of the companychangetype combo).
package kd.hr.haos.common.constants.masterdata;

public class AdminOrgConstants {

    /** how an org's belong company changed with a version */
    public enum CompanyChangeType {
        NO_CHANGE("0"),
        SELF_CHANGE("1"),
        FOLLOW_CHANGE("2");

        private final String code;

        CompanyChangeType(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }
}
