/*
 * Splits one original bill into invoices, each capped by a single-invoice limit on the
 * tax-excluded remaining amount. It also serves as the fallback for any rule code. splitByLimit
 * works out the invoice count and cuts row groups into proportional pieces across consecutive
 * invoices. It then hands the invoices and relations to BillSplitAmountAdjustHelper.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitAmountAdjustHelper;

/**
 * 按规则拆分：其他拆分服务不处理的规则（空、按金额、按明细、自定义）都按单张不含税限额拆分
 */
public class SplitByRuleServiceImpl extends AbstractSplitQuantityService {

    public static final List<String> DEFAULT_RULE = Arrays.asList("imc_no_split", "imc_split_by_amount",
            "imc_split_by_detail", "imc_split_by_invoice_quantity", "imc_deduction_split");

    @Override
    public boolean support(SplitRequestDTO splitRequest) {
        // Accepts every request, which is why BillSplitHelper lists it last.
        return true;
    }

    @Override
    public SplitResponseDTO split(SplitRequestDTO splitRequest) {
        return splitByLimit(splitRequest, checkLimit(splitRequest.getLimitAmounts(), splitRequest.getBill()));
    }

    /** 单价 = 金额 / 数量，含税单价 = 价税合计 / 数量 */
    public static void calcPrice(DynamicObject item, boolean isAllEle) {
        // Both prices divide by the same number, and isAllEle is passed to PriceHelper unchanged.
        BigDecimal num = item.getBigDecimal("num");
        item.set("unitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("amount"), num, isAllEle));
        item.set("taxunitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("taxamount"), num, isAllEle));
    }

    /**
     * 明细按不含税金额依次装入发票，装不下的部分拆到下一张；商品行与其后的折扣行按同一比例拆分。
     * 每段取明细金额、税额、数量按累计比例取整后的差，最后一段即为余数，合计与原单一致
     *
     * @param limit 单张限额，null 时不拆分
     */
    protected SplitResponseDTO splitByLimit(SplitRequestDTO splitRequest, BigDecimal limit) {
        DynamicObject bill = splitRequest.getBill();
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
        BigDecimal total = amount(billItems);
        // Count is the total divided by the limit, rounded up: 250 against 100 gives 3. No limit,
        // or a total at or below the limit (including zero or negative totals), gives 1.
        int count = limit == null || total.compareTo(limit) <= 0 ? 1 : total.divide(limit, 0, RoundingMode.UP).intValue();
        Integer requestNum = splitRequest.getNum();
        // The request's num is set to the count while createInvoices runs, and the caller's value
        // is restored before returning. invoices.get(index) below reaches index count - 1.
        splitRequest.setNum(count);
        List<DynamicObject> invoices = new ArrayList<>(count);
        createInvoices(splitRequest, bill, invoices);
        boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || "1".equals(bill.getString("iselepaper"));
        BigDecimal[] planned = new BigDecimal[count];
        Arrays.fill(planned, BigDecimal.ZERO);
        List<DynamicObject[]> pieces = new ArrayList<>();
        int index = 0;
        for (int start = 0, end; start < billItems.size(); start = end) {
            // A rowtype 2 row is grouped with the row after it, so both are cut at the same ratio.
            // A rowtype 2 row at the end stands alone.
            end = "2".equals(billItems.get(start).getString("rowtype")) && start + 1 < billItems.size() ? start + 2 : start + 1;
            List<DynamicObject> group = billItems.subList(start, end);
            BigDecimal groupValue = amount(group);
            BigDecimal done = BigDecimal.ZERO;
            BigDecimal[][] before = new BigDecimal[group.size()][3];
            for (BigDecimal[] values : before) {
                Arrays.fill(values, BigDecimal.ZERO);
            }
            while (true) {
                // A full invoice is left behind, except the last, which must take whatever
                // remains.
                if (limit != null && index < count - 1 && planned[index].compareTo(limit) >= 0) {
                    index++;
                }
                BigDecimal room = limit == null ? groupValue : limit.subtract(planned[index]);
                // A piece is last when it reaches the final invoice or the rest of the group fits
                // the room left. Room is positive before the final invoice, so a zero-value group
                // always takes this path and the division below never sees a zero group value.
                boolean last = index == count - 1 || groupValue.subtract(done).compareTo(room) <= 0;
                BigDecimal to = last ? groupValue : done.add(room);
                BigDecimal amountSum = BigDecimal.ZERO;
                for (int j = 0; j < group.size(); j++) {
                    DynamicObject billItem = group.get(j);
                    BigDecimal[] whole = {billItem.getBigDecimal("remainvalidamount").subtract(billItem.getBigDecimal("remainvalidtax")),
                            billItem.getBigDecimal("remainvalidtax"), billItem.getBigDecimal("remainvalidnum")};
                    BigDecimal[] after = new BigDecimal[3];
                    for (int k = 0; k < 3; k++) {
                        // Values are cumulative: after holds the row's share up to the target to,
                        // and each piece is after minus before, so rounding errors never add up.
                        // Example with limit 100 and one row of amount 250, tax 32.50, num 5: the
                        // pieces are 100, 13.00, 2, then 100, 13.00, 2, then 50, 6.50, 1.
                        after[k] = last ? whole[k] : whole[k].multiply(to).divide(groupValue, k == 2 ? 8 : 2, RoundingMode.HALF_UP);
                    }
                    // 组内最后一行金额取差，使本段金额正好等于装入值
                    if (!last && j == group.size() - 1) {
                        after[0] = to.subtract(amountSum);
                    }
                    amountSum = amountSum.add(after[0]);
                    DynamicObject item = invoices.get(index).getDynamicObjectCollection("items").addNew();
                    createInvoiceItem(billItem, item, BigDecimal.ONE, splitRequest, false);
                    item.set("rowtype", billItem.get("rowtype"));
                    item.set("amount", after[0].subtract(before[j][0]));
                    item.set("tax", after[1].subtract(before[j][1]));
                    item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
                    // Trailing zeros are dropped from the number, so a piece of 2.00000000 is
                    // stored as 2.
                    item.set("num", new BigDecimal(after[2].subtract(before[j][2]).stripTrailingZeros().toPlainString()));
                    calcPrice(item, isAllEle);
                    pieces.add(new DynamicObject[]{billItem, invoices.get(index), item});
                    before[j] = after;
                }
                // The group amount placed here is added to this invoice's fill. A group ending
                // partway through an invoice lets the next group continue in the same invoice.
                planned[index] = planned[index].add(to.subtract(done));
                done = to;
                if (last) {
                    break;
                }
                index++;
            }
        }
        calcInvoiceHeadAmount(invoices);
        BillSplitAmountAdjustHelper adjustHelper = new BillSplitAmountAdjustHelper();
        adjustHelper.retainNumberDigit(splitRequest, invoices);
        adjustHelper.handleNumber(splitRequest, invoices);
        List<BillRelationDTO> relations = new ArrayList<>(pieces.size());
        // Relations are built after the adjust helper calls, so they read each item's amounts as
        // those calls leave them.
        for (DynamicObject[] piece : pieces) {
            relations.add(new BillRelationDTO(bill.getLong("id"), bill.getString("billno"), piece[0].getLong("id"),
                    piece[1].getLong("id"), piece[1].getString("billno"), piece[2].getLong("id"), piece[2].getBigDecimal("amount"),
                    piece[2].getBigDecimal("tax"), piece[2].getBigDecimal("num"), piece[2].getBigDecimal("unitprice"),
                    "sim_vatinvoice", "1", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"))));
        }
        adjustHelper.handleErrorAmount(splitRequest, invoices, relations);
        splitRequest.setNum(requestNum);
        return new SplitResponseDTO(invoices, relations);
    }

    /** 明细可开的不含税金额合计 */
    private static BigDecimal amount(List<DynamicObject> billItems) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject billItem : billItems) {
            // Adds each row's remaining amount less its remaining tax; an empty list gives zero.
            amount = amount.add(billItem.getBigDecimal("remainvalidamount")).subtract(billItem.getBigDecimal("remainvalidtax"));
        }
        return amount;
    }
}
