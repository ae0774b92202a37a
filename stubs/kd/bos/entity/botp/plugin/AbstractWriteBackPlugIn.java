/* Stand-in for the platform's write-back plug-in base: the events saving a converted bill raises in
 * order (beforeReadSourceBill, afterReadSourceBill; per target row afterCalcWriteValue, afterExcessCheck,
 * afterCommitAmount, beforeCloseRow, afterCloseRow; then beforeSaveSourceBill). */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
    }

    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
    }

    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
    }

    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }

    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
    }

    public void afterCloseRow(AfterCloseRowEventArgs e) {
    }

    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
    }
}
