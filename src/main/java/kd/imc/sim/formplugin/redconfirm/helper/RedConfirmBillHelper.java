/*
 * Builds red confirmation bills from blue invoices, exchanges them with the tax authority platform
 * through RedConfirmService, and creates pending red invoices from confirmed bills.
 * formatRedConfirm produces an unsaved bill. submit and redConfirmBillConfirmMethod send it and
 * record the answer through saveAnswer, which always saves. createWaitInvoice then copies the bill
 * into an invoice and marks the bill as being issued.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmupload.RedConfirmUploadResponse;
import kd.imc.bdm.lqpt.service.RedConfirmService;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 红字确认单（sim_red_confirm_bill）
 */
public class RedConfirmBillHelper {

    /** 原蓝票的明细行号是否从 0 开始 */
    public static Boolean checkOriginalInvoiceStartZero(String invoiceCode, String invoiceNo) {
        // Reads every line sequence of the invoice found by code and number. The result is true as
        // soon as any line has sequence 0, and false when the invoice is not found.
        return QueryServiceHelper.query("sim_vatinvoice", "items.seq",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray())
                .stream().anyMatch(row -> row.getLong("items.seq") == 0L);
    }

    /**
     * 按蓝票的剩余可红冲金额、税额、数量整张生成红字确认单（未保存，行为负数）；销售折让不带数量单价。
     * 非数电蓝票标记纸票并取对应的数电票种
     *
     * @param redReason 红字确认单的冲红原因编码
     * @param account   当前数电账号
     */
    public static DynamicObject formatRedConfirm(String billNo, String orderNo, String redReason, DynamicObject blueInvoice, String account) {
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // Header fields are copied from the blue invoice, then many of them are overwritten below,
        // including ID, numbers, status and totals.
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redConfirm, false, false, false);
        String invoiceType = blueInvoice.getString("invoicetype");
        // A non-electronic blue invoice is flagged as paper. Its type is mapped to the fully
        // electronic normal or special type, chosen by whether the original is a normal invoice.
        if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
            redConfirm.set("paperflag", "Y");
            redConfirm.set("invoicetype", (InvoiceUtils.isNormalInvoice(invoiceType) ? InvoiceType.ALL_E_NORMAL : InvoiceType.ALL_E_SPECIAL).getTypeCode());
        }
        redConfirm.set("id", DBServiceHelper.genGlobalLongId());
        redConfirm.set("billno", billNo);
        redConfirm.set("orderno", orderNo);
        redConfirm.set("account", account);
        redConfirm.set("redreason", redReason);
        redConfirm.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redConfirm.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redConfirm.set("originalissuetime", blueInvoice.get("issuetime"));
        redConfirm.set("originalinvoicetype", invoiceType);
        redConfirm.set("originalinvoiceamount", blueInvoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", blueInvoice.get("totaltax"));
        redConfirm.set("originalEtaxInvoiceNo", blueInvoice.get("alletaxinvoiceno"));
        // Invoice number and issue time copied from the blue invoice are cleared, so the new bill
        // does not look issued.
        redConfirm.set("invoiceno", "");
        redConfirm.set("issuetime", null);
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        redConfirm.set("occupystatus", "0");
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("applicant", "2");
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("enteridentity", "0");
        redConfirm.set("hsbz", "0");
        redConfirm.set("org", blueInvoice.get("orgid"));
        redConfirm.set("useorg", blueInvoice.get("orgid"));
        redConfirm.set("createorg", blueInvoice.get("orgid"));
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "10"));
        redConfirm.set("createtime", new Date());
        boolean discount = RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason);
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        for (DynamicObject invoiceItem : blueInvoice.getDynamicObjectCollection("items")) {
            BigDecimal amount = invoiceItem.getBigDecimal("itemremainredamount");
            // Lines with no remaining red amount are skipped, so the confirmation bill may have
            // fewer lines than the blue invoice.
            if (MathUtils.isNullOrZero(amount)) {
                continue;
            }
            DynamicObject item = items.addNew();
            DynamicObjectUtil.copyDynamicObject(invoiceItem, item, false);
            // When the remaining quantity is empty but the whole line amount is still unreversed,
            // the original quantity is used. For example, amount 100, remaining 100, remaining
            // quantity 0 and quantity 5 gives −5. Otherwise the remaining quantity is used.
            BigDecimal num = MathUtils.isNullOrZero(invoiceItem.getBigDecimal("itemremainrednum"))
                    && amount.compareTo(invoiceItem.getBigDecimal("amount")) == 0 ? invoiceItem.getBigDecimal("num") : invoiceItem.getBigDecimal("itemremainrednum");
            BigDecimal tax = invoiceItem.getBigDecimal("itemremainredtax");
            item.set("id", DBServiceHelper.genGlobalLongId());
            // Read right after addNew, so sequences run 1, 2, 3 over the kept lines, whatever the
            // blue line numbers were.
            item.set("seq", items.size());
            item.set("rowtype", "0");
            // The blue line's own sequence and ID are kept so each red line can be traced to its
            // source.
            item.set("originseq", invoiceItem.get("seq"));
            item.set("originalinvoiceitemid", invoiceItem.get("id"));
            item.set("taxratecodeid", TaxClassCodeCheckHelper.geTaxCode(invoiceItem.getString("goodscode")));
            item.set("amount", amount.negate());
            item.set("tax", tax.negate());
            item.set("taxamount", amount.add(tax).negate());
            // Sales discounts reverse value only, so quantity and both unit prices are set to
            // zero.
            item.set("num", discount ? BigDecimal.ZERO : num.negate());
            if (discount) {
                item.set("unitprice", BigDecimal.ZERO);
                item.set("taxunitprice", BigDecimal.ZERO);
            }
            // Totals accumulate as negatives. For example, lines of 100 + 13 tax and 50 + 6.5 tax
            // give invoiceamount −150, totaltax −19.5 and totalamount −169.5.
            invoiceAmount = invoiceAmount.subtract(amount);
            totalTax = totalTax.subtract(tax);
        }
        redConfirm.set("invoiceamount", invoiceAmount);
        redConfirm.set("totaltax", totalTax);
        redConfirm.set("totalamount", invoiceAmount.add(totalTax));
        return redConfirm;
    }

    /** 从税局平台查询红字确认单列表；税局返回失败时抛出 */
    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        RedConfirmDownloadHeadResponse response = new RedConfirmService().downloadHead(request);
        // The platform's description becomes the exception message.
        if (!response.success()) {
            throw new KDBizException(response.getDescription());
        }
        return response;
    }

    /**
     * 上传红字确认单到税局平台（已有编号的取回其确认状态），成功时记下编号与确认状态并返回 null，失败时记下原因并返回失败结果
     */
    public static ApiResult submit(DynamicObject redConfirm) {
        // The bill is saved whether the upload succeeds or fails.
        return saveAnswer(redConfirm, new RedConfirmService().upload(redConfirm));
    }

    /** 销方确认购方录入的红字确认单，确认后的状态由税局平台返回 */
    public static void redConfirmBillConfirmMethod(DynamicObject redConfirm, String account) {
        redConfirm.set("account", account);
        // The bill's platform number identifies what is confirmed. The account is set first, so it
        // is saved along with the answer.
        ApiResult result = saveAnswer(redConfirm, new RedConfirmService().confirm(redConfirm.getString("number")));
        // Turns the failure result into an exception. The failure reason has already been saved by
        // saveAnswer.
        if (result != null) {
            throw new KDBizException(result.getMessage());
        }
    }

    private static ApiResult saveAnswer(DynamicObject redConfirm, RedConfirmUploadResponse response) {
        // On success the platform number and confirmation status are stored, the upload is marked
        // done and any earlier failure reason is cleared.
        if (response.success()) {
            redConfirm.set("number", response.getHzfpxxqrdbh());
            redConfirm.set("confirmstatus", response.getHzqrxxztdm());
            redConfirm.set("uploadstatus", "1");
            redConfirm.set("uploaddate", new Date());
            redConfirm.set("failreason", "");
        } else {
            // On failure only the reason changes. Number, status and upload flag keep their
            // previous values.
            redConfirm.set("failreason", response.getDescription());
        }
        ImcSaveServiceHelper.save(redConfirm);
        return response.success() ? null : ApiResult.fail(response.getDescription());
    }

    /**
     * 按红字确认单生成待开红字发票（未保存），流水号与确认单一致；确认单置为开具中
     */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirm) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // The invoice copies the confirmation bill's fields and lines, including the negative
        // amounts built in formatRedConfirm.
        DynamicObjectUtil.copyDynamicObject(redConfirm, invoice, false);
        invoice.set("id", DBServiceHelper.genGlobalLongId());
        // The bill's "org" reference is converted to the invoice's long "orgid" value.
        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("org")));
        // The platform number of the confirmation bill is stored as the red invoice's info code.
        invoice.set("infocode", redConfirm.get("number"));
        invoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("invoiceno", "");
        invoice.set("billdate", new Date());
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            // Copied lines get new global IDs so they do not reuse the IDs of the confirmation
            // bill's lines.
            item.set("id", DBServiceHelper.genGlobalLongId());
        }
        redConfirm.set("issuestatus", IssueStatusEnum.underway.getCode());
        // Only the confirmation bill is written here. The returned invoice is not saved and must
        // be saved by the caller.
        ImcSaveServiceHelper.update(redConfirm);
        return invoice;
    }
}
