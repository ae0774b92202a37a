/* Replacement for the tax platform's credit-quota query, from the quota it holds per tax number. */
package kd.imc.bdm.lqpt.service;

import java.math.BigDecimal;

import kd.imc.bdm.lqpt.LqptServer;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.SxedResponse;

public class SxedService {

    public SxedResponse querySxed(String taxNo) {
        BigDecimal quota = LqptServer.CREDIT_QUOTAS.get(taxNo);
        return quota == null ? new SxedResponse("99", "未查询到授信额度", null)
                : new SxedResponse(LqptResponse.SUCCESS, "", quota);
    }
}
