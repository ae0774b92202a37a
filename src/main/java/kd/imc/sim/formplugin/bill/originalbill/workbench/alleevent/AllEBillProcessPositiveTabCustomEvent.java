/*
 * Dispatches the positive-invoice tab's custom events to handlers that read and write the page
 * cache and send results back to the custom front-end control. The query handlers rebuild merge or
 * match bills from JSON cached under their ids, narrow the ids to the ones the request asks for,
 * and reply through updateCustomControl under the same event key. nextStep caches the invoices and
 * relations the front end sends for each merge bill and totals the invoice counts.
 * queryInvoiceByBillList reads those per-bill invoice entries back, or falls back to the database
 * when repeatInit is cached. The buyer, place and fixed-quantity dialogs use the event name as
 * their close-callback key, so their results return under that key.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillProcessTabCustomEvent;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @desc: 单据处理-正票开具页签自定义事件
 */
public class AllEBillProcessPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        // The event name picks the handler; param is the raw front-end string, a JSON object for
        // most events but a bare bill id for queryInvoiceByBillId. Unknown event names fall
        // through to default and are ignored.
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "process/positive/queryPositiveBill":
                queryPositiveOrNegativeBill(that, param, "positive", "process/positive/queryPositiveBill");
                break;
            case "process/positive/queryInvoiceByBillId":
                queryInvoiceByBillList(that, param, "process/positive/queryInvoiceByBillId");
                break;
            case "process/positive/changeSplitRule":
                // Split-rule changes and merge-deviation queries are handed to a fresh
                // BillProcessTabCustomEvent on each call, with the same event key so the reply
                // goes back to this tab.
                new BillProcessTabCustomEvent().changeSplitRule(that, param, "process/positive/changeSplitRule");
                break;
            case "process/positive/queryMergeDeviation":
                new BillProcessTabCustomEvent().queryMergeDeviation(that, param, "process/positive/queryMergeDeviation");
                break;
            case "process/positive/openFixedQuantity":
                // Opens the fixed-quantity dialog with no parameters; its result is handled
                // through splitFixedQuantity.
                ViewUtil.openDialog(that, null, "sim_bill_fixed_quantity", "process/positive/openFixedQuantity");
                break;
            case "process/positive/nextStep":
                nextStep(that, param);
                break;
            case "process/positive/queryBuyer":
                queryBuyer(that, param);
                break;
            case "process/positive/queryPlace":
                queryPlace(that, param);
                break;
            default:
                break;
        }
    }

    /** 固定数量弹窗确定后：缓存的各合并单按录入的张数定额拆分，返回发票数据 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> splitFixedQuantity(AbstractFormPlugin that, int quantity) {
        // Each cached merge bill is rebuilt with its entries from the JSON stored under its id,
        // then packed with the cached relations and bill-number map into one MergeResponseDTO for
        // splitCacheAllEBill.
        List<DynamicObject> mergeBills = new ArrayList<>();
        for (String mergeBillId : AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(that)) {
            DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
            DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(getPageCacheVal(that, mergeBillId)), mergeBill, true);
            // Overrides any cached split rule so every bill is split by invoice quantity, using
            // the count in the fixed-number SplitRequestDTO below.
            mergeBill.set("splitrule", "imc_split_by_invoice_quantity");
            mergeBills.add(mergeBill);
        }
        MergeResponseDTO mergeResponse = new MergeResponseDTO();
        mergeResponse.setBills(mergeBills);
        mergeResponse.setRelations(AllEBillWorkbenchCacheHelper.getCacheMergeBillRelations(that));
        // The raw cast lets the JSONObject from the cache helper, which is a Map, be passed as the
        // DTO's bill-number map.
        mergeResponse.setBillNoMap((Map) AllEBillWorkbenchCacheHelper.getCacheBillNoMap(that));
        SplitRequestDTO splitRequest = new SplitRequestDTO();
        splitRequest.setNum(quantity);
        splitRequest.setFixedNumber(Boolean.TRUE);
        return splitCacheAllEBill(that, mergeResponse, splitRequest);
    }

    private void queryPlace(AbstractFormPlugin that, String param) {
        // Opens the administrative-division list with close-callback key
        // process/positive/queryPlace. The incoming param is first cached under the page id plus
        // "queryPlace" so it is there when the selection returns.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
        showParameter.setCloseCallBack(new CloseCallBack(that, "process/positive/queryPlace"));
        that.getPageCache().put(that.getView().getPageId() + "queryPlace", param);
        that.getView().showForm(showParameter);
    }

    /**
     * 查询购买方
     *
     * @param that
     * @param param
     */
    private void queryBuyer(AbstractFormPlugin that, String param) {
        // The param is cached under the event key before the list opens. The list filter is built
        // from the current org, which getCurrentOrg parses from the cache.
        putPageCache(that, "process/positive/queryBuyer", param);
        QFilter filter = ImcBaseDataHelper.getInvTitleFilter(AllEBillWorkbenchCacheHelper.getCurrentOrg(that));
        ViewUtil.openListPage(that, filter, "bdm_invice_title_strate", "process/positive/queryBuyer");
    }

    private void nextStep(AbstractFormPlugin that, String param) {
        // 开具蓝票 存储发票信息
        JSONObject json = JSONObject.parseObject(param);
        // invoices发票数组
        JSONObject invoiceMap = json.getJSONObject("invoices");
        if (invoiceMap != null) {
            for (Map.Entry<String, Object> entry : invoiceMap.entrySet()) {
                JSONArray invoiceList = (JSONArray) entry.getValue();
                // 发票清单的单价处理上未处理的数据会变成Double类型 这里需要再次进行bigdecimal精度处理
                PriceHelper.convertPrice2Str(invoiceList);
                // An empty or missing array writes nothing, so any entries cached earlier for that
                // merge bill stay in place.
                if (invoiceList == null || invoiceList.size() == 0) {
                    continue;
                }
                String mergeId = entry.getKey();
                // The mergeId+"invoice" key is read back by getCacheBillInvoiceStr, and
                // mergeId+"count" by the total loop below.
                putPageCache(that, mergeId + "invoice", invoiceList.toJSONString());
                putPageCache(that, mergeId + "count", String.valueOf(invoiceList.size()));
            }
        }

        // 存储发票关联关系
        JSONObject invRealtionMap = json.getJSONObject("invRealtion");
        if (invRealtionMap != null) {
            for (Map.Entry<String, Object> entry : invRealtionMap.entrySet()) {
                JSONArray invRelationList = (JSONArray) entry.getValue();
                if (invRelationList == null || invRelationList.size() == 0) {
                    continue;
                }
                String mergeId = entry.getKey();
                // Read back by getCacheBillInvoiceRelations, which returns "[]" when this key is
                // absent.
                putPageCache(that, mergeId + "relation", invRelationList.toJSONString());
            }
        }
        // 下一步 计算发票数量并展示进度条
        List<String> mergeBillIds = AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(that);
        // Totals the cached counts over all merge-bill ids and skips blank ones; for example
        // counts 3 and 2 plus one bill with no count give 5.
        int invoiceCount = 0;
        for (String billId : mergeBillIds) {
            String billInvoiceCount = getPageCacheVal(that, billId + "count");
            if (StringUtils.isNotBlank(billInvoiceCount)) {
                invoiceCount += Integer.parseInt(billInvoiceCount);
            }
        }
        // Moves the display to step index 2, the same index passed to getCurrentPageParams below.
        setCurrentDisplay(that, Boolean.TRUE, 2, false);
        // 前端参数初始化
        Map<String, Object> params = getCurrentPageParams(getPageCacheVal(that, "currentTab"), 2);
        // 发票数量
        params.put("invoicecount", invoiceCount);
        // 蓝票数量token默认值
        putPageCache(that, "blueInvoiceCount", String.valueOf(invoiceCount));

        // The reply uses the key nextStepReturn, not the incoming event name.
        updateCustomControl(that, params, "process/positive/nextStepReturn");
    }

    /**
     * 根据是否为负数据，查询所需单据详情
     *
     * @param that
     * @param param
     * @param tab
     */
    void queryPositiveOrNegativeBill(AbstractFormPlugin that, String param, String tab, String eventKey) {
        // Defaults to merge bills and their cached id list; the negative tab switches both to
        // match bills.
        String tableId = "sim_merge_bill";
        String idCacheKey = "mergebillPks";
        boolean isNegative = "negative".equals(tab);
        // 分页查询匹配单数据或者合并单数据
        if (isNegative) {
            tableId = "sim_match_bill";
            idCacheKey = "matchbillPks";
        }
        JSONObject json = JSONObject.parseObject(param);
        // 缓存中选中单据 分页查询从本地个取
        String mergePkksStr = getPageCacheVal(that, idCacheKey);
        List<String> pkList = Arrays.stream(mergePkksStr.split(",")).collect(Collectors.toList());
        Map<String, Object> returnMap = new HashMap<>(4);
        try {
            // Copies the request fields so the reply repeats them next to the bill list.
            Map<String, Object> map = new HashMap<>(json);
            // Narrows the full cached id list to the ids this request asks for; only these bills
            // are rebuilt.
            List<String> subIdList = getSubIdList(pkList, json);
            // 复原为动态对象
            List<DynamicObject> mergeOrMatchBills = new ArrayList<>(subIdList.size());
            for (String mergeOrMatchId : subIdList) {
                // Each bill's JSON is cached under its own id and rebuilt into an empty object of
                // the chosen table.
                Map<String, Object> billMap = SerializationUtils.fromJsonString(getPageCacheVal(that, mergeOrMatchId), Map.class);
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(tableId);
                // 为了复用工具类
                DynamicObjectUtil.map2DynamicObject(billMap, bill);
                mergeOrMatchBills.add(bill);
            }
            // 如果是匹配单 还需要处理为匹配子表数据
            if (isNegative) {
                AllEBillTabCustomEvent tabCustomEvent = new AllEBillTabCustomEvent();
                List<Map<String, Object>> matchBillMaps = new ArrayList<>(subIdList.size());
                // Each match bill can expand to several maps, so the per-bill results are appended
                // into one flat list.
                mergeOrMatchBills.forEach(bill -> matchBillMaps.addAll(tabCustomEvent.handleMatchBill(bill, true)));
                // 计算匹配单已开金额和未开金额
                BigDecimal totalAmount = BigDecimal.ZERO;
                BigDecimal matchAmount = BigDecimal.ZERO;
                for (DynamicObject matchBill : mergeOrMatchBills) {
                    // Each amount is rounded to 2 places before it is added, and the matched
                    // amounts are taken as absolute values. For example, applyamount -100.00 and
                    // matchamount -30.00 give the labels "-30.00" and "-70.00".
                    totalAmount = totalAmount.add(matchBill.getBigDecimal("applyamount").setScale(2, BigDecimal.ROUND_HALF_UP));
                    matchAmount = matchAmount.add(matchBill.getBigDecimal("matchamount").setScale(2, BigDecimal.ROUND_HALF_UP).abs());
                }
                // putpageCache已开、未开金额 方便后续重新计算金额
                putPageCache(that, "matchamountlabel", matchAmount.negate().toString());
                putPageCache(that, "unmatchamountlabel", totalAmount.add(matchAmount).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                // 查询结束后设置匹配单已开、未开金额
                setMatchBillMatchAmount(that);
                setMatchBillUnMatchAmount(that);
                map.put("negativeBillList", matchBillMaps);
                // Only the negative reply carries the full cached match-bill id list; the positive
                // reply has no pks.
                map.put("pks", AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that));
            } else {
                map.put("positiveBillList", getHandlerList(mergeOrMatchBills));
            }
            // The reply is nested under the tab name, "positive" or "negative".
            returnMap.put(tab, map);
            updateCustomControl(that, returnMap, eventKey);
        } catch (Exception e) {
            // Any failure shows its message and sends an error reply under the same key; returnMap
            // is usually still empty at that point.
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that, returnMap, eventKey);
            return;
        }
    }

    /**
     * 点击单据查询单据关联发票接口
     *
     * @param that
     * @param pk
     * @param eventKey
     */
    void queryInvoiceByBillList(AbstractFormPlugin that, String pk, String eventKey) {
        // pk is a single bill id; the reply is keyed by it.
        Map<String, Object> curInvoiceMap = new HashMap<>(4);
        // 1. 从缓存查询
        String cacheBillInvoiceStr = AllEBillWorkbenchCacheHelper.getCacheBillInvoiceStr(that, pk);
        List<Map<String, Object>> invoiceList = new ArrayList<>(1);
        // Lookup order: the cached invoice JSON first, then the database only when repeatInit is
        // cached; otherwise the reply carries an empty list.
        if (StringUtils.isNotBlank(cacheBillInvoiceStr)) {
            invoiceList = SerializationUtils.fromJsonString(cacheBillInvoiceStr, List.class);
        } else if (StringUtils.isNotBlank(getPageCacheVal(that, "repeatInit"))) {
            // 2. 从数据库查询
            DynamicObjectCollection relations = QueryServiceHelper.query("sim_merge_inv_relation", "tbillid", new QFilter("sbillid", "=", Long.parseLong(pk)).toArray());
            if (CollectionUtils.isNotEmpty(relations)) {
                DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter("id", "in", relations.stream().map(relation -> relation.getLong("tbillid")).toArray()).toArray());
                if (invoices != null && invoices.length != 0) {
                    invoiceList = DynamicObjectUtil.dynamicObjects2ListMap(invoices, true);
                    // Caching the loaded invoices under pk+"invoice" means the next click for this
                    // bill is served from the cache.
                    putPageCache(that, pk + "invoice", SerializationUtils.toJsonString(invoiceList));
                }
            }
        }
        // The bill id is always put into the map, even when its invoice list is empty.
        curInvoiceMap.put(pk, invoiceList);
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("curInvoiceList", curInvoiceMap);
        returnMap.put("billId", pk);
        updateCustomControl(that, returnMap, eventKey);
    }
}
