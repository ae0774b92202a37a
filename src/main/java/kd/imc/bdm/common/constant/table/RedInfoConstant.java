/*
 * Keeps red-info table codes: the audit-success status check and the three applicant kinds with
 * codes 0, 1 and 2.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 红字信息表常量
 */
public class RedInfoConstant {

    /** 红字信息表状态（infostatus）：审核通过 */
    public static final String INFO_STATUS_AUDIT_SUCCESS = "1";

    /**
     * Calling equals on the constant makes a null status return false rather than throw.
     */
    public static boolean isAuditSuccess(String infoStatus) {
        return INFO_STATUS_AUDIT_SUCCESS.equals(infoStatus);
    }

    /**
     * 申请方：购方已抵扣、购方未抵扣、销方
     */
    public enum ApplicantEnum {

        BUYERDEDUCTED("0"),
        BUYERNODEDUCTED("1"),
        SALER("2");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
