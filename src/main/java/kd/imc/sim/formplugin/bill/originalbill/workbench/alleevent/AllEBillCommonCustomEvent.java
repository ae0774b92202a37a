/*
 * Handles the custom events that the all-electronic positive/negative bill workbench control
 * sends: tips, page initialisation and tab switches. Initialisation takes one of two paths. A
 * first entry builds the page from the selected original bills passed as "pks". A reopen,
 * signalled by a single "pk", rebuilds the view by tracing the matching (negative) or merge
 * (positive) records linked to that bill. Each path writes its state to the page cache with
 * putPageCache and pushes a map to the front-end control through updateCustomControl, tagged with
 * an event name. changeTab later reads that cached state (mergebillPks, matchbillPks, per-tab
 * MaxIndex values), so it relies on initialisation having run first.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.BillComprehensiveStatusEnum;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.dto.bill.workbench.SplitOrMergeRuleDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 进入全电正负票关联工作台
 */
public class AllEBillCommonCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /**
     * Dispatches on the event name and ignores names it does not know. The args string is the raw
     * message for "common/tip" and a JSON object for "common/changeTab".
     */
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "common/tip": {
                that.getView().showTipNotification(param);
                break;
            }
            case "init": {
                initData(that);
                break;
            }
            case "common/changeTab": {
                changeTab(that, param);
                break;
            }
            default:
                break;
        }
    }

    /**
     * A "pk" custom parameter means a reopen and goes to repeatInit. Otherwise "pks" (a JSON array
     * of bill ids), "totalamount" and "itemcount" drive a first entry. Any exception is logged,
     * handled and reported to the control as an "init" error.
     */
    private void initData(AbstractFormPlugin that) {
        try {
            // Written before branching, so both the first-entry and the reopen paths see the
            // workbench type.
            putPageCache(that, "workbenchtype", "invoicealleworkbench");
            Map<String, Object> customParams = that.getView().getFormShowParameter().getCustomParams();
            if (customParams.get("pk") != null) {
                repeatInit(that, customParams);
                return;
            }
            JSONArray pkValues = (JSONArray) customParams.get("pks");
            // Each element goes through String.valueOf before parsing, so both numeric and string
            // JSON ids are accepted.
            List<Long> billIds = pkValues.stream().map(s -> Long.parseLong(String.valueOf(s))).collect(Collectors.toList());
            // 首次初始页面封装
            DynamicObjectCollection bills = queryBill(that, billIds, (BigDecimal) customParams.get("totalamount"), (Integer) customParams.get("itemcount"));
            Map<String, Object> map = createBillProcessMap(that, bills);

            // The page size of 100 matches the 100-row limit applied in queryBill.
            map.put("pageIndex", 1);
            map.put("pageSize", 100);
            map.put("total", pkValues.size());
            // Ceiling division over all selected ids: 250 pks give (249 / 100) + 1 = 3 pages, and
            // 100 pks give 1.
            int totalPage = ((pkValues.size() - 1) / 100) + 1;
            map.put("totalPage", totalPage);
            updateCustomControl(that, map, "init");
        } catch (Exception e) {
            LOGGER.error("进入工作台初始化失败", e);
            handleExcepiton(that, e);
            updateCustomControlError(that, null, "init");
        }
    }

    /**
     * Loads only the first 100 ids, ordered by originbillseq descending, as the first page. The
     * full id list is cached as a comma-joined string so later pages can reach the rest. It also
     * fills the count, amount and item header labels from cached values.
     */
    private DynamicObjectCollection queryBill(AbstractFormPlugin that, List<Long> pkList, BigDecimal totalAmount, int itemCount) {
        // 首次初始页面封装
        DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill",
                String.join(",", FIRST_PAGE_SELECT_FIELD, "mergerule.name as mergerulename"), new QFilter("id", "in", pkList.stream().limit(100L).toArray()).toArray(), "originbillseq desc");
        // 暂存所有选中项的
        putPageCache(that, "pks", pkList.stream().map(Object::toString).collect(Collectors.joining(",")));

        // 填充标题参数
        setBillCountLabel(that);
        // The amount is rounded half-up to two decimals before caching, e.g. 12.345 becomes
        // "12.35".
        putPageCache(that, "totalamountlabel", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        setTotalAmountLabel(that);
        putPageCache(that, "itemcountlabel", String.valueOf(itemCount));
        setItemCountLabel(that);
        return bills;
    }

    /**
     * Reads org, seller tax number and operatebatch from the given original bill, then finds the
     * linked match or merge bill ids. It fills the shared map with account info and rule lists,
     * and hands off to the negative or positive rebuild.
     */
    private void repeatInit(AbstractFormPlugin that, Map<String, Object> customParams) {
        Long pk = (Long) customParams.get("pk");
        DynamicObject originalBill = QueryServiceHelper.queryOne("sim_original_bill",
                String.join(",", "comprehensivestatus", "orgid", "salertaxno", "operatebatch"),
                new QFilter("id", "=", pk).toArray());
        String operateBatch = (String) customParams.get("operatebatch");
        String billOperateBatch = originalBill.getString("operatebatch");
        // Caches the batch prefix up to and including its last underscore, e.g. "X_Y_2" caches
        // "X_Y_".
        putPageCache(that, "operatebatch", billOperateBatch.substring(0, billOperateBatch.lastIndexOf('_') + 1));

        //是否匹配单
        boolean isMatchBill = true;
        List<Long> pks = new ArrayList<>(10);
        // When a batch is passed, a name ending in "red" selects match bills by matchbatch. Any
        // other name selects merge bills whose originbillseq equals the batch.
        if (StringUtils.isNotBlank(operateBatch)) {
            DynamicObjectCollection bills;
            if (operateBatch.endsWith("red")) {
                bills = QueryServiceHelper.query("sim_match_bill", "id",
                        new QFilter("matchbatch", "=", operateBatch).toArray());
            } else {
                isMatchBill = false;
                bills = QueryServiceHelper.query("sim_merge_bill", "id",
                        new QFilter("originbillseq", "=", operateBatch).toArray());
            }
            pks = bills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        } else {
            // Without a batch, the match relation of this source bill is tried first. The merge
            // relation is used only when no match relation exists, and that fallback is what marks
            // the bill as a merge case.
            DynamicObjectCollection relations = QueryServiceHelper.query("sim_matchbill_relation", "tbillid",
                    new QFilter("sbillid", "=", pk).toArray());
            if (CollectionUtils.isEmpty(relations)) {
                isMatchBill = false;
                relations = QueryServiceHelper.query("sim_mergebill_relation", "tbillid",
                        new QFilter("sbillid", "=", pk).toArray());
            }
            if (CollectionUtils.isNotEmpty(relations)) {
                // distinct keeps a target bill that is linked several times from being counted
                // twice in billTotal.
                pks = relations.stream().map(relation -> relation.getLong("tbillid")).distinct().collect(Collectors.toList());
            }
        }
        // With no linked bills, the user gets a tip and the control gets a "repeatInit" error, and
        // nothing more is built.
        if (CollectionUtils.isEmpty(pks)) {
            that.getView().showTipNotification(
                    ResManager.loadKDString("未查询到数据!", "AllEBillCommonCustomEvent_0", "imc-sim-service", new Object[0]));
            updateCustomControlError(that, null, "repeatInit");
            return;
        }

        long currentOrgId = originalBill.getLong("orgid");
        putPageCache(that, "currentOrg", String.valueOf(currentOrgId));
        putPageCache(that, "currentSalerTaxNo", originalBill.getString("salertaxno"));
        Map<String, Object> map = new HashMap<>(5);
        map.put("repeatInit", "repeatInit");
        putPageCache(that, "repeatInit", "repeatInit");
        new BillCommonCustomEvent().initAccount(originalBill.getString("salertaxno"), map);

        map.put("taxequipment", InvoiceConstant.DIFFF_06);
        map.put("limitAmounts", new LimitAmountsDTO(true));
        map.put("creditQuota", CacheHelper.get("creditQuota_" + originalBill.getString("salertaxno")));

        // Empty lists are placed first so the control always receives these keys. The branch below
        // replaces only the ones relevant to its tab.
        map.put("splitrule", new ArrayList<>(1));
        map.put("redConfirmmatchrule", new ArrayList<>(1));
        map.put("matchrule", new ArrayList<>(1));
        map.put("bills", new ArrayList<>(1));
        map.put("mergerule", getMergeRules(currentOrgId));
        map.put("billTotal", pks.size());

        // Match bills open the negative tab with matching rules. Merge bills open the positive tab
        // with split rules.
        if (isMatchBill) {
            map.put("redConfirmmatchrule", getRedConfirmMatchRules(currentOrgId));
            map.put("matchrule", getMatchRules(currentOrgId));
            map.put("currentTab", "negative");
            createMatchBillRepeat(that, map, pks);
        } else {
            map.put("currentTab", "positive");
            map.put("splitrule", new BillCommonCustomEvent().getSplitRules(currentOrgId));
            createMergeBillBillRepeat(that, map, pks);
        }
    }

    /**
     * Traces match bills back to their source original bills. If every source status is "09", it
     * jumps straight to the negative issue result view (display 3). Otherwise it rebuilds the
     * negative preview page. An empty source list also satisfies allMatch and takes the result
     * path.
     */
    private void createMatchBillRepeat(AbstractFormPlugin that, Map<String, Object> map, List<Long> pks) {
        DynamicObjectCollection mergeRelations = QueryServiceHelper.query("sim_matchbill_relation",
                PropertieUtil.getAllPropertiesSplitByComma("sim_matchbill_relation"),
                new QFilter("tbillid", "in", pks).toArray());
        List<Long> billIds = mergeRelations.stream().map(relation -> relation.getLong("sbillid")).distinct().collect(Collectors.toList());
        DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill", String.join(",", "comprehensivestatus"), new QFilter("id", "in", billIds).toArray());
        if (bills.stream().allMatch(bill -> "09".equals(bill.getString("comprehensivestatus")))) {
            // The result path follows match bill → red confirm bill → orderno → VAT invoice. If
            // any step finds nothing, it returns without updating the control.
            DynamicObjectCollection splitRelations = QueryServiceHelper.query("sim_match_inv_relation", "tbillid",
                    new QFilter("sbillid", "in", pks).toArray());
            if (CollectionUtils.isEmpty(splitRelations)) {
                return;
            }
            DynamicObjectCollection redConfirms = QueryServiceHelper.query("sim_red_confirm_bill", "orderno",
                    new QFilter("id", "in", splitRelations.stream().map(relation -> relation.getLong("tbillid")).toArray()).toArray());
            if (CollectionUtils.isEmpty(redConfirms)) {
                return;
            }
            DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice", "id",
                    new QFilter("orderno", "in", redConfirms.stream().map(redConfirm -> redConfirm.getString("orderno")).toArray()).toArray());
            if (CollectionUtils.isEmpty(invoices)) {
                return;
            }
            List<String> invoiceIds = invoices.stream().map(invoice -> String.valueOf(invoice.getLong("id"))).distinct().collect(Collectors.toList());
            putPageCache(that, "redInvoiceIdPks", String.join(",", invoiceIds));
            putPageCache(that, "redInvoiceCount", String.valueOf(invoiceIds.size()));
            // Display index 3 is the result view, and the invoice ids cached just above are what
            // showDetail works from.
            setCurrentDisplay(that, Boolean.FALSE, 3, false);
            new AllEBillIssueResultTabCustomEvent().showDetail(that, "result/negative/showDetail", map);
            return;
        }
        if (CollectionUtils.isNotEmpty(mergeRelations)) {
            DynamicObjectCollection originalBillList = QueryServiceHelper.query("sim_original_bill",
                    String.join(",", "invoiceamount", "itemcount"),
                    new QFilter("id", "in", billIds).toArray());
            // Sums invoice amounts and item counts over the source bills. queryBill uses these for
            // the header labels and also caches the source ids as "pks".
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            int itemCount = 0;
            for (DynamicObject bill : originalBillList) {
                invoiceAmount = invoiceAmount.add(bill.getBigDecimal("invoiceamount"));
                itemCount += bill.getInt("itemcount");
            }
            DynamicObjectCollection originalBills = queryBill(that, billIds, invoiceAmount, itemCount);
            map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(originalBills, true));
        }
        Map<String, Object> returnMap = new HashMap<>(4);
        // Loads the match bills in full by id for createNegativeReturn, and also collects their
        // ids as a comma-joined string.
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));
        new AllEBillTabCustomEvent().createNegativeReturn(that, returnMap, Arrays.stream(matchBills).collect(Collectors.toList()));
        String matchBillIds = Arrays.stream(matchBills)
                .map(matchBill -> String.valueOf(matchBill.getLong("id")))
                .distinct()
                .collect(Collectors.joining(","));
        List<BillRelationDTO> mergeRelationList = new ArrayList<>(mergeRelations.size());
        for (DynamicObject mergeRelation : mergeRelations) {
            mergeRelationList.add(DynamicObjectUtil.dynamicObject2Bean(BillRelationDTO.class, mergeRelation));
        }
        // The relations are cached as JSON lists of BillRelationDTO. matchbillPks and
        // save_matchbillPks hold the same ids, and changeTab checks matchbillPks before allowing a
        // switch to the negative tab.
        putPageCache(that, "mergeRelations", JSONObject.toJSONString(mergeRelationList));
        putPageCache(that, "matchbillPks", matchBillIds);
        putPageCache(that, "save_matchbillPks", matchBillIds);
        putPageCache(that, "currentTab", "negative");
        // Shows step 1 only when every source bill status is in SECOND_NEGATIVE_PAGE_STATUS, and
        // step 2 otherwise.
        int curIndex = bills.stream().allMatch(bill -> BillComprehensiveStatusEnum.SECOND_NEGATIVE_PAGE_STATUS.contains(bill.getString("comprehensivestatus"))) ? 1 : 2;
        setCurrentDisplay(that, Boolean.FALSE, curIndex, false);
        // getCurrentPageParams reads "currentTab" from the cache, which was set to "negative" a
        // few lines earlier.
        map.putAll(getCurrentPageParams(getPageCacheVal(that, "currentTab"), curIndex));
        updateCustomControl(that, map, "setCurrentDisplay");
    }

    /**
     * Finds the invoices produced from the merge bills. If none of them still has the "none" issue
     * status, it shows the positive issue result view. Otherwise it shows the first 10-row page of
     * merge bills for preview. An empty invoice list also satisfies noneMatch and takes the result
     * path.
     */
    private void createMergeBillBillRepeat(AbstractFormPlugin that, Map<String, Object> map, List<Long> pks) {
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_merge_inv_relation", String.join(",", "tbillid", "sbillid"), new QFilter("sbillid", "in", pks).toArray());
        List<String> invoiceIds = relations.stream().map(relation -> String.valueOf(relation.getLong("tbillid"))).distinct().collect(Collectors.toList());
        putPageCache(that, "invoiceIdPks", String.join(",", invoiceIds));
        putPageCache(that, "blueInvoiceCount", String.valueOf(invoiceIds.size()));
        putPageCache(that, "currentTab", "positive");

        DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice", "issuestatus",
                new QFilter("id", "in", invoiceIds.stream().map(Long::parseLong).toArray()).toArray());
        if (invoices.stream().noneMatch(invoice -> IssueStatusEnum.none.getCode().equals(invoice.getString("issuestatus")))) {
            setCurrentDisplay(that, Boolean.TRUE, 3, false);
            new AllEBillIssueResultTabCustomEvent().showDetail(that, "result/positive/showDetail", map);
            return;
        }
        Map<String, Object> positiveBill = new HashMap<>(4);
        positiveBill.put("pageIndex", 1);
        positiveBill.put("pageSize", 10);
        // The paging map is serialised to JSON so getSubIdList can read pageIndex 1 and pageSize
        // 10 and pick that slice of the merge bill ids.
        List<Long> subIdList = getSubIdList(pks, JSONObject.parseObject(SerializationUtils.toJsonString(positiveBill)));
        DynamicObject[] positiveBillArr = BusinessDataServiceHelper.load(subIdList.toArray(), EntityMetadataCache.getDataEntityType("sim_merge_bill"));
        // total and totalPage count all pks, the page count by ceiling division (for example, 25
        // pks give 3 pages).
        positiveBill.put("total", pks.size());
        positiveBill.put("totalPage", ((pks.size() - 1) / 10) + 1);
        positiveBill.put("positiveBillList", getHandlerList(Arrays.stream(positiveBillArr).collect(Collectors.toList())));

        // All merge bill ids are cached, not just the first page, and changeTab checks this key
        // before allowing a switch to the positive tab.
        putPageCache(that, "mergebillPks", pks.stream().map(String::valueOf).collect(Collectors.joining(",")));
        setCurrentDisplay(that, Boolean.TRUE, 2, true);

        map.put("positive", positiveBill);
        map.put("invoicecount", String.valueOf(invoiceIds.size()));
        updateCustomControl(that, map, "preview/positive/repeatInit");
    }

    /**
     * Builds the first-entry payload at display 0. The first bill's org and seller tax number
     * stand for the whole selection and are cached as the current org and tax number. An empty
     * bill collection makes bills.get(0) throw, which initData catches and reports.
     */
    private Map<String, Object> createBillProcessMap(AbstractFormPlugin that, DynamicObjectCollection bills) {
        Map<String, Object> map = new HashMap<>(5);
        map.put("currentDisplay", 0);
        map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(bills, true));
        long currenDataOrgId = DynamicObjectUtil.getDynamicObjectLongValue(bills.get(0).get("orgid"));
        putPageCache(that, "currentOrg", String.valueOf(currenDataOrgId));
        putPageCache(that, "currentSalerTaxNo", bills.get(0).getString("salertaxno"));

        new BillCommonCustomEvent().initAccount(bills.get(0).getString("salertaxno"), map);

        map.put("taxequipment", InvoiceConstant.DIFFF_06);
        map.put("limitAmounts", new LimitAmountsDTO(true));

        map.put("splitrule", new BillCommonCustomEvent().getSplitRules(currenDataOrgId));
        map.put("mergerule", getMergeRules(currenDataOrgId));
        map.put("redConfirmmatchrule", getRedConfirmMatchRules(currenDataOrgId));
        map.put("matchrule", getMatchRules(currenDataOrgId));
        map.put("creditQuota", CacheHelper.get("creditQuota_" + bills.get(0).getString("salertaxno")));
        return map;
    }

    /**
     * Expects JSON with "tab" and "currentDisplay". The switch is refused with a
     * "common/changeTab" error when the target tab has no cached bill ids. Otherwise the view
     * moves to the target tab's cached MaxIndex step and sends the JSON back with currentDisplay
     * replaced.
     */
    public void changeTab(AbstractFormPlugin that, String param) {
        JSONObject json = JSONObject.parseObject(param);
        boolean isPositive = "positive".equals(json.getString("tab"));
        Tab tab = (Tab) that.getView().getControl("tabap");
        if (isPositive) {
            if (StringUtils.isBlank(getPageCacheVal(that, "mergebillPks"))) {
                updateCustomControlError(that, new HashMap<>(json), "common/changeTab");
                return;
            }
        } else if (StringUtils.isBlank(getPageCacheVal(that, "matchbillPks"))) {
            updateCustomControlError(that, new HashMap<>(json), "common/changeTab");
            return;
        }
        int curIndex = json.getInteger("currentDisplay");
        if (curIndex == 3) {
            String isAllIssue = getPageCacheVal(that, isPositive ? "result/negative/showDetail" : "result/positive/showDetail");
            // A cached "0" flag blocks leaving the result view (display 3) until issuing finishes.
            if ("0".equals(isAllIssue)) {
                that.getView().showTipNotification(ResManager.loadKDString("当前待开数据未开具完成，请稍后切换。",
                        "OriginalBillAllEWorkbenchPlugin_11", "imc-sim-formplugin", new Object[0]));
                return;
            }
        }
        // For example, tab "positive" with positiveMaxIndex "2" shows flex_positive_2, hides
        // flex_negative_2 and activates tab_2. A missing cache value makes parseInt throw.
        int maxIndex = Integer.parseInt(getPageCacheVal(that, json.getString("tab") + "MaxIndex"));
        putPageCache(that, "currentTab", json.getString("tab"));
        json.put("currentDisplay", maxIndex);
        that.getView().setVisible(!isPositive, new String[]{"flex_negative_" + maxIndex});
        that.getView().setVisible(isPositive, new String[]{"flex_positive_" + maxIndex});
        tab.activeTab("tab_" + maxIndex);
        updateCustomControl(that, new HashMap<>(json), "common/changeTab");
    }

    private List<SplitOrMergeRuleDTO> getMergeRules(long orgId) {
        return getRules("bdm_merge_rule_strategy", orgId);
    }

    private List<SplitOrMergeRuleDTO> getMatchRules(long orgId) {
        return getRules("bdm_match_ori_inv_setting", orgId);
    }

    private List<SplitOrMergeRuleDTO> getRedConfirmMatchRules(long orgId) {
        return getRules("bdm_match_redconfirm", orgId);
    }

    /**
     * Shared by the merge, match and red-confirm rule lookups. It applies the org's base data
     * filter plus enable = "1", and maps each row's id (as a string) and name into a
     * SplitOrMergeRuleDTO.
     */
    private List<SplitOrMergeRuleDTO> getRules(String tableId, long orgId) {
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(tableId, DynamicObjectUtil.getDynamicObjectLongValue(orgId));
        baseDataFilter.and("enable", "=", "1");
        DynamicObjectCollection rules = QueryServiceHelper.query(tableId, String.join(",", "id", "name"), baseDataFilter.toArray());
        List<SplitOrMergeRuleDTO> list = new ArrayList<>(rules.size());
        for (DynamicObject rule : rules) {
            list.add(new SplitOrMergeRuleDTO(String.valueOf(rule.getLong("id")), rule.getString("name")));
        }
        return list;
    }

}
