/*
 * Combines original bills into merge bills. mergeBill groups the request's bills, and merge builds
 * one merge bill per group: it copies the first bill's head, sums head totals, and copies or sums
 * rows. Each original row adds a relation to the shared response. checkTaxDiff guards every row
 * sum against a tax difference above the allowed tail, and key builds the grouping strings for
 * both bills and rows.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 单据合并：原单合成合并单（sim_merge_bill），返回合并单、原单行到合并单行的关系、合并单号到发票单号
 */
public class BillMergeHelper {

    private static final String ITEMS = "sim_original_bill_item";
    /**
     * Head amounts summed over all bills of a group; other head fields come from the first bill.
     */
    private static final String[] HEAD_SUMS = {"invoiceamount", "totaltax", "totalamount", "deduction", "surplusamount", "surplustax"};
    /**
     * Row amounts added when a row joins an existing merged row; other row fields come from the
     * first row with that key.
     */
    private static final String[] ROW_SUMS = {"num", "amount", "tax", "taxamount", "remainvalidamount", "remainvalidtax", "remainvalidnum"};

    /** 税控允许的明细税额尾差 */
    public BigDecimal getItemsMaxTaxDiff(String jqbh) {
        // Returns the same constant whatever device number is passed.
        return InvoiceConstant.DIFFF_06;
    }

    /**
     * 合并单据时，票种、购方、蓝红相同的原单合成一张合并单（单号为原单号逗号拼接），否则每张原单一张；
     * 合并明细时，商品、编码、规格、单位、税率、单价相同的普通行相加，相加后税额超出尾差时报错
     */
    public MergeResponseDTO mergeBill(MergeRequestDTO request) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : request.getBills()) {
            // Without bill merging, each bill keys on its own primary key and so forms a group of
            // one. LinkedHashMap keeps groups, and so merge bills, in the order their first bill
            // arrives.
            String key = request.isMergeBill() ? key(bill, "invoicetype", "buyername", "buyertaxno", "billproperties")
                    : String.valueOf(bill.getPkValue());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        MergeResponseDTO response = new MergeResponseDTO();
        for (List<DynamicObject> group : groups.values()) {
            response.getBills().add(merge(group, request, response));
        }
        return response;
    }

    private DynamicObject merge(List<DynamicObject> bills, MergeRequestDTO request, MergeResponseDTO response) {
        DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
        DynamicObjectUtil.copyDynamicObjectWithOutItems(bills.get(0), mergeBill);
        mergeBill.set("id", DBServiceHelper.genGlobalLongId());
        mergeBill.set("billno", bills.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(",")));
        for (String field : HEAD_SUMS) {
            mergeBill.set(field, bills.stream().map(bill -> bill.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        // Merged rows are tracked per merge bill, so rows from different groups never combine.
        Map<String, DynamicObject> mergedRows = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject billItem : bill.getDynamicObjectCollection(ITEMS)) {
                // Only rows with rowtype 0 are combined, and only when detail merging is
                // requested. Any other row always becomes its own merge row.
                String rowKey = request.isMergeBillDetail() && "0".equals(billItem.getString("rowtype"))
                        ? key(billItem, "goodsname", "spbm", "specification", "unit", "taxrate", "unitprice") : null;
                DynamicObject mergeItem = rowKey == null ? null : mergedRows.get(rowKey);
                if (mergeItem == null) {
                    mergeItem = mergeBill.getDynamicObjectCollection(ITEMS).addNew();
                    DynamicObjectUtil.copyDynamicObject(billItem, mergeItem, false);
                    mergeItem.set("id", DBServiceHelper.genGlobalLongId());
                    if (rowKey != null) {
                        mergedRows.put(rowKey, mergeItem);
                    }
                } else {
                    for (String field : ROW_SUMS) {
                        mergeItem.set(field, mergeItem.getBigDecimal(field).add(billItem.getBigDecimal(field)));
                    }
                    // The check runs after each addition, so three matching rows are checked after
                    // the second row and again after the third.
                    checkTaxDiff(mergeItem, request.getJqbh());
                }
                BigDecimal tax = billItem.getBigDecimal("remainvalidtax");
                // The relation records the source row's remaining amount less its tax, its tax and
                // its number, and points at the merge row it went into, whether new or combined.
                response.getRelations().add(new BillRelationDTO(bill.getLong("id"), bill.getString("billno"), billItem.getLong("id"),
                        mergeBill.getLong("id"), mergeBill.getString("billno"), mergeItem.getLong("id"),
                        billItem.getBigDecimal("remainvalidamount").subtract(tax), tax, billItem.getBigDecimal("remainvalidnum"),
                        billItem.getBigDecimal("unitprice"), "sim_merge_bill"));
            }
        }
        // Each merge bill number is mapped to a fresh batch number, which serves as its invoice
        // number.
        response.getBillNoMap().put(mergeBill.getString("billno"), UUID.getBatchNumber());
        return mergeBill;
    }

    /** 合并后明细税额与按税率算出的税额之差不能超过税控尾差 */
    private void checkTaxDiff(DynamicObject mergeItem, String jqbh) {
        BigDecimal tax = mergeItem.getBigDecimal("remainvalidtax");
        // The tax base is remainvalidamount less remainvalidtax. The tax recomputed from that base
        // at the row's rate is compared with the summed tax.
        BigDecimal amount = mergeItem.getBigDecimal("remainvalidamount").subtract(tax);
        if (TaxCalcUtil.calTax(amount, BigDecimal.ZERO, mergeItem.getString("taxrate"), false).subtract(tax).abs()
                .compareTo(getItemsMaxTaxDiff(jqbh)) > 0) {
            throw new MsgException("mergeMoreThanTaxControl", String.format(ResManager.loadKDString("%s合并后税额超过税控允许的尾差",
                    "BillMergeHelper_0", "imc-sim-service"), mergeItem.getString("goodsname")));
        }
    }

    private static String key(DynamicObject obj, String... fields) {
        StringBuilder key = new StringBuilder();
        for (String field : fields) {
            Object value = obj.get(field);
            // BigDecimals drop trailing zeros, so 13 and 13.00 give the same key. Each value ends
            // with a bar, and a null value appears as the text null.
            key.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append('|');
        }
        return key.toString();
    }
}
