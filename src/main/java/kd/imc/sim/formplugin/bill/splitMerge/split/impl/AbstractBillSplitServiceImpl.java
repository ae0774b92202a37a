package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.UUID;

/**
 * 原始单拆分为发票
 */
public abstract class AbstractBillSplitServiceImpl {

    /** 待开发票的表头：新的订单号（开票流水）、未开具、单据日期 */
    public static void buildMainInvoiceData(DynamicObject invoice) {
        invoice.set("orderno", UUID.next());
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("billdate", new Date());
    }
}
