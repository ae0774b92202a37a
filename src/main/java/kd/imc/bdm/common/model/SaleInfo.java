/*
 * Plain holder for the seller's name, tax number and default invoicing device number. It is filled
 * and read through its getters and setters, with no validation.
 */
package kd.imc.bdm.common.model;

/**
 * 销方信息：名称、税号、默认开票设备编号
 */
public class SaleInfo {

    private String saleName;
    private String saleTaxNo;
    private String defaultDev;

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getDefaultDev() {
        return defaultDev;
    }

    public void setDefaultDev(String defaultDev) {
        this.defaultDev = defaultDev;
    }
}
