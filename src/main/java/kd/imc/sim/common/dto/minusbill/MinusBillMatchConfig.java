/*
 * Plain holder for one blue-invoice matching rule: an issue-time range, blue-invoice ordering,
 * unit-price tolerance, the fields to match on and the matching flags. It has no logic; each
 * setter only stores its value. Primitive fields start at 0 or false, and object fields stay null
 * until set.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

/**
 * 蓝票匹配规则（bdm_match_ori_inv_setting）：开票时间范围、蓝票排序、单价浮动、匹配字段与匹配准则
 */
public class MinusBillMatchConfig {

    private Long id;
    /**
     * Nothing here ties start to end, so any ordering between them, and their meaning under
     * timeType, depends on the code that fills and reads this object.
     */
    private int start;
    private int end;
    private int quantityLimit;
    private String timeType;
    private String blueOrder;
    private String unitPriceAffectType;
    /**
     * Read together with unitPriceAffectType; it stays null until set, so arithmetic on an unset
     * value throws NullPointerException.
     */
    private BigDecimal unitPriceAffect;
    private String headField;
    private String itemField;
    private boolean matchSkp;
    private boolean ignorePrice;
    private boolean discountMatchPrice;
    private boolean matchMultiRow;
    private boolean amountStandard;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getEnd() { return end; }
    public void setEnd(int end) { this.end = end; }
    public int getQuantityLimit() { return quantityLimit; }
    public void setQuantityLimit(int quantityLimit) { this.quantityLimit = quantityLimit; }
    public String getTimeType() { return timeType; }
    public void setTimeType(String timeType) { this.timeType = timeType; }
    public String getBlueOrder() { return blueOrder; }
    public void setBlueOrder(String blueOrder) { this.blueOrder = blueOrder; }
    public String getUnitPriceAffectType() { return unitPriceAffectType; }
    public void setUnitPriceAffectType(String unitPriceAffectType) { this.unitPriceAffectType = unitPriceAffectType; }
    public BigDecimal getUnitPriceAffect() { return unitPriceAffect; }
    public void setUnitPriceAffect(BigDecimal unitPriceAffect) { this.unitPriceAffect = unitPriceAffect; }
    public String getHeadField() { return headField; }
    public void setHeadField(String headField) { this.headField = headField; }
    public String getItemField() { return itemField; }
    public void setItemField(String itemField) { this.itemField = itemField; }
    /**
     * The boolean flags are read through get-prefixed accessors; there are no isX methods.
     */
    public boolean getMatchSkp() { return matchSkp; }
    public void setMatchSkp(boolean matchSkp) { this.matchSkp = matchSkp; }
    public boolean getIgnorePrice() { return ignorePrice; }
    public void setIgnorePrice(boolean ignorePrice) { this.ignorePrice = ignorePrice; }
    public boolean getDiscountMatchPrice() { return discountMatchPrice; }
    public void setDiscountMatchPrice(boolean discountMatchPrice) { this.discountMatchPrice = discountMatchPrice; }
    public boolean getMatchMultiRow() { return matchMultiRow; }
    public void setMatchMultiRow(boolean matchMultiRow) { this.matchMultiRow = matchMultiRow; }
    public boolean getAmountStandard() { return amountStandard; }
    public void setAmountStandard(boolean amountStandard) { this.amountStandard = amountStandard; }
}
