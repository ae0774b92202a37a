/*
 * Records one blue invoice line matched by a negative bill line. It holds ids that locate the
 * invoice and its line, descriptive fields copied from the blue line, and the amount, quantity and
 * tax this match takes. Every field is a boxed or reference type with a plain getter and setter,
 * so any field left unfilled stays null. As the class comment says, the taken values are positive
 * even though the negative line's own values are negative.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

/**
 * 负数明细匹配到的蓝票行与本次占用的金额、税额、数量（正数）
 */
public class MatchInvoiceDTO {

    /**
     * The invoice id and line id together identify the blue line. MinusBillDTO builds its matched
     * line keys from these two ids.
     */
    private Long invoiceid;
    private Long itemid;
    /**
     * The line's sequence on the blue invoice, separate from the line id.
     */
    private Long itemseq;
    private String invoicecode;
    private String invoiceno;
    private String orderno;
    private String goodsName;
    private String specification;
    private String unit;
    private String spbm;
    /**
     * Unit prices of the blue line, without tax and with tax.
     */
    private BigDecimal itemUnitprice;
    private BigDecimal itemTaxUnitprice;
    /**
     * The positive portions that this match takes from the blue line, not the blue line's full
     * values.
     */
    private BigDecimal itemAmount;
    private BigDecimal itemNum;
    private BigDecimal itemTax;

    public Long getInvoiceid() { return invoiceid; }
    public void setInvoiceid(Long invoiceid) { this.invoiceid = invoiceid; }
    public Long getItemid() { return itemid; }
    public void setItemid(Long itemid) { this.itemid = itemid; }
    public Long getItemseq() { return itemseq; }
    public void setItemseq(Long itemseq) { this.itemseq = itemseq; }
    public String getInvoicecode() { return invoicecode; }
    public void setInvoicecode(String invoicecode) { this.invoicecode = invoicecode; }
    public String getInvoiceno() { return invoiceno; }
    public void setInvoiceno(String invoiceno) { this.invoiceno = invoiceno; }
    public String getOrderno() { return orderno; }
    public void setOrderno(String orderno) { this.orderno = orderno; }
    public String getGoodsName() { return goodsName; }
    public void setGoodsName(String goodsName) { this.goodsName = goodsName; }
    public String getSpecification() { return specification; }
    public void setSpecification(String specification) { this.specification = specification; }
    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }
    public String getSpbm() { return spbm; }
    public void setSpbm(String spbm) { this.spbm = spbm; }
    public BigDecimal getItemUnitprice() { return itemUnitprice; }
    public void setItemUnitprice(BigDecimal itemUnitprice) { this.itemUnitprice = itemUnitprice; }
    public BigDecimal getItemTaxUnitprice() { return itemTaxUnitprice; }
    public void setItemTaxUnitprice(BigDecimal itemTaxUnitprice) { this.itemTaxUnitprice = itemTaxUnitprice; }
    public BigDecimal getItemAmount() { return itemAmount; }
    public void setItemAmount(BigDecimal itemAmount) { this.itemAmount = itemAmount; }
    public BigDecimal getItemNum() { return itemNum; }
    public void setItemNum(BigDecimal itemNum) { this.itemNum = itemNum; }
    public BigDecimal getItemTax() { return itemTax; }
    public void setItemTax(BigDecimal itemTax) { this.itemTax = itemTax; }
}
