/*
 * Translates red-flush reasons between the bill code and the digital red confirmation code in both
 * directions and gives localized descriptions. Each lookup funnels through find, a linear scan
 * whose flag picks which code column to compare.
 */
package kd.imc.bdm.common.constant.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 冲红原因：单据上的编码（typeCode）与数电红字确认单上的编码（eleTypeCode）一一对应
 */
public enum RedReasonEnum {

    INVOICE_ERR("1", "01", "开票有误"),
    SALES_RETURN("2", "02", "销货退回"),
    SERVICE_STOP("3", "03", "服务中止"),
    SALES_DISCOUNTS("4", "04", "销售折让");

    private final String typeCode;
    private final String eleTypeCode;
    private final String description;

    RedReasonEnum(String typeCode, String eleTypeCode, String description) {
        this.typeCode = typeCode;
        this.eleTypeCode = eleTypeCode;
        this.description = description;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Returns a new mutable list in declaration order, 1 to 4, so callers may change it without
     * affecting the enum.
     */
    public static Collection<String> getAllTypeCode() {
        List<String> codes = new ArrayList<>();
        for (RedReasonEnum reason : values()) {
            codes.add(reason.typeCode);
        }
        return codes;
    }

    public static String getDescriptionByEleTypeCode(String eleTypeCode) {
        RedReasonEnum reason = find(eleTypeCode, true);
        // A known code such as 02 yields the localized text for SALES_RETURN; unknown codes yield
        // an empty string, unlike the two converters below, which return null. The key uses
        // ordinal, so constant order must stay fixed.
        return reason == null ? "" : ResManager.loadKDString(reason.description, "RedReasonEnum_" + reason.ordinal(), "imc-bdm-common");
    }

    /** 单据冲红原因编码转红字确认单编码，未知为 null */
    public static String getEleTypeCodeByTypeCode(String typeCode) {
        RedReasonEnum reason = find(typeCode, false);
        return reason == null ? null : reason.eleTypeCode;
    }

    /** 红字确认单冲红原因编码转单据编码，未知为 null */
    public static String getTypeCodeByEleTypeCode(String eleTypeCode) {
        RedReasonEnum reason = find(eleTypeCode, true);
        return reason == null ? null : reason.typeCode;
    }

    private static RedReasonEnum find(String code, boolean ele) {
        for (RedReasonEnum reason : values()) {
            // The enum's own code is the receiver of equals, so a null code matches nothing.
            // Example: find("3", false) returns SERVICE_STOP, while find("3", true) returns null
            // because every eleTypeCode has two digits.
            if ((ele ? reason.eleTypeCode : reason.typeCode).equals(code)) {
                return reason;
            }
        }
        return null;
    }
}
