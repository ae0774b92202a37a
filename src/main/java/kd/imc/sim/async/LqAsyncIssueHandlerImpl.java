/*
 * Polls the e-invoice platform for the outcome of invoices that were issued asynchronously, one
 * pending record per order number, and settles each record. For each record it takes a per-order
 * distributed lock, uploads or queries the result, and branches on the response. Success finalises
 * the invoice. Error code 01 keeps the record pending until a deadline. Error code 02 first tries
 * to repair a negative invoice whose red confirmation bill was already used, then fails it. Error
 * code 03 fails duplicates or keeps polling, optionally falling back to an accounting query.
 * Settling a record always ends by deleting its row in sim_async_issue_invoice, so that row marks
 * work still outstanding.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;
import kd.imc.bdm.lqpt.service.ElectInvoiceUploadService;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.bdm.lqpt.service.SxedService;
import kd.imc.sim.common.helper.RimLqptQueryHelper;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 乐企异步发票处理
 */
public class LqAsyncIssueHandlerImpl extends AbstractAsyncIssueHandler {

    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        // Both services are built once and shared by every record in the batch; the per-record
        // boolean results are ignored here.
        LOGGER.info(String.format("SyncLqptInvoiceTask request size: %d", asyncInvoices.size()));
        ElectInvoiceUploadService uploadService = new ElectInvoiceUploadService();
        InvoiceNoService invoiceNoService = new InvoiceNoService();
        for (DynamicObject asyncInvoice :
                asyncInvoices) {
            handOneleLqptInvoice(uploadService, invoiceNoService, asyncInvoice);
        }
    }

    /**
     * Returns true when this pass settled the record or another worker holds its lock, and false
     * when the record stays pending, the error code is unhandled, or the query threw.
     */
    public boolean handOneleLqptInvoice(ElectInvoiceUploadService uploadService, InvoiceNoService invoiceNoService, DynamicObject asyncInvoice) {
        // The lock key is the class's toString, of the form "class
        // kd.imc.sim.async.LqAsyncIssueHandlerImpl", followed by the order number, so concurrent
        // pollers never process the same order at once.
        try (DLock lock = DLock.create(LqAsyncIssueHandlerImpl.class + asyncInvoice.getString("orderno"))) {
            if (!lock.tryLock()) {
                // Losing the lock counts as handled; the lock holder deals with the record.
                return true;
            }
            // 检查发票状态，如果发票已“开票完成”或“开票失败”，则删除异步查询数据
            DynamicObject invoice = checkInvoiceIssue(asyncInvoice);
            if (invoice == null) {
                return true;
            }
            try {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("查询开票结果参数[%s]", SerializationUtils.toJsonString(asyncInvoice)));
                }
                // The async record is passed along with the invoice, so the query can use data
                // saved at upload time.
                LqptResponse lqptResponse = uploadService.uploadResult(invoice, asyncInvoice);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("查询开票结果返回[%s]", JSONObject.toJSONString(lqptResponse)));
                }
                if (lqptResponse.success()) {
                    handleLqptInvoiceSuccess(invoice, asyncInvoice);
                    return true;
                } else if ("01".equals(lqptResponse.getErrcode())) {
                    // 发票状态未确定
                    //上传12小时10分钟后仍未明确发票状态，需要做失败处理
                    Date uploadTime = asyncInvoice.getDate("createdate");
                    if (uploadTime != null) {
                        // Example: a record created at 08:00 gets a deadline of 20:10 the same
                        // evening; a null createdate never reaches the failure path and keeps
                        // polling.
                        Date deadline = DateUtils.addMinute(DateUtils.addHour(uploadTime, 12), 10);
                        if (new Date().after(deadline)) {
                            invoice.set("result", lqptResponse.getDescription());
                            JSONObject json = new JSONObject();
                            json.put("orderno", invoice.getString("orderno"));
                            json.put("errormsg", invoice.getString("result"));
                            json.put("errcode", lqptResponse.getErrcode());
                            // Marks the red confirmation bill and the invoice as failed, then
                            // removes the pending row, so the order is not queried again.
                            updateRedConfirmBillStatus(invoice, IssueStatusEnum.failed.getCode());
                            updateInvoiceStatus(json, IssueStatusEnum.failed.getCode(), false);
                            DeleteServiceHelper.delete(
                                    "sim_async_issue_invoice",
                                    (new QFilter("orderno", "=", json.getString("orderno"))).toArray());
                            return true;
                        }
                    }
                    // Before the deadline the invoice only records a "still processing" message
                    // and the query counter grows; returning false leaves the row for the next
                    // pass.
                    invoice.set("result", ResManager.loadKDString("乐企查询发票结果返回[发票上传处理中]", "LqAsyncIssueHandlerImpl_0", "imc-sim-service"));
                    ImcSaveServiceHelper.update(invoice);
                    updateQueryCount(asyncInvoice);
                    return false;
                } else if ("02".equals(lqptResponse.getErrcode())) {
                    // 02：发票开具失败，红字确认单已使用时尝试按已开具的红字发票修复
                    if (getRedConfirmUsed(invoice, asyncInvoice, lqptResponse)) {
                        return true;
                    }
                    handleFailed(invoice, invoiceNoService, lqptResponse);
                    return true;
                } else if ("03".equals(lqptResponse.getErrcode())) {
                    // 03：校验发票号码是否已被其他开具成功的发票占用
                    String invoiceNo = invoice.getString("invoiceno");
                    // Looks for a different invoice with the same number that was issued
                    // successfully with issue source "13"; an empty code means only the number is
                    // matched.
                    QFilter filter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", invoiceNo)
                            .and("issuestatus", "=", IssueStatusEnum.ok.getCode())
                            .and("issuesource", "=", "13")
                            .and("id", "!=", invoice.getPkValue());
                    if (QueryServiceHelper.exists("sim_vatinvoice", filter.toArray())) {
                        // 数据库存在相同发票号码
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("数据库已存在发票号码为[%s]的发票", invoice.getString("invoiceno")));
                        }
                        // The explicit update after handleFailed persists the failure result
                        // before the optional requeue.
                        handleFailed(invoice, invoiceNoService, lqptResponse);
                        ImcSaveServiceHelper.update(invoice);
                        try {
                            // 按配置将重复的发票重新投递到队列
                            String openFlag = ImcConfigUtil.getValue("invoiceRepeatEnterMq", "invoiceRepeatEnterMq");
                            if ("1".equals(openFlag)) {
                                String lockKey = "invoiceRepeatLock" + invoice.getString("orderno");
                                if (String.valueOf(lqptResponse.getDescription()).contains("数据库中已存在")) {
                                    // The counter lives in the cache under invoiceRepeatLock plus
                                    // the order number. A missing value starts at "0", so the
                                    // first duplicate stores 1 and publishes. Publishing stops
                                    // once the stored value reaches 200. Each publish resets the
                                    // one-hour expiry.
                                    String lockVal = StringUtils.isBlank(CacheHelper.get(lockKey)) ? "0" : CacheHelper.get(lockKey);
                                    if (Integer.parseInt(lockVal) < 200) {
                                        lockVal = String.valueOf(Integer.parseInt(lockVal) + 1);
                                        CacheHelper.put(lockKey, lockVal, 3600);
                                        List<String> message = new ArrayList<>();
                                        message.add(invoice.getString("orderno"));
                                        // Republishes the order number to the issuing queue, so
                                        // the order can be issued again.
                                        MqPublishUtils.publish("imc", "imc.sim.sim_queue", message);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Requeue errors are only logged; the invoice stays failed and the
                            // method still reports it as settled.
                            LOGGER.info("invoiceRepeatEnterMqError:" + e.getMessage(), e);
                        }
                        return true;
                    }
                    // Without a duplicate, the counter is incremented before the accounting
                    // fallback is checked, so its threshold sees the new count.
                    updateQueryCount(asyncInvoice);
                    //Rim开关未开启逻辑正常返回,否则继续判断查询次数
                    return queryRimInvoiceStatus(asyncInvoice, invoice);
                }
                // Any other error code leaves the record and its counter unchanged.
                return false;
            } catch (Exception e) {
                LOGGER.error(String.format("查询开票结果异常[%s]", SerializationUtils.toJsonString(asyncInvoice)), e);
                // Any exception keeps the pending row, so the record is retried on a later pass.
                return false;
            }
        }
    }

    /**
     * Repairs a negative invoice whose red confirmation bill the platform reports as already used.
     * It asks the platform which red invoice consumed the bill and, if that invoice is found,
     * records it as a successful issue. It returns true only when that repair completes.
     */
    private boolean getRedConfirmUsed(DynamicObject invoice, DynamicObject asyncInvoice, LqptResponse lqptResponse) {
        //非负数开票不走此逻辑
        if (invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) >= 0) {
            // A zero amount counts as non-negative and is never repaired.
            return false;
        }
        String errorMsg = ImcConfigUtil.getValue("bdm_lqpt", "redconfirm_used_msg");
        if (StringUtils.isBlank(errorMsg)) {
            errorMsg = ResManager.loadKDString("红字确认单已使用，不可开具。请先申请新的红字确认单。", "LqAsyncIssueHandlerImpl_1", "imc-sim-service");
        }
        if (!errorMsg.equals(lqptResponse.getDescription())) {
            return false;
        }
        try {
            String redConfirmBillNo = invoice.getString("infocode");
            String taxNo = invoice.getString("salertaxno");
            RedConfirmDownloadHeadRequest lqRequest = new RedConfirmDownloadHeadRequest();
            lqRequest.setNsrsbh(taxNo);
            lqRequest.setYhjslx("0");
            lqRequest.setXsfmc(invoice.getString("salername"));
            lqRequest.setXsfnsrsbh(taxNo);
            lqRequest.setHzfpxxqrdbh(redConfirmBillNo);
            // A page size of 1 means only the first returned item is examined.
            lqRequest.setPageNumber(1);
            lqRequest.setPageSize(1);
            DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "uploaddate", new QFilter("number", "=", redConfirmBillNo).toArray());
            if (null != redConfirmBill && redConfirmBill.getDate("uploaddate") != null) {
                // Narrows the search to the upload day plus one day each side. For example, an
                // upload at 15:30 on day D queries from 00:00 on day D-1 to 00:00 on day D+1.
                // Without a local upload date, no date range is set.
                Date lrrq = DateUtils.getDayStart(redConfirmBill.getDate("uploaddate"));
                lqRequest.setLrrqq(DateUtils.addDay(lrrq, -1));
                lqRequest.setLrrqz(DateUtils.addDay(lrrq, 1));
            }
            RedConfirmDownloadHeadResponse lqResponse = RedConfirmBillHelper.queryRedConfirmListByLq(lqRequest);
            List<RedConfirmDownloadHeadItem> lqList = lqResponse.getList();
            if (CollectionUtils.isEmpty(lqList)) {
                return false;
            }
            RedConfirmDownloadHeadItem redConfirmDownloadHeadItem = lqList.get(0);
            // 红字确认单编码
            if (!redConfirmDownloadHeadItem.getHzfpxxqrdbh().equals(invoice.getString("infocode"))) {
                return false;
            }
            // 红字发票号码或开票日期为空
            if (StringUtils.isBlank(redConfirmDownloadHeadItem.getHzfphm()) || StringUtils.isBlank(redConfirmDownloadHeadItem.getHzkprq())) {
                return false;
            }

            InvoiceNoService invoiceNoService = new InvoiceNoService();
            String invoiceNo = asyncInvoice.getString("invoiceno");
            // 负数票号码不一致需要退号
            if (StringUtils.isNotBlank(invoiceNo) && !redConfirmDownloadHeadItem.getHzfphm().equals(invoiceNo)) {
                invoiceNoService.sendBack(taxNo, invoiceNo);
            }
            // Reloads the invoice from the database, which discards the in-memory changes made by
            // the caller, before the platform values are applied.
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
            String redInvoiceNo = redConfirmDownloadHeadItem.getHzfphm();
            QFilter qFilter = new QFilter("nsrsbh", "=",
                    taxNo).and("fpqshm", "<=", redInvoiceNo).and("fpzzhm", ">=", redInvoiceNo);
            // When the red invoice number falls inside no range recorded for this tax number in
            // bdm_lqpt_yfm, the issue source is set to "12".
            if (!QueryServiceHelper.exists("bdm_lqpt_yfm", qFilter.toArray())) {
                invoice.set("issuesource", "12");
            }
            invoice.set("invoiceno", redInvoiceNo);
            invoice.set("issuetime", DateUtils.handleDate(redConfirmDownloadHeadItem.getHzkprq()));
            asyncInvoice.set("invoiceno", redInvoiceNo);
            asyncInvoice.set("issuetime", DateUtils.handleDate(redConfirmDownloadHeadItem.getHzkprq()));
            // Passes false so the success path keeps this reloaded, patched object; reloading
            // there again would drop the new number and issue time.
            handleLqptInvoiceSuccess(invoice, asyncInvoice, false);
            invoiceNoService.invoiceSuccess(taxNo, redInvoiceNo);
            return true;

        } catch (Exception e) {
            // A failed repair is logged, and returning false sends the caller on to the normal
            // failure handling.
            LOGGER.error("红字确认单编号" + invoice.getString("infocode") + "修复失败，失败原因：" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * 发票开具失败处理
     */
    public void handleFailed(DynamicObject invoice, InvoiceNoService invoiceNoService, LqptResponse lqptResponse) {
        // The platform's description becomes the invoice result shown for the failure.
        invoice.set("result", lqptResponse.getDescription());
        String invoiceNo = invoice.getString("invoiceno");
        if (StringUtils.isNotBlank(invoiceNo) && InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            // 票号退回
            invoiceNoService.sendBack(invoice.getString("salertaxno"), invoiceNo);
            // The issue time is cleared together with returning the number; this applies only to
            // invoices whose type passes the all-electronic check and that hold a number.
            invoice.set("issuetime", null);
        }
        //更新发票为开具失败状态
        handleLqptInvoiceFailed(invoice, lqptResponse.getErrcode());
    }

    /**
     * The public entry always reloads the invoice from the database, so unsaved changes on the
     * passed object are not used.
     */
    public void handleLqptInvoiceSuccess(DynamicObject invoice, DynamicObject asyncInvoice) {
        handleLqptInvoiceSuccess(invoice, asyncInvoice, true);
    }

    private void handleLqptInvoiceSuccess(DynamicObject invoice, DynamicObject asyncInvoice, boolean queryInvoice) {
        //更新发票为开具成功状态，更新状态，删除异步查询数据
        if (queryInvoice) {
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
        }
        // 从异步数据补齐发票号码和开票时间
        if (StringUtils.isBlank(invoice.getString("invoiceno")) && StringUtils.isNotBlank(asyncInvoice.getString("invoiceno"))) {
            invoice.set("invoiceno", asyncInvoice.get("invoiceno"));
        }
        if (invoice.getDate("issuetime") == null && asyncInvoice.getDate("issuetime") != null) {
            invoice.set("issuetime", asyncInvoice.get("issuetime"));
        }
        // 根据发票号码删除已下载发票
        if (StringUtils.isNotBlank(invoice.getString("invoiceno"))) {
            // Removes the downloaded invoice with the same number, so the issued invoice does not
            // appear twice.
            IssueInvoiceService.deleteIncomeDownloadInvoice("", invoice.getString("invoiceno"));
        }
        // 更新发票数据
        beforeDoSaveInvoice(invoice);
        //更新发票到数据库
        IssueInvoiceService.saveInvoice(invoice);

        // 保存发票成功后的处理
        IssueInvoiceService.afterSaveInvoiceOperation(invoice);
        // 开票成功后的操作
        afterDoSaveInvoie(invoice);
    }

    /**
     * An accounting fallback for error code 03 that settles the invoice only when the platform's
     * issue date matches the local one to the second. It needs the config switch, more than 300
     * queries, and a local issue time.
     */
    private boolean queryRimInvoiceStatus(DynamicObject asyncInvoice, DynamicObject invoice) {
        String accountingQuery = ImcConfigUtil.getValue("bdm_lqpt", "open_rim_invoice_account_query");
        if (!"1".equals(accountingQuery)) {
            return false;
        }
        // 查询次数超过300次后查询rim
        if (asyncInvoice.getInt("querycount") <= 300) {
            // For example, a record whose count was 300 before this pass reaches 301 through
            // updateQueryCount and proceeds; one at 299 does not.
            return false;
        }
        Date issueTime = invoice.getDate("issuetime");
        if (issueTime == null) {
            return false;
        }
        RimLqptQueryHelper lqptQueryHelper = new RimLqptQueryHelper();
        InvoiceStatusQueryResponse queryResponse = lqptQueryHelper.invoiceAccountingQuery(invoice.getString("salertaxno"),
                invoice.getString("invoicetype"), "", invoice.getString("invoiceno"), invoice.getDate("issuetime"));
        if (queryResponse.getKprq() == null) {
            return false;
        }
        // Both dates are formatted to whole seconds, so differences below one second still match.
        if (DateUtils.format(queryResponse.getKprq(), "yyyy-MM-dd HH:mm:ss")
                .equals(DateUtils.format(issueTime, "yyyy-MM-dd HH:mm:ss"))) {
            handleLqptInvoiceSuccess(invoice, asyncInvoice);
            return true;
        }
        return false;
    }

    private void updateQueryCount(DynamicObject asyncInvoice) {
        int queryCount = asyncInvoice.getInt("querycount");
        // The pre-increment stores the new value; the row is saved at once so the count survives
        // between passes.
        asyncInvoice.set("querycount", ++queryCount);
        ImcSaveServiceHelper.update(asyncInvoice);
    }

    private void afterDoSaveInvoie(DynamicObject invoice) {
        // The red confirmation bill is marked issued before the pending row is removed.
        updateRedConfirmBillStatus(invoice, IssueStatusEnum.ok.getCode());
        DeleteServiceHelper.delete(
                "sim_async_issue_invoice",
                (new QFilter("orderno", "=", invoice.getString("orderno"))).toArray());
    }

    private void beforeDoSaveInvoice(DynamicObject invoice) {
        // 更新票种 进销项
        IssueInvoiceService.updateBaseInvoiceType(invoice);
        AllEleInvoiceFileHelper.addFileRecord(invoice, "lqpt");
        // 更新推送状态
        IssueInvoiceService.warpPushStatus(invoice);
        // 更新状态
        invoice.set("invoicestatus", "0");
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicecopy", "-1");
        invoice.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        invoice.set("result", "");
        invoice.set("downloadflag", "0");
        invoice.set("printflag", "0");
        invoice.set("reissuestatus", "0");

        String taxNo = invoice.getString("salertaxno");
        try {
            // 查询并缓存授信额度
            CreditQuotaHelper.setCreditQuota(taxNo, new SxedService().querySxed(taxNo));
        } catch (Exception e) {
            LOGGER.error(String.format("查询授信额度失败，税号[%s]", taxNo), e);
        }
    }
}
