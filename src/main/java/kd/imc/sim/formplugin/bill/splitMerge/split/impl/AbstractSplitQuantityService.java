/*
 * Splits one source bill into several VAT invoices that share its header, with each bill line
 * spread across every invoice. createInvoices makes the invoice headers first. Subclasses then
 * call createInvoiceItem once per bill line per invoice, in bill-line order, so item index i on
 * every invoice matches bill line i. adjustmentTaxDiff hands out rounding remainders, and both it
 * and createBillInvoiceRelation depend on that index match. calcInvoiceHeadAmount and
 * createBillInvoiceRelation must run last, after the item amounts are final.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;

/**
 * 根据发票数量拆分实现类
 *
 */
public abstract class AbstractSplitQuantityService extends AbstractBillSplitServiceImpl {


    // 创建每张发票
    protected void createInvoices(SplitRequestDTO splitRequest, DynamicObject bill, List<DynamicObject> invoices) {
        //取出来订单号
        String newBillNo = splitRequest.getBillNoMap().get(bill.getString("billno"));
        // Every invoice gets the same new bill number, looked up in the request's map by the
        // source billno. The loop makes getNum invoices, and each one is a header-only copy of the
        // bill.
        int len = splitRequest.getNum();
        for (int i = 0; i < len; i++) {
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            DynamicObjectUtil.copyDynamicObjectWithOutItems(bill, invoice);
            // The split order is 1-based, so three invoices are numbered 1, 2 and 3.
            invoice.set("splitorder", i + 1);
            buildSplitInvoiceQuantityInvoiceMainData(splitRequest, bill, invoice, newBillNo);
            invoices.add(invoice);
        }
    }

    // 构建主表部分字段
    protected void buildSplitInvoiceQuantityInvoiceMainData(SplitRequestDTO splitRequest, DynamicObject bill, DynamicObject invoice,
                                                            String newBillNo) {
        // Each invoice gets its own fresh global id. createBillInvoiceRelation later reads this id
        // to link the invoice back to the bill.
        invoice.set("id", DBServiceHelper.genGlobalLongId());
        invoice.set("billno", newBillNo);
        // The value is judged from the invoiceamount the invoice holds at this point, before any
        // items are built. A negative amount gives "1"; zero or positive gives "0".
        invoice.set("issuetype", invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 ? "1" : "0");
        invoice.set("taxedtype", bill.get("taxationstyle"));
        invoice.set("batchbelong", getMergeBillNoFirst(bill.getString("billno")));
        invoice.set("remark", bill.get("invoiceremark"));

        // 将原单的特殊明细信息携带到发票
        InvoiceUtils.setSpecialItemToInvoiceByBill(bill, invoice);

        // mergelable is set only when the split keeps full quantities per line (fixed number). In
        // that case getSplitNum also returns the bill line's whole quantity.
        if (splitRequest.getFixedNumber()) {
            invoice.set("mergelable", "1");
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        // The count is taken from the bill's lines, and each invoice receives every bill line. So
        // 9 lines give "1" and 8 lines give "0".
        if (items.size() > 8) {
            invoice.set("inventorymark", "1");
        } else {
            invoice.set("inventorymark", "0");
        }
        buildMainInvoiceData(invoice);
    }

    /**
     * 根据原订单行次生成发票明细
     *
     * @param billItem      原订单
     * @param invoiceItem 发票
     * @param scale   拆分数量
     * @param configDto       拆分设置
     * @param isDeduction  是否差额拆分
     */
    protected void createInvoiceItem(DynamicObject billItem, DynamicObject invoiceItem, BigDecimal scale
            , SplitRequestDTO configDto, boolean isDeduction) {
        // The copy takes every field of the bill line, then gets its own id. The line's id is kept
        // on the relation built in createBillInvoiceRelation.
        DynamicObjectUtil.copyDynamicObject(billItem, invoiceItem);
        invoiceItem.set("id", DBServiceHelper.genGlobalLongId());

        // 拆分后的价税合计
        BigDecimal taxAmount = billItem.getBigDecimal("remainvalidamount").divide(scale, 2, BigDecimal.ROUND_DOWN);
        // 拆分后的税额，取整后为零时判断原税额是否零，原为零的可以允许取整后为零
        BigDecimal tax = billItem.getBigDecimal("remainvalidtax").divide(scale, 2, BigDecimal.ROUND_DOWN);
        // Shares are cut down to 2 decimals. A line tax of 0.02 split 3 ways becomes 0.00, which
        // is rejected. A line whose original tax is already zero may stay zero. The row shown in
        // the message is seq + 1.
        if (tax.compareTo(BigDecimal.ZERO) == 0 && billItem.getBigDecimal("remainvalidtax").compareTo(BigDecimal.ZERO) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行明细%2$s拆分税额不能拆成0","AbstractSplitQuantityService_0","imc-sim-service", new Object[0]),
                    billItem.getInt("seq") + 1, isDeduction ?
                            ResManager.loadKDString("差额拆分","AbstractSplitQuantityService_1","imc-sim-service", new Object[0]) :
                            ResManager.loadKDString("自定义张数","AbstractSplitQuantityService_2","imc-sim-service", new Object[0])));
        }

