/*
 * Splits a bill by its amount limit when the bill carries a deduction for margin-based VAT. The
 * invoice count is derived from the limit, and the bill's deduction and each line's net amount are
 * spread across invoices in proportion to the limit. The last invoice takes whatever the others
 * did not. Tax on goods lines is recomputed net of each invoice's share of the deduction. Rounding
 * gaps are then corrected through the shared base-class steps.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 差额拆分
 *
 */
public class DeductionSplitServiceImpl extends AbstractSplitQuantityService {

    @Override
    public boolean support(SplitRequestDTO splitRequest) {
        return "imc_deduction_split".equals(splitRequest.getRuleCode());
    }


    @Override
    public SplitResponseDTO split(SplitRequestDTO splitRequestDTO) {
        List<DynamicObject> invoices = new ArrayList<>(1);
        DynamicObject bill = splitRequestDTO.getBill();
        BigDecimal limitAmount = checkLimit(splitRequestDTO.getLimitAmounts(), bill);
        // 原订单不超过限额不拆分
        if (bill.getBigDecimal("invoiceamount").compareTo(limitAmount) <= 0) {
            // A bill whose amount is within the limit is handed to the no-split service unchanged.
            return new NoSplitServiceImpl().split(splitRequestDTO);
        }
        // The invoice count rounds up, so an amount of 250 with a limit of 100 gives 3 invoices.
        int quantity = bill.getBigDecimal("invoiceamount").divide(limitAmount, 0, BigDecimal.ROUND_UP).intValue();
        splitRequestDTO.setNum(quantity);
        // A fixed number makes each invoice keep the line's full quantity and sets mergelable.
        splitRequestDTO.setFixedNumber(Boolean.TRUE);

        createInvoices(splitRequestDTO, bill, invoices);

        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        // The ratio is limit over bill amount, for example 100/250 = 0.4. It scales the deduction
        // and each line's net amount.
        BigDecimal scale = limitAmount.divide(bill.getBigDecimal("invoiceamount"), 100, BigDecimal.ROUND_DOWN);
        // For example, a deduction of 50 at ratio 0.4 gives 20 per invoice. The last invoice gets
        // 50 − 40 = 10.
        BigDecimal deduction = bill.getBigDecimal("deduction").multiply(scale).setScale(2, RoundingMode.HALF_UP);
        BigDecimal deductionSum = BigDecimal.ZERO;
        int billItemLen = billItems.size();
        for (int billItemIndex = 0; billItemIndex < billItemLen; billItemIndex++) {
            DynamicObject billItem = billItems.get(billItemIndex);
            // 拆分后的金额
            BigDecimal invoiceItemAmount = billItem.getBigDecimal("remainvalidamount").subtract(billItem.getBigDecimal("remainvalidtax")).multiply(scale).setScale(2, RoundingMode.HALF_UP);
            BigDecimal amountSum = BigDecimal.ZERO;
            BigDecimal taxSum = BigDecimal.ZERO;
            for (int numIndex = 0; numIndex < quantity; numIndex++) {
                DynamicObject invoice = invoices.get(numIndex);
                if (numIndex == quantity - 1) {
                    // The last invoice takes the rest of the line's net amount. For example, 250
                    // at ratio 0.4 gives 100, 100 and then 50.
                    invoiceItemAmount = billItem.getBigDecimal("remainvalidamount").subtract(billItem.getBigDecimal("remainvalidtax")).subtract(amountSum);
                }
                DynamicObjectCollection invoiceItems = invoices.get(numIndex).getDynamicObjectCollection("items");
                DynamicObject invoiceItem = invoiceItems.addNew();

                // The shared builder fills the item, including the zero-tax check. Its amount, tax
                // and total are then overwritten below.
                createInvoiceItem(billItem, invoiceItem, scale, splitRequestDTO, true);

                // Each invoice's deduction and remark are set during the first line's pass, so
                // later lines can read invoice.deduction when computing tax.
                if (billItemIndex == 0){
                    if (numIndex == quantity-1){
                        deduction = bill.getBigDecimal("deduction").subtract(deductionSum);
                    }
                    invoice.set("deduction", deduction);
                    deductionSum = deductionSum.add(deduction);
                    invoice.set("remark", replaceDeductionRemark(bill, invoice));
                } else {
                    if ("1".equals(invoiceItem.getString("rowtype"))){
                        // A discount row marks the previous item on the same invoice as discounted
                        // ("2").
                        invoiceItems.get(billItemIndex-1).set("rowtype", "2");
                    }
                }

                invoiceItem.set("amount", invoiceItemAmount);

                if (!"1".equals(billItem.getString("rowtype"))) {
                    // Goods lines (not discount lines) have tax computed net of the invoice's deduction.
                    invoiceItem.set("tax", TaxCalcUtil.calTax(invoiceItemAmount, invoice.getBigDecimal("deduction"), invoiceItem.getString("taxrate"), false));
                } else {
                    invoiceItem.set("tax", TaxCalcUtil.calTax(invoiceItemAmount, BigDecimal.ZERO, invoiceItem.getString("taxrate"), false));
                }

                invoiceItem.set("taxamount", invoiceItem.getBigDecimal("amount").add(invoiceItem.getBigDecimal("tax")));
                // Prices are always computed here with the electronic flag set to false.
                calcPriceAndFillAmount(invoiceItem, false);
                amountSum = amountSum.add(invoiceItem.getBigDecimal("amount"));
                taxSum = taxSum.add(invoiceItem.getBigDecimal("tax"));
            }
            // The total passed in is amount plus tax, matched against the bill line's remaining
            // total and tax.
            adjustmentTaxDiff(amountSum.add(taxSum), taxSum, billItem, invoices, billItemIndex);

        }

        calcInvoiceHeadAmount(invoices);
        return new SplitResponseDTO(invoices, createBillInvoiceRelation(quantity, bill, invoices));
    }

    private String replaceDeductionRemark(DynamicObject bill, DynamicObject invoice) {
        String oriDeducRemark = String.format("差额征税：%s。", bill.getBigDecimal("deduction").setScale(2, BigDecimal.ROUND_HALF_UP));
        String invDeducRemark = String.format("差额征税：%s。", invoice.getBigDecimal("deduction").setScale(2, BigDecimal.ROUND_HALF_UP));
        String invoiceRemark = invoice.getString("remark");
        // If the remark copied from the bill holds the bill-wide deduction text, that text is
        // swapped for this invoice's share. Otherwise the invoice's text is prepended.
        if (invoiceRemark.contains(oriDeducRemark)){
            return invoice.getString("remark").replace(oriDeducRemark, invDeducRemark);
        }
        return invDeducRemark + invoice.getString("remark");
    }


}
