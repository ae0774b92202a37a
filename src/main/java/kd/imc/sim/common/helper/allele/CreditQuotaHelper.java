/*
 * Stores the tax bureau's credit quota in the shared cache under the tax number. A failed response
 * throws with its description.
 */
package kd.imc.sim.common.helper.allele;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.lqpt.model.response.SxedResponse;

/**
 * 数电授信额度
 */
public class CreditQuotaHelper {

    private static final String CACHE_KEY = "creditQuota_";

    /** 缓存税局返回的授信额度；税局返回失败时抛出 */
    public static void setCreditQuota(String taxNo, SxedResponse response) {
        if (!response.success()) {
            throw new KDBizException(response.getDescription());
        }
        // toPlainString avoids exponent text. For example, a quota of 1E+6 is cached as "1000000".
        CacheHelper.put(CACHE_KEY + taxNo, response.getSxed().toPlainString());
    }
}
