/*
 * Handles the workbench tab's front-end events for original bills: a dispatcher routes each named
 * event to storing a merge rule, merging the cached bills, opening one bill, removing one bill
 * from the selection, or querying a page of bills. Merging loads the bills whose ids sit in the
 * page cache and runs them through BillMergeHelper. It then splits the results by sign: positive
 * totals become sim_merge_bill objects for the issue tab, while zero or negative totals become
 * match bills that may be auto-matched to a red confirm bill or a blue invoice and saved in a
 * transaction. State passes between steps through the page cache (operatebatch, matchbillPks,
 * save_matchbillPks, label values, serialized match bills), so mergeBill must put operatebatch
 * before the negative branch reads it. Results go back to the custom control through
 * updateCustomControl, tagged with the event name.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Workbench event handler built on the shared base class, whose helpers it uses throughout: page
 * cache access, display switching, label setters and updateCustomControl. It declares no fields of
 * its own, so all state between events lives in the page cache and the shared cache.
 */
public class AllEBillTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /**
     * Routes by event name. The args string is handed on unparsed; most handlers parse it as JSON,
     * but for showOriginalBill it is the bill pk itself. Unknown event names fall to default and
     * do nothing.
     */
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        // 处理业务逻辑
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "bill/changeMergeRule":
                // Stores the raw merge-rule args under the event name itself as the cache key; no
                // method in this class reads that key back.
                putPageCache(that, "bill/changeMergeRule", param);
                break;
            case "bill/mergebill":
                mergeBill(that, param);
                break;
            case "bill/showOriginalBill":
                openOriginalBill(that, param);
                break;
            case "bill/removeBill":
                removeBill(that, param);
                break;
            case "bill/queryBill":
                queryBill(that, param);
                break;
            default:
                break;
        }
    }

    /**
     * With no cached bill ids it only shows a tip. Otherwise it resets both tabs' max page index
     * to 1 and keeps the previously chosen tab, defaulting to positive when none is cached. It
     * then shows page 1 of that tab and pushes the tab's first-page parameters to the control.
     */
    public void nextStep(AbstractFormPlugin that) {
        List<String> cacheBillIdList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that);
        if (CollectionUtils.isEmpty(cacheBillIdList)) {
            that.getView().showTipNotification(ResManager.loadKDString("当前无可开票单据，请退出工作台重新选取单据", "BillTabCustomEvent_5", "imc-sim-service"));
            return;
        }
        setNegativeMaxIndex(that, 1);
        setPositiveMaxIndex(that, 1);
        String currentTab = getPageCacheVal(that, "currentTab");
        if (StringUtils.isBlank(currentTab)) {
            currentTab = "positive";
        }
        // Written back even when unchanged, so a defaulted positive tab is also recorded for later
        // events such as mergeBill.
        putPageCache(that, "currentTab", currentTab);
        setCurrentDisplay(that, "positive".equals(currentTab), 1, false);

        updateCustomControl(that, getCurrentPageParams(currentTab, 1), "bill/nextSetp");
    }

    /**
     * Any exception, including the KDBizException thrown below for bills already in use, lands in
     * the outer catch, which logs it, reports it through handleExcepiton and resets the display to
     * the first step. A MsgException from the merge itself is handled on its own and returns
     * without reaching that catch.
     */
    private void mergeBill(AbstractFormPlugin that, String param) {
        try {

            // 1. 校验单据是否已经被操作
            List<String> pks = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that);
            // Loads only the cached ids, newest originbillseq first. The cached pks are strings,
            // so they are converted to Long for the in filter.
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", getMergeBillQueryField(),
                    new QFilter("id", QCP.in, pks.stream().map(Long::valueOf).toArray()).toArray(), "originbillseq desc");

            // 判断单据是否已经被其他人或者自己被人转交工作台数据
            HashMap<String, StringBuilder> usedMap = new HashMap<>(bills.length);
            HashMap<Long, String> userPkNameMap = new HashMap<>(bills.length);
            for (DynamicObject bill : bills) {
                checkBillUsed(usedMap, userPkNameMap, bill);
            }

            if (usedMap.size() > 0) {
                String tips = generateTips(usedMap);
                setCurrentDisplay(that, true, 0);
                throw new KDBizException(tips);
            }

            JSONObject json = JSONObject.parseObject(param);
            // 是否合并单据
            boolean isMergeBill = json.getBoolean("mergeBill");
            // The completeness check runs only when bills are actually merged; with mergeBill
            // false it is skipped.
            if (isMergeBill) {// 结算信息存在校验
                BotpHelper.checkBillsComplete(bills);
            }
            // 指定了合并规则时，替换单据的合并规则
            if (DynamicObjectUtil.getDynamicObjectLongValue(json.get("mergeRuleId")) != 0L) {
                DynamicObject mergeRule = BusinessDataServiceHelper.loadSingle("bdm_merge_rule_strategy", PropertieUtil.getAllPropertiesSplitByComma("bdm_merge_rule_strategy"),
                        new QFilter("id", QCP.equals, json.getLong("mergeRuleId")).toArray());
                if (mergeRule != null) {
                    for (DynamicObject bill : bills) {
                        bill.set("mergerule", mergeRule);
                    }
                }
            }

            MergeResponseDTO mergeResponse;
            try {
                MergeRequestDTO request = new MergeRequestDTO.Builder()
                        .mergeBill(isMergeBill)
                        .mergeBillDetail(json.getBoolean("mergeBillDetail"))
                        .bills(bills)
                        .build();
                // Relations and the bill-number map are cached only after a successful merge, so a
                // MsgException leaves the previous values in the page cache.
                mergeResponse = new BillMergeHelper().mergeBill(request);

                putPageCache(that, "currentAccount", json.getString("currentAccount"));
                putPageCache(that, "mergeRelations", JSONObject.toJSONString(mergeResponse.getRelations()));
                // 合并后的单据信息
                putPageCache(that, "billNoMap", JSONObject.toJSONString(mergeResponse.getBillNoMap()));
            } catch (MsgException e) {
                // Every MsgException shows the generic tail-difference message, except error code
                // mergeMoreThanTaxControl, which gets the merge-specific text. The exception's own
                // message goes into the detail area. The method then resets the display and
                // returns, so no bill id is tagged with the current user.
                String message = ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。", "AllEBillTabCustomEvent_0", "imc-sim-service");
                if ("mergeMoreThanTaxControl".equals(e.getErrorCode())) {
                    message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。", "AllEBillTabCustomEvent_1", "imc-sim-service");
                }
                that.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);

                setCurrentDisplay(that, true, 0);
                return;
            }

            // The batch is cached before the split because getNegativeList reads operatebatch back
            // from the page cache and appends red. createMergeBill appends blue to the same value
            // when a bill has no batch of its own.
            String operateBatch = getOperateBatch();
            putPageCache(that, "operatebatch", operateBatch);

            List<DynamicObject> mergeBillList = mergeResponse.getBills();
            List<DynamicObject> negativeBillList = new ArrayList<>(mergeBillList.size());
            List<DynamicObject> positiveBillList = new ArrayList<>(mergeBillList.size());

            for (DynamicObject mergeBill : mergeBillList) {
                // Split by the sign of totalamount: only strictly positive totals go to the issue
                // tab, while zero and negative totals both go to the red-offset list. For example,
                // totals 100, 0 and -50 give one positive and two negative bills.
                if (mergeBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
                    positiveBillList.add(mergeBill);
                } else {
                    negativeBillList.add(mergeBill);
                }
            }

            // 构造返回数据，结构与其他方法一致
            Map<String, Object> returnMap = new HashMap<>(4);

            // 1. 有正数的单据，则新增或展示正数单据信息
            if (CollectionUtils.isNotEmpty(positiveBillList)) {
                Map<String, Object> positiveBill = new HashMap<>(4);
                returnMap.put("positive", positiveBill);
                // 1.1 将合并后的正数单据转换为合并单
                List<DynamicObject> mergeBills = new ArrayList<>(mergeBillList.size());

                // Every positive bill is converted, not only the first page. The converted
                // sim_merge_bill list replaces the response's bills before splitCacheAllEBill
                // runs, but the display rows below are still built from the unconverted
                // positiveBillList.
                for (DynamicObject bill : positiveBillList) {
                    mergeBills.add(createMergeBill(bill, operateBatch));
                }
                mergeResponse.setBills(mergeBills);
                // 1.2 缓存正数单据数据
                positiveBill.putAll(splitCacheAllEBill(that, mergeResponse));
                // invoiceList is removed so it is not sent to the control inside the positive
                // block.
                positiveBill.remove("invoiceList");

                // 1.3 返回分页参数
                positiveBill.put("pageIndex", 1);
                positiveBill.put("pageSize", 10);
                positiveBill.put("total", positiveBillList.size());
                // Pages hold 10 rows: a total of 25 gives (25-1)/10+1 = 3 pages, 10 gives 1 page
                // and 11 gives 2 pages.
                positiveBill.put("totalPage", (positiveBillList.size() - 1) / 10 + 1);

                // Only the first 10 bills become rows for page 1, and their prices are turned into
                // strings before the rows are stored.
                List<Map<String, Object>> positiveBillMapList = getHandlerList(positiveBillList.stream().limit(10).collect(Collectors.toList()));
                PriceHelper.convertMapPrice2Str(positiveBillMapList);
                positiveBill.put("positiveBillList", positiveBillMapList);
                // taxDeviationBillMap is taken out of the block and handed to handleTaxDeviation
                // with the row list, so the map itself never reaches the control.
                handleTaxDeviation((List) positiveBill.get("positiveBillList"), (Map) positiveBill.remove("taxDeviationBillMap"));

                // 1.4 生成合并成功后的提示信息
                putPageCache(that, "mergebillcountlabel", String.valueOf(positiveBillList.size()));
                // Sum of invoiceamount over all positive bills, rounded half-up to two places. For
                // example, 10.005 + 20 = 30.005 becomes 30.01.
                putPageCache(that, "mergetotalamountlabel", positiveBillList.stream().map(bill -> bill.getBigDecimal("invoiceamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP).toString());
                setMergeBillAmountLabel(that);
                setMergeBillCountLabel(that);
                putPageCache(that, "mergebillPks", positiveBillList.stream().map(bill -> String.valueOf(bill.getLong("id")))
                        .collect(Collectors.joining(",")));
            }

            // 2. 有负数的单据，则拆分红冲单
            if (CollectionUtils.isNotEmpty(negativeBillList)) {
                // The workbench switches to the negative tab only when no positive bill exists;
                // with both kinds present the positive tab stays current, and the negative data is
                // still returned.
                if (CollectionUtils.isEmpty(positiveBillList)) {
                    putPageCache(that, "currentTab", "negative");
                    setCurrentDisplay(that, false, 1);
                }
                createNegativeReturn(that, returnMap, negativeBillList);
            }

            String currentUserId = RequestContext.get().getUserId();
            // Each original bill id, not each merged result, is tagged in the shared cache with
            // the current user's id. This is reached only after the whole merge succeeded; every
            // early return and exception skips it.
            for (String pk : pks) {
                CacheHelper.put(pk + "workbench", currentUserId);
            }

            // returnMap holds a positive key, a negative key, both of them, or neither when the
            // merge returns no bills.
            updateCustomControl(that, returnMap, "bill/mergebill");

        } catch (Exception e) {
            LOGGER.error("进入单据处理页面失败", e);
            handleExcepiton(that, e);
            setCurrentDisplay(that, true, 0);
        }
    }

    /**
     * Builds a new sim_merge_bill by copying the merged bill. originbillseq is set to the bill's
     * own operatebatch, or to the run's batch plus blue when that is blank. Surplus amount and tax
     * start at the full invoice amount and total tax.
     */
    private DynamicObject createMergeBill(DynamicObject bill, String operateBatch) {

        DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
        DynamicObjectUtil.copyDynamicObject(bill, mergeBill, true, true, true);
        String blueOperateBatch = bill.getString("operatebatch");
        if (StringUtils.isNotBlank(blueOperateBatch)) {
            mergeBill.set("originbillseq", blueOperateBatch);
        } else {
            mergeBill.set("originbillseq", operateBatch + "blue");
        }
        mergeBill.set("surplusamount", mergeBill.get("invoiceamount"));
        mergeBill.set("surplustax", mergeBill.get("totaltax"));

        // 用明细剩余数据重置合并单明细
        DynamicObjectCollection items = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
        // Each item is reset to what is still open. Tax and the tax-inclusive amount come from the
        // remaining valid values, and the net amount is derived from them: remainvalidamount 113
        // and remainvalidtax 13 give amount 100. Quantity becomes remainvalidnum, and all issued
        // totals restart at zero.
        for (DynamicObject item : items) {
            item.set("tax", item.get("remainvalidtax"));
            item.set("taxamount", item.get("remainvalidamount"));
            item.set("amount", item.getBigDecimal("taxamount").subtract(item.getBigDecimal("tax")));
            item.set("num", item.getBigDecimal("remainvalidnum"));
            item.set("issuedamount", BigDecimal.ZERO);
            item.set("issuedtax", BigDecimal.ZERO);
            item.set("issuedtotaltaxamount", BigDecimal.ZERO);
            item.set("issuednum", BigDecimal.ZERO);
        }
        return mergeBill;
    }

    /**
     * 构造红冲单,菜单【蓝票匹配】结构，用于前端处理
     */
    public void createNegativeReturn(AbstractFormPlugin that, Map<String, Object> returnMap, List<DynamicObject> negativeBillList) {
        // Adds the negative block to returnMap with the same paging fields as the positive block.
        // Building the rows also creates, auto-matches and caches the match bills for the whole
        // list, although only the first 10 rows are returned.
        Map<String, Object> negativeBill = new HashMap<>(4);
        returnMap.put("negative", negativeBill);

        // 1.3 返回分页参数
        negativeBill.put("pageIndex", 1);
        negativeBill.put("pageSize", 10);
        negativeBill.put("total", negativeBillList.size());
        negativeBill.put("totalPage", (negativeBillList.size() - 1) / 10 + 1);

        List<Map<String, Object>> negativeBillListMap = getNegativeList(that, negativeBillList).stream().limit(10).collect(Collectors.toList());
        // 可能返回多个原始发票号码
        negativeBill.put("negativeBillList", negativeBillListMap);
        // 1.4 生成红冲成功后的提示信息
        boolean isMatchBill = "sim_match_bill".equals(negativeBillList.get(0).getDataEntityType().getName());
        // Match bills total their applyamount. Otherwise invoiceamount is totalled and the whole
        // sum starts as unmatched: -30 and -20.456 give -50.46 total, 0.00 matched and -50.46
        // unmatched. In the match-bill branch the matched and unmatched labels keep whatever is
        // already cached.
        if (isMatchBill) {
            putPageCache(that, "matchbillamountlabel", negativeBillList.stream().map(bill -> bill.getBigDecimal("applyamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP).toString());
        } else {
            BigDecimal totalAmount = negativeBillList.stream().map(bill -> bill.getBigDecimal("invoiceamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
            putPageCache(that, "matchbillamountlabel", totalAmount.toString());
            putPageCache(that, "matchamountlabel", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString());
            putPageCache(that, "unmatchamountlabel", totalAmount.toString());
        }
        setMatchBillTotalAmount(that);
        setMatchBillMatchAmount(that);
        setMatchBillUnMatchAmount(that);
        List<String> matchIds = negativeBillList.stream().map(bill -> String.valueOf(bill.getLong("id"))).distinct()
                .collect(Collectors.toList());
        // This put runs after getNegativeList, so its value replaces anything the auto-match step
        // wrote to matchbillPks. The distinct ids are also returned to the control as pks.
        putPageCache(that, "matchbillPks", String.join(",", matchIds));
        negativeBill.put("pks", matchIds);
    }

    /**
     * Builds display rows for every negative bill. Each match bill is serialized to JSON, encoded
     * and cached under its id as the page-cache key, and all these entries are put in one call
     * after the loop.
     */
    private List<Map<String, Object>> getNegativeList(AbstractFormPlugin that, List<DynamicObject> negativeBillList) {
        List<Map<String, Object>> matchBillList = new ArrayList<>(negativeBillList.size());
        // 1.1. 生成红票抵消信息
        boolean isMatchBill = "sim_match_bill".equals(negativeBillList.get(0).getDataEntityType().getName());
        // The red suffix keeps these match bills' batch apart from the blue batch given to
        // positive merge bills. It depends on mergeBill having cached operatebatch first.
        String operateBatch = getPageCacheVal(that, "operatebatch") + "red";

        Map<String, String> matchBillCacheMap = new HashMap<>(negativeBillList.size());
        // 1.2 生成相应的红冲单
        for (DynamicObject mergeBill : negativeBillList) {
            DynamicObject matchBill;

            // Existing match bills are used as they are, with no auto-matching. Merged bills get a
            // new match bill, which autoSpecifyMatchBill may match and save before its row is
            // built, so the row shows the matched amounts.
            if (isMatchBill) {
                matchBill = mergeBill;
            } else {
                matchBill = MinusBillMatchHelper.createMatchBillByOriginalBill(mergeBill, operateBatch);
                autoSpecifyMatchBill(that, mergeBill, matchBill);
            }
            matchBillList.addAll(handleMatchBill(matchBill, true));
            // Serialized after matching, so the cached copy includes any matching applied above.
            matchBillCacheMap.put(String.valueOf(matchBill.getLong("id")), encodeVal(SerializationUtils.toJsonString(matchBill)));
        }

        that.getPageCache().put(matchBillCacheMap);
        return matchBillList;
    }

    /**
     * 如果已经指定了红票信息通知单，或者原始发票，则自动匹配上
     */
    private void autoSpecifyMatchBill(AbstractFormPlugin that, DynamicObject mergeBill, DynamicObject matchBill) {
        // 1.2 如果已经匹配了通知单，则自动指定通知
        String redConfirmBillNo = mergeBill.getString("infocode");
        // A red confirm number on the merged bill takes precedence: when infocode is set, the blue
        // invoice fields are ignored even if no confirm bill with that number exists. The original
        // invoice is used only when infocode is blank and a blue invoice number is present;
        // otherwise the match bill stays unmatched.
        if (StringUtils.isNotBlank(redConfirmBillNo)) {
            specifyRedConfirm(that, redConfirmBillNo, matchBill);
            return;
        }
        // 1.3 指定蓝字发票
        if (StringUtils.isNotBlank(mergeBill.getString("blueinvoiceno"))) {
            specifyOriInvoice(that, mergeBill, matchBill);
        }
    }

    /**
     * 指定红票信息通知单，直接进行匹配并保存
     */
    private void specifyRedConfirm(AbstractFormPlugin that, String redConfirmBillNo, DynamicObject matchBill) {


        // Looks up the confirm bill by its number. When none exists the method returns with
        // matchBill untouched and nothing is saved.
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                String.join(",", "number", "originalinvoicecode", "originalinvoiceno", "invoiceamount", "totaltax", "totalamount", "occupystatus"),
                new QFilter("number", QCP.equals, redConfirmBillNo).toArray());

        if (redConfirm == null) {
            return;
        }

        // 2.1 更新匹配发票数据,设置匹配交易单据号信息
        matchBill.set("matchtarget", "2");// 红票信息表
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());// 匹配状态
        matchBill.set("matchtype", "0");// 手工匹配
        matchBill.set("matchinvoicenum", 1);

        // 更新匹配明细信息
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Every item is marked matched and gets one new confirm sub-row holding the confirm bill's
        // number, pk, original invoice code and original invoice number. handleMatchBill and
        // secondPageReturn later read these sub-rows to build the display.
        for (DynamicObject item : items) {
            item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            DynamicObject redConfirmItem = item.getDynamicObjectCollection("confirmsubentryentity").addNew();
            redConfirmItem.set("confirminfocode", redConfirm.getString("number"));
            redConfirmItem.set("redconfirmpk", redConfirm.getPkValue());
            redConfirmItem.set("confirmoriinvoicecode", redConfirm.getString("originalinvoicecode"));
            redConfirmItem.set("confirmoriinvoiceno", redConfirm.getString("originalinvoiceno"));
        }

        // 2.2 设置匹配金额 ,通知单跟发票的申请金额一样的字段
        matchBill.set("matchamount", redConfirm.getBigDecimal("invoiceamount"));
        matchBill.set("matchtax", redConfirm.getBigDecimal("totaltax"));
        matchBill.set("matchtotalamount", redConfirm.getBigDecimal("totalamount"));

        // 3.1保存操作
        try (TXHandle tx = TX.required()) {
            try {
                // 1. 修改红票信息表占用状态
                redConfirm.set("occupystatus", "1");
                ImcSaveServiceHelper.update(redConfirm);
                ImcSaveServiceHelper.save(matchBill);

                // The saved id list is read from the cache, appended to and written back distinct:
                // cached 5,7 plus 7 stays 5,7.
                List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
                saveIdList.add(String.valueOf(matchBill.getLong("id")));

                putPageCache(that, "save_matchbillPks", saveIdList.stream().distinct().collect(Collectors.joining(",")));

                setBillComprehensiveStatus(that, matchBill, true);
            } catch (Throwable e) {
                LOGGER.error("提交开票异常", e);
                that.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * Runs inside the caller's transaction and adds the match bill id to matchbillPks when
     * missing. It then updates the source original bills of the cached relations whose target is
     * this match bill: batch from matchbatch, matched status, and comprehensive status 37 for a
     * red confirm or 33 for a blue invoice. confirmstate becomes 2, and confirmamount takes
     * totalamount when hsbz is 1, otherwise invoiceamount.
     */
    private void setBillComprehensiveStatus(AbstractFormPlugin that, DynamicObject matchBill, boolean isRedConfirm) {
        // 3.2 匹配成功后，这里直接更改下原始单据的数据
        List<String> matchBillIdList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that);
        if (!matchBillIdList.contains(String.valueOf(matchBill.getLong("id")))) {
            matchBillIdList.add(String.valueOf(matchBill.getLong("id")));
            putPageCache(that, "matchbillPks", String.join(",", matchBillIdList));
        }

        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);
        Set<BillRelationDTO> relations = mergeRelations.stream().filter(relation -> relation.gettBillId().equals(matchBill.getLong("id")))
                .collect(Collectors.toSet());
        DynamicObject[] originalBills = BusinessDataServiceHelper.load(relations.stream().map(BillRelationDTO::getsBillId).toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"));

        for (DynamicObject bill : originalBills) {
            bill.set("operatebatch", matchBill.getString("matchbatch"));// 设置操作批次，跟匹配单据匹配批次一致
            bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());// 设置匹配状态
            bill.set("comprehensivestatus", isRedConfirm ? "37" : "33");// 设置综合状态，已冲红
            bill.set("confirmstate", "2");
            bill.set("confirmamount", bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            // Zeroing the remaining valid amount, tax and quantity leaves nothing open on these
            // bills, since createMergeBill builds merge items from these remaining values.
            for (DynamicObject item : items) {
                item.set("remainvalidamount", BigDecimal.ZERO);
                item.set("remainvalidtax", BigDecimal.ZERO);
                item.set("remainvalidnum", BigDecimal.ZERO);
            }
        }
        ImcSaveServiceHelper.save(originalBills);

        List<DynamicObject> relationList = new ArrayList<>(relations.size());
        // Each relation gets the match bill's billno as its target number and is then copied into
        // a new sim_matchbill_relation object. The relations were collected into a Set, so DTOs
        // equal by their equals method are saved once.
        for (BillRelationDTO relation : relations) {
            relation.settBillNo(matchBill.getString("billno"));
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
            relationList.add(relationObj);
        }
        ImcSaveServiceHelper.save(relationList);
    }

    /**
     * 指定原始蓝字发票，直接进行匹配并保存
     */
    private void specifyOriInvoice(AbstractFormPlugin that, DynamicObject mergeBill, DynamicObject matchBill) {
        // Finds the blue invoice by code and number; if none is found the match bill stays
        // unchanged. Otherwise it marks the match bill and every item as matched to target 3 (blue
        // invoice) and copies the red reason from the merged bill. Like specifyRedConfirm, it then
        // occupies the invoice and saves everything in one transaction.
        String oriInvoiceCode = mergeBill.getString("blueinvoicecode");
        String oriInvoiceNo = mergeBill.getString("blueinvoiceno");

        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                String.join(",", "invoicecode", "invoiceno", "invoiceamount", "totaltax", "totalamount", "occupystatus"),
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(oriInvoiceCode, oriInvoiceNo).toArray());
        if (invoice == null) {
            return;
        }

        // 2.1 更新匹配发票数据,设置匹配交易单据号信息
        matchBill.set("matchtarget", "3");// 蓝字发票
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());// 匹配状态
        matchBill.set("matchtype", "0");// 手工匹配
        matchBill.set("matchinvoicenum", 1);

        // 更新匹配明细信息
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            // Each item's sub-row carries the whole invoice amount and tax, with item sequence -1
            // and push status -1 rather than a per-line split. For target 3, secondPageReturn
            // counts only the first sub-row per invoice, so the amount is not multiplied by the
            // number of items.
            DynamicObject oriItem = item.getDynamicObjectCollection("subentryentity").addNew();
            oriItem.set("oriinvoiceid", invoice.getPkValue());
            oriItem.set("oriitemseq", -1);
            oriItem.set("oriinvoicecode", invoice.getString("invoicecode"));
            oriItem.set("oriinvoiceno", invoice.getString("invoiceno"));
            oriItem.set("pushstatus", "-1");
            oriItem.set("oriitemamount", invoice.getBigDecimal("invoiceamount"));
            oriItem.set("oriitemtax", invoice.getBigDecimal("totaltax"));
        }

        matchBill.set("redreason", mergeBill.getString("redreason"));
        // 2.2 设置匹配金额 ,通知单跟发票的申请金额一样的字段
        matchBill.set("matchamount", invoice.getBigDecimal("invoiceamount"));
        matchBill.set("matchtax", invoice.getBigDecimal("totaltax"));
        matchBill.set("matchtotalamount", invoice.getBigDecimal("totalamount"));

        // 3.1保存操作
        try (TXHandle tx = TX.required()) {
            try {
                // 1. 修改发票占用状态
                invoice.set("occupystatus", "1");
                ImcSaveServiceHelper.update(invoice);
                ImcSaveServiceHelper.save(matchBill);

                List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
                saveIdList.add(String.valueOf(matchBill.getLong("id")));

                putPageCache(that, "save_matchbillPks", saveIdList.stream().distinct().collect(Collectors.joining(",")));

                setBillComprehensiveStatus(that, matchBill, false);
            } catch (Throwable e) {
                LOGGER.error("提交开票异常", e);
                that.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
            }
        }

    }

    public List<Map<String, Object>> handleMatchBill(DynamicObject matchBill, boolean isSecondPage) {
        // The item collection is removed from the header map so that rows carry only header
        // fields. With isSecondPage the method returns one row with nested invoice or confirm
        // data. Otherwise it returns one row per distinct blue invoice and one per distinct
        // confirm number, each a copy of the header with the invoice type code replaced by its
        // description.
        Map<String, Object> matchBillMap = DynamicObjectUtil.dynamicObjectToMap(matchBill, true);
        matchBillMap.remove("sim_original_bill_item");

        if (isSecondPage) {
            return secondPageReturn(matchBill, matchBillMap);
        }

        Map<String, Map<String, Object>> redConfirmItemListMap = new HashMap<>(4);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, DynamicObject> redConfirmMap = new HashMap<>(items.size());
        for (DynamicObject item : items) {
            DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriInvoiceItem : oriInvoiceItems) {// 如果匹配的是蓝票
                String oriInvoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                String oriInvoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                // Code and number are joined with a fixed separator string, so code 12 with number
                // 345 and code 123 with number 45 give different keys.
                if (redConfirmItemListMap.containsKey(oriInvoiceCode + "\u25cf\u25c6\u25a0" + oriInvoiceNo)) {
                    continue;
                }
                Map<String, Object> rowMap = new HashMap<>(4);
                matchBillMap.forEach(rowMap::put);
                rowMap.put("originalinvoicecode", oriInvoiceItem.getString("oriinvoicecode"));
                rowMap.put("originalinvoiceno", oriInvoiceItem.getString("oriinvoiceno"));
                rowMap.put("invoicetype", InvoiceType.getDescription((String) rowMap.get("invoicetype")));
                String number = oriInvoiceItem.getString("infocode");
                rowMap.put("number", number);
                // getRedConfirm keeps lookups in redConfirmMap across both loops, so a confirm
                // number that appears on several items is queried once when it is found.
                DynamicObject redConfirm = getRedConfirm(redConfirmMap, number);
                if (redConfirm != null) {
                    rowMap.put("redreason", RedReasonEnum.getDescriptionByEleTypeCode(redConfirm.getString("redreason")));
                    rowMap.put("invoiceamount", redConfirm.getString("invoiceamount"));
                    rowMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                    rowMap.put("enteridentity", redConfirm.getString("enteridentity"));
                    rowMap.put("failreason", redConfirm.getString("failreason"));
                }

                redConfirmItemListMap.put(oriInvoiceCode + "\u25cf\u25c6\u25a0" + oriInvoiceNo, rowMap);
            }

            // Confirm rows take the original invoice code and number from the confirm bill. When
            // that bill cannot be found, these fields and the status fields keep the values copied
            // from the header.
            DynamicObjectCollection matchConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject matchConfirmItem : matchConfirmItems) {
                String number = matchConfirmItem.getString("confirminfocode");
                if (redConfirmItemListMap.containsKey(number)) {
                    continue;
                }
                Map<String, Object> rowMap = new HashMap<>(4);
                matchBillMap.forEach(rowMap::put);
                rowMap.put("invoicetype", InvoiceType.getDescription((String) rowMap.get("invoicetype")));

                rowMap.put("number", number);
                DynamicObject redConfirm = getRedConfirm(redConfirmMap, number);
                if (redConfirm != null) {
                    rowMap.put("originalinvoicecode", redConfirm.getString("originalinvoicecode"));
                    rowMap.put("originalinvoiceno", redConfirm.getString("originalinvoiceno"));
                    rowMap.put("redreason", RedReasonEnum.getDescriptionByEleTypeCode(redConfirm.getString("redreason")));
                    rowMap.put("invoiceamount", redConfirm.getString("invoiceamount"));
                    rowMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                    rowMap.put("enteridentity", redConfirm.getString("enteridentity"));
                    rowMap.put("failreason", redConfirm.getString("failreason"));
                }

                redConfirmItemListMap.put(number, rowMap);
            }

        }
        // The rows come from a HashMap, so their order does not follow the item order.
        return new ArrayList<>(redConfirmItemListMap.values());
    }

    /**
     * 第二页返回数据
     */
    private List<Map<String, Object>> secondPageReturn(DynamicObject matchBill, Map<String, Object> matchBillMap) {
        // The percentage is |matchamount| x 100 / |applyamount|, rounded half-up to two places: a
        // match of -40 against an apply amount of -120 gives 33.33%. The unmatched amount is
        // applyamount plus |matchamount|, so -120 + 40 gives -80.00.
        matchBillMap.put("matchpercent",
                matchBill.getBigDecimal("matchamount").abs().multiply(new BigDecimal("100"))
                        .divide(matchBill.getBigDecimal("applyamount").abs(), 2, RoundingMode.HALF_UP).toString() + "%");// 匹配占比
        matchBillMap.put("unmatchamount", matchBill.getBigDecimal("applyamount")
                .add(matchBill.getBigDecimal("matchamount").abs()).setScale(2, RoundingMode.HALF_UP).toString());// 未匹配金额（申请金额-匹配金额）

        // 所有匹配的通知单信息、蓝票信息
        List<Map<String, Object>> invoiceOrRedConfirmList = new ArrayList<>(4);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, DynamicObject> blueInvoiceMap = new HashMap<>(items.size());// 蓝票信息数据缓存
        Map<String, DynamicObject> redConfirmMap = new HashMap<>(items.size());// 通知单信息数据缓存

        String matchTarget = matchBill.getString("matchtarget");

        // 计算每个发票的匹配金额数据
        Map<String, BigDecimal> invoice2AmountMap = new HashMap<>(4);
        // Per-invoice matched amounts are built only for match targets 0 and 3. For 0, every
        // sub-row of the same invoice adds up, so two rows of 100 give 200. For 3, only the first
        // sub-row counts, since specifyOriInvoice copies the full invoice amount onto each item.
        if ("0".equals(matchTarget) || "3".equals(matchTarget)) {
            for (DynamicObject item : items) {
                DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
                for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                    String invoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                    String invoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                    BigDecimal amount = invoice2AmountMap.get(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo);
                    if (amount == null) {
                        invoice2AmountMap.put(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo, oriInvoiceItem.getBigDecimal("oriitemamount"));
                    } else if ("0".equals(matchTarget)) {//多行同一发票
                        invoice2AmountMap.put(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo, amount.add(oriInvoiceItem.getBigDecimal("oriitemamount")));
                    }
                }
            }
        }

        // Blue rows are de-duplicated through blueInvoiceMap, which getInvoice fills as a side
        // effect. A row with both code and number blank is never recorded there, so such a row is
        // listed each time.
        for (DynamicObject item : items) {
            DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriInvoiceItem : oriInvoiceItems) {// 如果匹配的是蓝票
                String invoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                String invoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                if (blueInvoiceMap.containsKey(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo)) {//原票单号
                    continue;
                }
                Map<String, Object> oriInvoiceItemMap = new HashMap<>(4);
                oriInvoiceItemMap.put("originalinvoicecode", invoiceCode);
                oriInvoiceItemMap.put("originalinvoiceno", invoiceNo);
                oriInvoiceItemMap.put("number", oriInvoiceItem.getString("infocode"));
                oriInvoiceItemMap.put("buyername", matchBill.getString("buyername"));

                DynamicObject invoice = getInvoice(invoiceCode, invoiceNo, blueInvoiceMap);
                if (invoice != null) {
                    // A missing per-invoice amount, as with targets other than 0 and 3, counts as
                    // zero. isallred uses compareTo, so 100.00 and 100 count as equal.
                    BigDecimal matchAmount = invoice2AmountMap.get(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo);
                    matchAmount = matchAmount == null ? BigDecimal.ZERO : matchAmount;
                    oriInvoiceItemMap.put("oriinvoicetype", InvoiceType.getDescription(invoice.getString("invoicetype")));
                    oriInvoiceItemMap.put("matchamount", matchAmount);
                    oriInvoiceItemMap.put("totalamount", "");
                    oriInvoiceItemMap.put("isallred", invoice.getBigDecimal("invoiceamount").compareTo(matchAmount) == 0);
                }

                DynamicObject redConfirm = getRedConfirm(redConfirmMap, oriInvoiceItem.getString("infocode"));
                if (redConfirm != null) {
                    oriInvoiceItemMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                }
                invoiceOrRedConfirmList.add(oriInvoiceItemMap);
            }
            DynamicObjectCollection matchConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject matchConfirmItem : matchConfirmItems) {
                String infoCode = matchConfirmItem.getString("confirminfocode");
                // redConfirmMap also serves as the set of numbers already shown. Any number
                // already looked up, including a blue row's infocode, is skipped here, and the put
                // below marks a number as shown even when no confirm bill was found.
                if (redConfirmMap.containsKey(infoCode)) {
                    continue;
                }
                Map<String, Object> matchConfirmItemMap = new HashMap<>(4);
                String invoiceCode = matchConfirmItem.getString("confirmoriinvoicecode");
                String invoiceNo = matchConfirmItem.getString("confirmoriinvoiceno");
                matchConfirmItemMap.put("originalinvoicecode", invoiceCode);
                matchConfirmItemMap.put("originalinvoiceno", invoiceNo);
                matchConfirmItemMap.put("number", matchConfirmItem.getString("confirminfocode"));
                matchConfirmItemMap.put("buyername", matchBill.getString("buyername"));
                DynamicObject redConfirm = getRedConfirm(redConfirmMap, matchConfirmItem.getString("confirminfocode"));
                if (redConfirm != null) {
                    matchConfirmItemMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                    matchConfirmItemMap.put("matchamount", redConfirm.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP));
                    // Fully red when the magnitude of the confirm amount equals the original
                    // invoice amount, for example -100 against 100.
                    boolean isAllRed = redConfirm.getBigDecimal("invoiceamount").abs().compareTo(
                            redConfirm.getBigDecimal("originalinvoiceamount")) == 0;// 当前只考虑蓝票的红冲
                    matchConfirmItemMap.put("isallred", isAllRed);
                }
                redConfirmMap.put(infoCode, redConfirm);// 保证同一个通知单信息只展示一次
                DynamicObject invoice = getInvoice(invoiceCode, invoiceNo, blueInvoiceMap);
                if (invoice != null) {
                    matchConfirmItemMap.put("oriinvoicetype", InvoiceType.getDescription(invoice.getString("invoicetype")));
                    matchConfirmItemMap.put("totalamount", "");
                }
                invoiceOrRedConfirmList.add(matchConfirmItemMap);
            }
        }
        matchBillMap.put("invoiceOrRedConfirm", invoiceOrRedConfirmList);
        // Always a single-element list, so createNegativeReturn gets one row per match bill.
        return Collections.singletonList(matchBillMap);
    }

    private DynamicObject getInvoice(String invoiceCode, String invoiceNo, Map<String, DynamicObject> blueInvoiccMap) {
        // Returns the cached invoice for the code-and-number key and queries sim_vatinvoice when
        // the map holds no non-null entry for it. The key is stored even when the query finds
        // nothing. With both code and number blank it returns null and leaves the map untouched.
        DynamicObject invoice = null;
        if (StringUtils.isNotBlank(invoiceCode) || StringUtils.isNotBlank(invoiceNo)) {
            invoice = blueInvoiccMap.get(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo);
            if (invoice == null) {
                invoice = QueryServiceHelper.queryOne("sim_vatinvoice",
                        String.join(",", "invoicetype", "remainredamount", "invoicestatus", "invoiceamount"),
                        InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
            }
            blueInvoiccMap.put(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo, invoice);
        }
        return invoice;
    }

    private DynamicObject getRedConfirm(Map<String, DynamicObject> redConfirmMap, String number) {
        // Same pattern for confirm bills, keyed by number. A blank number returns null and leaves
        // the map alone, while a non-blank number is always put, found or not; secondPageReturn
        // relies on this to mark a number as shown.
        DynamicObject redConfirm = null;
        if (StringUtils.isNotBlank(number)) {
            redConfirm = redConfirmMap.get(number);
            if (redConfirm == null) {
                redConfirm = QueryServiceHelper.queryOne("sim_red_confirm_bill",
                        String.join(",", "redreason", "invoiceamount", "originalinvoiceamount", "confirmstatus",
                                "enteridentity", "failreason", "originalinvoicecode", "originalinvoiceno"),
                        new QFilter("number", QCP.equals, number).toArray());
            }
            redConfirmMap.put(number, redConfirm);
        }
        return redConfirm;
    }

    private void removeBill(AbstractFormPlugin that, String param) {
        // Refuses to remove the last remaining bill. Otherwise it drops the given id from the
        // cached pks and subtracts the bill's total amount and item count from the cached label
        // values: 300.00 - 120.5 gives 179.50, and 12 items minus 3 gives 9. Any exception only
        // sends the error callback.
        try {
            JSONObject json = JSONObject.parseObject(param);

            List<String> cacheBillIdList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that);
            if (cacheBillIdList.size() == 1) {
                that.getView().showTipNotification(ResManager.loadKDString("请至少保留一个开票申请单！", "AllEBillTabCustomEvent_2", "imc-sim-service"));
                updateCustomControlError(that, null, "bill/removeBill");
                return;
            }

            // 1. 重新设置pageCache里面的总数、总金额、总数量
            putPageCache(that, "pks", cacheBillIdList.stream().filter(pk -> !pk.equals(json.getString("id"))).collect(Collectors.joining(",")));
            setBillCountLabel(that);

            // 金额从pageCache里面减去总金额
            BigDecimal totalAmount = new BigDecimal(getPageCacheVal(that, "totalamountlabel")).subtract(json.getBigDecimal("totalamount"))
                    .setScale(2, RoundingMode.HALF_UP);
            putPageCache(that, "totalamountlabel", totalAmount.toString());
            setTotalAmountLabel(that);

            int itemCount = json.getInteger("itemcount");
            putPageCache(that, "itemcountlabel", String.valueOf(Integer.parseInt(getPageCacheVal(that, "itemcountlabel")) - itemCount));
            setItemCountLabel(that);

            updateCustomControl(that, null, "bill/removeBill");
        } catch (Exception e) {
            updateCustomControlError(that, null, "bill/removeBill");
        }
    }

    private void queryBill(AbstractFormPlugin that, String param) {
        // total and totalPage come from the whole cached id list, not from the rows left after the
        // billno and buyername filters: 23 cached ids with pageSize 10 give 3 pages. The response
        // map starts as a copy of the request, so the request fields are echoed back.
        JSONObject json = JSONObject.parseObject(param);
        List<Long> pkList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that).stream().map(Long::parseLong)
                .collect(Collectors.toList());
        List<Long> subIdList = getSubIdList(pkList, json);
        Map<String, Object> map = new HashMap<>(json);
        // try-with-resources closes the DataSet after conversion. On any exception its message is
        // shown and the error callback is sent with the request copy.
        try (DataSet ds = queryBillDataSet(json, subIdList)) {
            DynamicObjectCollection bills = ORMUtil.toDynamicObjectCollection(ds, "sim_original_bill");
            map.put("total", pkList.size());
            map.put("totalPage", (pkList.size() - 1) / json.getInteger("pageSize") + 1);
            map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(bills, true));

            updateCustomControl(that, map, "bill/queryBill");

        } catch (Exception e) {
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that, map, "bill/queryBill");
        }
    }

    private DataSet queryBillDataSet(JSONObject json, List<Long> subIdList) {
        // Restricts the query to the given sub-id list and adds contains-style like filters for
        // bill number and buyer name only when they are non-blank. Rows come in descending
        // originbillseq, the same order in which mergeBill loads them, and carry the merge rule
        // name as mergerulename.
        ORM orm = ORM.create();
        QFilter qFilter = new QFilter("id", QCP.in, subIdList);
        String billNo = json.getString("billno");
        if (StringUtils.isNotBlank(billNo)) {
            qFilter.and("billno", QCP.like, "%" + billNo + "%");
        }
        String buyerName = json.getString("buyername");
        if (StringUtils.isNotBlank(buyerName)) {
            qFilter.and("buyername", QCP.like, "%" + buyerName + "%");
        }
        return orm.queryDataSet("AllEBillTabCustomEvent.queryBill", "sim_original_bill",
                String.join(",", FIRST_PAGE_SELECT_FIELD, "mergerule.name as mergerulename"), qFilter.toArray(),
                "originbillseq desc");
    }

    /**
     * 打开原始单据查看界面
     */
    private void openOriginalBill(AbstractFormPlugin that, String pk) {
        // A blank pk and a pk with no sim_original_bill record both show the same not-found tip.
        // Otherwise the bill opens read-only in a new main tab, with the custom param source set
        // to workbench.
        if (StringUtils.isBlank(pk)) {
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据。", "AllEBillTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        if (!QueryServiceHelper.exists("sim_original_bill", Long.valueOf(pk))) {
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据。", "AllEBillTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(pk);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("sim_original_bill");
        showParameter.setCustomParam("source", "workbench");
        that.getView().showForm(showParameter);
    }

}
