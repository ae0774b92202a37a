/*
 * Builds the localized remark text for red invoices.
 */
package kd.imc.bdm.common.helper.invoice;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票备注模板
 */
public class RemarkTemplateHelper {

    /** 红字发票备注：对应正数发票代码与号码 */
    public static String getRedInvoiceRemarkTemplate(String invoiceCode, String invoiceNo) {
        // The positional placeholders take the code and then the number. For example, "A" and "B"
        // give 对应正数发票代码:A号码:B in the default text, and a null argument prints as "null".
        return String.format(ResManager.loadKDString("对应正数发票代码:%1$s号码:%2$s", "RemarkTemplateHelper_0", "imc-bdm-common"), invoiceCode, invoiceNo);
    }
}
