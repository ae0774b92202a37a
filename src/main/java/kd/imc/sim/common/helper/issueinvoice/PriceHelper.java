/*
 * Price and quantity arithmetic plus text conversion. calcPriceOrNum divides with a scale of 13
 * for fully electronic invoices, or with the scale UnitPriceHelper allows, and strips trailing
 * zeros. The convert methods walk nested map rows and turn unitprice and taxunitprice values into
 * plain decimal strings, so clients get exact text instead of floating numbers.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 单价计算与单价转文本（避免前端按浮点处理丢失精度）
 */
public class PriceHelper {

    /** 数电票单价、数量最多 13 位小数 */
    private static final int ALL_E_POINT_LENGTH = 13;
    /**
     * Only these two keys are converted; other numeric fields keep their original type.
     */
    private static final List<String> PRICE_FIELDS = Arrays.asList("unitprice", "taxunitprice");

    /**
     * 金额除以数量得单价（或除以单价得数量），数电票 13 位小数，否则按 UnitPriceHelper 的精度；除数为空或 0 时为 0
     */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal divisor, boolean isAllEle) {
        if (amount == null || MathUtils.isNullOrZero(divisor)) {
            return BigDecimal.ZERO;
        }
        // For example, 100 / 3: the non-electronic path finds integer part 33 (2 digits), allows
        // min(8, 14) = 8 decimals and gives 33.33333333, while the fully electronic path gives
        // 33.3333333333333.
        int scale = isAllEle ? ALL_E_POINT_LENGTH : UnitPriceHelper.getMaxPointLength(amount, divisor);
        // HALF_UP rounds the last kept digit. Stripping then drops extra zeros, so 100 / 4 yields
        // 25 rather than 25.00000000.
        return strip(amount.divide(divisor, scale, RoundingMode.HALF_UP));
    }

    /** 含税单价 = 价税合计 / 数量 */
    public static BigDecimal calTaxUnitPrice(BigDecimal taxAmount, BigDecimal num, boolean isAllEle) {
        return calcPriceOrNum(taxAmount, num, isAllEle);
    }

    public static void convertInvoicePrice2Str(List<Map<String, Object>> invoices) {
        pricesToText(invoices);
    }

    public static void convertMapPrice2Str(List<Map<String, Object>> bills) {
        pricesToText(bills);
    }

    /**
     * A JSONArray is a List and its JSONObject rows are Maps, so the same walker handles it; the
     * null guard skips missing arrays.
     */
    public static void convertPrice2Str(JSONArray invoices) {
        if (invoices != null) {
            pricesToText(invoices);
        }
    }

    /** 各层 Map（含分录行列表）中的单价字段改为不带多余零的文本 */
    @SuppressWarnings("unchecked")
    private static void pricesToText(List<?> rows) {
        for (Object row : rows) {
            // Rows that are not maps, such as plain values inside a list, are skipped.
            if (!(row instanceof Map)) {
                continue;
            }
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) row).entrySet()) {
                Object value = entry.getValue();
                // Any list value is treated as nested rows and converted recursively, so item
                // lists inside invoices are handled too.
                if (value instanceof List) {
                    pricesToText((List<?>) value);
                } else if (PRICE_FIELDS.contains(entry.getKey()) && StringUtils.isNotBlank(value)) {
                    // The value's text must parse as a number, or BigDecimal throws
                    // NumberFormatException. For example, "12.50000" is rounded to 13 decimals and
                    // then becomes "12.5".
                    BigDecimal price = new BigDecimal(value.toString()).setScale(ALL_E_POINT_LENGTH, RoundingMode.HALF_UP);
                    entry.setValue(strip(price).toPlainString());
                }
            }
        }
    }

    /**
     * Used by both helpers so results never show exponent form.
     */
    static BigDecimal strip(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        // stripTrailingZeros can give a negative scale. For example, 1000 becomes 1E+3, and
        // setScale(0) turns it back into 1000.
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }
}
