/*
 * Decides whether an issued invoice may be voided and throws a business exception naming the bill
 * number when it may not. The checks run in a fixed order and only the first failing one is
 * reported.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 发票作废控制
 */
public class InvalidInvoiceControl {

    /**
     * 校验发票能否作废：开具成功、状态正常、不是电子发票、当月开具；不能时抛业务异常
     */
    public static void checkInvalidData(DynamicObject invoice) {
        String message = null;
        Date issueTime = invoice.getDate("issuetime");
        // Issue status comes first, so an invoice that was never issued gets this message even if
        // it would also fail the later checks.
        if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            message = ResManager.loadKDString("单据编号[%s]未开具成功，不能作废", "InvalidInvoiceControl_0", "imc-sim-service");
        } else if (!"0".equals(invoice.getString("invoicestatus"))) {
            message = ResManager.loadKDString("单据编号[%s]的发票不是正常状态，不能作废", "InvalidInvoiceControl_1", "imc-sim-service");
        } else if (InvoiceUtils.isEtcInvoice(invoice.getString("invoicetype"))) {
            message = ResManager.loadKDString("单据编号[%s]是电子发票，不能作废，请开具红字发票", "InvalidInvoiceControl_2", "imc-sim-service");
        } else if (issueTime == null || !DateUtils.format(issueTime, "yyyyMM").equals(DateUtils.format(new Date(), "yyyyMM"))) {
            message = ResManager.loadKDString("单据编号[%s]不是当月开具的发票，不能作废", "InvalidInvoiceControl_3", "imc-sim-service");
        }
        if (message != null) {
            // Each message has a single %s, which is filled with the invoice's billno.
            throw new KDBizException(String.format(message, invoice.getString("billno")));
        }
    }
}
