/*
 * Holds one negative line of a MinusBillDTO during blue invoice matching. It carries the line's
 * identity, match status, tax rate, row type, goods keys, negative amount and quantity, and its
 * running match state. matchAmountOrNum starts at zero and invoiceList starts empty, so a new line
 * reads as unmatched without null checks.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 负数单据明细：金额、数量为负；matchAmountOrNum 为已匹配的金额或数量（正数），invoiceList 为匹配到的蓝票行
 */
public class MinusBillItemDTO {

    private Long matchOrMergeItemId;
    private String matchStatus;
    private String taxRate;
    private String rowtype;
    private String goodsname;
    private String goodscode;
    private String spbm;
    private BigDecimal amount;
    private BigDecimal num;
    private BigDecimal unitprice;
    /**
     * Line extension values, held in a JSONObject that is empty by default and can be replaced
     * through the setter.
     */
    private JSONObject itemExtJson = new JSONObject();
    /**
     * Starts at BigDecimal.ZERO and is positive while the line's amount and quantity are negative.
     * Example: an amount of -300.00 with matchAmountOrNum at 300.00 means the whole amount is
     * matched.
     */
    private BigDecimal matchAmountOrNum = BigDecimal.ZERO;
    /**
     * Has no setter, so callers add to the returned list, which starts empty.
     */
    private List<MatchInvoiceDTO> invoiceList = new ArrayList<>();

    public Long getMatchOrMergeItemId() { return matchOrMergeItemId; }
    public void setMatchOrMergeItemId(Long matchOrMergeItemId) { this.matchOrMergeItemId = matchOrMergeItemId; }
    public String getMatchStatus() { return matchStatus; }
    public void setMatchStatus(String matchStatus) { this.matchStatus = matchStatus; }
    public String getTaxRate() { return taxRate; }
    public void setTaxRate(String taxRate) { this.taxRate = taxRate; }
    public void setRowtype(String rowtype) { this.rowtype = rowtype; }
    public String getGoodsname() { return goodsname; }
    public void setGoodsname(String goodsname) { this.goodsname = goodsname; }
    public String getGoodscode() { return goodscode; }
    public void setGoodscode(String goodscode) { this.goodscode = goodscode; }
    public String getSpbm() { return spbm; }
    public void setSpbm(String spbm) { this.spbm = spbm; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getNum() { return num; }
    public void setNum(BigDecimal num) { this.num = num; }
    public BigDecimal getUnitprice() { return unitprice; }
    public void setUnitprice(BigDecimal unitprice) { this.unitprice = unitprice; }
    public JSONObject getItemExtJson() { return itemExtJson; }
    public void setItemExtJson(JSONObject itemExtJson) { this.itemExtJson = itemExtJson; }
    public BigDecimal getMatchAmountOrNum() { return matchAmountOrNum; }
    public void setMatchAmountOrNum(BigDecimal matchAmountOrNum) { this.matchAmountOrNum = matchAmountOrNum; }
    public List<MatchInvoiceDTO> getInvoiceList() { return invoiceList; }
}
