/*
 * Mutable carrier for one queried blue-invoice line during negative-bill matching. It holds the
 * invoice and line identity, goods details, prices, the line's remaining amount, tax and quantity
 * that can still be reversed, and the working amount or quantity left in the current match. It has
 * no logic and no validation: setters store values as given and getters return them unchanged. Its
 * BigDecimal fields stay null until set, so code doing arithmetic on them must fill them first or
 * it throws NullPointerException.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 查询到的蓝票行：可红冲金额、税额、数量与本次匹配剩余的金额或数量
 */
public class QueryInvoiceDTO {

    /**
     * invoiceid and itemid point at the invoice and its line, and itemseq keeps the line's
     * position, so a match result can be traced back to one exact row.
     */
    private Long invoiceid;
    private Long itemid;
    private Long itemseq;
    private String orderno;
    private String invoicecode;
    private String invoiceno;
    private String goodscode;
    private String goodsname;
    /**
     * The tax rate is kept as text, so any numeric use has to parse it first.
     */
    private String taxrate;
    private String specification;
    private String unit;
    private String spbm;
    /**
     * The getter returns this same Date instance, so changing the returned date also changes this
     * object.
     */
    private Date issueTime;
    private BigDecimal invoiceAmount;
    /**
     * The three itemCanRed values are this line's remaining reversible amount, tax and quantity.
     * They are stored independently, and nothing here keeps them consistent with each other.
     */
    private BigDecimal itemCanRedAmount;
    private BigDecimal itemCanRedTax;
    private BigDecimal itemCanRedNum;
    private BigDecimal unitprice;
    private BigDecimal taxunitprice;
    /**
     * One field serves as either an amount or a quantity, so the reader must know which basis the
     * current match uses before comparing it with the other BigDecimal fields.
     */
    private BigDecimal itemCanRedAmountOrNum;
    /**
     * Working balance for the current match; callers lower it as they consume the line, and it can
     * differ from itemCanRedAmountOrNum.
     */
    private BigDecimal remainMatchAmountOrNum;

    public Long getInvoiceid() { return invoiceid; }
    public void setInvoiceid(Long invoiceid) { this.invoiceid = invoiceid; }
    public Long getItemid() { return itemid; }
    public void setItemid(Long itemid) { this.itemid = itemid; }
    public Long getItemseq() { return itemseq; }
    public void setItemseq(Long itemseq) { this.itemseq = itemseq; }
    public String getOrderno() { return orderno; }
    public void setOrderno(String orderno) { this.orderno = orderno; }
    public String getInvoicecode() { return invoicecode; }
    public void setInvoicecode(String invoicecode) { this.invoicecode = invoicecode; }
    public String getInvoiceno() { return invoiceno; }
    public void setInvoiceno(String invoiceno) { this.invoiceno = invoiceno; }
    public String getGoodscode() { return goodscode; }
    public void setGoodscode(String goodscode) { this.goodscode = goodscode; }
    public String getGoodsname() { return goodsname; }
    public void setGoodsname(String goodsname) { this.goodsname = goodsname; }
    public String getTaxrate() { return taxrate; }
    public void setTaxrate(String taxrate) { this.taxrate = taxrate; }
    public String getSpecification() { return specification; }
    public void setSpecification(String specification) { this.specification = specification; }
    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }
    public String getSpbm() { return spbm; }
    public void setSpbm(String spbm) { this.spbm = spbm; }
    public Date getIssueTime() { return issueTime; }
    public void setIssueTime(Date issueTime) { this.issueTime = issueTime; }
    public BigDecimal getInvoiceAmount() { return invoiceAmount; }
    public void setInvoiceAmount(BigDecimal invoiceAmount) { this.invoiceAmount = invoiceAmount; }
    public BigDecimal getItemCanRedAmount() { return itemCanRedAmount; }
    public void setItemCanRedAmount(BigDecimal itemCanRedAmount) { this.itemCanRedAmount = itemCanRedAmount; }
    public BigDecimal getItemCanRedTax() { return itemCanRedTax; }
    public void setItemCanRedTax(BigDecimal itemCanRedTax) { this.itemCanRedTax = itemCanRedTax; }
    public BigDecimal getItemCanRedNum() { return itemCanRedNum; }
    public void setItemCanRedNum(BigDecimal itemCanRedNum) { this.itemCanRedNum = itemCanRedNum; }
    public BigDecimal getUnitprice() { return unitprice; }
    public void setUnitprice(BigDecimal unitprice) { this.unitprice = unitprice; }
    public BigDecimal getTaxunitprice() { return taxunitprice; }
    public void setTaxunitprice(BigDecimal taxunitprice) { this.taxunitprice = taxunitprice; }
    public BigDecimal getItemCanRedAmountOrNum() { return itemCanRedAmountOrNum; }
    public void setItemCanRedAmountOrNum(BigDecimal itemCanRedAmountOrNum) { this.itemCanRedAmountOrNum = itemCanRedAmountOrNum; }
    public BigDecimal getRemainMatchAmountOrNum() { return remainMatchAmountOrNum; }
    public void setRemainMatchAmountOrNum(BigDecimal remainMatchAmountOrNum) { this.remainMatchAmountOrNum = remainMatchAmountOrNum; }
}
