/*
 * Handles the custom-control events of the negative-bill processing tab by routing each event name
 * to querying, manual specifying, auto matching, cancelling, editing or select-all. Match bills
 * live in the page cache as JSON under their own id, beside the cached id list, the relations and
 * the comma-joined saved ids kept in "save_matchbillPks". Cancelling takes two calls:
 * beforeCancelMatch stores the selected ids under "cancelIds" and asks for confirmation, then
 * cancelMatch reads them back. saveMatchInvioce writes the cached match bills and their original
 * bills in one transaction under bill locks. nextStep only goes on once every cached match bill
 * has been saved; it then builds and submits red confirmation bills and updates the original
 * bills' comprehensive status.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;
import kd.imc.sim.formplugin.match.MatchBillRedHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AllEBillProcessNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();

        switch (event) {
            case "process/negative/queryNegativeBill": // 查询待处理负数发票 自定义控件
                // Querying is shared with the positive tab; the "negative" type and this event
                // name tell that code which list to fill and which event to answer.
                new AllEBillProcessPositiveTabCustomEvent()
                        .queryPositiveOrNegativeBill(that, param, "negative", "process/negative/queryNegativeBill");
                break;
            case "process/negative/invSpecify": // 手工指定红字确认单或蓝票
                openInvoiceSpecifyPage(that, param);
                break;
            case "process/negative/autoMatch": // 自动匹配
                negativeAutoMatch(that, param);
                break;
            case "process/negative/cancelMatch": // 取消匹配
                beforeCancelMatch(that, param);
                break;
            case "process/negative/modifyMatchBill": // 修改匹配单
                modifyMatchBill(that, param);
                break;
            case "process/negative/selectAll": // 全选
                selectAll(that, param);
                break;
            default:
                break;
        }
    }

    /**
     * The selection sent by the control is ignored; the reply carries every cached match bill id
     * under "pks", so the control marks all rows.
     */
    public void selectAll(AbstractFormPlugin that, String param) {
        Map<String, Object> params = new HashMap<>(4);
        // 全选返回所有
        params.put("pks", AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that));
        updateCustomControl(that, params, "process/negative/selectAll");
    }

    /**
     * Collects the selected match bills that may still be auto-matched and starts the match task,
     * first asking for a red-flush reason when any of them lacks one.
     */
    private void negativeAutoMatch(AbstractFormPlugin that, String param) {
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        if (matchBillIdSet.size() == 0) {
            that.getView().showErrorNotification(ResManager.loadKDString("请至少勾选一条单据。", "AllEBillProcessNegativeTabCustomEvent_3", "imc-sim-service", new Object[0]));
            return;
        }
        // 选中的匹配单数据
        List<String> matchBillListStr = Lists.newArrayListWithCapacity(0);
        // 无需自动匹配的单据数量
        int manuallySize = 0;
        Set<Long> redReasonEmptySet = Sets.newHashSetWithExpectedSize(0);
        // Each selected bill is rebuilt from its cached JSON, so the checks use page state rather
        // than the database. The raw JSON string is what goes to the task.
        for (Long id : matchBillIdSet) {
            // 从页面缓存中读取匹配单数据
            String matchBillStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, String.valueOf(id));
            DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
            DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillStr), matchBill, true);
            // 上游推送的无法使用自动匹配
            String systemSource = matchBill.getString("systemsource");
            // One upstream-pushed bill anywhere in the selection stops the whole action, even if
            // earlier bills already qualified.
            if (CallbackHelperUtil.isSystemSourceFi(systemSource)) {
                that.getView().showTipNotification(ResManager.loadKDString("暂不支持上游推送的单据执行自动匹配，请手动指定红字确认单或蓝票。",
                        "AllEBillPreviewNegativeTabCustomEvent_16", "imc-sim-service", new Object[0]));
                return;
            }
            // 已手工指定的直接跳过
            String matchTarget = matchBill.getString("matchtarget");
            // Targets "2" and "3" are counted as already manually specified and left out. Example:
            // targets "2", "", "1" give manuallySize 1 and two bills to match.
            if ("2".equals(matchTarget) || "3".equals(matchTarget)) {
                manuallySize++;
            } else {
                // Only bills that will be matched are checked for a blank red-flush reason, so a
                // manually specified bill never triggers the reason dialog.
                if (StringUtils.isEmpty(matchBill.getString("redreason"))) {
                    redReasonEmptySet.add(id);
                }
                matchBillListStr.add(matchBillStr);
            }
        }

        if (matchBillListStr.size() == 0) {
            that.getView().showErrorNotification(ResManager.loadKDString("无可自动匹配的数据。", "AllEBillPreviewNegativeTabCustomEvent_14", "imc-sim-service", new Object[0]));
            return;
        }
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(0);
        params.put("matchBills", matchBillListStr);
        // param must be a JSON object; its blueconfig and redconfig strings are passed to the task
        // as the blue and red match rules.
        JSONObject configObject = JSONObject.parseObject(param);
        params.put("blueConfig", configObject.getString("blueconfig"));
        params.put("redConfig", configObject.getString("redconfig"));
        params.put("redReasonEmptySet", redReasonEmptySet);
        params.put("manuallySize", manuallySize);
        params.put("allSize", matchBillIdSet.size());
        // 存在红冲原因为空的单据时先选择红冲原因
        if (redReasonEmptySet.size() != 0) {
            ViewUtil.openDialog(that, "", params,
                    "sim_choose_matchconfig", "chooseRedReason");
            return;
        }
        dispatchAutoMatch(that, params);
    }

    /** 按参数（匹配单、匹配规则、红冲原因）调度自动匹配任务，结果经 dispatchTask 回调返回 */
    public void dispatchAutoMatch(AbstractFormPlugin that, Map<String, Object> params) {
        // params must hold Integer values for "manuallySize" and "allSize", because both are
        // unboxed by cast. Example: allSize 5 and manuallySize 2 give the tip "2 specified
        // manually, 3 can be auto-matched".
        int manuallySize = (Integer) params.get("manuallySize");
        if (manuallySize != 0) {
            that.getView().showTipNotification(String.format(ResManager
                    .loadKDString("已手工指定%1$s条数据，可自动匹配%2$s条。", "AllEBillPreviewNegativeTabCustomEvent_15",
                            "imc-sim-service", new Object[0]), manuallySize, (Integer) params.get("allSize") - manuallySize));
        }
        // The match runs as a dispatched AutoBillMatchTask named by its class, with the localized
        // "auto match" title. The result comes back through the task's own callback, not through
        // this method.
        new AutoBillMatchTask().formDispatchTask(that, params,
                ResManager.loadKDString("自动匹配", "OriginalBillAllEWorkbenchProcessPlugin_2", "imc-sim-formplugin", new Object[0]),
                AutoBillMatchTask.class.getName());
    }

    /**
     * First half of cancelling: checks the selection, then stores it for cancelMatch and opens a
     * confirm box whose callback id is "cancel_match".
     */
    private void beforeCancelMatch(AbstractFormPlugin that, String param) {
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        // 至少选择一条数据
        if (matchBillIdSet.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("请至少勾选一条单据。", "AllEBillProcessNegativeTabCustomEvent_3", "imc-sim-service", new Object[0]));
            return;
        }
        // Ids are stored comma-joined, for example {101, 102} becomes "101,102", which is the form
        // cancelMatch splits again.
        putPageCache(that, "cancelIds", matchBillIdSet.stream().map(String::valueOf).collect(Collectors.joining(",")));
        ViewUtil.openNormalConfirm(that, ResManager.loadKDString("确认取消单据与蓝字发票或红字确认单关联？", "AllEBillProcessNegativeTabCustomEvent_4", "imc-sim-service", new Object[0]), "cancel_match");
    }

    /**
     * Second half of cancelling. It needs "cancelIds" in the page cache, holding comma-separated
     * long ids, so beforeCancelMatch must have run first.
     */
    public void cancelMatch(AbstractFormPlugin that) {
        // 执行取消匹配
        String cancelIds = getPageCacheVal(that, "cancelIds");
        Set<Long> matchBillIdSet = Splitter.on(",").trimResults().splitToList(cancelIds).stream().map(Long::parseLong).collect(Collectors.toSet());
        // Only selected bills that already exist in the database are cancelled. If none exist, the
        // operation and the cache repair are skipped, but the control is still reset and success
        // is shown.
        DynamicObjectCollection matchBills = QueryServiceHelper.query("sim_match_bill", String.join(",", "id", "matchtarget"),
                new QFilter("id", "in", matchBillIdSet).toArray());
        if (matchBills.size() != 0) {
            // A failed operation is logged and shown, and the method returns before the cache is
            // touched or the control is reset.
            OperationResult operationResult = OperationServiceHelper.executeOperate("cancel_match",
                    "sim_match_bill", matchBills.stream().map(matchBill -> matchBill.getLong("id")).toArray(), (OperateOption) null);
            if (!operationResult.isSuccess()) {
                LOGGER.info("负数开票申请单取消匹配" + OperationConstant.getErrorMsg(operationResult));
                that.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
                return;
            }
            // 取消匹配后删除时，页面缓存中未删除
            List<Long> allMatchBillIds = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that)
                    .stream().map(Long::parseLong).collect(Collectors.toList());
            DynamicObjectCollection existsMatchBills = QueryServiceHelper.query("sim_match_bill", "id",
                    new QFilter("id", "in", allMatchBillIds).toArray());
            allMatchBillIds.removeAll(existsMatchBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList()));
            List<BillRelationDTO> matchRelationList = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);
            for (Long deletedMatchBillId : allMatchBillIds) {
                notExsitMatchBillCancel(that, matchRelationList, deletedMatchBillId);
            }
            // A missing or empty saved-id cache gives no saved ids.
            Set<Long> savedMatchBillIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that).stream().map(Long::parseLong).collect(Collectors.toSet());
            // Deleted ids are dropped from the saved list and the list is written back. Example:
            // saved "1,2,3" with 2 deleted becomes "1,3".
            savedMatchBillIdList.removeAll(allMatchBillIds);
            putPageCache(that, "save_matchbillPks", savedMatchBillIdList.stream().map(Object::toString).collect(Collectors.joining(",")));
            // Every cached match bill that still exists is reloaded in full and re-cached, so the
            // page copies show the state after the cancel.
            if (CollectionUtils.isNotEmpty(existsMatchBills)) {
                DynamicObject[] bills = BusinessDataServiceHelper.load(existsMatchBills.stream().map(bill -> bill.getLong("id")).toArray(),
                        EntityMetadataCache.getDataEntityType("sim_match_bill"));
                for (DynamicObject bill : bills) {
                    putPageCache(that, String.valueOf(bill.getLong("id")), SerializationUtils.toJsonString(bill));
                }
            }
        }
        // 重置自定义控件
        updateCustomControl(that, null, "process/negative/invSpecify/return");

        that.getView().showSuccessNotification(ResManager.loadKDString("取消匹配结果成功。", "AllEBillProcessNegativeTabCustomEvent_2", "imc-sim-service", new Object[0]));
    }

    /**
     * Resets the cached copy of a match bill whose database row is gone: it clears each item's two
     * match sub-entries, marks items unprocessed and blanks every match field and amount, then
     * writes the JSON back under the same id.
     */
    public void notExsitMatchBillCancel(AbstractFormPlugin that, List<BillRelationDTO> matchRelationList, Long matchBillId) {
        DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, matchBillId);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.getDynamicObjectCollection("subentryentity").clear();
            item.getDynamicObjectCollection("confirmsubentryentity").clear();
            item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
        }
        matchBill.set("matchamount", BigDecimal.ZERO);
        matchBill.set("matchtax", BigDecimal.ZERO);
        matchBill.set("matchtotalamount", BigDecimal.ZERO);
        matchBill.set("matchinvoicenum", BigDecimal.ZERO);
        matchBill.set("matchrule", 0L);
        matchBill.set("matchconfig", 0L);
        matchBill.set("matchtype", "");
        matchBill.set("matchtarget", "");
        matchBill.set("matchstatus", "");
        matchBill.set("matchtime", null);
        // 源单有红冲原因时保留匹配单的红冲原因
        String redReason = matchBill.getString("redreason");
        matchBill.set("redreason", "");
        // The red-flush reason is read before it is blanked and is restored only when the first
        // relation's source original bill has its own non-blank reason. Example: reason "01" with
        // a source reason "01" keeps "01"; a blank source reason leaves it empty.
        List<BillRelationDTO> relations = matchRelationList.stream().filter(relation -> relation.gettBillId().equals(matchBillId)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(relations)) {
            DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill", "redreason", new QFilter("id", "=", relations.get(0).getsBillId()).toArray());
            if (bill != null && StringUtils.isNotBlank(bill.getString("redreason"))) {
                matchBill.set("redreason", redReason);
            }
        }
        putPageCache(that, String.valueOf(matchBillId), SerializationUtils.toJsonString(matchBill));
    }


    /**
     * pk is the match bill id as a string. It must already exist in the database, which happens
     * only after a manual specify or an auto match has saved it.
     */
    private void modifyMatchBill(AbstractFormPlugin that, String pk) {
        if (StringUtils.isBlank(pk)) {
            that.getView().showTipNotification(ResManager.loadKDString("传入数据为空。", "AllEBillProcessNegativeTabCustomEvent_0", "imc-sim-service", new Object[0]));
            return;
        }
        if (!QueryServiceHelper.exists("sim_match_bill", Long.valueOf(pk))) {
            that.getView().showTipNotification(ResManager.loadKDString("未手工指定或自动匹配，请先操作。", "AllEBillProcessNegativeTabCustomEvent_1", "imc-sim-service", new Object[0]));
            return;
        }
        // The id is cached under "modifyId" before the form opens, so the close callback
        // "process/negative/modifyMatchBill" can tell which bill was edited.
        putPageCache(that, "modifyId", pk);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(pk);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("sim_match_bill");
        showParameter.setCloseCallBack(new CloseCallBack(that, "process/negative/modifyMatchBill"));
        showParameter.setCustomParam("source", "workbench");
        that.getView().showForm(showParameter);
    }

    /**
     * Sends the selected bills that have no match target yet to the manual-specify dialog.
     */
    private void openInvoiceSpecifyPage(AbstractFormPlugin that, String param) {
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        if (matchBillIdSet.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("请至少勾选一条单据。", "AllEBillProcessNegativeTabCustomEvent_3", "imc-sim-service", new Object[0]));
            return;
        }
        List<DynamicObject> matchBillList = new ArrayList<>(matchBillIdSet.size());
        int autoMatchSize = 0;
        // Targets "0" and "1" count as auto-matched and are reported. Targets "2" and "3" are
        // skipped silently. Any other value, blank included, goes to the dialog. Example: "0",
        // "2", "" gives autoMatchSize 1 and one bill in the dialog.
        for (Long matchBillId : matchBillIdSet) {
            DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, matchBillId);
            String matchTarget = matchBill.getString("matchtarget");
            if ("0".equals(matchTarget) || "1".equals(matchTarget)) {
                autoMatchSize++;
            } else if (!"2".equals(matchTarget) && !"3".equals(matchTarget)) {
                matchBillList.add(matchBill);
            }
        }

        if (matchBillList.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("无可手工指定的数据。", "AllEBillPreviewNegativeTabCustomEvent_12", "imc-sim-service", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("orgid", AllEBillWorkbenchCacheHelper.getCurrentOrg(that));
        params.put("data", matchBillList);
        // The dialog gets the current org and the cached match bill objects, and returns under the
        // "specify" callback.
        ViewUtil.openDialog(that, null, params, "sim_invoice_specify", "specify", true);

        // 存在跳过的数据
        if (autoMatchSize != 0) {
            that.getView().showTipNotification(String.format(
                    ResManager.loadKDString("已自动匹配%1$s条数据，可手工指定%2$s条。", "AllEBillPreviewNegativeTabCustomEvent_13",
                            "imc-sim-service", new Object[0]), autoMatchSize, matchBillList.size()));
        }
    }

    /**
     * Persists match bills that come back from matching, under a page-cache flag that blocks a
     * second save while one is running.
     */
    public void saveMatchInvioce(AbstractFormPlugin that, List<DynamicObject> matchRedConfirmList) {
        if (StringUtils.isNotBlank(getPageCacheVal(that, "matchBill_begin_save"))) {
            that.getView().showTipNotification(ResManager.loadKDString("开票单正在提交开票操作，请稍后重试", "BillPreviewTabCustomEvent_2", "imc-sim-service", new Object[0]));
            return;
        }
        // The flag is set before any work and removed in finally, so it is cleared on success and
        // on failure alike.
        putPageCache(that, "matchBill_begin_save", "matchBill_begin_save");
        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);
        // The lock covers the distinct source bill numbers of every cached relation, not just the
        // bills being saved.
        List<String> billNos = mergeRelations.stream().map(BillRelationDTO::getsBillNo).distinct().collect(Collectors.toList());
        // Everything between lock and unlock shares one transaction. Any Throwable marks it for
        // rollback, so a failure halfway leaves neither match bills nor original bills
        // half-written.
        try (TXHandle tx = TX.required()) {
            try {
                BillOperationLockUtil.getBillsLock(billNos, true, AllEBillWorkbenchCacheHelper.getCurrentOrg(that));
                saveMatchBill(that, mergeRelations, matchRedConfirmList);
                // Both amount labels are set to "0.00" first, then recomputed from the cache by
                // the two calls after them.
                putPageCache(that, "matchamountlabel", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                putPageCache(that, "unmatchamountlabel", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                setMatchBillMatchAmount(that);
                setMatchBillUnMatchAmount(that);
            } catch (Throwable e) {
                LOGGER.error("提交开票异常", e);
                that.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
            } finally {
                that.getPageCache().remove("matchBill_begin_save");
                // Unlocking in finally frees the bill numbers even when locking itself threw.
                BillOperationLockUtil.unOperationLook(AllEBillWorkbenchCacheHelper.getCurrentOrg(that).toString(), billNos);
            }
        }
    }


    /**
     * Splits the incoming match bills into first-time saves and re-saves, using the cached
     * saved-id list, and writes each group together with its related original bills.
     */
    private void saveMatchBill(AbstractFormPlugin that, List<BillRelationDTO> mergeRelations, List<DynamicObject> matchBillList) {
        List<Long> matchBillIdList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that).stream().map(Long::valueOf).collect(Collectors.toList());
        Map<Long, String> matchBillStatus = new HashMap<>(matchBillIdList.size());
        if (matchBillList == null || matchBillList.size() == 0) {
            return;
        }
        // 已保存的id
        List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
        // 新增与更新的列表
        List<DynamicObject> saveList = new ArrayList<>(matchBillList.size());
        List<DynamicObject> updateList = new ArrayList<>(matchBillList.size());
        // Each bill is re-cached before its blank red-flush reason is set to INVOICE_ERR, so the
        // cache keeps the blank while the stored bill gets the default.
        for (DynamicObject matchBill : matchBillList) {
            putPageCache(that, String.valueOf(matchBill.getLong("id")), SerializationUtils.toJsonString(matchBill));
            matchBillIdList.remove(matchBill.getLong("id"));
            // The status is recorded per match bill id and used later to copy each match bill's
            // status onto its original bills.
            matchBillStatus.put(matchBill.getLong("id"), matchBill.getString("matchstatus"));
            if (StringUtils.isBlank(matchBill.getString("redreason"))) {
                matchBill.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
            }
            if (saveIdList.contains(String.valueOf(matchBill.getLong("id")))) {
                updateList.add(matchBill);
            } else {
                saveList.add(matchBill);
            }
        }
        // 本次提交红字确认单、蓝票
        if (CollectionUtils.isNotEmpty(saveList)) {
            MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
            MatchBillRequest matchBillRequest = new MatchBillRequest();
            List<Long> saveIdSet = saveList.stream().map(matchBill -> matchBill.getLong("id")).collect(Collectors.toList());
            DynamicObject[] originalBills = BusinessDataServiceHelper
                    .load(mergeRelations.stream().filter(relation -> saveIdSet.contains(relation.gettBillId()))
                            .map(BillRelationDTO::getsBillId).toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            matchBillRequest.setNoMatchOriginalBills(Arrays.stream(originalBills).collect(Collectors.toList()));
            matchBillRequest.setRelations(mergeRelations.stream().filter(mergeRelation -> saveIdSet.contains(mergeRelation.gettBillId())).collect(Collectors.toList()));
            matchHelper.saveCreateMatchBills(saveList, matchBillRequest, matchBillStatus);
            // 写入批次号
            String operateBatch = getPageCacheVal(that, "operatebatch") + "red";
            List<DynamicObject> bills = matchBillRequest.getNoMatchOriginalBills();
            // Maps each source bill id to its match bill id; if a source bill appears twice, the
            // first relation wins.
            Map<Long, Long> bill2MatchBillMap = mergeRelations.stream().collect(Collectors
                    .toMap(BillRelationDTO::getsBillId, BillRelationDTO::gettBillId, (v1, v2) -> v1));
            // Status is set from each original bill's own matchstatus as it stands after the
            // helper call, paired with its cached match bill.
            for (DynamicObject bill : bills) {
                bill.set("operatebatch", operateBatch);
                DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, bill2MatchBillMap.get(bill.getLong("id")));
                setComprehensiveStatusByMatchStatus(bill, matchBill);
            }
            ImcSaveServiceHelper.save(matchBillRequest.getNoMatchOriginalBills());
            // 记录本次操作增量的数据
            saveIdList.addAll(saveIdSet.stream().map(String::valueOf).collect(Collectors.toList()));
            putPageCache(that, "save_matchbillPks", saveIdList.stream().distinct().collect(Collectors.joining(",")));
        }
        // 已保存的匹配单重新保存
        if (CollectionUtils.isNotEmpty(updateList)) {
            Set<Long> updateIds = updateList.stream().map(matchBill -> matchBill.getLong("id")).collect(Collectors.toSet());
            // 需要更新的匹配单关系
            Set<BillRelationDTO> relations = mergeRelations.stream().filter(relation -> updateIds.contains(relation.gettBillId())).collect(Collectors.toSet());
            // 原始单id-匹配单id 键值对
            Map<Long, Long> bill2MatchBill = new HashMap<>(relations.size());
            for (BillRelationDTO relation : relations) {
                bill2MatchBill.put(relation.getsBillId(), relation.gettBillId());
            }
            // 需要更新的原始单
            DynamicObject[] originalBills = BusinessDataServiceHelper
                    .load(relations.stream().map(BillRelationDTO::getsBillId).toArray(),
                            EntityMetadataCache.getDataEntityType("sim_original_bill"));
            for (DynamicObject bill : originalBills) {
                // Each original bill takes its match bill's status from the map filled in the loop
                // above.
                bill.set("matchstatus", matchBillStatus.get(bill2MatchBill.get(bill.getLong("id"))));
                DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, bill2MatchBill.get(bill.getLong("id")));
                setComprehensiveStatusByMatchStatus(bill, matchBill);
                bill.set("confirmstate", "2");
                // The confirmed amount is the tax-inclusive total when hsbz is "1" and the invoice
                // amount otherwise.
                bill.set("confirmamount", bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    // 明细的待处理金额、税额、数量置为0
                    item.set("remainvalidamount", BigDecimal.ZERO);
                    item.set("remainvalidtax", BigDecimal.ZERO);
                    item.set("remainvalidnum", BigDecimal.ZERO);
                }
            }
            // Deleting before saving lets the re-saved match bills, which keep their ids, replace
            // the stored rows inside the caller's transaction.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_match_bill"), updateIds.toArray());
            ImcSaveServiceHelper.save(updateList);
            ImcSaveServiceHelper.save(originalBills);
        }
    }

    /**
     * Maps the original bill's match status and the match bill's target to a comprehensive status
     * code; a blank or unlisted status leaves the bill unchanged.
     */
    public void setComprehensiveStatusByMatchStatus(DynamicObject bill, DynamicObject matchBill) {
        // 如果匹配状态为空不维护综合状态
        String matchStatus = bill.getString("matchstatus");
        if (StringUtils.isBlank(matchStatus)) {
            return;
        }
        // matchBill must be non-null whenever the original bill's status is not blank.
        String matchTarget = matchBill.getString("matchtarget");
        // Fail gives "34". Success gives "37" for targets "1" or "2", else "33". Partial success
        // gives "36" for targets "1" or "2", else "32". Example: success with target "3" gives
        // "33".
        if (MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchStatus)) {
            bill.set("comprehensivestatus", "34");
        } else if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchStatus)) {
            if ("1".equals(matchTarget) || "2".equals(matchTarget)) {
                bill.set("comprehensivestatus", "37");
            } else {
                bill.set("comprehensivestatus", "33");
            }
        } else if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus)) {
            if ("1".equals(matchTarget) || "2".equals(matchTarget)) {
                bill.set("comprehensivestatus", "36");
            } else {
                bill.set("comprehensivestatus", "32");
            }
        }
    }

    /**
     * Moves on from matching: it checks that every bill is saved and at least one is matched,
     * builds red confirmation bills, submits them and updates statuses.
     */
    public void nextStep(AbstractFormPlugin that) {
        List<String> idList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that);
        List<String> savedIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
        // Only the two list sizes are compared. Example: three cached ids and two saved ids stop
        // here with the "match first" tip.
        if (idList.size() != savedIdList.size()) {
            that.getView().showTipNotification(ResManager.loadKDString("未手工指定或自动匹配，请先操作。", "AllEBillProcessNegativeTabCustomEvent_1", "imc-sim-service", new Object[0]));
            return;
        }
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(idList.stream().map(Long::parseLong).toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));
        // Only bills matched in full or in part let the step continue; the check runs on freshly
        // loaded database rows, not on the cache.
        boolean noMatch = Arrays.stream(matchBills).noneMatch(matchBill -> MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus")) ||
                MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus")));
        // 无已匹配数据
        if (noMatch) {
            that.getView().showTipNotification(ResManager.loadKDString("无已匹配数据，请匹配后再进入下一步。", "AllEBillProcessNegativeTabCustomEvent_5", "imc-sim-service", new Object[0]));
            return;
        }
        List<DynamicObject> redConfirms = new ArrayList<>(16);
        List<DynamicObject> redInvoice = new ArrayList<>(1);
        MatchBillRedHelper matchBillRedHelper = new MatchBillRedHelper();
        try {
            // All red confirmation bills are built before any is submitted, so a business
            // exception on one match bill stops the step with nothing submitted.
            for (DynamicObject matchBill : matchBills) {
                redConfirms.addAll(matchBillRedHelper.matchBillRed(matchBill, redInvoice,
                        getPageCacheVal(that, "currentAccount"), null));
            }
        } catch (KDBizException e) {
            // 生成红字确认单异常时直接提示
            that.getView().showTipNotification(e.getMessage());
            return;
        }
        setCurrentDisplay(that, Boolean.FALSE, 2);
        List<DynamicObject> successRedConfirms = new ArrayList<>(redConfirms.size());
        NegativeBillMatchHelper negativeBillMatchHelper = new NegativeBillMatchHelper();
        for (DynamicObject redConfirm : redConfirms) {
            // A null result from submit is taken as success; only those bills are later written
            // back to their match bills.
            if (RedConfirmBillHelper.submit(redConfirm) == null) {
                successRedConfirms.add(redConfirm);
            }
        }
        // Comprehensive status is refreshed for every match bill, including those whose
        // confirmation bills failed to submit.
        for (DynamicObject matchBill : matchBills) {
            setBilComprehensiveStatus(matchBill);
        }
        if (successRedConfirms.size() > 0) {
            // The match bills returned with their info codes written in are re-cached, so the page
            // shows the new codes.
            DynamicObject[] bills = negativeBillMatchHelper.writeInfoCode2MatchBill(successRedConfirms);
            for (DynamicObject bill : bills) {
                putPageCache(that, String.valueOf(bill.getLong("id")), SerializationUtils.toJsonString(bill));
            }
        }
    }

    /**
     * Sets the comprehensive status of a match bill's original bills from how many of its red
     * confirmation bills report uploadstatus "1".
     */
    private void setBilComprehensiveStatus(DynamicObject matchBill) {
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_matchbill_relation", "sbillid",
                new QFilter("tbillid", "=", matchBill.getLong("id")).toArray());
        // With no relation rows or no confirmation collection, nothing is updated.
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        // Only comprehensivestatus is loaded, and update writes that field back.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "comprehensivestatus",
                new QFilter("id", "in", relations.stream().map(relation -> relation.getLong("sbillid")).distinct().toArray()).toArray());
        DynamicObjectCollection redConfirms = getRedConfirmByMatchBillIds(Collections.singletonList(matchBill.getLong("id")));
        if (redConfirms == null) {
            return;
        }
        int successSize = 0;
        for (DynamicObject redConfirm : redConfirms) {
            if ("1".equals(redConfirm.getString("uploadstatus"))) {
                successSize++;
            }
        }
        String matchStatus = matchBill.getString("matchstatus");
        for (DynamicObject bill : bills) {
            // Original bills already past status 38 are left alone.
            if (Integer.parseInt(bill.getString("comprehensivestatus")) <= 38) {
                // Partial success gives "38" when nothing is uploaded, else "36". Otherwise all
                // uploaded gives "37", none gives "38" and some gives "36". An empty collection
                // gives "37", since 0 equals the size and that test runs first. Example: three
                // bills with two uploaded and full success gives "36".
                if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus)) {
                    if (successSize == 0) {
                        bill.set("comprehensivestatus", "38");
                    } else {
                        bill.set("comprehensivestatus", "36");
                    }
                } else {
                    if (successSize == redConfirms.size()) {
                        bill.set("comprehensivestatus", "37");
                    } else if (successSize == 0) {
                        bill.set("comprehensivestatus", "38");
                    } else {
                        bill.set("comprehensivestatus", "36");
                    }
                }
            }
        }
        ImcSaveServiceHelper.update(bills);
    }
}
