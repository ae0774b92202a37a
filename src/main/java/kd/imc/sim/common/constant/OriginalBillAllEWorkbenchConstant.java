package kd.imc.sim.common.constant;

/**
 * 全电正负票关联工作台常量
 */
public interface OriginalBillAllEWorkbenchConstant {

    /** 第一步单据列表展示的原始单字段 */
    String FIRST_PAGE_SELECT_FIELD = "id,billno,buyername,buyertaxno,invoicetype,invoiceamount,totaltax,totalamount,"
            + "itemcount,orgid,salertaxno,splitrule,redreason,infocode,blueinvoicecode,blueinvoiceno,originbillseq";
}
