/*
 * Exposes the zero rate as the plain string 0 through getRateValue, for comparison with stored
 * rates.
 */
package kd.imc.bdm.common.constant;

/**
 * 税率（小数文本，与明细 taxrate 字段同格式）
 */
public enum TaxRate {

    ZERO_PERCENT("0");

    private final String rateValue;

    TaxRate(String rateValue) {
        this.rateValue = rateValue;
    }

    public String getRateValue() {
        return rateValue;
    }
}
