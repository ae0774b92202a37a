/* Replacement for the tax platform's upload-result query: the result recorded for the invoice's order
 * number; with none recorded the upload is still being processed ("01"). */
package kd.imc.bdm.lqpt.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.lqpt.LqptServer;
import kd.imc.bdm.lqpt.model.response.LqptResponse;

public class ElectInvoiceUploadService {

    public LqptResponse uploadResult(DynamicObject invoice, DynamicObject asyncInvoice) {
        LqptResponse result = LqptServer.UPLOADS.get(invoice.getString("orderno"));
        return result != null ? result : new LqptResponse("01", "发票上传处理中");
    }
}
