package kd.imc.sim.common.constant;

/**
 * 数电开票工作台
 */
public interface OriginalBillAllEWorkbenchConstant {

    /** 首页单据列表的字段 */
    String FIRST_PAGE_SELECT_FIELD = "id,billno,orgid,salertaxno,buyername,buyertaxno,invoicetype,billproperties,"
            + "invoiceamount,totaltax,totalamount,splitrule,infocode,originbillseq";
}
