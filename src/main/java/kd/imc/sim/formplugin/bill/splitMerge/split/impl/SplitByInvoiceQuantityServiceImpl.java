/*
 * Splits a bill into a caller-chosen number of invoices and divides every line's total, tax and
 * quantity evenly among them. checkBill first rejects a missing bill, or a split whose per-invoice
 * amount would exceed the limit. Shared base-class steps then build the invoices and items,
 * correct rounding gaps, total the headers and build the bill-to-invoice relations.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 根据发票数量拆分实现类
 *
 */
public class SplitByInvoiceQuantityServiceImpl extends AbstractSplitQuantityService {


    @Override
    public boolean support(final SplitRequestDTO splitReques) {
        if ("imc_split_by_invoice_quantity".equals(splitReques.getRuleCode())) {
            return true;
        }
        return false;
    }

    @Override
    public SplitResponseDTO split(SplitRequestDTO configDto) {
        checkBill(configDto);
        DynamicObject bill = configDto.getBill();
        String invoiceType = bill.getString("invoicetype");
        String isElePaper = bill.getString("iselepaper");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
//        根据拆分数量生成拆分的发票
        List<DynamicObject> invoices = new ArrayList<>(configDto.getNum());
        createInvoices(configDto, bill, invoices);

//               构建发票明细

        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        // The requested invoice count is the divisor for each line's total and tax.
        BigDecimal bigNum = new BigDecimal(configDto.getNum());
        for (int billItemIndex = 0, len = billItems.size(); billItemIndex < len; billItemIndex++) {
            DynamicObject billItem = billItems.get(billItemIndex);
            BigDecimal taxAmountSum = BigDecimal.ZERO;
            BigDecimal taxSum = BigDecimal.ZERO;
            for (int numIndex = 0; numIndex < configDto.getNum(); numIndex++) {
                DynamicObjectCollection invoiceItems = invoices.get(numIndex).getDynamicObjectCollection("items");
                DynamicObject invoiceItem = invoiceItems.addNew();
                createInvoiceItem(billItem, invoiceItem, bigNum, configDto, false);
                // Unless quantities are fixed, the last invoice takes the rest of the quantity.
                // For example, 10 over 3 gives 3, 3 and 4, and the price is then recomputed for
                // the new quantity.
                if (!configDto.getFixedNumber() && numIndex == configDto.getNum() - 1) {        //金额不做处理
                    BigDecimal splitNum = getSplitNum(billItem, configDto);
                    invoiceItem.set("num", billItem.getBigDecimal("remainvalidnum").subtract(splitNum.multiply(new BigDecimal(configDto.getNum() - 1))));
                    SplitByRuleServiceImpl.calcPrice(invoiceItem, isAllEle);
                }
                if (billItemIndex != 0 && "1".equals(invoiceItem.getString("rowtype"))) {
                    // 不是第一行明细，且是折扣行，需要把上一条明细的行性质更新为2
                    invoiceItems.get(billItemIndex - 1).set("rowtype", "2");
                }
                taxAmountSum = taxAmountSum.add(invoiceItem.getBigDecimal("taxamount"));
                taxSum = taxSum.add(invoiceItem.getBigDecimal("tax"));
            }
            // Once every invoice has this line, the tax and total gaps left by rounding down are
            // handed out.
            adjustmentTaxDiff(taxAmountSum, taxSum, billItem, invoices, billItemIndex);

        }

        calcInvoiceHeadAmount(invoices);
        return new SplitResponseDTO(invoices, createBillInvoiceRelation(configDto.getNum(), bill, invoices));

    }

    //校验单据，及拆分后每张发票的金额是否超过限额
    private void checkBill(SplitRequestDTO configDto) {
        DynamicObject bill = configDto.getBill();
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("单据数据不能为空！","SplitByInvoiceQuantityServiceImpl_0","imc-sim-service",new Object[0]));
        }

        DynamicObjectCollection items = configDto.getBill().getDynamicObjectCollection("sim_original_bill_item");
        // When hsbz is "1", the line totals include tax, so tax is subtracted to compare net
        // amounts against the limit.
        boolean isTax = "1".equals(configDto.getBill().getString("hsbz"));
        BigDecimal amountSum = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            BigDecimal amount = item.getBigDecimal("remainvalidamount");
            if (isTax) {
                amount = amount.subtract(item.getBigDecimal("remainvalidtax"));
            }
            amountSum = amountSum.add(amount);
        }
        BigDecimal limitAmount = checkLimit(configDto.getLimitAmounts(), bill);
        // The per-invoice amount rounds up to a whole number before the check. For example,
        // 1000.50 over 2 gives 500.25, which becomes 501 and fails a limit of 500.
        if (amountSum.divide(new BigDecimal(configDto.getNum()), 0, BigDecimal.ROUND_CEILING).compareTo(limitAmount) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("拆分发票的金额不能大于限额%1$s","SplitByInvoiceQuantityServiceImpl_2","imc-sim-service",new Object[0]), limitAmount.setScale(2, BigDecimal.ROUND_HALF_UP)));
        }
    }

}
