/*
 * Holds the steps around saving a successfully issued invoice in sim_vatinvoice: removing a
 * downloaded copy with the same code and number, saving, and, for a red invoice, reducing what is
 * left to reverse on its blue invoice. Two small setters fill the base type and the push status.
 * The methods share no state; each reads or writes only the DynamicObject it is given or the
 * records it loads.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

/**
 * 开具成功的发票保存及前后处理
 */
public class IssueInvoiceService {

    /** 从税局下载到系统的发票的开票来源 */
    private static final String DOWNLOAD_SOURCE = "13";

    /** 删除从税局下载的同代码号码发票，以开具的发票为准 */
    public static void deleteIncomeDownloadInvoice(String invoiceCode, String invoiceNo) {
        // Matches by number, and by code only when a code is given, and keeps only issue source
        // 13, so issued invoices with the same number stay.
        DeleteServiceHelper.delete("sim_vatinvoice", InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo)
                .and("issuesource", "=", DOWNLOAD_SOURCE).toArray());
    }

    public static void saveInvoice(DynamicObject invoice) {
        ImcSaveServiceHelper.save(invoice);
    }

    /** 红字发票开具成功后扣减原蓝票的可红冲金额、税额，蓝票置为部分红冲（5）或全额红冲（3） */
    public static void afterSaveInvoiceOperation(DynamicObject invoice) {
        BigDecimal amount = invoice.getBigDecimal("invoiceamount");
        // Only red invoices are handled here: a non-negative amount, or a blank original number,
        // means there is no blue invoice to adjust.
        if (amount.signum() >= 0 || StringUtils.isBlank(invoice.getString("originalinvoiceno"))) {
            return;
        }
        // Only a blue invoice whose issue status is ok is adjusted; if none matches, nothing
        // changes.
        QFilter filter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoice.getString("originalinvoicecode"),
                invoice.getString("originalinvoiceno")).and("issuestatus", "=", IssueStatusEnum.ok.getCode());
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "remainredamount,canredtaxamount,invoicestatus", filter.toArray());
        if (blue == null) {
            return;
        }
        // The red amount is negative, so adding it lowers the remainder. A remainder of 100 with a
        // red of -30 gives 70 and status 5, while a red of -100 gives 0 and status 3.
        BigDecimal remain = blue.getBigDecimal("remainredamount").add(amount);
        blue.set("remainredamount", remain);
        // The red invoice's total tax is added the same way to the blue invoice's reversible tax.
        blue.set("canredtaxamount", blue.getBigDecimal("canredtaxamount").add(invoice.getBigDecimal("totaltax")));
        blue.set("invoicestatus", remain.signum() > 0 ? "5" : "3");
        ImcSaveServiceHelper.update(blue);
    }

    /** 基础票种：发票种类代码的数值 */
    public static void updateBaseInvoiceType(DynamicObject invoice) {
        String invoiceType = invoice.getString("invoicetype");
        // Only all-digit codes are converted, so a blank or non-numeric type leaves
        // baseinvoicetype as it was.
        if (StringUtils.isNotBlank(invoiceType) && invoiceType.matches("\\d+")) {
            invoice.set("baseinvoicetype", Integer.valueOf(invoiceType));
        }
    }

    /** 开具成功的发票待推送（0） */
    public static void warpPushStatus(DynamicObject invoice) {
        invoice.set("pushstatus", "0");
    }
}
