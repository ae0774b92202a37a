/*
 * Records one link from a source bill line to a target bill line, with the amount, tax, quantity
 * and unit price carried over. Value equality covers all fourteen fields through one shared list,
 * so instances work as keys in hash sets and maps.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * 单据关联关系：源单（s）到目标单（t）的单据、明细、金额税额数量单价与目标表
 */
public class BillRelationDTO {
    private Long sBillId;
    private String sBillNo;
    /**
     * sSubDetailId is set by neither constructor; only setsSubDetailId fills it, otherwise it
     * stays null.
     */
    private Long sDetailId;
    private Long sSubDetailId;
    private Long tBillId;
    private String tBillNo;
    private Long tDetailId;
    private BigDecimal amount;
    private BigDecimal tax;
    private BigDecimal num;
    private BigDecimal unitPrice;
    /**
     * Names the target table for this link; both constructors set it.
     */
    private String tTable;
    private String relationType;
    private Long orgId;

    public BillRelationDTO() {
    }

    /**
     * Leaves sSubDetailId, relationType and orgId null; the longer constructor or the setters fill
     * the last two.
     */
    public BillRelationDTO(Long sBillId, String sBillNo, Long sDetailId, Long tBillId, String tBillNo, Long tDetailId,
                           BigDecimal amount, BigDecimal tax, BigDecimal num, BigDecimal unitPrice, String tTable) {
        this.sBillId = sBillId;
        this.sBillNo = sBillNo;
        this.sDetailId = sDetailId;
        this.tBillId = tBillId;
        this.tBillNo = tBillNo;
        this.tDetailId = tDetailId;
        this.amount = amount;
        this.tax = tax;
        this.num = num;
        this.unitPrice = unitPrice;
        this.tTable = tTable;
    }

    public BillRelationDTO(Long sBillId, String sBillNo, Long sDetailId, Long tBillId, String tBillNo, Long tDetailId,
                           BigDecimal amount, BigDecimal tax, BigDecimal num, BigDecimal unitPrice, String tTable,
                           String relationType, Long orgId) {
        // Delegates the eleven shared fields first, so both constructors fill them the same way,
        // then sets the two extra ones.
        this(sBillId, sBillNo, sDetailId, tBillId, tBillNo, tDetailId, amount, tax, num, unitPrice, tTable);
        this.relationType = relationType;
        this.orgId = orgId;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String getsBillNo() {
        return sBillNo;
    }

    public void setsBillNo(String sBillNo) {
        this.sBillNo = sBillNo;
    }

    public Long getsDetailId() {
        return sDetailId;
    }

    public void setsDetailId(Long sDetailId) {
        this.sDetailId = sDetailId;
    }

    public Long getsSubDetailId() {
        return sSubDetailId;
    }

    public void setsSubDetailId(Long sSubDetailId) {
        this.sSubDetailId = sSubDetailId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String gettBillNo() {
        return tBillNo;
    }

    public void settBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }

    public Long gettDetailId() {
        return tDetailId;
    }

    public void settDetailId(Long tDetailId) {
        this.tDetailId = tDetailId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String gettTable() {
        return tTable;
    }

    public void settTable(String tTable) {
        this.tTable = tTable;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The field order here feeds both equals and hashCode; a new field must be added here too, or
     * equality ignores it.
     */
    private List<Object> values() {
        return Arrays.asList(sBillId, sBillNo, sDetailId, sSubDetailId, tBillId, tBillNo, tDetailId, amount, tax, num,
                unitPrice, tTable, relationType, orgId);
    }

    @Override
    public boolean equals(Object o) {
        // List equality compares element by element with null-safe equals, so two links with the
        // same null fields are equal. BigDecimal equals counts scale, so amounts 1.0 and 1.00 make
        // two links unequal.
        return o instanceof BillRelationDTO && values().equals(((BillRelationDTO) o).values());
    }

    @Override
    public int hashCode() {
        // Derived from the same list as equals, so equal instances get equal hash codes; changing
        // a field after the object is put into a hash set or map moves it to another bucket.
        return values().hashCode();
    }
}