        // 根据拆分张数，计算一个发票的数量（计算失败时，数量以原订单为准）
        invoiceItem.set("num", getSplitNum(billItem, configDto));


        // These are rounded-down shares, so their total can fall short of the bill line. Callers
        // close the gap afterwards with adjustmentTaxDiff.
        invoiceItem.set("taxamount", taxAmount);
        invoiceItem.set("tax", tax);
        String invoiceType = configDto.getBill().getString("invoicetype");
        String isElePaper = configDto.getBill().getString("iselepaper");
        // The electronic flag is read from the request's bill, not from the invoice, and passed on
        // to price calculation.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
        calcPriceAndFillAmount(invoiceItem, isAllEle);
        String billRowType = billItem.getString("rowtype");
        // A bill line marked "2" (a line followed by a discount) starts as "0" here. Callers mark
        // it "2" again when the next invoice item is a discount row "1".
        if ("2".equals(billRowType)) {
            invoiceItem.set("rowtype", "0");
        }

        invoiceItem.set("taxpremark", billItem.getString("policylogo"));
        invoiceItem.set("zzstsgl", billItem.getString("policycontants"));
        //补充商品简称
        invoiceItem.set("simplegoodsname", billItem.getString("goodssimplename"));
        SimpleGoodsNameUtil.handlerSimpleGoodsName(invoiceItem);
        //处理零税率标识
        ZeroTaxMarkUtil.handlerZeroTaxMark(invoiceItem);
    }

    /**
     * 获取发票的数量
     */
    protected BigDecimal getSplitNum(DynamicObject billItem, SplitRequestDTO request) {
        BigDecimal splitNum = billItem.getBigDecimal("remainvalidnum");
        // With a fixed-number split, or a missing or zero quantity, each invoice carries the full
        // remaining quantity.
        if (request.getFixedNumber() || MathUtils.isNullOrZero(splitNum)) {
            //定额拆分或者splitNum=0时,数量以原订单为准
            return splitNum;
        }
        // The number of decimals already in the quantity sets the first precision tried. For
        // example, 2.50 strips to "2.5", which gives 1.
        String remaingValidNumStr = splitNum.stripTrailingZeros().toPlainString();
        int pointLength = 0;
        String[] split = remaingValidNumStr.split("\\.");
        if (split.length == 2) {
            pointLength = split[1].length();
        }
        //获取最大能保留的小数长度
        int maxPointLength = UnitPriceHelper.getMaxPointLength(splitNum,
                new BigDecimal(request.getNum().intValue()));
        //循环求每张拆分后的数量
        for (; pointLength <= maxPointLength; pointLength++) {
            // The precision rises until the per-invoice share is nonzero. For example, 1 over 3
            // invoices gives 0 at 0 decimals and 0.3 at 1 decimal, if the helper's maximum allows
            // it.
            BigDecimal num = splitNum.divide(
                    new BigDecimal(request.getNum().intValue()), pointLength, BigDecimal.ROUND_DOWN);
            if (!MathUtils.isNullOrZero(num)) {
                return num;
            }
        }
        // No precision up to the maximum gave a nonzero share, so the full quantity is used.
        return splitNum;
    }

    // 计算发票金额
    protected void calcPriceAndFillAmount(DynamicObject invoiceItem, boolean isAllEle) {
        // The net amount is always derived as tax-inclusive total minus tax, so every change to
        // taxamount or tax must be followed by this call.
        invoiceItem.set("amount", invoiceItem.getBigDecimal("taxamount").subtract(invoiceItem.getBigDecimal("tax")));
        SplitByRuleServiceImpl.calcPrice(invoiceItem, isAllEle);
    }

    /**
     *
     * @param taxAmountSum 发票明细价税合计
     * @param taxSum 发票明细税额合计
     * @param billItem 原订单明细
     * @param invoices 拆分后的发票
     * @param itemIndex 明细行序号
     */
    protected void adjustmentTaxDiff(BigDecimal taxAmountSum, BigDecimal taxSum, DynamicObject billItem, List<DynamicObject> invoices, int itemIndex) {
        // 税额差
        BigDecimal taxDiff = billItem.getBigDecimal("remainvalidtax").subtract(taxSum);
        // 价税合计差
        BigDecimal taxAmountDiff = billItem.getBigDecimal("remainvalidamount").subtract(taxAmountSum);
        // 差额逐次调整
        BigDecimal taxAdjustment = InvoiceConstant.DIFF_01;
        // The step takes the sign of the total's gap and walks it toward zero. For example, 100.00
        // over three invoices gives 33.33 each and leaves a shortfall of 0.01 to hand out.
        if (taxAmountDiff.compareTo(BigDecimal.ZERO) < 0) {
            taxAdjustment = InvoiceConstant.DIFF_01.negate();
        }
        // The invoice type is read from the first invoice, so the list must not be empty.
        String invoiceType = invoices.get(0).getString("invoicetype");
        String isElePaper = invoices.get(0).getString("iselepaper");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
        int invoiceIndex = 0;
        // The first pass moves the tax-inclusive total of item itemIndex, one step per invoice in
        // turn.
        while (taxAmountDiff.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject invoiceItem = invoices.get(invoiceIndex).getDynamicObjectCollection("items").get(itemIndex);
            // 价税合计上调或下调
            invoiceItem.set("taxamount", invoiceItem.getBigDecimal("taxamount").add(taxAdjustment));
            // 调整后的差
            taxAmountDiff = taxAmountDiff.subtract(taxAdjustment);
            // 同步调整税额
            if (taxDiff.compareTo(BigDecimal.ZERO) != 0) {
                // While tax still has a gap, it moves by the same step as the total. The step's
                // sign comes from the total's gap, not from the tax gap.
                taxDiff = taxDiff.subtract(taxAdjustment);
                invoiceItem.set("tax", invoiceItem.getBigDecimal("tax").add(taxAdjustment));
            }
            calcPriceAndFillAmount(invoiceItem, isAllEle);
            // Invoices are visited round-robin: after the last invoice, the pass wraps back to the
            // first.
            invoiceIndex = invoiceIndex == invoices.size() - 1 ? 0 : ++invoiceIndex;
        }
        //税额差大于零：递增调整税额。小于零：递减调整税额
        taxAdjustment = taxDiff.compareTo(BigDecimal.ZERO) < 0 ? InvoiceConstant.DIFF_01.negate()
                : InvoiceConstant.DIFF_01;
        // The second pass clears any tax gap left over, using the tax gap's own sign. It continues
        // from the invoice where the first pass stopped, not from index 0.
        while (taxDiff.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject invoiceItem = invoices.get(invoiceIndex).getDynamicObjectCollection("items").get(itemIndex);
            // 税额上调或下调
            invoiceItem.set("tax", invoiceItem.getBigDecimal("tax").add(taxAdjustment));
            // 调整后的差
            taxDiff = taxDiff.subtract(taxAdjustment);
            calcPriceAndFillAmount(invoiceItem, isAllEle);//重新计算单价
            invoiceIndex = invoiceIndex == invoices.size() - 1 ? 0 : ++invoiceIndex;
        }
    }

    protected List<BillRelationDTO> createBillInvoiceRelation(Integer num, DynamicObject bill, List<DynamicObject> invoices) {
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        // One relation is made per invoice per bill line. For example, 3 invoices and 4 lines give
        // 12 relations.
        List<BillRelationDTO> relations = new ArrayList<>(num * billItems.size());
        for (int numIndex = 0; numIndex < num; numIndex++) {
            for (int i = 0, size = billItems.size(); i < size; i++) {
                DynamicObject billItem = billItems.get(i);
                DynamicObject invoice = invoices.get(numIndex);
                // Bill line i is paired with item i of each invoice, which relies on items having
                // been added in bill-line order.
                DynamicObject invoiceItem = invoice.getDynamicObjectCollection("items").get(i);
                BillRelationDTO relation = new BillRelationDTO(bill.getLong("id"), "", billItem.getLong("id"), invoice.getLong("id"), invoice.getString("billno"),
                        invoiceItem.getLong("id"), invoiceItem.getBigDecimal("amount"), invoiceItem.getBigDecimal("tax"), invoiceItem.getBigDecimal("num"),
                        invoiceItem.getBigDecimal("unitprice"), "sim_vatinvoice", "1",
                        DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
                relations.add(relation);
            }
        }
        return relations;
    }

    // 计算发票主表金额
    protected void calcInvoiceHeadAmount(List<DynamicObject> invoices) {
        // Header totals are plain sums of the items: total from taxamount, invoiceamount from
        // amount, and totaltax from tax.
        for (DynamicObject invoice : invoices) {
            BigDecimal amountSum = BigDecimal.ZERO;
            BigDecimal taxAmountSum = BigDecimal.ZERO;
            BigDecimal taxSum = BigDecimal.ZERO;
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            for (DynamicObject item : items) {
                amountSum = amountSum.add(item.getBigDecimal("amount"));
                taxAmountSum = taxAmountSum.add(item.getBigDecimal("taxamount"));
                taxSum = taxSum.add(item.getBigDecimal("tax"));
            }
            invoice.set("totalamount", taxAmountSum);
            invoice.set("invoiceamount", amountSum);
            invoice.set("totaltax", taxSum);
        }
    }
}
