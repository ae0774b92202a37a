/*
 * One chosen bill line and the amounts to invoice for it; every field is a nullable wrapper with
 * no default.
 */
package kd.imc.sim.billcenter.workhotel.dto;

import java.math.BigDecimal;

/**
 * 酒店开票：选中的账单明细行（sid 账单 id，sdetailid 明细行 id）及本次开票的价税合计、税额、数量、含税单价
 */
public class BillCenterHotelProcessItemDTO {

    /**
     * Several items may share a sid, and the preview event pushes each bill once by de-duplicating
     * sid.
     */
    private Long sid;
    private Long sdetailid;
    /**
     * Amounts are taken as given; nothing here checks that tax, price and quantity agree with
     * totalamount.
     */
    private BigDecimal totalamount;
    private BigDecimal tax;
    private BigDecimal unpushnum;
    private BigDecimal price;

    public Long getSid() {
        return sid;
    }

    public void setSid(Long sid) {
        this.sid = sid;
    }

    public Long getSdetailid() {
        return sdetailid;
    }

    public void setSdetailid(Long sdetailid) {
        this.sdetailid = sdetailid;
    }

    public BigDecimal getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(BigDecimal totalamount) {
        this.totalamount = totalamount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getUnpushnum() {
        return unpushnum;
    }

    public void setUnpushnum(BigDecimal unpushnum) {
        this.unpushnum = unpushnum;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
