/*
 * Routes field changes on the declaration bill form to the matching DeclarationFormControl method,
 * passing the old and new values and, for line fields, the row index. While a page-cache entry
 * keyed by the page id is present, all handling is suppressed, so values written back by the
 * control methods don't start another round of changes. Changing the export date reapplies the
 * current issue rule, passing it as both the old and the new value.
 */
package kd.imc.sim.formplugin.bill.delclarationbill;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 报关单表单插件：字段变更交给 DeclarationFormControl，回写旧值期间不处理
 */
public class DeclarationBillFormPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The key includes the page id, so one open page's suppression flag doesn't affect another
        // page.
        if (getPageCache().get("not_property_change" + getView().getPageId()) != null) {
            return;
        }
        String name = e.getProperty().getName();
        // Only the first change in the set is handled.
        ChangeData change = e.getChangeSet()[0];
        Object oldValue = change.getOldValue();
        Object newValue = change.getNewValue();
        int row = change.getRowIndex();
        // Read before the switch so the iedate case can reapply the rule already chosen.
        Object rule = getModel().getValue("issuerule");
        switch (name) {
            case "issuerule":
                DeclarationFormControl.editIssueRule(this, name, newValue, oldValue);
                break;
            case "iedate":
                if (rule != null) {
                    // Passing the rule as both new and old value reruns the rule-driven
                    // calculation for the new date; with no rule set, nothing is recalculated.
                    DeclarationFormControl.editIssueRule(this, "issuerule", rule, rule);
                }
                break;
            case "issueprice":
                DeclarationFormControl.editIssuePrice(this, oldValue, newValue, row);
                break;
            case "issueamount":
                DeclarationFormControl.editIssueAmount(this, oldValue, newValue, row);
                break;
            case "issuedolaramount":
                DeclarationFormControl.editIssueAmountByDollar(this, oldValue, newValue, row);
                break;
            case "dealexchangerate":
                DeclarationFormControl.editDealExchangeRate(this, name, (BigDecimal) newValue, oldValue);
                break;
            case "dollarexchangerate":
                DeclarationFormControl.editDollarExchangeRate(this, oldValue, newValue);
                break;
            case "feeexchangerate":
                DeclarationFormControl.editFeeExchangeRate(this, oldValue, newValue);
                break;
            case "insurexchangerate":
                DeclarationFormControl.editInsurExchangeRate(this, oldValue, newValue);
                break;
            case "otherexchangerate":
                DeclarationFormControl.editOtherExchangeRate(this, oldValue, newValue);
                break;
            case "feeamount":
                DeclarationFormControl.editFeeAmount(this, oldValue, newValue);
                break;
            case "insurlocalamount":
                DeclarationFormControl.editInsurAmount(this, oldValue, newValue);
                break;
            case "otherlocalamount":
                DeclarationFormControl.editOtherAmount(this, oldValue, newValue);
                break;
            case "feerate":
                DeclarationFormControl.editFeeRate(this, (BigDecimal) newValue, oldValue);
                break;
            case "insurrate":
                DeclarationFormControl.editInsurRate(this, (BigDecimal) newValue, oldValue);
                break;
            case "otherrate":
                DeclarationFormControl.editOtherRate(this, (BigDecimal) newValue, oldValue);
                break;
            // Other fields need no recalculation here.
            default:
                break;
        }
    }
}
