/*
 * Maps the special-business codes of fully digital invoices to a flag saying whether such an
 * invoice may be split. It answers two questions by code: is it a special business at all, and may
 * it be split. Both questions go through one linear lookup that yields null for unknown codes.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 数电票特定业务；不动产销售、旅客运输与收购发票按单开具，不能拆分，机动车只能按明细拆分
 */
public enum InvoiceSpecialType {

    FUEL("E01", true),
    BUILDING("E03", true),
    FREIGHT("E04", true),
    REAL_ESTATE_SALE("E05", false),
    REAL_ESTATE_LEASE("E06", true),
    PASSENGER("E09", false),
    PURCHASE("E12", false),
    MOTOR_VEHICLE("E14", true);

    private final String code;
    private final boolean split;

    InvoiceSpecialType(String code, boolean split) {
        this.code = code;
        this.split = split;
    }

    /**
     * Scans the constants in order. A null or unknown code matches nothing and returns null, which
     * both public checks read as false.
     */
    private static InvoiceSpecialType of(String code) {
        for (InvoiceSpecialType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** 数电票的特定业务 */
    public static boolean allEleSpecialType(String code) {
        return of(code) != null;
    }

    /** 支持拆分的特定业务 */
    public static boolean allEleSpecialSplit(String code) {
        InvoiceSpecialType type = of(code);
        return type != null && type.split;
    }
}
