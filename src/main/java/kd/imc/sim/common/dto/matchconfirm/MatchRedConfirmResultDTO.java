/*
 * Describes one red confirmation line matched to a match bill line, which is one row of the
 * confirmsubentryentity entry. The ids and the sequence locate the confirmation bill, its line and
 * the original line. The annotated fields copy the blue invoice number and code, the red
 * confirmation number and the original line values. JSONField names tie each Java field to its
 * entry column, so renaming a Java field leaves the JSON unchanged but editing an annotation does
 * not. Fields without annotations use their own names.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.math.BigDecimal;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 匹配单明细匹配到的红字确认单明细（匹配单分录 confirmsubentryentity 的一行）
 */
public class MatchRedConfirmResultDTO {

    /**
     * The confirmation bill and line primary keys have no annotation, so their JSON keys are
     * redConfirmPk and redConfirmItemPk.
     */
    private Long redConfirmPk;
    private Long redConfirmItemPk;
    /**
     * Sequence of the original line on the confirmation bill. It is boxed, so it may be null.
     */
    private Long confirmOriItemSeq;
    @JSONField(name = "confirmoriinvoicecode")
    private String blueInvoiceCode;
    @JSONField(name = "confirmoriinvoiceno")
    private String blueInvoiceNo;
    /**
     * The red confirmation number, written under the key confirminfocode.
     */
    @JSONField(name = "confirminfocode")
    private String infocode;
    @JSONField(name = "confirmoriitemunit")
    private String oriItemUnit;
    @JSONField(name = "confirmoritaxrate")
    private String oriTaxRate;
    /**
     * Bound to the exact key conforiitemspecification. Changing it changes which column is read
     * and written.
     */
    @JSONField(name = "conforiitemspecification")
    private String oriItemSpecification;
    @JSONField(name = "confirmoriitemgoodsname")
    private String oriitemGoodsName;
    private String confirmIssueStatus;
    private String billNo;
    /**
     * The original line amount, tax, quantity and unit prices are BigDecimal, each bound to its
     * own column key.
     */
    @JSONField(name = "confirmoriitemamount")
    private BigDecimal oriItemAmount;
    @JSONField(name = "confirmoriitemtax")
    private BigDecimal oriItemTax;
    @JSONField(name = "confirmoriitemnum")
    private BigDecimal oriItemNum;
    @JSONField(name = "confirmoriitemunitprice")
    private BigDecimal oriItemUnitprice;
    /**
     * Bound to the exact key confiroriitemtaxunitprice. Changing it changes which column is read
     * and written.
     */
    @JSONField(name = "confiroriitemtaxunitprice")
    private BigDecimal oriItemTaxUnitprice;
    /**
     * A primitive flag that defaults to false until it is set.
     */
    private boolean newMatchInfo;

    public Long getRedConfirmPk() { return redConfirmPk; }
    public void setRedConfirmPk(Long redConfirmPk) { this.redConfirmPk = redConfirmPk; }
    public Long getRedConfirmItemPk() { return redConfirmItemPk; }
    public void setRedConfirmItemPk(Long redConfirmItemPk) { this.redConfirmItemPk = redConfirmItemPk; }
    public Long getConfirmOriItemSeq() { return confirmOriItemSeq; }
    public void setConfirmOriItemSeq(Long confirmOriItemSeq) { this.confirmOriItemSeq = confirmOriItemSeq; }
    public String getBlueInvoiceCode() { return blueInvoiceCode; }
    public void setBlueInvoiceCode(String blueInvoiceCode) { this.blueInvoiceCode = blueInvoiceCode; }
    public String getBlueInvoiceNo() { return blueInvoiceNo; }
    public void setBlueInvoiceNo(String blueInvoiceNo) { this.blueInvoiceNo = blueInvoiceNo; }
    public String getInfocode() { return infocode; }
    public void setInfocode(String infocode) { this.infocode = infocode; }
    public String getOriItemUnit() { return oriItemUnit; }
    public void setOriItemUnit(String oriItemUnit) { this.oriItemUnit = oriItemUnit; }
    public String getOriTaxRate() { return oriTaxRate; }
    public void setOriTaxRate(String oriTaxRate) { this.oriTaxRate = oriTaxRate; }
    public String getOriItemSpecification() { return oriItemSpecification; }
    public void setOriItemSpecification(String oriItemSpecification) { this.oriItemSpecification = oriItemSpecification; }
    public String getOriitemGoodsName() { return oriitemGoodsName; }
    public void setOriitemGoodsName(String oriitemGoodsName) { this.oriitemGoodsName = oriitemGoodsName; }
    public void setConfirmIssueStatus(String confirmIssueStatus) { this.confirmIssueStatus = confirmIssueStatus; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public BigDecimal getOriItemAmount() { return oriItemAmount; }
    public void setOriItemAmount(BigDecimal oriItemAmount) { this.oriItemAmount = oriItemAmount; }
    public BigDecimal getOriItemTax() { return oriItemTax; }
    public void setOriItemTax(BigDecimal oriItemTax) { this.oriItemTax = oriItemTax; }
    public BigDecimal getOriItemNum() { return oriItemNum; }
    public void setOriItemNum(BigDecimal oriItemNum) { this.oriItemNum = oriItemNum; }
    public BigDecimal getOriItemUnitprice() { return oriItemUnitprice; }
    public void setOriItemUnitprice(BigDecimal oriItemUnitprice) { this.oriItemUnitprice = oriItemUnitprice; }
    public BigDecimal getOriItemTaxUnitprice() { return oriItemTaxUnitprice; }
    public void setOriItemTaxUnitprice(BigDecimal oriItemTaxUnitprice) { this.oriItemTaxUnitprice = oriItemTaxUnitprice; }
    public void setNewMatchInfo(boolean newMatchInfo) { this.newMatchInfo = newMatchInfo; }
}
