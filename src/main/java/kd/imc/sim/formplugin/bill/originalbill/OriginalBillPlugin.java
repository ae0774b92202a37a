/*
 * Drives the original bill form. It routes field changes to OriginalBillFormEditUtil, recalculates
 * a line when its quantity changes, handles the line toolbar buttons, and checks and completes the
 * bill on save. For a bill pushed down from an upstream bill, the amount totals at load are cached
 * by bill number and field name. Their presence at save triggers a check of the saved data, and
 * they are cleared after a successful save. Before saving, bills not yet submitted for issuing get
 * their remaining issuable amount, tax and quantity reset from each line.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginChangeNumControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginRowControl;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

/**
 * 原始单据表单：字段修改、明细行按钮与保存校验交给各控制类
 */
public class OriginalBillPlugin extends AbstractFormPlugin {

    /**
     * Line entry key used for the row count, the toolbar actions and the save loop.
     */
    private static final String ENTRY = "sim_original_bill_item";
    /**
     * Cache keys are the bill number followed by one of these names. The first name also serves as
     * the marker that the bill came from upstream.
     */
    private static final String[] AMOUNT_FIELDS = {"invoiceamount", "totalamount", "totaltax"};

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("advcontoolbarap");
    }

    /** 上游下推的单据记下原合计，保存时校验 */
    @Override
    public void afterLoadData(EventObject e) {
        // Only bills created by conversion from an upstream bill get cached totals, so the
        // save-time source check applies only to them.
        if (BotpHelper.isBotpCreateBill(this)) {
            for (String field : AMOUNT_FIELDS) {
                // String.valueOf turns an unset value into the text "null" instead of skipping the
                // entry.
                CacheHelper.put(getModel().getValue("billno") + field, String.valueOf(getModel().getValue(field)));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change is handled; its row index is used by the num case.
        ChangeData change = e.getChangeSet()[0];
        Object newValue = change.getNewValue();
        Object oldValue = change.getOldValue();
        IDataModel model = getModel();
        switch (e.getProperty().getName()) {
            case "invoicetype":
                OriginalBillFormEditUtil.editINVOICETYPE(this, newValue, oldValue);
                break;
            case "buyerphone":
                OriginalBillFormEditUtil.editBUYERPHONE(this, newValue);
                break;
            case "buyeremail":
                OriginalBillFormEditUtil.editBUYEREMAIL(this, newValue);
                break;
            case "buyerbank":
                OriginalBillFormEditUtil.editBUYERBANK(this, newValue);
                break;
            case "buyeraddr":
                OriginalBillFormEditUtil.editBUYERADDR(this, newValue);
                break;
            case "applicant":
                OriginalBillFormEditUtil.editAPPLICANT(this, newValue);
                break;
            case "infocode":
                // A red confirmation bill and a regular bill handle a changed info code through
                // different methods.
                if (RedConfirmHelper.isRedConfirmBill(model.getDataEntity())) {
                    OriginalBillFormEditUtil.editRedConfirmBill(this, newValue, oldValue);
                } else {
                    OriginalBillFormEditUtil.editINFOCODE(this, String.valueOf(model.getValue("billno")), newValue, oldValue);
                }
                break;
            case "blueinvoicecode":
                OriginalBillFormEditUtil.editBLUEINVOICECODE(this, newValue);
                break;
            case "blueinvoiceno":
                OriginalBillFormEditUtil.editBLUEINVOICECONO(this, newValue);
                break;
            case "originalissuetime":
                OriginalBillFormEditUtil.editORIGINALISSUETIME(this, newValue);
                break;
            case "num":
                changeNum(change.getRowIndex(), oldValue, (BigDecimal) newValue);
                break;
            default:
        }
    }

    /** 含税标志 hsbz 为 1 时按含税单价，否则按不含税单价 */
    private void changeNum(int row, Object oldValue, BigDecimal num) {
        IDataModel model = getModel();
        BigDecimal taxRate = BigDecimalUtil.transDecimal(model.getValue("taxrate", row));
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", row);
        BigDecimal amount = (BigDecimal) model.getValue("amount", row);
        // When the header flag hsbz is "1", the tax-inclusive unit price is passed to the control;
        // any other value passes the tax-exclusive price. The tax rate, line amounts and old value
        // are passed in both cases.
        if ("1".equals(model.getValue("hsbz"))) {
            OriginalBillPluginChangeNumControl.changeNumByHS(this, getView(), oldValue, row, num, taxRate,
                    (BigDecimal) model.getValue("taxunitprice", row), taxAmount, amount);
        } else {
            OriginalBillPluginChangeNumControl.changeNumByBHS(this, getView(), oldValue, row, num, taxRate,
                    (BigDecimal) model.getValue("unitprice", row), taxAmount, amount);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "addrow":
                // Passes the line count as it stands before the row is added.
                OriginalBillPluginRowControl.addRow(getView(), getModel().getEntryRowCount(ENTRY));
                break;
            case "copyrow":
                OriginalBillPluginRowControl.copyRow(this, getView());
                break;
            case "adddiscountrow":
                OriginalBillPluginRowControl.addDiscountRow(this, getView());
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation other than save passes through without checks.
        if (!"save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        // The argument true asks for the entry data as well, which the loop below walks.
        DynamicObject bill = getModel().getDataEntity(true);
        // A cached first total marks a bill from upstream whose totals were recorded at load.
        if (CacheHelper.get(bill.getString("billno") + AMOUNT_FIELDS[0]) != null) {
            OriginalBillFormEditUtil.systemSourceSaveDataCheck(bill);
        }
        // Any error text from the red-bill check aborts the save with that message.
        String error = BillValidaterHelper.checkRedBill(bill, false, true);
        if (StringUtils.isNotBlank(error)) {
            throw new KDBizException(error);
        }
        // 未提交开票的单据，剩余可开（含税）金额、税额、数量即为明细的全部
        boolean unsubmitted = StringUtils.isBlank(bill.getString("comprehensivestatus"));
        for (DynamicObject item : bill.getDynamicObjectCollection(ENTRY)) {
            // The three extra fields are length-checked on every line, whether the bill is
            // submitted or not.
            OriginalBillFormEditUtil.checkLength(item.getString("extrafield"), item.getString("extrafield2"), item.getString("extrafield3"));
            // Bills that already have a comprehensive status keep their remaining values
            // untouched.
            if (unsubmitted) {
                item.set("remainvalidamount", item.get("taxamount"));
                item.set("remainvalidtax", item.get("tax"));
                item.set("remainvalidnum", item.get("num"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // Clearing only after a successful save keeps the cached totals available when a save
            // fails and is retried.
            OriginalBillFormEditUtil.removeCacheHelperEditAmount(getModel().getDataEntity().getString("billno"));
        }
    }
}
