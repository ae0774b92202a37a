/*
 * Recomputes an original bill line from a changed amount, writes the line and the bill totals back
 * to the form, and tells whether rows may still be added. Both update methods round the driving
 * amount to two places, compute the tax with TaxCalcUtil, and pass the result to one shared
 * writer. Tax-exclusive mode keeps the amount and adds the tax to it; tax-inclusive mode keeps the
 * total and backs the tax out of it.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 原始单明细行的金额计算与新增行校验
 */
public class OriginalBillPluginBaseControl {

    private static final String ENTRY = "sim_original_bill_item";

    /**
     * 不含税模式：按不含税金额与税率算税额、价税合计和单价；差额征税校验不通过时 field 恢复为 oldValue
     */
    public static void updateRowValueByBHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal num, BigDecimal taxRate,
                                           BigDecimal amount, Object oldValue, String field) {
        // Example: an amount of 100.005 rounds to 100.01. At rate 0.13 the tax is 13.0013, rounded
        // to 13.00, so the total checked is 113.01.
        BigDecimal rowAmount = amount.setScale(2, RoundingMode.HALF_UP);
        BigDecimal tax = TaxCalcUtil.calTax(rowAmount, BigDecimal.ZERO, taxRate.toPlainString(), false);
        // The deduction check looks at the tax-inclusive total. When it fails, the edited field is
        // set back on that row and nothing else changes.
        if (!OriginalBillPluginZSFSControl.checkDeduction(view, rowAmount.add(tax))) {
            view.getModel().setValue(field, oldValue, index);
            return;
        }
        updateRow(view, index, num, rowAmount, tax);
    }

    /** 含税模式：按价税合计与税率倒算税额、不含税金额和单价 */
    public static void updateRowValueByHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate, BigDecimal num,
                                          BigDecimal taxAmount) {
        BigDecimal rowTaxAmount = taxAmount.setScale(2, RoundingMode.HALF_UP);
        // Example: a total of 113.00 at rate 0.13 gives tax 13.00 and amount 100.00, so amount
        // plus tax always equals the rounded total.
        BigDecimal tax = TaxCalcUtil.calTax(rowTaxAmount, BigDecimal.ZERO, taxRate.toPlainString(), true);
        updateRow(view, index, num, rowTaxAmount.subtract(tax), tax);
    }

    /** 写行的金额、税额、价税合计与单价，并重算表头合计 */
    private static void updateRow(IFormView view, int index, BigDecimal num, BigDecimal amount, BigDecimal tax) {
        IDataModel model = view.getModel();
        // Unit prices are derived through PriceHelper with a flag that is true for fully digital
        // invoice types or when iselepaper is "1".
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String) model.getValue("invoicetype")) || "1".equals(model.getValue("iselepaper"));
        BigDecimal taxAmount = amount.add(tax);
        // Writes between beginInit and endInit don't fire change events, so the values set here
        // don't re-enter the form plugin's change handling.
        model.beginInit();
        model.setValue("amount", amount, index);
        model.setValue("tax", tax, index);
        model.setValue("taxamount", taxAmount, index);
        model.setValue("unitprice", PriceHelper.calcPriceOrNum(amount, num, isAllEle), index);
        model.setValue("taxunitprice", PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle), index);
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        // The totals are summed after this row's write, so they include its new values.
        for (DynamicObject item : model.getEntryEntity(ENTRY)) {
            invoiceAmount = invoiceAmount.add(item.getBigDecimal("amount"));
            totalTax = totalTax.add(item.getBigDecimal("tax"));
        }
        model.setValue("invoiceamount", invoiceAmount);
        model.setValue("totaltax", totalTax);
        // The bill total is the sum of the line amounts plus the sum of the line taxes.
        model.setValue("totalamount", invoiceAmount.add(totalTax));
        model.endInit();
        view.updateView(ENTRY, index);
    }

    /** 明细来自红字信息表或蓝票时不能再加行 */
    public static boolean beforeAddRowCheck(IFormView view, int row, int type) {
        // Any value under itemType in the page cache blocks adding a row.
        if (view.getPageCache().get("itemType") != null) {
            view.showTipNotification(ResManager.loadKDString("明细来自红字信息表或蓝票，不能新增行", "OriginalBillPluginBaseControl_0", "imc-sim-service"));
            return false;
        }
        return true;
    }
}
