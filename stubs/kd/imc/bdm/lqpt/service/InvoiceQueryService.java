/* Replacement for the tax platform's invoice status query: the issue time of an invoice it issued. */
package kd.imc.bdm.lqpt.service;

import java.util.Date;

import kd.imc.bdm.lqpt.LqptServer;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;

public class InvoiceQueryService {

    public InvoiceStatusQueryResponse queryStatus(String taxNo, String invoiceNo) {
        Date kprq = LqptServer.ISSUED.get(LqptServer.key(taxNo, invoiceNo));
        return kprq == null ? new InvoiceStatusQueryResponse("99", "未查询到发票", null)
                : new InvoiceStatusQueryResponse(LqptResponse.SUCCESS, "", kprq);
    }
}
