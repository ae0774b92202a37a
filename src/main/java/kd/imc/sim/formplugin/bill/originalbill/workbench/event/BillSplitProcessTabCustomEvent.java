/*
 * Handles the custom events raised by the split-processing tab of the bill workbench, sending each
 * event name to a validation or lookup handler. The next-step path first checks the remarks for
 * special goods codes, either asking the user to add them or moving on to the next step. The edit
 * path checks the selected original bills against the device limit read from the page cache key
 * "limitAmounts", then replies to the page control. The submit path checks the edited invoice
 * drafts against the original bills' totals, caches the request and asks the user to confirm
 * overwriting the workbench data.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;

public class BillSplitProcessTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static final Log LOGGER = LogFactory.getLog(BillSplitProcessTabCustomEvent.class);

    /**
     * Used as a switch label and also as the name of the confirmation that opens.
     */
    private static final String PROCESSNEXTSTEP = "process/processnextstep";

    /**
     * Serves both as the switch label and as the event key in the success and error replies that
     * checkEdit sends to the custom control.
     */
    private static final String CHECK_EDIT = "process/checkEdit";

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String event = e.getEventName();
        String args = e.getEventArgs();
        // A switch on a String throws NullPointerException for a null event name; unknown names
        // fall through to default and are ignored.
        switch (event) {
            case PROCESSNEXTSTEP:
                chechBillDetailSpecialCodeRemark(that, args);
                break;
            case "process/openbuyerlist":
                // Buyer-list lookup is handed to a fresh BillProcessTabCustomEvent instance.
                new BillProcessTabCustomEvent().openBuyerList(that, args);
                break;
            case CHECK_EDIT:
                // 校验是否可以编辑发票
                checkEdit(that, args);
                break;
            case "process/queryGoods":
                // 查询税收分类编码相关信息
                CreateInvoiceControl.queryGoods(args, that);
                break;
            case "process/nextStep":
                // 校验是否可以下一步
                nextStepCheck(that, args);
                break;
            default:
                break;
        }
    }

    private void nextStepCheck(AbstractFormPlugin that, String args) {
        // The "data" object maps group keys to arrays of invoices, and they are flattened into one
        // list. For example, {"a":[i1,i2],"b":[i3]} becomes [i1,i2,i3].
        JSONObject json = JSONObject.parseObject(args);
        JSONObject invoices = json.getJSONObject("data");
        JSONArray invoiceArr = new JSONArray();
        for (String key : invoices.keySet()) {
            invoiceArr.addAll(invoices.getJSONArray(key));
        }
        // A blank required item field shows its message and stops here, before any bill is loaded
        // or cached.
        try {
            checkEditInvoice(invoiceArr);
        } catch (Exception e) {
            that.getView().showErrorNotification(e.getMessage());
            return;
        }
        JSONArray billIds = json.getJSONArray("billIds");
        // Only totalamount and totaltax are loaded, because the two sums below are all the
        // comparison needs.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", String.join(",", "totalamount", "totaltax"),
                new QFilter("id", "in", billIds.toJavaList(Long.class)).toArray());
        BigDecimal billTotalAmountSum = BigDecimal.ZERO;
        BigDecimal billTaxSum = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            billTotalAmountSum = billTotalAmountSum.add(bill.getBigDecimal("totalamount"));
            billTaxSum = billTaxSum.add(bill.getBigDecimal("totaltax"));
        }
        BigDecimal invoiceAmountSum = BigDecimal.ZERO;
        BigDecimal invoiceTaxSum = BigDecimal.ZERO;
        for (Object invoiceObject : invoiceArr) {
            JSONObject invoice = (JSONObject) invoiceObject;
            invoiceAmountSum = invoiceAmountSum.add(invoice.getBigDecimal("totalamount"));
            invoiceTaxSum = invoiceTaxSum.add(invoice.getBigDecimal("totaltax"));
        }
        // Only the price-and-tax total must match exactly, and compareTo ignores scale, so 100.0
        // and 100.00 count as equal. A tax difference does not block the step and is only reported
        // in the confirmation text.
        if (billTotalAmountSum.compareTo(invoiceAmountSum) != 0) {
            that.getView().showErrorNotification(ResManager.loadKDString("价税合计与原值不一致，请修改后提交。", "BillSplitProcessTabCustomEvent_0", "imc-sim-service"));
            return;
        }
        Boolean treatmentHadEdit = json.getBoolean("treatmentHadEdit");
        if (treatmentHadEdit == Boolean.TRUE) {
            putPageCache(that, "treatmentHadEdit", "treatmentHadEdit");
        }
        // The raw args are cached under the same key that is used as the confirmation's callback
        // id, so they stay in the page cache after this handler returns.
        putPageCache(that, "process/nextStep", args);
        String taxChangeMsg = "";
        // Both tax sums are shown rounded half-up to two places, so 12.345 is shown as 12.35. The
        // line separator puts the change notice on its own line ahead of the overwrite question.
        if (billTaxSum.compareTo(invoiceTaxSum) != 0) {
            taxChangeMsg = String.format(ResManager.loadKDString("总税额由%1$s元变更为%2$s元。", "BillSplitProcessTabCustomEvent_1", "imc-sim-service"),
                    billTaxSum.setScale(2, BigDecimal.ROUND_HALF_UP).toString(), invoiceTaxSum.setScale(2, BigDecimal.ROUND_HALF_UP).toString()) + System.lineSeparator();
        }
        String msg = String.format(ResManager.loadKDString("%s提交后，本次修改的数据将覆盖工作台的发票数据，是否提交？",
                "BillSplitProcessTabCustomEvent_11", "imc-sim-service"), taxChangeMsg);
        ViewUtil.openNormalConfirm(that, msg, "process/nextStep");
    }

    /**
     * Checks every item of every invoice. The first item with a blank amount, tax, goods name or
     * tax classification code throws and ends the whole check.
     */
    private void checkEditInvoice(JSONArray invoiceArr) {
        for (Object invoiceObject : invoiceArr) {
            JSONObject invoice = (JSONObject) invoiceObject;
            JSONArray items = invoice.getJSONArray("items");
            for (Object itemObject : items) {
                JSONObject item = (JSONObject) itemObject;
                checkValIsNull(item, "amount", ResManager.loadKDString("金额", "BillSplitProcessTabCustomEvent_14", "imc-sim-service"));
                checkValIsNull(item, "tax", ResManager.loadKDString("税额", "BillSplitProcessTabCustomEvent_15", "imc-sim-service"));
                checkValIsNull(item, "goodsname", ResManager.loadKDString("商品名称", "BillSplitProcessTabCustomEvent_16", "imc-sim-service"));
                checkValIsNull(item, "goodscode", ResManager.loadKDString("税收分类编码", "BillSplitProcessTabCustomEvent_17", "imc-sim-service"));
            }
        }
    }

    private void checkValIsNull(JSONObject item, String key, String desc) {
        // getString turns numeric values into text, so a missing key or a null value counts as
        // blank, while a zero amount passes.
        if (StringUtils.isBlank(item.getString(key))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空", "BillSplitProcessTabCustomEvent_12", "imc-sim-service"), desc));
        }

    }

    /**
     * The args are a JSON array of bill ids. The bills must all have confirmstate "0", a positive
     * total invoiceamount, and a total within the limit for the first bill's invoice type.
     */
    private void checkEdit(AbstractFormPlugin that, String args) {
        try {
            JSONArray ids = JSONArray.parseArray(args);
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids.stream().map(item -> Long.parseLong(item.toString())).toArray(),
                    EntityMetadataCache.getDataEntityType("sim_original_bill"));
            BigDecimal amountSum = BigDecimal.ZERO;
            for (DynamicObject bill : bills) {
                if (!"0".equals(bill.getString("confirmstate"))) {
                    throw new KDBizException(ResManager.loadKDString("仅全额开票的数据支持手动编辑，请先选取明细及对应申请金额。",
                            "BillSplitProcessTabCustomEvent_4", "imc-sim-service"));
                }
                amountSum = amountSum.add(bill.getBigDecimal("invoiceamount"));
            }
            // An empty id list loads no bills and leaves the sum at zero, so it is rejected here.
            // Because of that, bills[0] below always exists.
            if (amountSum.compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(ResManager.loadKDString("合计金额为负数，当前不支持开具负数发票，请重新选取单据。",
                        "BillSplitProcessTabCustomEvent_5", "imc-sim-service"));
            }
            LimitAmountsDTO limitAmountsDTO = JSONObject.parseObject(getPageCacheVal(that, "limitAmounts"), LimitAmountsDTO.class);
            // Assumes the cached "limitAmounts" JSON was stored earlier on the page. A missing or
            // invalid value fails inside this try block.
            Map<String, BigDecimal> limitMap = AbstractBillSplitServiceImpl.getLimitMap(limitAmountsDTO);
            String invoiceType = bills[0].getString("invoicetype");
            BigDecimal limitAmount = limitMap.get(invoiceType);
            // A missing or zero limit for the invoice type is rejected before the amount
            // comparison. Only the first bill's invoice type is used for the lookup.
            if (MathUtils.isNullOrZero(limitAmount)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("%s限额不能为0", "BillSplitProcessTabCustomEvent_13", "imc-sim-service"),
                                InvoiceType.getInvoiceDescription(invoiceType)));
            } else {
                // A sum equal to the limit passes. For example, bills of 600 and 500 with a limit
                // of 1000 give 1100 > 1000 and are rejected.
                if (limitAmount.compareTo(amountSum) < 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("合计金额已超过限额，当前不支持超额拆分开票，请重新选取单据。",
                                    "BillSplitProcessTabCustomEvent_7", "imc-sim-service"));
                }
            }
            // On success the page gets an empty payload under CHECK_EDIT.
            updateCustomControl(that, new HashMap<>(1), CHECK_EDIT);
        } catch (Exception e) {
            // Every failure, business or not, is logged, shown to the user and answered with an
            // error reply, so the page is never left waiting.
            LOGGER.error("校验是否可以编辑失败", e);
            handleExcepiton(that, e);
            updateCustomControlError(that, null, CHECK_EDIT);
        }
    }

    /**
     * Called with "workbench" as the scene. When the remark check returns an error, the args are
     * cached under "select_bill_next_param" and a confirmation "bill_process_check_remark" offers
     * to add or skip the remark. Otherwise the next step runs at once.
     */
    public void chechBillDetailSpecialCodeRemark(AbstractFormPlugin that, String args) {
        // 校验特殊商品编码备注
        ErrorMsgDTO errorMsgDTO = BillHelper.checkSplitSpecialGoodCodeRemark(args, "workbench");
        if (errorMsgDTO != null) {
            putPageCache(that, "select_bill_next_param", args);
            String msg = String.format(ResManager.loadKDString("%1$s,是否补充?", "BillSplitProcessTabCustomEvent_8", "imc-sim-service"), errorMsgDTO.getFailmsg());
            ViewUtil.openConfirm("bill_process_check_remark", msg, that, ResManager.loadKDString("补充", "BillSplitProcessTabCustomEvent_9", "imc-sim-service"), ResManager.loadKDString("不补充", "BillSplitProcessTabCustomEvent_10", "imc-sim-service"));
        } else {
            BillSplitWorkBenchUtil.processNextStep(that, args);
        }
    }

}
