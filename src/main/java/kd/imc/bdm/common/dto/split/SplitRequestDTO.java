/*
 * Carries one bill and its split settings; the rule code and the total quantity are read live from
 * the bill rather than stored.
 */
package kd.imc.bdm.common.dto.split;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 拆分请求：待拆分单据、张数、是否定额、限额、单号映射与拆分规则
 */
public class SplitRequestDTO {

    private DynamicObject bill;
    /**
     * Defaults are one invoice and not fixed, so a request with only a bill set still has a count
     * and a flag.
     */
    private Integer num = 1;
    private Boolean fixedNumber = Boolean.FALSE;
    private LimitAmountsDTO limitAmounts;
    private Map<String, String> billNoMap = new HashMap<>();
    /**
     * ruleObj has only a setter here; getRuleCode reads splitrule from the bill, not from this
     * object.
     */
    private DynamicObject ruleObj;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public Boolean getFixedNumber() {
        return fixedNumber;
    }

    public void setFixedNumber(Boolean fixedNumber) {
        this.fixedNumber = fixedNumber;
    }

    public LimitAmountsDTO getLimitAmounts() {
        return limitAmounts;
    }

    public void setLimitAmounts(LimitAmountsDTO limitAmounts) {
        this.limitAmounts = limitAmounts;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public void setRuleObj(DynamicObject ruleObj) {
        this.ruleObj = ruleObj;
    }

    /** 拆分规则编码，取单据的 splitrule */
    public String getRuleCode() {
        // Null when no bill is set.
        return bill == null ? null : bill.getString("splitrule");
    }

    /** 原单总数量：单据明细可开数量 remainvalidnum 之和 */
    public BigDecimal getTotalBillNum() {
        BigDecimal total = BigDecimal.ZERO;
        if (bill != null) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // Sums remainvalidnum over the sim_original_bill_item rows; rows of 2 and 3.5 give
                // 5.5, and a missing bill gives 0.
                total = total.add(item.getBigDecimal("remainvalidnum"));
            }
        }
        return total;
    }
}
