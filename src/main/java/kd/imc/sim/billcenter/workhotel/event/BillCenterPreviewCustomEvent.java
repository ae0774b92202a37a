/*
 * Turns the processing-page choices into invoices inside one transaction. issue reads the bills
 * JSON from the page cache and pushes the selected heterogeneous bills to original bills with rule
 * isomerism_bill_hotel. It then applies seller overrides, saves, validates each bill and issues
 * them; any failure rolls the transaction back and reports to the custom control. On success the
 * resulting invoice ids are cached as invoiceIds and the result tab is shown through
 * BillCenterIssueResultCustomEvent. The seller-address event opens a lookup of issue settings for
 * the current org's tax number.
 */
package kd.imc.sim.billcenter.workhotel.event;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelProcessDTO;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * 账单中心-酒店开票 预览页：按处理页的开票信息（变量 bills）把选中的明细下推为开票申请单，保存（回写账单），
 * 校验后提交开票，缓存生成的发票 id（invoiceIds）
 */
public class BillCenterPreviewCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /**
     * Seller fields the page may override on every generated bill; a blank value in the request
     * keeps whatever the push produced.
     */
    private static final String[] SALER_FIELDS = {"saleraddr", "salerbank"};

    @Override
    public void customEvent(AbstractFormPlugin formPlugin, CustomEventArgs e) {
        switch (e.getEventName()) {
            case "preview/issue":
                issue(formPlugin, e.getEventArgs());
                break;
            case "preview/change_saler_address":
                // currentOrg must be cached as a numeric id. An org without enterprise info still
                // opens the list, filtered on an empty tax number.
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.parseLong(getPageCacheVal(formPlugin, "currentOrg")));
                // The actionId equals the event name, so the lookup's close callback arrives under
                // preview/change_saler_address.
                ViewUtil.openListPage(formPlugin, new QFilter("taxno", "=", saleInfo == null ? "" : saleInfo.getSaleTaxNo()),
                        "bdm_issue_setting", "preview/change_saler_address");
                break;
            default:
                break;
        }
    }

    /**
     * 参数可带预览页选定的销方地址电话、银行账号（saleraddr、salerbank）；开票后清掉 bills，不会重复开票
     */
    private void issue(AbstractFormPlugin formPlugin, String param) {
        String bills = getPageCacheVal(formPlugin, "bills");
        // Without cached bills nothing is pushed: the tip is shown and the control receives an
        // error for preview/issue.
        if (StringUtils.isBlank(bills)) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请先确认开票信息。", "BillCenterPreviewCustomEvent_0", "imc-sim-service"));
            updateCustomControlError(formPlugin, null, "preview/issue");
            return;
        }
        BillCenterHotelProcessDTO process = JSONObject.parseObject(bills, BillCenterHotelProcessDTO.class);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sim_isomerism_bill_data");
        pushArgs.setTargetEntityNumber("sim_original_bill");
        pushArgs.setRuleId("isomerism_bill_hotel");
        // The full JSON goes to the conversion as custom param bills, because the selected rows
        // carry only bill ids, not line choices or amounts.
        pushArgs.getCustomParams().put("bills", bills);
        // One selected row per distinct bill id: sids 5, 5 and 7 give rows 5 and 7.
        process.getItems().stream().map(item -> item.getSid()).distinct()
                .forEach(sid -> pushArgs.getSelectedRows().add(new ListSelectedRow(sid)));
        // A blank param means no seller overrides.
        JSONObject saler = StringUtils.isBlank(param) ? new JSONObject() : JSONObject.parseObject(param);
        // Push, save, validation, issuing and the relation query all run under this transaction
        // handle, and the catch block marks it for rollback.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject[] originalBills = ConvertServiceHelper.push(pushArgs).getTargetDataObjects();
                for (DynamicObject originalBill : originalBills) {
                    for (String field : SALER_FIELDS) {
                        if (StringUtils.isNotBlank(saler.getString(field))) {
                            originalBill.set(field, saler.getString(field));
                        }
                    }
                }
                OperationResult saved = OperationServiceHelper.executeOperate("save", "sim_original_bill", originalBills, OperateOption.create());
                // A failed save becomes an exception, so the catch block rolls back and reports
                // it.
                if (!saved.isSuccess()) {
                    throw new KDBizException(OperationConstant.getErrorMsg(saved));
                }
                for (DynamicObject originalBill : originalBills) {
                    // Each bill is validated after saving; the first invalid one aborts the whole
                    // batch, including the bills already saved.
                    ApiResult valid = BillValidaterHelper.validBillInvoice(originalBill, false, new BillCheckProcessDto(true));
                    if (!valid.getSuccess()) {
                        throw new KDBizException(valid.getMessage());
                    }
                }
                Map<?, ?> failedInfo = (Map<?, ?>) IssueInvoiceControlHelper.issueInvoice(originalBills, process.getJqbh(),
                        process.getTerminalno(), process.getAccount(), 1, false, false).get("failedInfo");
                // Any entry in failedInfo aborts everything, with the failure messages as the
                // exception text.
                if (!failedInfo.isEmpty()) {
                    throw new KDBizException(failedInfo.values().toString());
                }
                Object[] originalIds = Arrays.stream(originalBills).map(DynamicObject::getPkValue).toArray();
                // Invoice ids come from relation rows not marked deleted whose source is one of
                // the new bills. They are de-duplicated and joined with commas, the format
                // showDetail parses.
                putPageCache(formPlugin, "invoiceIds", QueryServiceHelper.query("sim_bill_inv_relation", "tbillid",
                        new QFilter("sbillid", "in", originalIds).and("isdelete", "=", "N").toArray()).stream()
                        .map(relation -> String.valueOf(relation.getLong("tbillid"))).distinct().collect(Collectors.joining(",")));
            } catch (Exception ex) {
                // bills stays cached on failure, so the user can issue again after fixing the
                // cause.
                tx.markRollback();
                handleExcepiton(formPlugin, ex);
                updateCustomControlError(formPlugin, null, "preview/issue");
                return;
            }
        }
        formPlugin.getPageCache().remove("bills");
        ((Tab) formPlugin.getView().getControl("tabap")).activeTab("result");
        // The result is rendered at once from the ids just cached, without waiting for a page
        // event.
        new BillCenterIssueResultCustomEvent().showDetail(formPlugin);
    }
}
