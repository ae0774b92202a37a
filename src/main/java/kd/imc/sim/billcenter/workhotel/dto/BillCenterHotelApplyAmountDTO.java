/*
 * Carries a category's name and number with the amount still open for invoicing.
 */
package kd.imc.sim.billcenter.workhotel.dto;

import java.math.BigDecimal;

/**
 * 酒店开票：账单类型（sim_bill_center_category）的可开票金额
 */
public class BillCenterHotelApplyAmountDTO {

    /**
     * Starts at zero, so an untouched instance reports no open amount instead of null.
     */
    private BigDecimal canApplyAmount = BigDecimal.ZERO;
    private String name;
    private String number;

    public BigDecimal getCanApplyAmount() {
        return canApplyAmount;
    }

    public void setCanApplyAmount(BigDecimal canApplyAmount) {
        this.canApplyAmount = canApplyAmount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
