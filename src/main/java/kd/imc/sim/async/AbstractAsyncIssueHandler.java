/*
 * Shared steps for subclasses that process rows of the async-issue table. A subclass receives rows
 * in handlerInvoice and uses checkInvoiceIssue to get the invoice still waiting for a result. It
 * then records the outcome with updateInvoiceStatus or handleLqptInvoiceFailed, and keeps the
 * linked red confirmation bill in step through updateRedConfirmBillStatus. Async rows and invoices
 * are linked only by orderno, and a row is deleted once its invoice is finished or missing.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.service.InvoiceNoService;

/**
 * 异步开票结果处理：轮询异步开票数据（sim_async_issue_invoice），按开具结果更新发票与红字确认单
 */
public abstract class AbstractAsyncIssueHandler {

    protected static Log LOGGER = LogFactory.getLog(AbstractAsyncIssueHandler.class);

    /**
     * Each element is a row of the async table and must carry orderno for the helper methods
     * below.
     */
    public abstract void handlerInvoice(List<DynamicObject> asyncInvoices);

    /**
     * 流水号对应的发票；发票不存在、已开具成功或已开具失败时删除异步数据并返回 null
     */
    protected DynamicObject checkInvoiceIssue(DynamicObject asyncInvoice) {
        DynamicObject invoice = loadInvoice(asyncInvoice.getString("orderno"));
        String issueStatus = invoice == null ? null : invoice.getString("issuestatus");
        // Only a pending invoice is returned. ok and failed are final states, and a missing
        // invoice has nothing to update. In those cases the async row is deleted, and null tells
        // the subclass to skip it.
        if (invoice == null || IssueStatusEnum.ok.getCode().equals(issueStatus) || IssueStatusEnum.failed.getCode().equals(issueStatus)) {
            deleteAsyncInvoice(asyncInvoice.getString("orderno"));
            return null;
        }
        return invoice;
    }

    /** 红字发票所用红字确认单（编号为发票的 infocode）的开票状态 */
    protected void updateRedConfirmBillStatus(DynamicObject invoice, String issueStatus) {
        String infoCode = invoice.getString("infocode");
        // An invoice with a blank infocode is skipped without any query.
        if (StringUtils.isBlank(infoCode)) {
            return;
        }
        // Only issuestatus is loaded, since it is the only field changed, and every bill carrying
        // that number is updated.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_red_confirm_bill", "issuestatus",
                new QFilter("number", "=", infoCode).toArray());
        for (DynamicObject bill : bills) {
            bill.set("issuestatus", issueStatus);
        }
        ImcSaveServiceHelper.update(bills);
    }

    /**
     * 按流水号（orderno）更新发票的开票状态与结果（errormsg）；sendBackNo 时把数电发票占用的号码退回税局
     */
    protected void updateInvoiceStatus(JSONObject result, String issueStatus, boolean sendBackNo) {
        DynamicObject invoice = loadInvoice(result.getString("orderno"));
        // A missing invoice is skipped silently. Unlike handleLqptInvoiceFailed, this method
        // leaves the async row and the red confirmation bill alone.
        if (invoice == null) {
            return;
        }
        LOGGER.info(String.format("update invoice %s to %s, errcode %s", result.getString("orderno"), issueStatus, result.getString("errcode")));
        invoice.set("issuestatus", issueStatus);
        invoice.set("result", result.getString("errormsg"));
        // The number is sent back only when one was assigned and the type is all-electronic. This
        // happens before the save, so if sendBack throws, the status change is not saved.
        if (sendBackNo && StringUtils.isNotBlank(invoice.getString("invoiceno")) && InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            new InvoiceNoService().sendBack(invoice.getString("salertaxno"), invoice.getString("invoiceno"));
        }
        ImcSaveServiceHelper.update(invoice);
    }

    /** 开具失败：发票置为失败并保存，红字确认单置为失败，删除异步数据 */
    protected void handleLqptInvoiceFailed(DynamicObject invoice, String errcode) {
        LOGGER.info(String.format("invoice %s failed, errcode %s", invoice.getString("orderno"), errcode));
        // Only the status changes here; the result text keeps its previous value.
        invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
        ImcSaveServiceHelper.update(invoice);
        updateRedConfirmBillStatus(invoice, IssueStatusEnum.failed.getCode());
        // Deletion comes last, so an exception in either update leaves the async row in place.
        deleteAsyncInvoice(invoice.getString("orderno"));
    }

    private static DynamicObject loadInvoice(String orderNo) {
        // Loads header and all entry fields, so subclasses can read invoice lines as well as
        // header values.
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter("orderno", "=", orderNo).toArray());
    }

    private static void deleteAsyncInvoice(String orderNo) {
        DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", "=", orderNo).toArray());
    }
}
