/*
 * Derives the zero-rate mark of an invoice line from its tax rate, its preferential-policy flag
 * and the policy text.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 零税率标识
 */
public class ZeroTaxMarkUtil {

    /**
     * 税率为 0 的发票明细：享受优惠政策（taxpremark 为 1）时按政策内容为 1 免税或 2 不征税，否则 3 普通零税率；其余为空
     */
    public static void handlerZeroTaxMark(DynamicObject item) {
        item.set("zerotaxmark", getZeroTaxMark(item.getString("taxrate"), item.getString("taxpremark"), item.getString("zzstsgl")));
    }

    public static String getZeroTaxMark(String taxRate, String taxPreMark, String policy) {
        // A blank or non-zero rate gives "", which clears the mark on taxed lines; "0.00" counts
        // as zero.
        if (StringUtils.isBlank(taxRate) || new BigDecimal(taxRate).signum() != 0) {
            return "";
        }
        // Examples at rate 0: taxpremark "0" gives 3; "1" with policy text containing 不征税 gives 2;
        // "1" with any other or null text gives 1.
        return !"1".equals(taxPreMark) ? "3" : policy != null && policy.contains("不征税") ? "2" : "1";
    }
}
