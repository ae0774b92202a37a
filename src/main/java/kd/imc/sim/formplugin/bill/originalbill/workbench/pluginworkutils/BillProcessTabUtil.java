/*
 * Shared handlers for the workbench processing tab, working on JSON sent by the page and on values
 * kept in the page cache through AbstractBillWorkbenchCustomEvent. The next-step handler and the
 * manual info-code handler read and rewrite cached invoices and merge bills. The list-selection
 * handlers all pass through replySelectedRow, which merges the chosen row's fields into the
 * parameters cached when the list was opened and pushes the result to the custom control. The
 * other helpers patch invoice JSON and move tax differences from invoices back onto original bill
 * rows.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;

/**
 * 工作台处理页的公共处理
 */
public class BillProcessTabUtil {

    /**
     * 下一步：页面提交的各合并单发票（billInvoiceList）按合并单缓存发票与张数，整体缓存在 treatmentInvoiceList 供预览统计
     *
     * @return treatmentInvoiceList（合并单 id 到发票），没有发票时为空
     */
    public static Map<String, Object> processnextstep(AbstractFormPlugin plugin, JSONObject params) {
        Map<String, Object> map = new HashMap<>(2);
        JSONObject billInvoiceList = params.getJSONObject("billInvoiceList");
        if (billInvoiceList == null || billInvoiceList.isEmpty()) {
            // With no invoices nothing is cached, and the caller receives an empty map.
            return map;
        }
        for (String mergeBillId : billInvoiceList.keySet()) {
            JSONArray invoices = billInvoiceList.getJSONArray(mergeBillId);
            PriceHelper.convertPrice2Str(invoices);
            AbstractBillWorkbenchCustomEvent.putPageCache(plugin, mergeBillId + "invoice", invoices.toJSONString());
            // Each merge bill gets two cache entries keyed by its id plus a suffix: the invoice
            // array as JSON text, and the count. For example, three invoices under id 100 give
            // 100invoice and 100count = 3.
            AbstractBillWorkbenchCustomEvent.putPageCache(plugin, mergeBillId + "count", String.valueOf(invoices.size()));
        }
        AbstractBillWorkbenchCustomEvent.putPageCache(plugin, "treatmentInvoiceList", billInvoiceList.toJSONString());
        map.put("treatmentInvoiceList", billInvoiceList);
        return map;
    }

