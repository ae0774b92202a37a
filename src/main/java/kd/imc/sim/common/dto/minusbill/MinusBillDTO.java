/*
 * Carries one negative bill through blue invoice matching. Header fields identify the seller,
 * buyer, invoice type and red reason, config holds the matching settings, and items holds the
 * negative lines. Matched blue lines are tracked two ways: as composite keys in matchInvoiceItems
 * and as invoice ids in matchInvoiceIds. The collections and headExtJson start empty, so a new
 * instance can be filled without null checks.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

/**
 * 负数单据（匹配蓝票的请求与结果）：已匹配的蓝票行键为 发票id●◆■明细id
 */
public class MinusBillDTO {

    private String billNo;
    private String salerTaxNo;
    private String buyerTaxNo;
    private String buyerName;
    private String invoiceType;
    private String redreason;
    private Long orgId;
    private Long mergebillId;
    private MinusBillMatchConfig config;
    private List<MinusBillItemDTO> items = new ArrayList<>();
    /**
     * Extra header values, held in a JSONObject that is empty by default.
     */
    private JSONObject headExtJson = new JSONObject();
    /**
     * Because this is a HashSet, adding a key that is already present leaves it unchanged, so each
     * blue line key appears once.
     */
    private Set<String> matchInvoiceItems = new HashSet<>();
    /**
     * Declared as a Collection but initialized as a HashSet. The setter can replace it with a
     * collection that allows duplicates.
     */
    private Collection<Long> matchInvoiceIds = new HashSet<>();

    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getSalerTaxNo() { return salerTaxNo; }
    public void setSalerTaxNo(String salerTaxNo) { this.salerTaxNo = salerTaxNo; }
    public String getBuyerTaxNo() { return buyerTaxNo; }
    public void setBuyerTaxNo(String buyerTaxNo) { this.buyerTaxNo = buyerTaxNo; }
    public String getBuyerName() { return buyerName; }
    public void setBuyerName(String buyerName) { this.buyerName = buyerName; }
    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
    public String getRedreason() { return redreason; }
    public void setRedreason(String redreason) { this.redreason = redreason; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public void setMergebillId(Long mergebillId) { this.mergebillId = mergebillId; }
    public MinusBillMatchConfig getConfig() { return config; }
    public void setConfig(MinusBillMatchConfig config) { this.config = config; }
    public List<MinusBillItemDTO> getItems() { return items; }
    public void setItems(List<MinusBillItemDTO> items) { this.items = items; }
    public JSONObject getHeadExtJson() { return headExtJson; }
    public void setHeadExtJson(JSONObject headExtJson) { this.headExtJson = headExtJson; }
    public Set<String> getMatchInvoiceItems() { return matchInvoiceItems; }
    public void setMatchInvoiceItems(Set<String> matchInvoiceItems) { this.matchInvoiceItems = matchInvoiceItems; }
    public Collection<Long> getMatchInvoiceIds() { return matchInvoiceIds; }
    public void setMatchInvoiceIds(Collection<Long> matchInvoiceIds) { this.matchInvoiceIds = matchInvoiceIds; }
}
