/*
 * Names issue statuses 0 to 4 and turns a code into its localized name.
 */
package kd.imc.bdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 开票状态
 */
public enum IssueStatusEnum {

    ok("0", "开具成功"),
    underway("1", "开具中"),
    none("2", "未开具"),
    failed("3", "开具失败"),
    submit("4", "已提交");

    private final String code;
    private final String name;

    IssueStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public static String getName(String code) {
        for (IssueStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return ResManager.loadKDString(status.name, "IssueStatusEnum_" + status.ordinal(), "imc-bdm-common");
            }
        }
        // Unknown codes come back unchanged, so code 9 returns 9 and null returns null; the
        // resource key uses ordinal, so constant order matters.
        return code;
    }
}
