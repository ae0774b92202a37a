/*
 * Lists the taxation methods with the code each stores, and tests a stored code for differential
 * taxation ("2").
 */
package kd.imc.sim.common.model.invoice;

/**
 * 征税方式：普通征税、差额征税
 */
public enum TaxedTypeEnum {

    normal("0"),
    deduction("2");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 数电票的差额征税 */
    public static boolean alleTaxedTypeDeduction(String taxedType) {
        // Comparing from the constant side means a null code gives false instead of throwing.
        return deduction.value.equals(taxedType);
    }
}
