/* Replacement for the tax platform's credit-quota answer. */
package kd.imc.bdm.lqpt.model.response;

import java.math.BigDecimal;

/**
 * Holds the quota as passed in, null included.
 */
public class SxedResponse extends LqptResponse {

    private final BigDecimal sxed;

    public SxedResponse(String errcode, String description, BigDecimal sxed) {
        super(errcode, description);
        this.sxed = sxed;
    }

    public BigDecimal getSxed() {
        return sxed;
    }
}
