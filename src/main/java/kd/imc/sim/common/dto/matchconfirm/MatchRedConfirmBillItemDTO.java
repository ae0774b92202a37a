/*
 * Holds one line of a match bill for red confirmation matching. It is parsed from JSON with its
 * original amount, quantity, tax, prices and the descriptive fields used as match keys. Only the
 * remaining values, itemMatchStatus, dtoItemOnlyKey and matchResult have setters, so every other
 * value stays as parsed. dtoItemOnlyKey holds the key the line is grouped by, and matchResult
 * collects the confirmation lines matched to it.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 匹配单明细：金额、税额、数量与剩余待匹配值，matchResult 为已匹配的红字确认单明细。
 * 匹配字段按声明的字段名（小写）取值，price、policycontants 与红字确认单一侧的同名配置对应
 */
public class MatchRedConfirmBillItemDTO {

    /**
     * Bound to the JSON key id, which holds the match or merge bill line id.
     */
    @JSONField(name = "id")
    private Long matchOrMergeItemId;
    /**
     * A primitive long, so a missing sequence reads as 0 rather than null.
     */
    private long originalSeq;
    private BigDecimal amount;
    private BigDecimal num;
    private BigDecimal tax;
    /**
     * The remaining amount, quantity and tax start as null, so matching code must set them before
     * any arithmetic.
     */
    private BigDecimal remainAmount;
    private BigDecimal remainNum;
    private BigDecimal remainTax;
    private BigDecimal unitprice;
    private BigDecimal taxUnitPrice;
    /**
     * Bound to the JSON key unitprice.
     */
    @JSONField(name = "unitprice")
    private BigDecimal price;
    private String policycontants;
    private String taxRate;
    private String goodsname;
    private String spbm;
    private String goodscode;
    private String specification;
    private String unit;
    private String itemMatchStatus;
    private String dtoItemOnlyKey;
    /**
     * Bound to confirmsubentryentity. It is null, not an empty list, until it is parsed or set.
     */
    @JSONField(name = "confirmsubentryentity")
    private List<MatchRedConfirmResultDTO> matchResult;

    public Long getMatchOrMergeItemId() { return matchOrMergeItemId; }
    public long getOriginalSeq() { return originalSeq; }
    public BigDecimal getAmount() { return amount; }
    public BigDecimal getNum() { return num; }
    public BigDecimal getTax() { return tax; }
    public BigDecimal getRemainAmount() { return remainAmount; }
    public void setRemainAmount(BigDecimal remainAmount) { this.remainAmount = remainAmount; }
    public BigDecimal getRemainNum() { return remainNum; }
    public void setRemainNum(BigDecimal remainNum) { this.remainNum = remainNum; }
    public BigDecimal getRemainTax() { return remainTax; }
    public void setRemainTax(BigDecimal remainTax) { this.remainTax = remainTax; }
    public BigDecimal getUnitprice() { return unitprice; }
    public BigDecimal getTaxUnitPrice() { return taxUnitPrice; }
    public String getTaxRate() { return taxRate; }
    public String getGoodsname() { return goodsname; }
    public String getSpbm() { return spbm; }
    public String getGoodscode() { return goodscode; }
    public String getSpecification() { return specification; }
    public String getUnit() { return unit; }
    public String getItemMatchStatus() { return itemMatchStatus; }
    public void setItemMatchStatus(String itemMatchStatus) { this.itemMatchStatus = itemMatchStatus; }
    public String getDtoItemOnlyKey() { return dtoItemOnlyKey; }
    public void setDtoItemOnlyKey(String dtoItemOnlyKey) { this.dtoItemOnlyKey = dtoItemOnlyKey; }
    public List<MatchRedConfirmResultDTO> getMatchResult() { return matchResult; }
    public void setMatchResult(List<MatchRedConfirmResultDTO> matchResult) { this.matchResult = matchResult; }
}
