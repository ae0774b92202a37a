/*
 * During write-back to a sim_isomerism_bill_data source, this plugin recomputes the push status of
 * each source row and of the source header. beforeReadSourceBill adds the fields that the later
 * handlers compare. afterCloseRow sets the row status from unpushamount against avg_amount.
 * beforeSaveSourceBill sets the header status from pushamount against invoicable_amount. The other
 * overrides only call the base class.
 */
package kd.imc.sim.formplugin.billcenter.wb;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;

public class OriginalBillIsomerismBillWriteBackPlugin extends AbstractWriteBackPlugIn {
    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        super.afterCalcWriteValue(e);
    }

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        // Only this source type gets the extra fields. Without them, afterCloseRow and
        // beforeSaveSourceBill would read values that were never loaded.
        if ("sim_isomerism_bill_data".equals(e.getSrcMainType().getName())) {
            List<String> fieldKeys = e.getFieldKeys();
            fieldKeys.add("pushstatus");
            fieldKeys.add("pushamount");
            fieldKeys.add("invoicable_amount");

            fieldKeys.add("sim_isomerism_item_data.rowpushstatus");
            fieldKeys.add("sim_isomerism_item_data.avg_amount");
            fieldKeys.add("sim_isomerism_item_data.unpushamount");
        }
    }

    @Override
    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
        super.afterReadSourceBill(e);
    }

    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        super.afterCommitAmount(e);
    }

    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
        super.afterExcessCheck(e);
    }

    @Override
    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
        super.beforeCloseRow(e);
    }

    @Override
    public void afterCloseRow(AfterCloseRowEventArgs e) {
        super.afterCloseRow(e);
        if ("sim_isomerism_item_data".equals(e.getSrcEntity().getName())) {
            DynamicObject sourceItem = e.getSrcActiveRow();
            // compareTo ignores scale, so 0.00 counts as zero. Zero is tested first, so a row
            // whose avg_amount is also 0 ends as "1". Example: avg_amount 100 with unpushamount 40
            // gives "0", and with unpushamount 100 it gives "-1".
            if (sourceItem.getBigDecimal("unpushamount").compareTo(BigDecimal.ZERO) == 0) {
                sourceItem.set("rowpushstatus", "1");
            } else if (sourceItem.getBigDecimal("unpushamount").compareTo(sourceItem.getBigDecimal("avg_amount")) == 0) {
                sourceItem.set("rowpushstatus", "-1");
            } else {
                sourceItem.set("rowpushstatus", "0");
            }
        }
    }

    @Override
    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        super.beforeSaveSourceBill(e);
        // This checks the sub main type, while beforeReadSourceBill checks the main type.
        if ("sim_isomerism_bill_data".equals(e.getSrcSubMainType().getName())) {
            for (DynamicObject sourceBill : e.getSrcDataEntities()) {
                // Example with invoicable_amount 100: pushamount 0 gives "-1", 60 gives "0", and
                // 100 or more gives "1". Because zero is tested first, a bill whose
                // invoicable_amount is 0 ends as "-1".
                if (sourceBill.getBigDecimal("pushamount").compareTo(BigDecimal.ZERO) == 0) {
                    sourceBill.set("pushstatus", "-1");
                } else if (sourceBill.getBigDecimal("pushamount").compareTo(sourceBill.getBigDecimal("invoicable_amount")) < 0) {
                    sourceBill.set("pushstatus", "0");
                } else {
                    sourceBill.set("pushstatus", "1");
                }
            }
        }
    }
}
