/*
 * Handles the custom events and buttons of the workbench's preview step for the blue-invoice
 * (positive) tab. customEvent sends each query either to a reload of the cached merge bills, when
 * "repeatInit" is set in the page cache, or to AllEBillProcessPositiveTabCustomEvent.
 * positiveIssue turns the page-cached merge bills and their invoice JSON into saved invoices,
 * merge bills and relation records. It does this inside one transaction while holding locks on the
 * original bill numbers, then can send the invoices to MQ and show the result tab. The page cache
 * is the shared state: "being_open_issue" stops a second submission while one runs, and
 * "invoiceIdPks" and "save_mergebillPks" record what positiveIssue saved, which repeatIssue and
 * positivePreStep read.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

import org.apache.commons.lang3.StringUtils;

public class AllEBillPreviewPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs eventArgs) {
        String evenName = eventArgs.getEventName();
        String param = eventArgs.getEventArgs();
        // Only the two listed event names do anything; any other name reaches default and is
        // ignored.
        switch (evenName) {
            case "preview/positive/queryPositiveBill":
                // 已重新初始化时，直接查询缓存的申请单
                if (StringUtils.isNotBlank(getPageCacheVal(plugin, "repeatInit"))) {
                    // After a re-init the merge bills are rebuilt from the page cache by
                    // queryPositiveBill instead of running the full process-tab query.
                    queryPositiveBill(plugin, param);
                } else {
                    new AllEBillProcessPositiveTabCustomEvent().queryPositiveOrNegativeBill(plugin, param, "positive", "preview/positive/queryPositiveBill");
                }
                break;
            case "preview/positive/queryInvoiceByBillId":
                // 通过蓝票billId查询已生成的发票
                new AllEBillProcessPositiveTabCustomEvent().queryInvoiceByBillList(plugin, param, "preview/positive/queryInvoiceByBillId");
                break;
            default:
                break;
        }
    }

    /**
     * 查询申请单信息，给前端组装数据
     */
    private void queryPositiveBill(AbstractFormPlugin plugin, String param) {
        // Reloads the chosen merge bills from the database by the ids cached for this page and
        // sends them to the front end. Any parse or load failure ends in the catch, which reports
        // an error state instead.
        List<String> mergeBillIdList = AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(plugin);
        Map<String, Object> returnMap = new HashMap<>(4);
        try {
            JSONObject paramJson = JSONObject.parseObject(param);
            // Each selected id must be a numeric string, because it is parsed with Long::parseLong
            // below; a bad value throws and is handled by the catch.
            List<String> subIdList = getSubIdList(mergeBillIdList, paramJson);
            DynamicObject[] mergeBills = BusinessDataServiceHelper.load("sim_merge_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_merge_bill", true), new QFilter("id", "in", subIdList.stream().map(Long::parseLong).toArray()).toArray());
            // The request parameters are copied into the response so the front end gets its own
            // inputs back, with positiveBillList added under the "positive" key.
            Map<String, Object> map = new HashMap<>(paramJson);
            map.put("positiveBillList", getHandlerList(Arrays.stream(mergeBills).collect(Collectors.toList())));
            returnMap.put("positive", map);
            updateCustomControl(plugin, returnMap, "preview/positive/queryPositiveBill");
        } catch (Exception e) {
            // On failure the user sees the exception message, and the control gets an error update
            // with the still-empty returnMap.
            plugin.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(plugin, returnMap, "preview/positive/queryPositiveBill");
        }
    }

    /**
     * 预览页点击'提交开票请求'按钮
     *
     * @param plugin       页面插件
     * @param submit2Issue 是否提交开票处理
     */
    public void positiveIssue(AbstractFormPlugin plugin, boolean submit2Issue) {
        // 开票正在处理中时不允许重复提交
        if (StringUtils.isNotBlank(getPageCacheVal(plugin, "being_open_issue"))) {
            // Any non-blank value under "being_open_issue" means another submission on this page
            // has not finished yet.
            plugin.getView().showTipNotification(ResManager.loadKDString("开票申请单正在提交开票操作，请稍后重试。", "AllEBillPreviewPositiveTabCustomEvent_0", "imc-sim-service"));
            return;
        }
        // 标记此时正在提交开票
        putPageCache(plugin, "being_open_issue", "being_open_issue");
        // 已重新初始化时，直接提交已生成的发票
        if (StringUtils.isNotBlank(getPageCacheVal(plugin, "repeatInit"))) {
            // In re-init mode the invoices already exist, so only submission is possible; with
            // submit2Issue false the call just clears the busy flag.
            if (submit2Issue) {
                repeatIssue(plugin);
            }
            // The busy flag must be cleared on every early return, or every later click would be
            // rejected by the guard above.
            plugin.getPageCache().remove("being_open_issue");
            return;
        }

        // 已保存成功的开票申请单，不应该再处理
        List<String> savedMergeBillIdList = AllEBillWorkbenchCacheHelper.getSavedMergeBillIdList(plugin);
        // 缓存的所有申请单，去掉已保存的后才需要处理
        List<String> mergeBillIdList = AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(plugin);
        // Only the counts are compared. For example, 3 cached and 3 saved merge bills means
        // nothing is left to submit.
        if (savedMergeBillIdList.size() == mergeBillIdList.size()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("开票申请单已提交开票，不允许再次提交开票。", "AllEBillPreviewPositiveTabCustomEvent_1", "imc-sim-service"));
            plugin.getPageCache().remove("being_open_issue");
            return;
        }
        // Keeps only the unsaved merge bills. For example, cached [1,2,3] with saved [1] leaves
        // [2,3], and only their relations are kept in mergeRelations.
        mergeBillIdList.removeAll(savedMergeBillIdList);

        // 申请单和蓝票关联关系
        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMergeBillRelations(plugin).stream().filter(item -> mergeBillIdList.contains(item.gettBillId().toString())).collect(Collectors.toList());
        // 原始蓝票单据号，用于加锁
        List<String> billNos = mergeRelations.stream().map(BillRelationDTO::getsBillNo).distinct().collect(Collectors.toList());
        // 已生成的发票
        List<DynamicObject> invoiceList = new ArrayList<>(8);
        // 开启事务
        try (TXHandle tx = TX.required()) {
            // The inner try lets the catch mark the transaction handle for rollback before
            // try-with-resources closes it. The finally block releases the locks and the busy flag
            // whether or not locking or saving failed.
            try {
                // The locks cover the distinct original blue bill numbers, so these bills cannot
                // be changed by another operation while they are processed.
                BillOperationLockUtil.getBillsLock(billNos, false, AllEBillWorkbenchCacheHelper.getCurrentOrg(plugin));
                // 发票和蓝票关联关系
                List<BillRelationDTO> splitRelations = new ArrayList<>(mergeBillIdList.size());
                String currentAccount = getPageCacheVal(plugin, "currentAccount");
                JSONObject billNoMap = AllEBillWorkbenchCacheHelper.getCacheBillNoMap(plugin);
                JSONArray mergeBillArr = new JSONArray();
                // 每张申请单对应的发票数据
                JSONObject allInvoiceJson = new JSONObject();
                // 循环处理未保存的申请单
                for (String mergeBillId : mergeBillIdList) {
                    // Each merge bill's page JSON is cached under its own id; it is collected here
                    // and saved later in saveMergeBill.
                    mergeBillArr.add(JSONObject.parseObject(getPageCacheVal(plugin, mergeBillId)));
                    // 当前申请单下的发票数据
                    JSONArray invoiceJsonArray = JSONArray.parseArray(AllEBillWorkbenchCacheHelper.getCacheBillInvoiceStr(plugin, mergeBillId));
                    // 当前申请单下对应蓝票及对应发票的拆分关系
                    JSONArray invoiceRelations = JSONArray.parseArray(AllEBillWorkbenchCacheHelper.getCacheBillInvoiceRelations(plugin, mergeBillId));
                    // 循环处理当前申请单下的发票
                    for (int i = 0; i < invoiceJsonArray.size(); i++) {
                        // The loop index plus one is the 1-based invoice sequence passed to
                        // handleSplitByDetail. For example, the second invoice of a merge bill
                        // gets 2, to match its split relations.
                        JSONObject cacheInvoiceJson = invoiceJsonArray.getJSONObject(i);
                        // 设置货物/服务项目
                        BillProcessTabUtil.setFreightsItemId(cacheInvoiceJson);
                        // 选择的账套
                        cacheInvoiceJson.put("account", currentAccount);
                        // 根据拆分关系处理发票明细
                        BillProcessTabUtil.handleSplitByDetail(cacheInvoiceJson, invoiceRelations, billNoMap, i + 1);
                        // 实体数据
                        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                        // 页面数据转为实体数据
                        BillProcessTabUtil.convertJsonToInvoiceOrRedInfo(cacheInvoiceJson, invoice);
                        // Invoices from all merge bills are gathered into one list and saved
                        // together. Their ids are later cached and sent to MQ.
                        invoiceList.add(invoice);
                    }
                    // 按申请单记录发票数据
                    allInvoiceJson.put(mergeBillId, invoiceJsonArray);
                    // Going through a JSON string converts the raw relation array into
                    // BillRelationDTO objects for later back-filling.
                    splitRelations.addAll(JSONArray.parseArray(invoiceRelations.toJSONString(), BillRelationDTO.class));
                }
                // 已生成的发票保存到库
                ImcSaveServiceHelper.save(invoiceList);

                // 原始蓝票数据
                Object[] billIds = mergeRelations.stream().map(BillRelationDTO::getsBillId).toArray();
                // Loads the original blue bills named as sources in the merge relations, so tax
                // deviation, account, drawer and status can be written to them.
                DynamicObject[] originalBills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
                List<DynamicObject> originalBillList = Arrays.stream(originalBills).collect(Collectors.toList());
                // 处理原始数据
                BillProcessTabUtil.doOriginalTaxDeviation(originalBillList, mergeBillArr, allInvoiceJson, mergeRelations, splitRelations);
                // 非Lqpt渠道时，为原始蓝票设置账套和开票人
                if(!EnterpriseHelper.isLqptChannel(getPageCacheVal(plugin, "currentSalerTaxNo"))){
                    // The drawer is looked up once, from the first original bill's seller tax
                    // number and the chosen account, and then set on every original bill.
                    String drawer = AllEleAuthHelper.getDrawerByAccount(originalBillList.get(0).getString("salertaxno"), currentAccount);
                    for(DynamicObject bill: originalBillList){
                        bill.set("account", currentAccount);
                        bill.set("drawer", drawer);
                    }
                }
                // 操作批次
                String operateBatch = getPageCacheVal(plugin, "operatebatch") + "blue";
                // The array and originalBillList hold the same objects, so changes made through
                // either one are seen by both.
                for (DynamicObject originalBill : originalBills) {
                    // 批次为空时赋值
                    if (StringUtils.isBlank(originalBill.getString("operatebatch"))) {
                        // A batch that is already set is kept; otherwise the page's cached
                        // "operatebatch" plus the suffix "blue" is used.
                        originalBill.set("operatebatch", operateBatch);
                    }
                    // 综合状态小于2时置为02
                    String comprehensivestatus = originalBill.getString("comprehensivestatus");
                    // Raises low statuses to "02". For example, "01" parses to 1, which is below
                    // 2, so it becomes "02"; "03" is left as is. A status that is not a number
                    // throws, and the whole transaction rolls back.
                    if (StringUtils.isBlank(comprehensivestatus) || Integer.parseInt(comprehensivestatus) < 2) {
                        originalBill.set("comprehensivestatus", "02");
                    }
                }
                // The merge bills are saved before any relation, because both relation lists need
                // the bill numbers returned here.
                Map<Long, String> mergeBillId2BillNoMap = saveMergeBill(mergeBillArr);
                // 申请单保存后回填单据号，再保存申请单和蓝票的关联关系
                for (BillRelationDTO mergeRelation : mergeRelations) {
                    // Merge relations have the merge bill as target, so the bill number is looked
                    // up by tBillId.
                    mergeRelation.settBillNo(mergeBillId2BillNoMap.get(mergeRelation.gettBillId()));
                }
                IssueInvoiceControlHelper.saveInvRelation(mergeRelations, "sim_mergebill_relation");
                // 拆分关系回填申请单单据号
                for (BillRelationDTO splitRelation : splitRelations) {
                    // Split relations have the merge bill as source, so here the source bill
                    // number is filled in by sBillId.
                    splitRelation.setsBillNo(mergeBillId2BillNoMap.get(splitRelation.getsBillId()));
                }
                // 保存关联关系
                IssueInvoiceControlHelper.saveInvRelation(splitRelations, "sim_merge_inv_relation");
                // 原始蓝票与发票的最终关联关系
                List<BillRelationDTO> finallyRelation = BillInvoiceRelationHelper.mergeRelation(mergeRelations, splitRelations);
                // 设置原始蓝票的关联发票
                IssueInvoiceControlHelper.setOriginalBillByInvRelation(originalBillList, finallyRelation);
                // 保存最终关联关系
                IssueInvoiceControlHelper.saveInvRelation(finallyRelation);
                // 页面缓存已生成的发票id
                putPageCache(plugin, "invoiceIdPks", invoiceList.stream().map(invoice -> String.valueOf(invoice.getLong("id"))).collect(Collectors.joining(",")));
                // 缓存已保存的申请单id
                savedMergeBillIdList.addAll(mergeBillId2BillNoMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet()));
                // Adds the newly saved merge bill ids to the saved list and stores it
                // comma-joined, so these bills are not processed again.
                putPageCache(plugin, "save_mergebillPks", savedMergeBillIdList.stream().map(Object::toString).collect(Collectors.joining(",")));

                // 屏蔽按钮可点击样式
                plugin.getView().setEnable(Boolean.FALSE, "issue_positive");
            } catch (Throwable e) {
                // Any Throwable rolls back all the saves above and returns, so nothing is sent to
                // MQ.
                LOGGER.error("提交开票异常", e);
                plugin.getView().showErrorNotification(e.getMessage());
                // 事务标记回滚
                tx.markRollback();
                return;
            } finally {
                // Runs on success and on failure alike, so the busy flag and the bill locks are
                // always released.
                plugin.getPageCache().remove("being_open_issue");
                // 释放账单锁
                BillOperationLockUtil.unOperationLook(AllEBillWorkbenchCacheHelper.getCurrentOrg(plugin).toString(), billNos);
            }
        }
        // Reached only after the transaction block ends without error, so MQ only gets invoices
        // whose save was not rolled back.
        if (submit2Issue) {
            // 提交到mq
            IssueInvoiceMqHelper.submitInvoice2MQ(invoiceList.toArray(new DynamicObject[0]));
            // 展示结果
            setCurrentDisplay(plugin, Boolean.TRUE, 3, false);
            // Switches to result tab index 3 and fills it from the invoices just created.
            AllEBillIssueResultTabCustomEvent.getIssueResultMap(plugin, invoiceList.toArray(new DynamicObject[0]), true, "result/positive/showDetail", new HashMap<>(4));
        }
    }

    /**
     * 重新初始化后提交未开具的发票
     *
     * @param plugin 页面插件
     */
    private void repeatIssue(AbstractFormPlugin plugin) {
        // Reads the invoice ids that a previous positiveIssue call cached as a comma-separated
        // string; if none are cached there is nothing to resubmit.
        String invoiceIds = getPageCacheVal(plugin, "invoiceIdPks");
        if (StringUtils.isBlank(invoiceIds)) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter("id", "in", Splitter.on(",").splitToStream(invoiceIds).map(Long::parseLong).toArray()).toArray());
        // Only invoices whose issuestatus still equals the "none" code are resubmitted. The result
        // tab below still shows all loaded invoices.
        DynamicObject[] issueInvoice = Arrays.stream(invoices).filter(invoice -> IssueStatusEnum.none.getCode().equals(invoice.getString("issuestatus"))).toArray(DynamicObject[]::new);
        // 提交到mq
        IssueInvoiceMqHelper.submitInvoice2MQ(issueInvoice);
        // 展示结果
        setCurrentDisplay(plugin, Boolean.TRUE, 3, false);
        AllEBillIssueResultTabCustomEvent.getIssueResultMap(plugin, invoices, true, "result/positive/showDetail", new HashMap<>(4));
    }

    /**
     * 生成申请单
     *
     * @param mergeBillArr 申请单数据
     * @return 申请单id和单据号映射
     */
    private Map<Long, String> saveMergeBill(JSONArray mergeBillArr) {
        // Builds each merge bill from its page JSON, including entry rows, and saves them all in
        // one call. Returns a map from the id to the bill number as set on the object before
        // saving.
        Map<Long, String> mergeBill2BillNoMap = new HashMap<>(mergeBillArr.size());
        List<DynamicObject> mergeBillList = new ArrayList<>(mergeBillArr.size());
        for (int i = 0; i < mergeBillArr.size(); i++) {
            DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
            DynamicObjectUtil.json2DynamicObjectContainItems(mergeBillArr.getJSONObject(i), mergeBill, true);
            // The bill number from the JSON is replaced with the value from
            // MinusBillMatchHelper.getMergeBillNoFirst before saving and before it goes into the
            // returned map.
            mergeBill.set("billno", MinusBillMatchHelper.getMergeBillNoFirst(mergeBill.getString("billno")));
            mergeBillList.add(mergeBill);
            mergeBill2BillNoMap.put(mergeBill.getLong("id"), mergeBill.getString("billno"));
        }
        ImcSaveServiceHelper.save(mergeBillList);
        return mergeBill2BillNoMap;
    }

    public void positivePreStep(AbstractFormPlugin plugin, String itemKey) {
        // 已开票的不能修改数据
        String invoiceIds = getPageCacheVal(plugin, "invoiceIdPks");
        // Once invoice ids are cached, the invoices exist, so going back to edit the data is
        // blocked.
        if (StringUtils.isNotBlank(invoiceIds)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("开票申请单已生成待开，无法返回上一步修改数据。", "AllEBillPreviewPositiveTabCustomEvent_2", "imc-sim-service"));
            return;
        }
        // The target tab index comes from the last character of itemKey minus one. For example, a
        // key ending in "3" gives index 2. Only a single trailing digit is read, and whether the
        // key contains "positive" chooses the blue-invoice tab.
        int curIndex = Integer.parseInt(itemKey.substring(itemKey.length() - 1)) - 1;
        // 根据itemKey判断是否蓝票页签
        setCurrentDisplay(plugin, Boolean.valueOf(itemKey.contains("positive")), curIndex, false);
        // 根据当前页标识，业务数据，获取回退的页签所应显示的数据
        updateCustomControl(plugin, getCurrentPageParams(getPageCacheVal(plugin, "currentTab"), curIndex), "preview/positive/preStep");
    }
}
