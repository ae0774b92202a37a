/*
 * Base for split services. Subclasses decide in support whether a request's rule is theirs and
 * produce invoices in split. They use the helpers here for per-invoice-type limits, merge bill
 * numbers and fresh invoice heads.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 单据拆分服务：support 判断是否处理请求的拆分规则，split 把单据拆成待开发票
 */
public abstract class AbstractBillSplitServiceImpl {

    public abstract boolean support(SplitRequestDTO splitRequest);

    public abstract SplitResponseDTO split(SplitRequestDTO splitRequest);

    /** 单据发票种类的单张限额，未设置时报错 */
    protected BigDecimal checkLimit(LimitAmountsDTO limitAmounts, DynamicObject bill) {
        String invoiceType = bill.getString("invoicetype");
        BigDecimal limit = getLimitMap(limitAmounts).get(invoiceType);
        // A missing limit fails here just like a zero one, including every type when no limits
        // were passed.
        if (MathUtils.isNullOrZero(limit)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s限额不能为0",
                    "AbstractBillSplitServiceImpl_0", "imc-sim-service"), InvoiceType.getInvoiceDescription(invoiceType)));
        }
        return limit;
    }

    /** 合并单号为原单号逗号拼接，取第一个 */
    protected String getMergeBillNoFirst(String billNo) {
        // Example: A001,A002 gives A001. A number without a comma comes back unchanged.
        return billNo == null ? null : billNo.split(",")[0];
    }

    /** 发票种类到限额 */
    public static Map<String, BigDecimal> getLimitMap(LimitAmountsDTO limitAmounts) {
        return limitAmounts == null ? Collections.emptyMap() : limitAmounts.getLimits();
    }

    /** 新的待开发票：未开具、无代码号码与开票时间、新流水号 */
    public static void buildMainInvoiceData(DynamicObject invoice) {
        // Clears everything tied to an earlier issue and assigns a new serial number and the
        // current bill date, so a copied head starts unissued.
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");
        invoice.set("issuetime", null);
        invoice.set("billdate", new Date());
        invoice.set("orderno", UUID.next());
    }
}
