/*
 * Asks the tax bureau service for an invoice's status. Only the tax number and invoice number are
 * forwarded, and a new query service is created for each call.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;
import kd.imc.bdm.lqpt.service.InvoiceQueryService;

/**
 * 通过税局平台查询发票状态
 */
public class RimLqptQueryHelper {

    /** 发票在税局的开票日期等状态，税局没有该发票时开票日期为空 */
    public InvoiceStatusQueryResponse invoiceAccountingQuery(String taxNo, String invoiceType, String invoiceCode,
                                                             String invoiceNo, Date issueTime) {
        return new InvoiceQueryService().queryStatus(taxNo, invoiceNo);
    }
}
