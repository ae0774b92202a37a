/*
 * Holds one imported or external bill with its buyer details. The five fields marked with
 * JSONField are read and written under the application form's field names, while unmarked fields
 * such as billNo and orgId keep fastjson's default names taken from their getters and setters.
 */
package kd.imc.bdm.common.dto;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 导入或外部系统取得的单据；JSONField 名称为开票申请单（sim_original_bill）上的字段名
 */
public class BillVo {

    /**
     * billNo and orgId carry no annotation, so their JSON keys are the default property names.
     */
    private String billNo;
    private Long orgId;
    private String buyerProperty;
    private String buyerName;
    /**
     * The JSON key buyertaxno maps to this field; buyeraddr, buyerbank, buyerphone and buyeremail
     * map the same way to the four annotated fields below.
     */
    @JSONField(name = "buyertaxno")
    private String buyerTaxpayerId;
    private String buyerCode;
    @JSONField(name = "buyeraddr")
    private String buyerAddressAndTel;
    @JSONField(name = "buyerbank")
    private String buyerBankAndAccount;
    @JSONField(name = "buyerphone")
    private String buyerRecipientPhone;
    @JSONField(name = "buyeremail")
    private String buyerRecipientMail;
    private String asstactType;
    private String asstact;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBuyerProperty() {
        return buyerProperty;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getBuyerCode() {
        return buyerCode;
    }

    public String getBuyerAddressAndTel() {
        return buyerAddressAndTel;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddressAndTel = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerBankAndAccount;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerBankAndAccount = buyerBankAndAccount;
    }

    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public String getAsstact() {
        return asstact;
    }

    public void setAsstact(String asstact) {
        this.asstact = asstact;
    }
}
