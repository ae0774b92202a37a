/* Replacement for the tax platform's invoice-number pool: a handed-out number can be sent back (free again);
 * an issued number is marked used. */
package kd.imc.bdm.lqpt.service;

import kd.imc.bdm.lqpt.LqptServer;
import kd.imc.bdm.lqpt.model.response.LqptResponse;

public class InvoiceNoService {

    public LqptResponse sendBack(String taxNo, String invoiceNo) {
        String key = LqptServer.key(taxNo, invoiceNo);
        if (!"out".equals(LqptServer.NUMBERS.get(key))) {
            return new LqptResponse("99", "发票号码未分配或已使用，不能退回");
        }
        LqptServer.NUMBERS.put(key, "free");
        return new LqptResponse(LqptResponse.SUCCESS, "");
    }

    public LqptResponse invoiceSuccess(String taxNo, String invoiceNo) {
        LqptServer.NUMBERS.put(LqptServer.key(taxNo, invoiceNo), "used");
        return new LqptResponse(LqptResponse.SUCCESS, "");
    }
}
