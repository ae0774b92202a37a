/*
 * Records, at most once per invoice, that a fully electronic invoice's layout file still needs
 * downloading. The record is saved immediately with status "0".
 */
package kd.imc.sim.common.helper.allele;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 数电发票版式文件下载记录（sim_alle_file_record）
 */
public class AllEleInvoiceFileHelper {

    /** 为有号码的数电发票记一条待下载（status 0）的文件记录，已有时不重复 */
    public static void addFileRecord(DynamicObject invoice, String channel) {
        String invoiceNo = invoice.getString("invoiceno");
        // Any one condition ends the call without saving: no invoice number yet, an invoice type
        // that is not fully electronic, or a record already present for this invoice id.
        if (StringUtils.isBlank(invoiceNo) || !InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                || QueryServiceHelper.exists("sim_alle_file_record", new QFilter("invoiceid", "=", invoice.getPkValue()).toArray())) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_alle_file_record");
        record.set("invoiceid", invoice.getPkValue());
        record.set("invoiceno", invoiceNo);
        record.set("salertaxno", invoice.getString("salertaxno"));
        record.set("channel", channel);
        record.set("status", "0");
        ImcSaveServiceHelper.save(record);
    }
}