    /**
     * 手工录入的红字信息表编号记到合并单与其第一张发票（属性框数据缓存在 workbenchIssueContent），重算可选的发票内容；
     * 信息表存在时发票换成按信息表开具（内容 1），否则按负数单据（内容 2）。编号记入 selectedInfoCodes（手工录入为 true）
     */
    public static Map<String, Object> dealWithInfoCodeByHand(AbstractFormPlugin plugin, String infoCode) {
        JSONObject params = JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "workbenchIssueContent"));
        String mergeBillId = params.getString("mergeBillId");
        JSONObject billIdInvoiceMap = params.getJSONObject("billIdInvoiceMap");
        // Only the first invoice of the merge bill receives the info code, so the cached
        // billIdInvoiceMap must already hold at least one invoice for mergeBillId.
        JSONObject invoice = billIdInvoiceMap.getJSONArray(mergeBillId).getJSONObject(0);
        invoice.put("infocode", infoCode);
        DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.map2DynamicObject(JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, mergeBillId)), mergeBill);
        mergeBill.set("infocode", infoCode);
        AbstractBillWorkbenchCustomEvent.cacheInvoiceContent(plugin, mergeBill, invoice);
        AbstractBillWorkbenchCustomEvent.putPageCache(plugin, mergeBillId, SerializationUtils.toJsonString(DynamicObjectUtil.dynamicObject2Map(mergeBill)));
        String invoiceContent = "2";
        // mergekey is read after cacheInvoiceContent has run, so the branch follows whatever that
        // call left on the merge bill.
        if ("1".equals(mergeBill.getString("mergekey"))) {
            invoiceContent = "1";
            // clear and putAll change the invoice object in place, so the billIdInvoiceMap
            // returned below carries the replacement content.
            invoice.clear();
            invoice.putAll(JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, mergeBillId + "invoiceContent1")));
        }
        invoice.put("invoiceContent", invoiceContent);
        String selected = AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "selectedInfoCodes");
        JSONObject selectedInfoCodes = StringUtils.isBlank(selected) ? new JSONObject() : JSONObject.parseObject(selected);
        // Codes accumulate across calls. The value true marks a code entered by hand, and a
        // repeated code just rewrites the same key.
        selectedInfoCodes.put(infoCode, Boolean.TRUE);
        AbstractBillWorkbenchCustomEvent.putPageCache(plugin, "selectedInfoCodes", selectedInfoCodes.toJSONString());
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("invoiceList", billIdInvoiceMap);
        returnMap.put("invoiceRelationMap", new JSONObject());
        return returnMap;
    }

    /** 选择销方地址银行（开票设置 bdm_issue_setting 列表）关闭后：把所选的 saleraddr、salerbank 回传前端 */
    public static void handleCustomEventSelectSalerAddr(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        replySelectedRow(plugin, event, "bdm_issue_setting", null, (setting, data) -> {
            data.put("saleraddr", setting.getString("saleraddr"));
            data.put("salerbank", setting.getString("salerbank"));
        });
    }

    /** 选择购方抬头（bdm_invice_title_strate 列表）关闭后：打开时缓存的参数加上抬头的购方信息（默认地址银行）回传前端 */
    public static void handleCustomEventSelectBuyer(AbstractFormPlugin plugin, ClosedCallBackEvent event, String paramKey) {
        replySelectedRow(plugin, event, "bdm_invice_title_strate", AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, paramKey),
                (title, data) -> {
                    // A blank original-bill object serves only as the target that
                    // matchBuyerAddrAndBank fills from the title's items. Its four buyer fields
                    // are then copied into the reply.
                    DynamicObject buyer = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                    new BillMatchHelper().matchBuyerAddrAndBank(buyer, title.getDynamicObjectCollection("items"));
                    data.put("buyername", title.getString("name"));
                    data.put("buyertaxno", title.getString("taxno"));
                    for (String key : new String[]{"buyeraddr", "buyerbank", "buyerphone", "buyeremail"}) {
                        data.put(key, buyer.getString(key));
                    }
                });
    }

    /** 选择行政区划（bdm_admindivision 列表）关闭后：打开时缓存在 页面id+queryPlace 的参数加上所选区划回传前端 */
    public static void handleCustomEventSelectPlace(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        // The opening parameters are read straight from the page cache under the page id plus
        // queryPlace, not through getPageCacheVal.
        replySelectedRow(plugin, event, "bdm_admindivision", plugin.getPageCache().get(plugin.getView().getPageId() + "queryPlace"),
                (division, data) -> {
                    data.put("placecode", division.getString("number"));
                    data.put("placename", division.getString("fullname"));
                });
    }

    /**
     * 列表（entity）选择关闭后：打开时缓存在 paramKey 的参数加上所选数据的字段回传前端，fields 依次为回传字段、数据字段
     */
    public static void handleCustomEventSelectRow(AbstractFormPlugin plugin, ClosedCallBackEvent event, String entity, String paramKey,
                                                  String... fields) {
        replySelectedRow(plugin, event, entity, AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, paramKey), (row, data) -> {
            // fields is read in pairs, reply key then row field. For example, (buyername, name)
            // copies the row's name into buyername. An odd count makes fields[i + 1] run past the
            // end.
            for (int i = 0; i < fields.length; i += 2) {
                data.put(fields[i], row.get(fields[i + 1]));
            }
        });
    }

    /** 列表选择关闭后：打开时的参数（JSON 文本）加上 fill 从所选第一行取的值，回传到关闭的标识；未选时不回传 */
    private static void replySelectedRow(AbstractFormPlugin plugin, ClosedCallBackEvent event, String entity, String params,
                                         BiConsumer<DynamicObject, JSONObject> fill) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        // With no row selected, the control gets no update at all.
        if (rows.isEmpty()) {
            return;
        }
        JSONObject data = JSONObject.parseObject(params);
        // Missing or blank opening parameters parse to null, so an empty object is used instead.
        data = data == null ? new JSONObject() : data;
        // Only the first selected row is loaded, by its primary key. The action id of the closed
        // list becomes the key of the control update.
        fill.accept(BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), entity), data);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, data, event.getActionId());
    }

    /** 货物运输服务发票：运输明细（freights）关联到发票的货物服务行 */
    public static void setFreightsItemId(JSONObject invoice) {
        JSONArray freights = invoice.getJSONArray("freights");
        JSONArray items = invoice.getJSONArray("items");
        if (freights != null && items != null && !items.isEmpty()) {
            // Every freight row points to the id of the first goods row. Nothing changes when
            // either array is missing or items is empty.
            freights.forEach(freight -> ((JSONObject) freight).put("itemid", items.getJSONObject(0).get("id")));
        }
    }

    /**
     * 发票的拆分序号为其在单据下的顺序；页面按明细拆出的发票没有主键时补主键、流水号、
     * 单号（按关系中的合并单号映射）与明细主键
     */
    public static void handleSplitByDetail(JSONObject invoice, JSONArray relations, JSONObject billNoMap, int seq) {
        // splitorder is set even on invoices that already have an id, so a new order also applies
        // to saved invoices.
        invoice.put("splitorder", seq);
        if (invoice.get("id") != null) {
            return;
        }
        invoice.put("id", DBServiceHelper.genGlobalLongId());
        invoice.put("orderno", UUID.next());
        if (!relations.isEmpty()) {
            // The first relation's source bill number is looked up in billNoMap. When that map
            // comes from BillMergeHelper.mergeBill, it maps merge bill numbers to batch numbers.
            // With no relations, billno stays as sent.
            invoice.put("billno", billNoMap.getString(relations.getJSONObject(0).getString("sBillNo")));
        }
        JSONArray items = invoice.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            // putIfAbsent keeps ids the page already assigned and fills only the missing ones.
            items.getJSONObject(i).putIfAbsent("id", DBServiceHelper.genGlobalLongId());
        }
    }

    /** 页面的发票（或红字信息表）数据转为数据包，含明细 */
    public static void convertJsonToInvoiceOrRedInfo(JSONObject json, DynamicObject invoiceOrRedInfo) {
        DynamicObjectUtil.json2DynamicObjectContainItems(json, invoiceOrRedInfo, true);
    }

    /**
     * 原始单明细本次可开税额与开出的发票税额（按原始单到发票的关系）不一致时，把税差调到原始单明细：
     * 税额、剩余税额随发票，不含税金额相应调整，含税金额不变，单据标记尾差调整
     */
    public static void doOriginalTaxDeviation(List<DynamicObject> bills, JSONArray mergeBills, JSONObject invoicesByMergeBill,
                                              List<BillRelationDTO> mergeRelations, List<BillRelationDTO> splitRelations) {
        // Merge and split relations are first chained into original-row-to-invoice relations, so
        // each relation's tax is already one original row's share.
        List<BillRelationDTO> relations = BillInvoiceRelationHelper.mergeRelation(mergeRelations, splitRelations);
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // Relations are matched to a row by source detail id. A row with no matching
                // relation is left untouched by the check below.
                List<BillRelationDTO> itemRelations = relations.stream().filter(relation -> relation.getsDetailId() == item.getLong("id"))
                        .collect(Collectors.toList());
                // Example: remainvalidtax 13.00 and invoice taxes 6.51 and 6.50 give a deviation
                // of 0.01. Tax rises by 0.01, amount falls by 0.01, and remainvalidtax becomes
                // 13.01.
                BigDecimal deviation = itemRelations.stream().map(BillRelationDTO::getTax).reduce(BigDecimal.ZERO, BigDecimal::add)
                        .subtract(item.getBigDecimal("remainvalidtax"));
                if (!itemRelations.isEmpty() && deviation.signum() != 0) {
                    item.set("tax", item.getBigDecimal("tax").add(deviation));
                    item.set("amount", item.getBigDecimal("amount").subtract(deviation));
                    item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").add(deviation));
                    // Head totals move by the same deviation as the row. Tax and amount shift in
                    // opposite directions, so the tax-inclusive total stays the same.
                    bill.set("totaltax", bill.getBigDecimal("totaltax").add(deviation));
                    bill.set("invoiceamount", bill.getBigDecimal("invoiceamount").subtract(deviation));
                    bill.set("taxadjust", Boolean.TRUE);
                }
            }
        }
    }
}
