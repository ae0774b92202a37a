/*
 * Checks a form's deduction amount against the tax-inclusive amount under deduction-based
 * taxation, showing a tip and returning false when the check fails.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * 征税方式：差额征税的扣除额
 */
public class OriginalBillPluginZSFSControl {

    /** 差额征税时扣除额不能大于含税金额 */
    public static boolean checkDeduction(IFormView view, BigDecimal taxAmount) {
        BigDecimal deduction = BigDecimalUtil.transDecimal(view.getModel().getValue("deduction"));
        // Absolute values are compared, so negative bills are checked the same way: a deduction of
        // -120 against an amount of -100 gives 120 > 100 and fails. Any other taxation style
        // always passes.
        if (TaxedTypeEnum.deduction.getValue().equals(view.getModel().getValue("taxationstyle"))
                && deduction.abs().compareTo(taxAmount.abs()) > 0) {
            view.showTipNotification(ResManager.loadKDString("差额征税的扣除额不能大于含税金额", "OriginalBillPluginZSFSControl_0", "imc-sim-service"));
            return false;
        }
        return true;
    }
}
