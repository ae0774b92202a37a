/*
 * Builds the query condition that locates one invoice by its number and, when present, its code.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 发票查询条件
 */
public class InvoiceQFilterUtil {

    /** 按发票号码，代码不为空时再按发票代码（数电票没有代码） */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        // A blank code means the number alone matches; otherwise both the number and the code must
        // match.
        return StringUtils.isBlank(invoiceCode) ? filter : filter.and("invoicecode", "=", invoiceCode);
    }
}
