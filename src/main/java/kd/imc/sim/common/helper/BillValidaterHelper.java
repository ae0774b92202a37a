/*
 * Pre-issue validation for original bills. validBillInvoice runs check, which stops at the first
 * failed rule in a fixed order: already submitted, buyer name, buyer tax number for special
 * invoices, seller enterprise (with an optional per-batch cache), item rows, then red-bill rules.
 * A KDBizException thrown anywhere in that chain becomes a failed ApiResult. getSettingByTaxNo
 * separately loads issue settings grouped by seller tax number.
 */
package kd.imc.sim.common.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

/**
 * 原始单开票前校验
 */
public class BillValidaterHelper {

    /**
     * @param isAuto 红字普票的待冲蓝票信息是否按蓝票自动补全
     * @param process 批量校验时缓存销方校验结果
     */
    public static ApiResult validBillInvoice(DynamicObject bill, boolean isAuto, BillCheckProcessDto process) {
        // A blank message means pass. A KDBizException thrown by the checks, including the
        // red-bill helpers, becomes the fail message, and other exceptions propagate.
        String message;
        try {
            message = check(bill, isAuto, process);
        } catch (KDBizException e) {
            message = e.getMessage();
        }
        return StringUtils.isBlank(message) ? ApiResult.success(null) : ApiResult.fail(message);
    }

    private static String check(DynamicObject bill, boolean isAuto, BillCheckProcessDto process) {
        // Runs first so a bill already linked to an invoice relation not marked deleted is
        // rejected before any other check. Relations with isdelete "Y" do not block resubmission.
        if (QueryServiceHelper.exists("sim_bill_inv_relation", new QFilter("sbillid", "=", bill.getPkValue()).and("isdelete", "!=", "Y").toArray())) {
            return ResManager.loadKDString("单据已提交开票，不能重复提交", "BillValidaterHelper_0", "imc-sim-service");
        }
        if (StringUtils.isBlank(bill.getString("buyername"))) {
            return ResManager.loadKDString("购方名称不能为空", "BillValidaterHelper_1", "imc-sim-service");
        }
        if (InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype")) && StringUtils.isBlank(bill.getString("buyertaxno"))) {
            return ResManager.loadKDString("专用发票购方税号不能为空", "BillValidaterHelper_2", "imc-sim-service");
        }
        String salerTaxNo = bill.getString("salertaxno");
        // The cache maps a seller tax number to its result, where "" means found and a message
        // means missing. process must not be null. Results are stored only when isCache is on, so
        // later bills in the batch with the same seller skip the query.
        String salerResult = process.getResults().get(salerTaxNo);
        if (salerResult == null) {
            salerResult = QueryServiceHelper.exists(EnterpriseHelper.ENTITY, new QFilter("number", "=", salerTaxNo).toArray()) ? ""
                    : String.format(ResManager.loadKDString("销方税号%s未维护企业信息", "BillValidaterHelper_3", "imc-sim-service"), salerTaxNo);
            if (process.isCache()) {
                process.getResults().put(salerTaxNo, salerResult);
            }
        }
        // An empty cached or freshly computed result means the seller passed; any text is returned
        // as the failure.
        if (!salerResult.isEmpty()) {
            return salerResult;
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        if (items.isEmpty()) {
            return ResManager.loadKDString("单据没有商品明细", "BillValidaterHelper_4", "imc-sim-service");
        }
        // Reports the first row missing a goods name or tax code, using a 1-based number. For
        // example, a bad third row (index 2) gives row 3 in the message.
        for (int i = 0; i < items.size(); i++) {
            if (StringUtils.isBlank(items.get(i).getString("goodsname")) || StringUtils.isBlank(items.get(i).getString("spbm"))) {
                return String.format(ResManager.loadKDString("第%s行商品名称或税收分类编码为空", "BillValidaterHelper_5", "imc-sim-service"), i + 1);
            }
        }
        // Red-bill rules run last and with isSave false, so they apply only after every basic
        // field check has passed.
        return checkRedBill(bill, isAuto, false);
    }

    /** 红字单据的信息表、待冲蓝票与确认单编号校验，通过时为空串；isSave 为保存时校验 */
    public static String checkRedBill(DynamicObject bill, boolean isAuto, boolean isSave) {
        // Bills that are not red (property other than "-1") pass at once with an empty string.
        if (!"-1".equals(bill.getString("billproperties"))) {
            return "";
        }
        if (InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype"))) {
            // Special invoices are checked against their red information table, and other types
            // against red reason and blue-invoice details, whose errors are joined with ";". Both
            // paths then reach the confirm-bill check.
            OriginalBillFormEditUtil.checkBillRedInfoDO(bill);
        } else {
            CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[]{bill}, isAuto, isSave);
            if (!result.getErrMsgList().isEmpty()) {
                return String.join(";", result.getErrMsgList());
            }
        }
        OriginalBillFormEditUtil.checkBillRedConfirmBillDO(bill);
        return "";
    }

    /** 销方税号的开票设置（bdm_issue_setting：销方地址电话、银行账号、开票人、复核人、收款人、是否默认），按税号分组 */
    public static Map<Object, List<DynamicObject>> getSettingByTaxNo(Set<String> taxNos) {
        // Settings are loaded with all properties and ordered by id. groupingBy on a sequential
        // stream keeps that order, so each tax number's list is in id order. Tax numbers without
        // settings have no key in the map.
        DynamicObject[] settings = BusinessDataServiceHelper.load("bdm_issue_setting",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_issue_setting"), new QFilter("taxno", "in", taxNos).toArray(), "id");
        return Arrays.stream(settings).collect(Collectors.groupingBy(setting -> (Object) setting.getString("taxno")));
    }
}
