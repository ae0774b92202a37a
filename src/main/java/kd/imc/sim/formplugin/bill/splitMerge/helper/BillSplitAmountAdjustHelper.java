/*
 * Adjusts invoices produced by splitting a bill so their totals agree with the bill. It corrects
 * tax on item rows in steps of 0.01, sets each invoice's issue type from the sign of its total,
 * and rounds quantities, optionally recalculating unit prices. warpInvoiceTaxError and
 * matchingInvoiceTotalTax each turn a gap into a count of 0.01 steps and hand every step to
 * adjustInvoiceItemTax, which rewrites one row, its matching BillRelationDTO and the invoice
 * header totals. retainNumberDigit caches a per-bill flag that handleNumber later reads to decide
 * whether unit prices may change, so it must run first for the same bill. Every public method
 * changes the passed objects in place and returns nothing.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.helper.bill.HSAmountSplitHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.billsplit.SplitAmountDTO;

public class BillSplitAmountAdjustHelper {
    private static final Log log = LogFactory.getLog(BillSplitAmountAdjustHelper.class);

    /**
     * Prefix of the cache key; the bill primary key is appended so each bill keeps its own
     * price-change flag, written by retainNumberDigit and read by it and by handleNumber.
     */
    private static final String CACHE_KEY_NEED_FORCE_PRICE = "forceChangePrice";

    public BillSplitAmountAdjustHelper() {
    }

    /**
     * 按金额拆分时，发票价税合计与拟定金额存在误差，按0.01逐行调整明细税额
     */
    public void warpInvoiceTaxError(List<BillRelationDTO> relations, SplitAmountDTO splitAmountDTO) {
        DynamicObject invoiceDynamicObject = splitAmountDTO.getInvoiceDynamicObject();
        // Signed gap between the amount the invoice should carry and its current totalamount; e.g.
        // 100.00 − 99.97 = 0.03, giving a count of 3.00 below.
        BigDecimal errorBigDecimal = splitAmountDTO.getAmount().subtract(invoiceDynamicObject.getBigDecimal("totalamount"));
        log.info(String.format("\u6309\u91d1\u989d\u62c6\u5206\uff0c\u6bcf\u5f20\u53d1\u7968\u548c\u5bf9\u5e94\u586b\u7684\u542b\u7a0e\u91d1\u989d\u4e0d\u4e00\u81f4\uff0c%s", errorBigDecimal));

        BigDecimal step = InvoiceConstant.DIFF_01;
        //需要调整条数 = 误差/最小单位
        BigDecimal needAdjustCount = errorBigDecimal.divide(step, 2, RoundingMode.HALF_UP);
        // A negative gap flips both the count and the step, so the loops run a non-negative count
        // and each call moves by the signed step; e.g. −0.02 gives count 2 and step −0.01.
        if (needAdjustCount.signum() == -1) {
            needAdjustCount = needAdjustCount.negate();
            step = step.negate();
        }

        DynamicObjectCollection invoiceItems = invoiceDynamicObject.getDynamicObjectCollection("items");
        // intValue drops any fraction of the count, so a gap of 0.005 (count 0.50) gives zero
        // steps.
        int size = needAdjustCount.intValue();
        int moreDiff = 0;
        // When there are more cents to move than items, the first pass steps every item once. The
        // second pass starts again from item 0 and goes round the items until moreDiff steps are made.
        if (needAdjustCount.intValue() > invoiceItems.size()) {
            size = invoiceItems.size();
            moreDiff = needAdjustCount.intValue() - invoiceItems.size();
        }
        for (int i = 0; i < size; i++) {
            log.info(String.format("\u6309\u91d1\u989d\u62c6\u5206\uff0c\u53d1\u7968\u8bef\u5dee\uff0c\u5f00\u59cb\u8c03\u6574\u7a0e\u989d\uff0c%s", i));
            DynamicObject invoiceItem = invoiceItems.get(i);
            // Type 0 keeps the row amount and moves tax, taxamount and the invoice totalamount
            // together, which is what closes the gap against the target amount.
            adjustInvoiceItemTax(relations, invoiceDynamicObject, invoiceItem, step, 0);
        }
        if (moreDiff > 0) {
            // E.g. with 2 items and a count of 5, the first loop steps items 0 and 1 and this loop
            // steps items 0, 1 and 0 again.
            for (int i = 0; i < moreDiff; i++) {
                log.info(String.format("\u6309\u91d1\u989d\u62c6\u5206\uff0c\u8d85\u8fc7\u53d1\u7968\u660e\u7ec6\u6570\u91cf\u7684\u8bef\u5dee\uff0c\u5f00\u59cb\u8c03\u6574\u7a0e\u989d\uff0c%s", i));
                DynamicObject invoiceItem = invoiceItems.get(i % invoiceItems.size());
                adjustInvoiceItemTax(relations, invoiceDynamicObject, invoiceItem, step, 0);
            }
        }
    }

    /**
     * 按价税合计设置发票开票类型，启用税额调整时使拆分发票总税额与原单税额一致
     */
    public void handleErrorAmount(SplitRequestDTO splitRequestDTO, List<DynamicObject> splitMergeInvoiceData, List<BillRelationDTO> relations) {
        BigDecimal splitInvoiceTotalTax = BigDecimal.ZERO;
        // While summing totaltax, each invoice is tagged: a positive totalamount gives the blue
        // issue type, and zero or negative gives red.
        for (DynamicObject invoice : splitMergeInvoiceData) {
            splitInvoiceTotalTax = splitInvoiceTotalTax.add(invoice.getBigDecimal("totaltax"));
            if (invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
                invoice.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            } else {
                invoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
            }
        }
        try {
            // The config is looked up by the bill's orgid, which the cast requires to be a Long.
            // Matching runs only when the config exists, has adjusttax on and the summed tax
            // differs from the bill's totaltax. Any exception is only logged, so issue types stay
            // set while tax may be left partly adjusted.
            DynamicObject splitConfigDynamicObject = HSAmountSplitHelper.getHSAmountSplitConfigDynamicObject((Long) splitRequestDTO.getBill().get("orgid"));
            //开启使用税额调整
            if (splitConfigDynamicObject != null && splitConfigDynamicObject.getBoolean("adjusttax")
                    && splitInvoiceTotalTax.compareTo(splitRequestDTO.getBill().getBigDecimal("totaltax")) != 0) {
                matchingInvoiceTotalTax(splitRequestDTO, splitMergeInvoiceData, relations, splitInvoiceTotalTax);
            }
        } catch (Exception e) {
            log.error("\u542b\u7a0e\u91d1\u989d\u62c6\u5206\uff0c\u7a0e\u989d\u8c03\u6574\u5f02\u5e38", e);
        }
    }

    /**
     * 按0.01逐行调整明细税额与金额（跳过行性质为1的行），使发票总税额与原单税额一致
     */
    private void matchingInvoiceTotalTax(SplitRequestDTO splitRequestDTO, List<DynamicObject> splitMergeInvoiceData, List<BillRelationDTO> relations, BigDecimal splitInvoiceTotalTax) {
        //误差
        BigDecimal errorBigDecimal = splitRequestDTO.getBill().getBigDecimal("totaltax").subtract(splitInvoiceTotalTax);
        // The gap is the bill totaltax minus the summed split tax; e.g. bill 13.00 and split 12.98
        // give +0.02, so two rows each gain 0.01 tax.
        log.info(String.format("\u6309\u91d1\u989d\u62c6\u5206\uff0c\u62c6\u5206\u7684\u53d1\u7968\u603b\u7a0e\u989d\u4e0d\u7b49\u4e8e\u5f00\u7968\u7533\u8bf7\u5355\u7684\u7a0e\u989d\uff0c%s", errorBigDecimal));

        //精度
        BigDecimal step = InvoiceConstant.DIFF_01;
        //需要调整条数 = 误差/最小单位
        BigDecimal needAdjustCount = errorBigDecimal.divide(step, 2, RoundingMode.HALF_UP);
        if (needAdjustCount.signum() == -1) {
            needAdjustCount = needAdjustCount.negate();
            step = step.negate();
        }

        int size = needAdjustCount.intValue();
        int count = 0;
        // Invoices and then rows are walked in order, and each eligible row is stepped at most
        // once. The walk stops as soon as count reaches size; if there are fewer eligible rows
        // than steps, the remaining gap is left as it is.
        for (int i = 0; i < splitMergeInvoiceData.size() && count != size; i++) {
            DynamicObject invoiceDynamicObject = splitMergeInvoiceData.get(i);
            DynamicObjectCollection invoiceItems = invoiceDynamicObject.getDynamicObjectCollection("items");
            for (int j = 0; j < invoiceItems.size() && count != size; j++) {
                DynamicObject invoiceItem = invoiceItems.get(j);
                // Rows whose rowtype is "1" are skipped and do not count toward size.
                if (!"1".equals(invoiceItem.getString("rowtype"))) {
                    // Type 1 shifts value between tax and amount on the row, so taxamount and the
                    // invoice totalamount stay put while tax totals move.
                    adjustInvoiceItemTax(relations, invoiceDynamicObject, invoiceItem, step, 1);
                    count++;
                }
            }
        }
    }

    /**
     * 调整发票单明细的税额
     *
     * @param relations               关系表
     * @param invoiceDynamicObject    发票单
     * @param invoiceItem             发票单明细
     * @param errorBigDecimal         误差
     * @param adjustType              调整类型 0--调整税额与价税合计，金额不变。 1--调整税额与金额，价税合计不变。
     */
    private void adjustInvoiceItemTax(List<BillRelationDTO> relations, DynamicObject invoiceDynamicObject, DynamicObject invoiceItem, BigDecimal errorBigDecimal, int adjustType) {
        //发票明细原税额
        BigDecimal oldItemTax = invoiceItem.getBigDecimal("tax");
        //发票明细原金额
        BigDecimal oldItemAmount = invoiceItem.getBigDecimal("amount");


        // 修改后明细税额
        BigDecimal newItemAdjustTax = BigDecimal.ZERO;
        // 修改后明细金额
        BigDecimal newItemAdjustAmount = BigDecimal.ZERO;

        // Type 0 moves the tax by the signed step, so a positive error raises it and a negative one
        // lowers it.
        if (adjustType == 0) {
            newItemAdjustTax = oldItemTax.add(errorBigDecimal);
            newItemAdjustAmount = oldItemAmount;
        } else if (adjustType == 1) {
            newItemAdjustTax = oldItemTax.add(errorBigDecimal);
            // Amount is rederived as taxamount minus the new tax; e.g. taxamount 113.00 with tax
            // moving from 13.00 to 13.01 makes amount 99.99.
            newItemAdjustAmount = invoiceItem.getBigDecimal("taxamount").subtract(newItemAdjustTax);
        }

        //调整单品的税额
        invoiceItem.set("tax", newItemAdjustTax);
        //调整单品的金额
        invoiceItem.set("amount", newItemAdjustAmount);

        // 同步更新关系表
        for (BillRelationDTO relation : relations) {
            // Relations are matched by detail id against the row's primary key, and only the first
            // match is updated; a row without a relation changes nothing here.
            if (relation.gettDetailId().equals(invoiceItem.getPkValue())) {
                relation.setTax(newItemAdjustTax);
                relation.setAmount(newItemAdjustAmount);
                break;
            }
        }

        //调整发票主单的税额
        BigDecimal adjustTotalTax = invoiceDynamicObject.getBigDecimal("totaltax").subtract(oldItemTax).add(newItemAdjustTax);
        // Header totaltax is updated by the row's delta (subtract the old tax, add the new) rather
        // than by re-summing every row.
        invoiceDynamicObject.set("totaltax", adjustTotalTax);

        //调整发票单的金额
        BigDecimal adjustAmount = invoiceDynamicObject.getBigDecimal("invoiceamount").subtract(oldItemAmount).add(newItemAdjustAmount);
        // For type 0 the amount is unchanged, so invoiceamount nets to the same value; for type 1
        // it moves opposite to the tax.
        invoiceDynamicObject.set("invoiceamount", adjustAmount);

        if (adjustType == 0) {
            // Only type 0 changes the row's gross value, so taxamount is rebuilt from amount plus
            // tax and totalamount moves by the same signed step.
            invoiceItem.set("taxamount", newItemAdjustAmount.add(newItemAdjustTax));
            invoiceDynamicObject.set("totalamount", invoiceDynamicObject.getBigDecimal("totalamount").add(errorBigDecimal));
        }
    }

    /**
     * 按配置的数量小数位数重新保留明细数量，有误差时按配置决定是否反算单价
     */
    public void retainNumberDigit(SplitRequestDTO splitRequest, List<DynamicObject> invoiceDOList) {

        // 保留数量小数位数
        DynamicObject hsConfigDynamicObject = HSAmountSplitHelper.getHSAmountSplitConfigDynamicObject(
                DynamicObjectUtil.getDynamicObjectLongValue(invoiceDOList.get(0).get("orgid")));

        // The config comes from the first invoice's orgid, so the list must hold at least one
        // invoice. Without a config, or with a splitrule other than "1", nothing is rounded and no
        // flag is cached.
        if (hsConfigDynamicObject == null) {
            return;
        }

        // 拆分规则为1时才处理
        if (!"1".equals(hsConfigDynamicObject.getString("splitrule"))) {
            return;
        }

        // 是否允许强制变更单价
        if ("2".equals(hsConfigDynamicObject.getString("numberdigitrule"))) {
            // A numberdigitrule of "2" stores "1", which allows unit prices to be recalculated
            // when rounding a quantity breaks the amounts; any other rule stores "0".
            CacheHelper.put(CACHE_KEY_NEED_FORCE_PRICE + splitRequest.getBill().getPkValue(), "1");
        } else {
            CacheHelper.put(CACHE_KEY_NEED_FORCE_PRICE + splitRequest.getBill().getPkValue(), "0");
        }


        for (DynamicObject invoiceDO : invoiceDOList) {
            DynamicObjectCollection invoiceItems = invoiceDO.getDynamicObjectCollection("items");

            // Whether the invoice type is fully electronic, or iselepaper is "1", is passed to
            // PriceHelper when unit prices are recalculated.
            boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceDO.getString("invoicetype"))
                    || "1".equals(invoiceDO.getString("iselepaper"));
            // 是否含税
            boolean includeTaxFlag = "1".equals(invoiceDO.get("hsbz"));

            for (DynamicObject invoiceItem : invoiceItems) {
                BigDecimal itemNum = invoiceItem.getBigDecimal("num");
                BigDecimal itemAmount = invoiceItem.getBigDecimal("amount");
                BigDecimal itemTaxAmount = invoiceItem.getBigDecimal("taxamount");
                BigDecimal itemUnitPrice = invoiceItem.getBigDecimal("unitprice");
                BigDecimal itemTaxUnitPrice = invoiceItem.getBigDecimal("taxunitprice");
                // 数量为0的case无法按照误差去变更数量小数位
                if (!MathUtils.isZero(itemNum)) {
                    // 数量保留小数位强制变化
                    BigDecimal newNumForce = itemNum.setScale(hsConfigDynamicObject.getInt("numberdigit"), BigDecimal.ROUND_HALF_UP);
                    log.info("BillSplitAmountHelper \u8981\u5f3a\u5236\u4fdd\u7559\u6570\u91cf\u4f4d\u6570 " + newNumForce.toPlainString());

                    // 保留后为0时取1
                    if (MathUtils.isZero(newNumForce)) {
                        // A quantity that rounds to zero, e.g. 0.004 at 2 digits, is replaced with
                        // 1.
                        newNumForce = BigDecimal.ONE;
                    }

                    // E.g. num 3.3333 rounded to 3.33, with unitprice 30.00 and no tax flag, gives
                    // 99.90 against an amount of 100.00, so hasError is true.
                    boolean hasError = isErrorByForceNumScale(itemUnitPrice, itemTaxUnitPrice, includeTaxFlag, itemTaxAmount, itemAmount, newNumForce);
                    if (hasError) {
                        // With an error and the flag "1", the rounded quantity is kept and both
                        // unit prices are rederived from the unchanged amounts. With any other
                        // flag value, itemNum keeps its original value and is written back
                        // unchanged.
                        if ("1".equals(CacheHelper.get(CACHE_KEY_NEED_FORCE_PRICE + splitRequest.getBill().getPkValue()))) {
                            itemNum = newNumForce;
                            log.info("BillSplitAmountHelper \u8981\u53cd\u7b97\u5355\u4ef7 " + itemNum);
                            // 按新数量反算单价
                            invoiceItem.set("taxunitprice", PriceHelper.calcPriceOrNum(itemTaxAmount, newNumForce, isAllEle));
                            invoiceItem.set("unitprice", PriceHelper.calcPriceOrNum(itemAmount, newNumForce, isAllEle));
                        }
                    } else {
                        // No error means the rounded quantity reproduces the stored amount, so it
                        // is taken without touching prices.
                        itemNum = newNumForce;
                        log.info("BillSplitAmountHelper \u5f3a\u5236\u53d8\u66f4\u6570\u91cf\u5c0f\u6570\u4f4d\u540e\u6ca1\u6709\u8bef\u5dee " + itemNum);
                    }
                    invoiceItem.set("num", itemNum);
                }
            }
        }
    }

    /**
     * 按新数量重算金额，判断与原金额是否有误差
     */
    private boolean isErrorByForceNumScale(BigDecimal itemUnitPrice, BigDecimal itemTaxUnitPrice, boolean includeTaxFlag, BigDecimal itemTaxAmount, BigDecimal itemAmount, BigDecimal newNumForce) {
        // 重算后的与原金额是否一致
        boolean hasError = false;

        // 含税标志下数量对金额的影响
        if (includeTaxFlag && !MathUtils.isZero(itemUnitPrice)) {
            // This branch is taken when hsbz is "1" and unitprice is non-zero. The new quantity
            // times taxunitprice, rounded half-up to cents, is compared with taxamount; e.g. 2 ×
            // 10.005 = 20.010, which rounds to 20.01.
            BigDecimal newHSAmountForce = newNumForce.multiply(itemTaxUnitPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
            // 金额与含税金额不一致，有误差
            if (newHSAmountForce.compareTo(itemTaxAmount) != 0) {
                hasError = true;
            }
            // 单价为0金额就按不含税金额计算
        } else {
            // 数量会对不含税金额造成影响
            BigDecimal newBHSAmountForce = newNumForce.multiply(itemUnitPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
            // Otherwise, including when unitprice is zero, the new quantity times unitprice is
            // checked against amount.
            if (newBHSAmountForce.compareTo(itemAmount) != 0) {
                hasError = true;
            }
        }
        return hasError;
    }

    /**
     * 拆分后明细总数量与原单总数量不一致时，调整最后一个数量非0的明细行数量，不调整金额
     */
    public void handleNumber(SplitRequestDTO splitRequest, List<DynamicObject> invoiceDoList) {
        // 原单总数量为0时不处理
        if (MathUtils.isZero(splitRequest.getTotalBillNum())) {
            return;
        }
        BigDecimal invoiceTotalNum = BigDecimal.ZERO;
        // isAllEle is taken from the first invoice only and applied to whichever row is adjusted.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceDoList.get(0).getString("invoicetype"))
                || "1".equals(invoiceDoList.get(0).getString("iselepaper"));

        for (DynamicObject invoiceDO : invoiceDoList) {
            DynamicObjectCollection invoiceItemList = invoiceDO.getDynamicObjectCollection("items");

            for (DynamicObject invoiceItem : invoiceItemList) {
                invoiceTotalNum = invoiceTotalNum.add(invoiceItem.getBigDecimal("num"));
            }
        }

        // A positive numDiff means the split rows hold more quantity than the bill; e.g. rows
        // summing 10.01 against 10 give 0.01.
        BigDecimal numDiff = invoiceTotalNum.subtract(splitRequest.getTotalBillNum());
        log.info("BillSplitAmountHelper \u62c6\u5206\u540e\u603b\u6570\u91cf\u5b58\u5728\u8bef\u5dee" + numDiff);
        if (!MathUtils.isZero(numDiff)) {
            DynamicObject changeNumItem = null;
            boolean includeTaxFlag = false;
            //倒序取
            for (int i = invoiceDoList.size() - 1; i >= 0 && changeNumItem == null; i--) {
                DynamicObjectCollection items = invoiceDoList.get(i).getDynamicObjectCollection("items");
                // includeTaxFlag is reset for each invoice visited, so after the loop it belongs
                // to the invoice holding the chosen row.
                includeTaxFlag = "1".equals(invoiceDoList.get(i).get("hsbz"));
                for (int j = items.size() - 1; j >= 0; j--) {
                    DynamicObject invoiceItem = items.get(j);
                    // The chosen row is the last non-zero-quantity row of the last invoice that
                    // has one; rows with zero quantity are skipped.
                    if (!MathUtils.isZero(invoiceItem.getBigDecimal("num"))) {
                        changeNumItem = invoiceItem;
                        break;
                    }
                }
            }
            if (changeNumItem != null) {
                BigDecimal itemNum = changeNumItem.getBigDecimal("num");
                BigDecimal itemAmount = changeNumItem.getBigDecimal("amount");
                BigDecimal itemTaxAmount = changeNumItem.getBigDecimal("taxamount");
                BigDecimal itemUnitPrice = changeNumItem.getBigDecimal("unitprice");
                BigDecimal itemTaxUnitPrice = changeNumItem.getBigDecimal("taxunitprice");
                // The whole gap is put on this one row; e.g. 3.34 − 0.01 = 3.33.
                BigDecimal newNum = itemNum.subtract(numDiff);

                // 强制变更后有误差要不要变化单价
                boolean hasError = isErrorByForceNumScale(itemUnitPrice, itemTaxUnitPrice, includeTaxFlag, itemTaxAmount, itemAmount, newNum);
                if (hasError) {
                    // This reads the flag stored by retainNumberDigit for the same bill. If it is
                    // not "1", a new quantity that breaks the amounts is dropped, and the row
                    // keeps its old num and prices.
                    if ("1".equals(CacheHelper.get(CACHE_KEY_NEED_FORCE_PRICE + splitRequest.getBill().getPkValue()))) {
                        log.info("BillSplitAmountHelper \u4fdd\u8bc1\u6570\u91cf\u4e00\u81f4\uff0c\u53cd\u7b97\u5355\u4ef7:" + itemNum);
                        // 按新数量反算单价
                        changeNumItem.set("taxunitprice", PriceHelper.calcPriceOrNum(itemTaxAmount, newNum, isAllEle));
                        changeNumItem.set("unitprice", PriceHelper.calcPriceOrNum(itemAmount, newNum, isAllEle));
                        changeNumItem.set("num", newNum);
                    }
                } else {
                    changeNumItem.set("num", newNum);
                }
            }
        }
    }
}
