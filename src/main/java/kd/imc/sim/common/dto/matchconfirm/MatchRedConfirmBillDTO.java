/*
 * Carries one bill through matching against red confirmation bills; fastjson builds it from JSON
 * and the matching code then updates it. JSON names bind to bill fields. The three totals accept
 * either the apply* key or its alternate name when parsed, and always serialize under the apply*
 * key. The remaining totals, filter string, match status and process are set after parsing.
 * matchConfig is left out of serialized output. items starts as an empty list, so JSON without the
 * item key still leaves a usable list.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 匹配红字确认单的单据（匹配单或原始单）：字段名对应单据字段，合计取申请值，原始单取开票值
 */
public class MatchRedConfirmBillDTO {

    /**
     * Bound to the JSON key id, which holds the bill's primary key.
     */
    @JSONField(name = "id")
    private Long mergebillId;
    private Long orgId;
    private String billNo;
    private String salerTaxNo;
    private String buyerTaxNo;
    private String buyerName;
    private String invoiceType;
    private String redreason;
    private String blueInvoiceCode;
    private String blueInvoiceNo;
    /**
     * Bound to the JSON key infocode.
     */
    @JSONField(name = "infocode")
    private String redConfirmNumber;
    @JSONField(name = "applytotalamount", alternateNames = "totalamount")
    private BigDecimal totalAmount;
    @JSONField(name = "applyamount", alternateNames = "invoiceamount")
    private BigDecimal invoiceAmount;
    @JSONField(name = "applytax", alternateNames = "totaltax")
    private BigDecimal totalTax;
    /**
     * The remaining totals have no JSON alias and stay null until setters fill them.
     */
    private BigDecimal totalRemainAmount;
    private BigDecimal totalRemainTax;
    private String billFormId;
    private String filterStr;
    private String matchStatusCode;
    /**
     * Raw JSON for process data, replaced as a whole through setProcess.
     */
    private JSONObject process;
    /**
     * serialize=false affects JSON output only, so parsing can still fill this field.
     */
    @JSONField(serialize = false)
    private DynamicObject matchConfig;
    /**
     * The item rows use the original bill item key sim_original_bill_item for match bills and
     * original bills alike.
     */
    @JSONField(name = "sim_original_bill_item")
    private List<MatchRedConfirmBillItemDTO> items = new ArrayList<>();

    public Long getMergebillId() { return mergebillId; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public String getBillNo() { return billNo; }
    public String getSalerTaxNo() { return salerTaxNo; }
    public String getBuyerTaxNo() { return buyerTaxNo; }
    public String getBuyerName() { return buyerName; }
    public String getInvoiceType() { return invoiceType; }
    public String getRedreason() { return redreason; }
    public String getBlueInvoiceCode() { return blueInvoiceCode; }
    public String getBlueInvoiceNo() { return blueInvoiceNo; }
    public String getRedConfirmNumber() { return redConfirmNumber; }
    public BigDecimal getTotalAmount() { return totalAmount; }
    public void setTotalAmount(BigDecimal totalAmount) { this.totalAmount = totalAmount; }
    public BigDecimal getInvoiceAmount() { return invoiceAmount; }
    public void setInvoiceAmount(BigDecimal invoiceAmount) { this.invoiceAmount = invoiceAmount; }
    public BigDecimal getTotalTax() { return totalTax; }
    public void setTotalTax(BigDecimal totalTax) { this.totalTax = totalTax; }
    public BigDecimal getTotalRemainAmount() { return totalRemainAmount; }
    public void setTotalRemainAmount(BigDecimal totalRemainAmount) { this.totalRemainAmount = totalRemainAmount; }
    public BigDecimal getTotalRemainTax() { return totalRemainTax; }
    public void setTotalRemainTax(BigDecimal totalRemainTax) { this.totalRemainTax = totalRemainTax; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public String getFilterStr() { return filterStr; }
    public void setMatchStatusCode(String matchStatusCode) { this.matchStatusCode = matchStatusCode; }
    public void setProcess(JSONObject process) { this.process = process; }
    public void setFilterStr(String filterStr) { this.filterStr = filterStr; }
    public DynamicObject getMatchConfig() { return matchConfig; }
    public void setMatchConfig(DynamicObject matchConfig) { this.matchConfig = matchConfig; }
    public List<MatchRedConfirmBillItemDTO> getItems() { return items; }
}
