/*
 * Maps invoice type codes to single-invoice limits, filled either with one large ceiling for every
 * type or from a holder's limit entry rows.
 */
package kd.imc.bdm.common.dto.split;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.InvoiceType;

/**
 * 单张发票限额，按发票种类编码
 */
public class LimitAmountsDTO {

    /** 数电渠道没有单张限额 */
    private static final BigDecimal NO_LIMIT = new BigDecimal("99999999999999.99");

    private Map<String, BigDecimal> limits = new HashMap<>();

    public LimitAmountsDTO() {
    }

    /**
     * @param allE 数电渠道：每个发票种类都不限额
     */
    public LimitAmountsDTO(boolean allE) {
        if (allE) {
            // Covers every InvoiceType constant, paper kinds included, each with the same ceiling.
            for (InvoiceType type : InvoiceType.values()) {
                limits.put(type.getTypeCode(), NO_LIMIT);
            }
        }
    }

    /**
     * @param holder 开票设备（或含税拆分配置），限额分录 limitentry：invoicetype、limitamount
     */
    public LimitAmountsDTO(DynamicObject holder) {
        for (DynamicObject row : holder.getDynamicObjectCollection("limitentry")) {
            // A later row with the same invoicetype overwrites the earlier one, so the last row
            // wins.
            limits.put(row.getString("invoicetype"), row.getBigDecimal("limitamount"));
        }
    }

    public Map<String, BigDecimal> getLimits() {
        return limits;
    }

    public void setLimits(Map<String, BigDecimal> limits) {
        this.limits = limits;
    }

    /** 某发票种类的限额，未设置为 0 */
    public BigDecimal getLimit(String invoiceType) {
        BigDecimal limit = limits.get(invoiceType);
        // A missing type or a stored null both give zero, e.g. getLimit("004") on an empty map
        // returns 0, so an unset limit cannot be told apart from an explicit zero.
        return limit == null ? BigDecimal.ZERO : limit;
    }
}
