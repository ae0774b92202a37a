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
        String taxRate = item.getString("taxrate");
        String mark = "";
        if (StringUtils.isNotBlank(taxRate) && new BigDecimal(taxRate).signum() == 0) {
            String policy = item.getString("zzstsgl");
            mark = !"1".equals(item.getString("taxpremark")) ? "3" : policy != null && policy.contains("不征税") ? "2" : "1";
        }
        item.set("zerotaxmark", mark);
    }
}
