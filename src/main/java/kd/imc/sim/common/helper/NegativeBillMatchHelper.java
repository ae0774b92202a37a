package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 负数匹配单（sim_match_bill）的下推状态
 */
public class NegativeBillMatchHelper {

    /**
     * 按匹配到的蓝票行（subentryentity）的推送状态（1 已推送）汇总匹配单的下推：
     * 状态 0 未下推、1 部分下推、2 全部下推；下推发票数为已推送的蓝票张数，金额税额为其红字（负数）合计
     */
    public static void changePushStatus(DynamicObject matchBill) {
        int all = 0;
        int pushed = 0;
        Set<String> invoices = new HashSet<>();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            for (DynamicObject subItem : item.getDynamicObjectCollection("subentryentity")) {
                all++;
                if ("1".equals(subItem.getString("pushstatus"))) {
                    pushed++;
                    invoices.add(subItem.getString("oriinvoicecode") + "-" + subItem.getString("oriinvoiceno"));
                    amount = amount.subtract(subItem.getBigDecimal("oriitemamount"));
                    tax = tax.subtract(subItem.getBigDecimal("oriitemtax"));
                }
            }
        }
        matchBill.set("pushdownstatus", pushed == 0 ? "0" : pushed < all ? "1" : "2");
        matchBill.set("pushdowninvoicenum", invoices.size());
        matchBill.set("pushdownamount", amount);
        matchBill.set("pushdowntax", tax);
    }
}
