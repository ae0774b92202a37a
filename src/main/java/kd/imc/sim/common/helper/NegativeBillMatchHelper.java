/*
 * Maintains push-down data on negative match bills. changePushStatus recomputes status, invoice
 * count and negative totals from the pushed blue-invoice rows in memory and does not save.
 * writeInfoCode2MatchBill finds the match bills linked to given red confirm bills through the
 * relation table, copies confirm numbers onto matching blue-invoice rows and confirm rows, and
 * saves them in one call.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 负数匹配单（sim_match_bill）的下推状态
 */
public class NegativeBillMatchHelper {

    /**
     * 按匹配到的蓝票行（subentryentity）的推送状态（1 已推送）汇总匹配单的下推：
     * 状态 0 未下推、1 部分下推、2 全部下推；下推发票数为已推送的蓝票张数，金额税额为其红字（负数）合计
     */
    public static void changePushStatus(DynamicObject matchBill) {
        // all counts every blue-invoice sub-row and pushed counts those with status "1"; their
        // ratio decides the status.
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
                    // Invoices are keyed as code plus "-" plus number, so several pushed rows from
                    // one blue invoice count as a single invoice.
                    invoices.add(subItem.getString("oriinvoicecode") + "-" + subItem.getString("oriinvoiceno"));
                    // Subtracting from zero makes the totals negative. For example, pushed rows of
                    // 100 and 50 give an amount of -150.
                    amount = amount.subtract(subItem.getBigDecimal("oriitemamount"));
                    tax = tax.subtract(subItem.getBigDecimal("oriitemtax"));
                }
            }
        }
        // For example, 2 pushed of 3 rows gives "1", 3 of 3 gives "2", and a bill with no sub-rows
        // gives "0" because pushed stays 0.
        matchBill.set("pushdownstatus", pushed == 0 ? "0" : pushed < all ? "1" : "2");
        matchBill.set("pushdowninvoicenum", invoices.size());
        matchBill.set("pushdownamount", amount);
        matchBill.set("pushdowntax", tax);
    }

    /**
     * 已上传的红字确认单编号写回关联的匹配单：同一原蓝票的蓝票行写 infocode，关联该确认单的确认单行写 confirminfocode
     *
     * @return 保存后的匹配单
     */
    public DynamicObject[] writeInfoCode2MatchBill(List<DynamicObject> redConfirms) {
        // Keys are confirm ids. If an id appears twice, the first object is kept instead of
        // throwing on the duplicate key.
        Map<Long, DynamicObject> redConfirmMap = redConfirms.stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r, (r1, r2) -> r1));
        // Groups relation rows as match-bill id to its linked confirm ids, so each match bill is
        // loaded once even when several confirms point at it.
        Map<Long, List<Long>> matchBill2RedConfirms = QueryServiceHelper.query("sim_match_inv_relation", "sbillid,tbillid",
                new QFilter("tbillid", "in", redConfirmMap.keySet()).toArray()).stream().collect(Collectors.groupingBy(
                r -> r.getLong("sbillid"), Collectors.mapping(r -> r.getLong("tbillid"), Collectors.toList())));
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(matchBill2RedConfirms.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        for (DynamicObject matchBill : matchBills) {
            // Confirms are applied in relation order. If two confirms share the same original
            // invoice, the later one's number overwrites infocode on those rows.
            for (Long redConfirmId : matchBill2RedConfirms.get(matchBill.getLong("id"))) {
                DynamicObject redConfirm = redConfirmMap.get(redConfirmId);
                for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                    for (DynamicObject oriItem : item.getDynamicObjectCollection("subentryentity")) {
                        // Both invoice number and code must match; Objects.equals lets null values
                        // match each other without throwing.
                        if (Objects.equals(oriItem.getString("oriinvoiceno"), redConfirm.getString("originalinvoiceno"))
                                && Objects.equals(oriItem.getString("oriinvoicecode"), redConfirm.getString("originalinvoicecode"))) {
                            oriItem.set("infocode", redConfirm.getString("number"));
                        }
                    }
                    for (DynamicObject confirmItem : item.getDynamicObjectCollection("confirmsubentryentity")) {
                        // The Long id is unboxed for the compare, so rows are matched by numeric
                        // value.
                        if (confirmItem.getLong("redconfirmpk") == redConfirmId) {
                            confirmItem.set("confirminfocode", redConfirm.getString("number"));
                        }
                    }
                }
            }
        }
        // Every loaded match bill is saved once at the end, including bills where no row matched.
        ImcSaveServiceHelper.save(matchBills);
        return matchBills;
    }
}
