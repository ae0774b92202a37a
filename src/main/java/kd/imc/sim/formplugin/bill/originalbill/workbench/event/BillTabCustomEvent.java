/*
 * Handles the bill-tab events of the workbench: opening an original bill read-only, merging the
 * selected bills into invoice drafts, and switching the tax device. A merge loads the bills,
 * rejects any that are already in use, checks the device and completeness rules, then merges them
 * through BillMergeHelper. After a successful merge, the merge relations and bill-number map go
 * into the page cache and each selected id is recorded in CacheHelper with the current user. The
 * device switch reads the organisation from the page cache key "currentOrg" and replies with the
 * device number, tax tail-difference data, amount limits and terminal numbers.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

public class BillTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static final Log LOGGER = LogFactory.getLog(BillTabCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "bill/showOriginalBill":
                openOriginalBill(that, param);
                break;
            case "bill/mergebill":
                mergeBill(that, param);
                break;
            case "bill/changeJqbh":
                changeJqbh(that, param);
                break;
            default:
                break;
        }
    }

    /**
     * The event argument is the device code itself. On any failure the error reply is sent before
     * the exception is shown to the user.
     */
    private void changeJqbh(AbstractFormPlugin that, String jqbh) {
        try {
            String orgIdStr = getPageCacheVal(that, "currentOrg");
            // A missing or non-numeric "currentOrg" cache value makes parseLong throw, and the
            // catch below reports it.
            DynamicObject devObj = EquipmentUtil.getDevByCode(Long.parseLong(orgIdStr), jqbh);
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.parseLong(orgIdStr));
            List<String> terminalNos = new ArrayList<>(1);
            // Terminal numbers are looked up only for this device type, for the seller's tax
            // number. Every other device replies with an empty list.
            if (EquipmentType.isLyServer(devObj.getString("equipmenttype"))) {
                DynamicObject[] equipmentArr = EquipmentUtil.getEquipmentListByDevNo(jqbh, saleInfo.getSaleTaxNo());
                terminalNos = Stream.of(equipmentArr).map(equipment -> equipment.getString("terminalno")).collect(Collectors.toList());
            }
            // 可开金额信息
            LimitAmountsDTO limitAmountsDTO = new LimitAmountsDTO(devObj);
            Map<String, Object> map = new HashMap<>(4);
            map.put("jqbh", jqbh);
            // The reply always carries these four keys, so the page gets the same payload shape
            // whatever the device type.
            map.put("taxequipment", new BillMergeHelper().getItemsMaxTaxDiff(jqbh));
            map.put("limitAmounts", limitAmountsDTO);
            map.put("terminalNos", terminalNos);
            updateCustomControl(that, map, "bill/changeJqbh");
        } catch (Exception e) {
            LOGGER.error("切换设备失败", e);
            updateCustomControlError(that, null, "bill/changeJqbh");
            handleExcepiton(that, e);
        }
    }

    private void mergeBill(AbstractFormPlugin that, String param) {
        try {
            JSONObject json = JSONObject.parseObject(param);
            List<String> pks = json.getJSONArray("pks").toJavaList(String.class);
            // An empty selection sends an error reply and then offers to leave the workbench,
            // instead of throwing.
            if (CollectionUtils.isEmpty(pks)) {
                updateCustomControlError(that, null, "bill/mergebill");
                // 单据为空
                openNoSelectConfirm(that);
                return;
            }
            String currentUserId = RequestContext.get().getUserId();
            // The ids arrive as strings and are converted to Long. Results are sorted by
            // originbillseq descending, so bills[0], which decides the checks below, is the bill
            // with the highest sequence.
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", getMergeBillQueryField(),
                new QFilter("id", "in", pks.stream().map(Long::valueOf).toArray()).toArray(), "originbillseq desc");
            HashMap<String, StringBuilder> usedMap = new HashMap<>();
            HashMap<Long, String> userPkNameMap = new HashMap<>();
            for (DynamicObject bill : bills) {
                checkBillUsed(usedMap, userPkNameMap, bill);
            }
            // checkBillUsed fills usedMap with the bills already in use. If any are found, the
            // whole merge stops with a message built from them.
            if (usedMap.size() > 0) {
                throw new KDBizException(generateTips(usedMap));
            }
            String deviceNo = json.getString("deviceNo");
            // A device is required unless the first bill's invoice type is fully electronic or its
            // iselepaper flag marks it as paper issued electronically. The other bills are not
            // checked here.
            if (!InvoiceUtils.isAllEInvoice(bills[0].getString("invoicetype"))
                && !AllEleAuthHelper.isElePaper(bills[0].getString("iselepaper")) && StringUtils.isBlank(deviceNo)) {
                throw new KDBizException(ResManager.loadKDString("请先选择设备！", "BillTabCustomEvent_0", "imc-sim-service"));
            }

            // 捡齐校验
            // Unboxed directly, so a payload without "mergeBill" throws a NullPointerException,
            // which the outer catch reports.
            if (json.getBoolean("mergeBill")) {
                BotpHelper.checkBillsComplete(bills);
            }

            boolean isMergeBill = json.getBoolean("mergeBill");
            // When the first bill is a red-confirmation bill, bill merging is turned off if any
            // selected bill already has an infocode, even when the request asked to merge.
            if (RedConfirmHelper.isRedConfirmBill(bills[0])) {
                for (DynamicObject bill : bills) {
                    if (StringUtils.isNotBlank(bill.getString("infocode"))) {
                        isMergeBill = false;
                    }
                }
            }

            MergeRequestDTO request = new MergeRequestDTO.Builder()
                    .mergeBill(isMergeBill)
                    .mergeBillDetail(json.getBoolean("mergeBillDetail"))
                    .setJqbh(deviceNo)
                    .bills(bills)
                    .build();
            MergeResponseDTO mergeResponse;
            // A merge rejection is handled here rather than by the outer catch. It gets a default
            // tail-difference message, or the merge-specific one for the error code
            // "mergeMoreThanTaxControl", plus an error reply. The method then returns before
            // anything is cached or recorded.
            try {
                mergeResponse = new BillMergeHelper().mergeBill(request);
            } catch (MsgException e) {
                String message = ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。",
                        "BillTabCustomEvent_1", "imc-sim-service");
                if ("mergeMoreThanTaxControl".equals(e.getErrorCode())) {
                    message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。",
                            "BillTabCustomEvent_2", "imc-sim-service");
                }
                that.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                updateCustomControlError(that, null, "bill/mergebill");
                return;
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("工作台合并后的单据数量为 : " + mergeResponse.getBills().size());
            }

            Map<String, Object> returnMap = new HashMap<>(4);
            // The reply joins the processed merged bills with the entries returned by
            // splitCacheBill. The whole map then passes through handleTaxDeviation before it is
            // sent.
            returnMap.put("mergeBill", dealMergeBill(mergeResponse.getBills()));
            returnMap.putAll(splitCacheBill(that, mergeResponse, deviceNo, null));

            handleTaxDeviation(returnMap);

            // Relations and the bill-number map are stored as JSON text in the page cache for
            // later workbench steps.
            putPageCache(that, "mergeRelations", JSONObject.toJSONString(mergeResponse.getRelations()));
            putPageCache(that, "billNoMap", JSONObject.toJSONString(mergeResponse.getBillNoMap()));
            // Each selected id is recorded under its id plus "workbench" with the current user.
            // This happens only after the merge and caching succeed.
            for (String pk : pks) {
                CacheHelper.put(pk + "workbench", currentUserId);
            }
            updateCustomControl(that, returnMap, "bill/mergebill");
        } catch (Exception e) {
            LOGGER.error("进入单据处理页面失败", e);
            handleExcepiton(that, e);
            updateCustomControlError(that, null, "bill/mergebill");
        }
    }

    private void openNoSelectConfirm(AbstractFormPlugin that) {
        // The callback id matches the merge event name. The custom labels rename Cancel and Yes,
        // with Yes meaning leave the workbench.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bill/mergebill", that);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "BillTabCustomEvent_3", "imc-sim-service"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出工作台", "BillTabCustomEvent_4", "imc-sim-service"));
        that.getView().showConfirm(ResManager.loadKDString("当前无可开票单据，请退出工作台重新选取单据", "BillTabCustomEvent_5", "imc-sim-service"),
            "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * 以查看状态打开原始单据
     */
    private void openOriginalBill(AbstractFormPlugin that, String pk) {
        // A blank id and an id with no stored bill both show the same "not found" tip and open
        // nothing.
        if (StringUtils.isBlank(pk)) {
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据", "BillTabCustomEvent_6", "imc-sim-service"));
            return;
        }
        if (!QueryServiceHelper.exists("sim_original_bill", Long.valueOf(pk))) {
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据", "BillTabCustomEvent_6", "imc-sim-service"));
            return;
        }
        // Opens the bill read-only in a new main tab and passes source=workbench as a custom
        // parameter.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(pk);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("sim_original_bill");
        showParameter.setCustomParam("source", "workbench");
        that.getView().showForm(showParameter);
    }


}
