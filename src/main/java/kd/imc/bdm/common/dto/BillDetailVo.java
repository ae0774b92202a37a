/*
 * Holds one imported or external detail row as plain fields, with amount as BigDecimal but
 * quantity and price kept as text.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * 导入或外部系统取得的单据明细：原商品名称、编码、单位，数量与单价为文本
 */
public class BillDetailVo {

    private String oriGoodsName;
    private String oriGoodsCode;
    private String oriUnit;
    /**
     * Quantity and price stay as strings, so whoever computes with them must parse them and handle
     * blank or non-numeric text.
     */
    private String quantity;
    private String price;
    /**
     * Amount is already numeric, unlike quantity and price, and is null until setAmount is called.
     */
    private BigDecimal amount;
    private String remainQuantity;
    private String modelnumrate;

    public String getOriGoodsName() {
        return oriGoodsName;
    }

    public void setOriGoodsName(String oriGoodsName) {
        this.oriGoodsName = oriGoodsName;
    }

    public String getOriGoodsCode() {
        return oriGoodsCode;
    }

    public String getOriUnit() {
        return oriUnit;
    }

    public void setOriUnit(String oriUnit) {
        this.oriUnit = oriUnit;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setRemainQuantity(String remainQuantity) {
        this.remainQuantity = remainQuantity;
    }

    public void setModelnumrate(String modelnumrate) {
        this.modelnumrate = modelnumrate;
    }
}
