/*
 * Pairs an invoice object produced by amount-based splitting with the total amount it should
 * carry. It is immutable: both fields are set once in the constructor.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按金额拆分的一张发票与它应有的价税合计
 */
public class SplitAmountDTO {

    private final DynamicObject invoiceDynamicObject;
    private final BigDecimal amount;

    public SplitAmountDTO(DynamicObject invoiceDynamicObject, BigDecimal amount) {
        this.invoiceDynamicObject = invoiceDynamicObject;
        this.amount = amount;
    }

    public DynamicObject getInvoiceDynamicObject() {
        return invoiceDynamicObject;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
