package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.service.RedConfirmService;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 红字确认单（sim_red_confirm_bill）
 */
public class RedConfirmBillHelper {

    /** 原蓝票的明细行号是否从 0 开始 */
    public static Boolean checkOriginalInvoiceStartZero(String invoiceCode, String invoiceNo) {
        return QueryServiceHelper.query("sim_vatinvoice", "items.seq",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray())
                .stream().anyMatch(row -> row.getLong("items.seq") == 0L);
    }

    /**
     * 按蓝票的剩余可红冲金额、税额、数量整张生成红字确认单（未保存，行为负数）；销售折让不带数量单价。
     * 非数电蓝票标记纸票并取对应的数电票种
     *
     * @param redReason 红字确认单的冲红原因编码
     * @param account   当前数电账号
     */
    public static DynamicObject formatRedConfirm(String billNo, String orderNo, String redReason, DynamicObject blueInvoice, String account) {
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redConfirm, false, false, false);
        String invoiceType = blueInvoice.getString("invoicetype");
        if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
            redConfirm.set("paperflag", "Y");
            redConfirm.set("invoicetype", (InvoiceUtils.isNormalInvoice(invoiceType) ? InvoiceType.ALL_E_NORMAL : InvoiceType.ALL_E_SPECIAL).getTypeCode());
        }
        redConfirm.set("id", DBServiceHelper.genGlobalLongId());
        redConfirm.set("billno", billNo);
        redConfirm.set("orderno", orderNo);
        redConfirm.set("account", account);
        redConfirm.set("redreason", redReason);
        redConfirm.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redConfirm.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redConfirm.set("originalissuetime", blueInvoice.get("issuetime"));
        redConfirm.set("originalinvoicetype", invoiceType);
        redConfirm.set("originalinvoiceamount", blueInvoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", blueInvoice.get("totaltax"));
        redConfirm.set("originalEtaxInvoiceNo", blueInvoice.get("alletaxinvoiceno"));
        redConfirm.set("invoiceno", "");
        redConfirm.set("issuetime", null);
        redConfirm.set("issuestatus", "2");
        redConfirm.set("occupystatus", "0");
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("applicant", "2");
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("enteridentity", "0");
        redConfirm.set("hsbz", "0");
        redConfirm.set("org", blueInvoice.get("orgid"));
        redConfirm.set("useorg", blueInvoice.get("orgid"));
        redConfirm.set("createorg", blueInvoice.get("orgid"));
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "10"));
        redConfirm.set("createtime", new Date());
        boolean discount = RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason);
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        for (DynamicObject invoiceItem : blueInvoice.getDynamicObjectCollection("items")) {
            BigDecimal amount = invoiceItem.getBigDecimal("itemremainredamount");
            if (MathUtils.isNullOrZero(amount)) {
                continue;
            }
            DynamicObject item = items.addNew();
            DynamicObjectUtil.copyDynamicObject(invoiceItem, item, false);
            BigDecimal num = MathUtils.isNullOrZero(invoiceItem.getBigDecimal("itemremainrednum"))
                    && amount.compareTo(invoiceItem.getBigDecimal("amount")) == 0 ? invoiceItem.getBigDecimal("num") : invoiceItem.getBigDecimal("itemremainrednum");
            BigDecimal tax = invoiceItem.getBigDecimal("itemremainredtax");
            item.set("id", DBServiceHelper.genGlobalLongId());
            item.set("seq", items.size());
            item.set("rowtype", "0");
            item.set("originseq", invoiceItem.get("seq"));
            item.set("originalinvoiceitemid", invoiceItem.get("id"));
            item.set("taxratecodeid", TaxClassCodeCheckHelper.geTaxCode(invoiceItem.getString("goodscode")));
            item.set("amount", amount.negate());
            item.set("tax", tax.negate());
            item.set("taxamount", amount.add(tax).negate());
            item.set("num", discount ? BigDecimal.ZERO : num.negate());
            if (discount) {
                item.set("unitprice", BigDecimal.ZERO);
                item.set("taxunitprice", BigDecimal.ZERO);
            }
            invoiceAmount = invoiceAmount.subtract(amount);
            totalTax = totalTax.subtract(tax);
        }
        redConfirm.set("invoiceamount", invoiceAmount);
        redConfirm.set("totaltax", totalTax);
        redConfirm.set("totalamount", invoiceAmount.add(totalTax));
        return redConfirm;
    }

    /** 从税局平台查询红字确认单列表；税局返回失败时抛出 */
    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        RedConfirmDownloadHeadResponse response = new RedConfirmService().downloadHead(request);
        if (!response.success()) {
            throw new KDBizException(response.getDescription());
        }
        return response;
    }
}
