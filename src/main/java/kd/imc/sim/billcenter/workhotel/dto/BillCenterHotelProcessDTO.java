/*
 * Holds the issue choices entered on the processing page. The preview step parses the cached bills
 * JSON into this class with fastjson, so property names must match the JSON keys. The same JSON
 * string also travels to the push rule as the custom param bills, and the items list decides which
 * bills are pushed.
 */
package kd.imc.sim.billcenter.workhotel.dto;

import java.util.List;

/**
 * 酒店开票：处理页提交的开票信息（发票类型、购方、开票设备与账号）和选中的明细行，作为下推变量 bills
 */
public class BillCenterHotelProcessDTO {

    private String invoicetype;
    private String buyername;
    private String buyertaxno;
    private String buyeraddr;
    private String buyerbank;
    private String buyeremail;
    private String buyerphone;
    /**
     * jqbh, terminalno and account are passed in that order to
     * IssueInvoiceControlHelper.issueInvoice by the preview event.
     */
    private String jqbh;
    private String terminalno;
    private String account;
    private String buyerproperty;
    /**
     * Must not be null when issuing, since the preview event streams it directly; its distinct sid
     * values become the push's selected rows.
     */
    private List<BillCenterHotelProcessItemDTO> items;

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getBuyername() {
        return buyername;
    }

    public void setBuyername(String buyername) {
        this.buyername = buyername;
    }

    public String getBuyertaxno() {
        return buyertaxno;
    }

    public void setBuyertaxno(String buyertaxno) {
        this.buyertaxno = buyertaxno;
    }

    public String getBuyeraddr() {
        return buyeraddr;
    }

    public void setBuyeraddr(String buyeraddr) {
        this.buyeraddr = buyeraddr;
    }

    public String getBuyerbank() {
        return buyerbank;
    }

    public void setBuyerbank(String buyerbank) {
        this.buyerbank = buyerbank;
    }

    public String getBuyeremail() {
        return buyeremail;
    }

    public void setBuyeremail(String buyeremail) {
        this.buyeremail = buyeremail;
    }

    public String getBuyerphone() {
        return buyerphone;
    }

    public void setBuyerphone(String buyerphone) {
        this.buyerphone = buyerphone;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }

    public String getTerminalno() {
        return terminalno;
    }

    public void setTerminalno(String terminalno) {
        this.terminalno = terminalno;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBuyerproperty() {
        return buyerproperty;
    }

    public void setBuyerproperty(String buyerproperty) {
        this.buyerproperty = buyerproperty;
    }

    public List<BillCenterHotelProcessItemDTO> getItems() {
        return items;
    }

    public void setItems(List<BillCenterHotelProcessItemDTO> items) {
        this.items = items;
    }
}
