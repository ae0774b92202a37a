/*
 * Handles a quantity edit on one row of the original bill item entry in two variants: one driven
 * by the untaxed unit price and one driven by the tax-inclusive unit price. Each variant either
 * back-fills missing unit prices from the row amounts, or recomputes the row amount as quantity
 * times price. It then checks that amount against a rowtype "1" row directly below and hands the
 * row to the base class update routine. Page-cache flags keyed by row index exist only while the
 * price fields are written. A failed check puts the old quantity back.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * @Description 数量修改逻辑
 */
public class OriginalBillPluginChangeNumControl extends OriginalBillPluginBaseControl {

    /**
     * 不含税模式 修改数量事件
     */
    public static void changeNumByBHS(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int index, BigDecimal num, BigDecimal taxRate, BigDecimal unitPrice, BigDecimal taxAmount, BigDecimal amount) {
        // True for an all-electronic invoice type or when iselepaper is "1"; PriceHelper receives
        // it when deriving prices.
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String) view.getModel().getValue("invoicetype")) || "1".equals(view.getModel().getValue("iselepaper"));
        // With both price and amount zero there is nothing to derive from, so the new quantity is
        // kept and nothing else changes.
        if (MathUtils.isZero(unitPrice) && MathUtils.isZero(amount)) {
            return;
        } else if (MathUtils.isZero(unitPrice) && !MathUtils.isZero(amount)) {
            unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
            // Each flag is put before its price write and both are removed only after both writes
            // finish.
            formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
            view.getModel().setValue("unitprice", unitPrice, index);
            BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
            formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
            view.getModel().setValue("taxunitprice", taxUnitPrice, index);
            formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
            formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
            return;
        }

        // Example: num 3 times unitPrice 12.5 gives an amount of 37.5, which replaces the incoming
        // amount.
        amount = num.multiply(unitPrice);

        //金额能否合并
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // Runs only when a row exists below this one; the last row skips the check.
        if (index + 1 < items.getRowCount()) {
            Object nextRowType = view.getModel().getValue("rowtype", index + 1);
            if ("1".equals(nextRowType)) {
                BigDecimal nextItemAmount = (BigDecimal) view.getModel().getValue("amount", index + 1);
                int showIndex = index + 1;
                // Example: an amount of 37.5 plus a next-row amount of -40 gives -2.5, which is
                // not above zero, so the edit is rejected.
                if (amount.add(nextItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%s行商品行不含税金额不能小于折扣不含税金额", "OriginalBillPluginChangeNumControl_0", "imc-sim-service"), showIndex), 3000);
                    // Writes the previous quantity back into the row so the rejected value does
                    // not stay in the model.
                    view.getModel().setValue("num", oldValue, index);
                    return;
                }
            }
        }
        // The "num" argument names quantity as the field that changed for the shared untaxed
        // update.
        updateRowValueByBHS(formPlugin, view, index, num, taxRate, amount, oldValue, "num");
    }

    /**
     * 含税模式 修改数量事件
     */
    public static void changeNumByHS(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int index, BigDecimal num, BigDecimal taxRate, BigDecimal taxUnitPrice, BigDecimal taxAmount, BigDecimal amount) {
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String) view.getModel().getValue("invoicetype")) || "1".equals(view.getModel().getValue("iselepaper"));
        if (MathUtils.isZero(taxUnitPrice) && MathUtils.isZero(taxAmount)) {
            return;
        } else if (MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(taxAmount)) {
            taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
            formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
            view.getModel().setValue("taxunitprice", taxUnitPrice, index);
            BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
            formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
            view.getModel().setValue("unitprice", unitPrice, index);
            formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
            formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
            return;
        }

        // The amount is recomputed in the tax-inclusive variant; for example, 2 times 50 gives a
        // tax amount of 100.
        taxAmount = num.multiply(taxUnitPrice);

        // The deduction check runs before any write, and a failure only restores the old quantity.
        if (!OriginalBillPluginZSFSControl.checkDeduction(view, taxAmount)) {
            view.getModel().setValue("num", oldValue, index);
            return;
        }
        // combineamount follows the new tax amount only on bills created through BotpHelper's
        // conversion check.
        if (BotpHelper.isBotpCreateBill(formPlugin)) {
            view.getModel().setValue("combineamount", taxAmount, index);
        }
        //金额能否合并
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        if (index + 1 < items.getRowCount()) {
            Object nextRowType = view.getModel().getValue("rowtype", index + 1);
            if ("1".equals(nextRowType)) {
                BigDecimal nextItemTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", index + 1);
                int showIndex = index + 1;
                if (taxAmount.add(nextItemTaxAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%s行商品行含税金额不能小于折扣含税金额", "OriginalBillPluginChangeNumControl_1", "imc-sim-service"), showIndex), 3000);
                    view.getModel().setValue("num", oldValue, index);
                    return;
                }
            }
        }
        // Unlike the untaxed variant, no old value or field name is passed, and taxRate comes
        // before num.
        updateRowValueByHS(formPlugin, view, index, taxRate, num, taxAmount);

    }

}
