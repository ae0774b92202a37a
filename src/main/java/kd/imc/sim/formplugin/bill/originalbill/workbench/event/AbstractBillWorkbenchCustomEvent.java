/*
 * Gives every workbench tab handler shared plumbing: page cache access that encodes on write and
 * decodes on read, and messages to the front-end custom control. It also checks bill occupancy
 * through the shared cache key pk+"workbench". The static methods split merge bills into invoices
 * and cache each bill, its invoices, split relations and count under the bill id. They also work
 * out tax deviations from merging and splitting, prepare invoice content based on red information
 * sheets, and total the preview. Values written here must be read with getPageCacheVal, since a
 * raw read returns the encoded text.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * 工作台自定义事件处理的基类：页面缓存（值按 URL 编码保存）与向前端自定义控件回传数据。
 * 前端控件的标识由工作台插件先缓存在 "workbenchtype" 下。
 */
public abstract class AbstractBillWorkbenchCustomEvent {

    private static final Log LOG = LogFactory.getLog(AbstractBillWorkbenchCustomEvent.class);
    private static final String UTF_8 = "UTF-8";

    /**
     * Subclasses each handle one tab's events; the plugin picks the subclass by event name.
     */
    public abstract void customEvent(AbstractFormPlugin plugin, CustomEventArgs args);

    public static void putPageCache(AbstractFormPlugin plugin, String key, String value) {
        // encodeVal passes null through unchanged; any other text is URL-encoded as UTF-8.
        plugin.getPageCache().put(key, encodeVal(value));
    }

    public static String getPageCacheVal(AbstractFormPlugin plugin, String key) {
        String value = plugin.getPageCache().get(key);
        try {
            // A key that was never cached gives null. UTF-8 is always supported, so the checked
            // exception is only rewrapped as a KDException.
            return value == null ? null : URLDecoder.decode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    /** 页面缓存值的编码，任意文本都能原样解码 */
    public static String encodeVal(String value) {
        try {
            return value == null ? null : URLEncoder.encode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    /** 向前端控件回传：{eventName, data, success: true} */
    public static void updateCustomControl(AbstractFormPlugin plugin, Map<String, Object> data, String eventName) {
        sendToControl(plugin, data, eventName, true);
    }

    /** 向前端控件回传失败：{eventName, data, success: false} */
    public static void updateCustomControlError(AbstractFormPlugin plugin, Map<String, Object> data, String eventName) {
        sendToControl(plugin, data, eventName, false);
    }

    private static void sendToControl(AbstractFormPlugin plugin, Map<String, Object> data, String eventName, boolean success) {
        // The control key is whatever the workbench plugin cached under workbenchtype, for example
        // "workbench".
        String controlKey = getPageCacheVal(plugin, "workbenchtype");
        if (controlKey == null) {
            // Without the key there is no control to address, so the message is dropped with a
            // warning instead of raising an error.
            LOG.warn("workbenchtype is not cached, event " + eventName + " is not sent");
            return;
        }
        Map<String, Object> message = new HashMap<>(4);
        message.put("eventName", eventName);
        message.put("data", data);
        // success is the only difference between updateCustomControl and updateCustomControlError.
        message.put("success", success);
        CustomControl control = plugin.getView().getControl(controlKey);
        control.setData(message);
    }

    /** 把异常信息提示给用户 */
    public static void handleExcepiton(AbstractFormPlugin plugin, Exception e) {
        LOG.error(e.getMessage(), e);
        // Falls back to toString for exceptions without a message, so the notification is never
        // empty.
        plugin.getView().showErrorNotification(e.getMessage() == null ? e.toString() : e.getMessage());
    }

    /** 合并开票加载原始单据的全部字段（含明细） */
    public String getMergeBillQueryField() {
        return PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
    }

    /** 单据已被其他用户在工作台处理时，按用户名称记下单据编号 */
    public void checkBillUsed(HashMap<String, StringBuilder> usedMap, HashMap<Long, String> userPkNameMap, DynamicObject bill) {
        // The shared cache holds the id of the user who occupies the bill; clearWorkbenchCache
        // removes this entry.
        String userId = CacheHelper.get(bill.getPkValue() + "workbench");
        // Free bills and bills held by the current user are not reported.
        if (StringUtils.isBlank(userId) || userId.equals(RequestContext.get().getUserId())) {
            return;
        }
        // Each user id is looked up only once and remembered in userPkNameMap; an id with no
        // bos_user row is shown as the id itself.
        String userName = userPkNameMap.computeIfAbsent(Long.valueOf(userId), id -> {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter("id", "=", id).toArray());
            return user == null ? userId : user.getString("name");
        });
        StringBuilder billNos = usedMap.computeIfAbsent(userName, k -> new StringBuilder());
        // Bill numbers are comma-joined per user: two bills B1 and B2 held by the same user give
        // "B1,B2".
        billNos.append(billNos.length() == 0 ? "" : ",").append(bill.getString("billno"));
    }

    public String generateTips(HashMap<String, StringBuilder> usedMap) {
        StringBuilder tips = new StringBuilder();
        // Adds one sentence per user with no separator between them; an empty map gives an empty
        // string.
        usedMap.forEach((userName, billNos) -> tips.append(String.format(ResManager.loadKDString("单据%1$s正在被用户%2$s在开票工作台处理。",
                "AbstractBillWorkbenchCustomEvent_0", "imc-sim-service"), billNos, userName)));
        return tips.toString();
    }

    /** 合并后的单据转给前端展示 */
    public Object dealMergeBill(List<DynamicObject> mergeBills) {
        List<Map<String, Object>> bills = DynamicObjectUtil.dynamicObjectslist2ListMap(mergeBills);
        PriceHelper.convertMapPrice2Str(bills);
        return bills;
    }

    /** 有合并偏差的单据带上偏差（taxdeviation），偏差表不再单独返回 */
    @SuppressWarnings("unchecked")
    public void handleTaxDeviation(Map<String, Object> returnMap) {
        // The deviation table is removed so it is not sent separately; a merge bill without
        // deviation gets taxdeviation null.
        Map<String, Object> deviationMap = (Map<String, Object>) returnMap.remove("taxDeviationBillMap");
        // Expects mergeBill to be a list of maps whose id, as text, matches the deviation keys.
        for (Map<String, Object> bill : (List<Map<String, Object>>) returnMap.get("mergeBill")) {
            bill.put("taxdeviation", deviationMap.get(String.valueOf(bill.get("id"))));
        }
    }

    /**
     * 合并单按拆分规则与设备限额拆成发票，按合并单 id 缓存单据、发票（invoice）、拆分关系（relation）与张数（count），
     * 设备限额缓存在 limitAmounts
     *
     * @return invoiceList（合并单 id 到发票）、taxDeviationBillMap（有合并偏差的合并单）与 billNoMap
     */
    public static Map<String, Object> splitCacheBill(AbstractFormPlugin plugin, MergeResponseDTO mergeResponse, String jqbh,
                                                     SplitRequestDTO splitRequest) {
        // A null request is replaced by a new one; the same request object is reused and
        // overwritten for every merge bill.
        SplitRequestDTO request = splitRequest == null ? new SplitRequestDTO() : splitRequest;
        // Read before the loop because setLimitAmounts below replaces the request's limits with
        // each bill's device limits.
        LimitAmountsDTO givenLimits = request.getLimitAmounts();
        Map<String, Object> invoiceMap = new HashMap<>(4);
        Map<String, Object> taxDeviationBillMap = new HashMap<>(4);
        for (DynamicObject mergeBill : mergeResponse.getBills()) {
            String id = String.valueOf(mergeBill.getLong("id"));
            // The device number is written onto the bill before its limits are looked up and it is
            // split.
            mergeBill.set("jqbh", jqbh);
            request.setBill(mergeBill);
            request.setBillNoMap(mergeResponse.getBillNoMap());
            request.setLimitAmounts(IssueInvoiceControlHelper.getLimitAmounts(mergeBill));
            // There is one cache key for all bills, so after the loop it holds the last bill's
            // device limits.
            putPageCache(plugin, "limitAmounts", JSONObject.toJSONString(request.getLimitAmounts()));
            // 请求带了限额（按金额拆分录入的单张金额）时按其拆分，缓存的仍是设备限额
            if (givenLimits != null) {
                request.setLimitAmounts(givenLimits);
            }
            SplitResponseDTO splitResponse = BillSplitHelper.splitBill(request);
            List<Map<String, Object>> invoices = DynamicObjectUtil.dynamicObjectslist2ListMap(splitResponse.getInvoices());
            PriceHelper.convertInvoicePrice2Str(invoices);
            // Invoices are keyed by the merge bill id as text, the same key used for the cache
            // entries below.
            invoiceMap.put(id, invoices);
            Map<String, Object> deviation = queryMergeDeviation(mergeBill);
            // Only bills with at least one deviating item are reported.
            if (!((List<?>) deviation.get("items")).isEmpty()) {
                taxDeviationBillMap.put(id, deviation);
            }
            // The first invoice serves as the bill-based content, so every split must produce at
            // least one invoice.
            cacheInvoiceContent(plugin, mergeBill, invoices.get(0));
            // Each bill gets the cache keys id, id+"invoice", id+"relation" and id+"count"; for
            // example, bill 100 split into 3 invoices stores "3" under 100count.
            putPageCache(plugin, id, SerializationUtils.toJsonString(DynamicObjectUtil.dynamicObject2Map(mergeBill)));
            putPageCache(plugin, id + "invoice", SerializationUtils.toJsonString(invoices));
            putPageCache(plugin, id + "relation", JSONObject.toJSONString(splitResponse.getRelations()));
            putPageCache(plugin, id + "count", String.valueOf(invoices.size()));
        }
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("invoiceList", invoiceMap);
        returnMap.put("taxDeviationBillMap", taxDeviationBillMap);
        returnMap.put("billNoMap", mergeResponse.getBillNoMap());
        return returnMap;
    }

    /**
     * 红字专票（税控）带信息表编号时可切换发票内容：按信息表（1）或按负数单据（2），缓存在 id+"invoiceContent"+内容；
     * 合并单的 mergekey：信息表在发票云（状态 3）存在为 1，不存在为 -1（只能按负数单据），其余 0
     */
    public static void cacheInvoiceContent(AbstractFormPlugin plugin, DynamicObject mergeBill, Map<String, Object> billInvoice) {
        String mergeKey = "0";
        String infoCode = mergeBill.getString("infocode");
        // If any of the four conditions fails, mergekey stays "0" and nothing is cached for this
        // bill.
        if ("-1".equals(mergeBill.getString("billproperties")) && InvoiceUtils.isSpecialInvoice(mergeBill.getString("invoicetype"))
                && !AllEleAuthHelper.isElePaper(mergeBill.getString("iselepaper")) && StringUtils.isNotBlank(infoCode)) {
            String id = String.valueOf(mergeBill.getLong("id"));
            // The bill-based content is cached even when the sheet is not found.
            putPageCache(plugin, id + "invoiceContent2", JSONObject.toJSONString(billInvoice));
            DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true),
                    new QFilter("infocode", "=", infoCode).and("status", "=", "3").and("org", "=", mergeBill.getLong("orgid")).toArray());
            mergeKey = redInfo == null ? "-1" : "1";
            if (redInfo != null) {
                // Starts from the bill invoice and lays the sheet's non-blank fields over it,
                // except id. The invoice id and any field the sheet leaves blank therefore come
                // from the bill.
                Map<String, Object> content = new HashMap<>(billInvoice);
                DynamicObjectUtil.dynamicObject2Map(RedInfoHelper.redInfoToInvoice(redInfo)).forEach((key, value) -> {
                    if (!"id".equals(key) && StringUtils.isNotBlank(value)) {
                        content.put(key, value);
                    }
                });
                putPageCache(plugin, id + "invoiceContent1", SerializationUtils.toJsonString(content));
            }
        }
        // Set on every merge bill, including those that skip the red-sheet branch.
        mergeBill.set("mergekey", mergeKey);
    }

    /** 合并偏差：明细税额与按金额、税率重算的税额之差 */
    public static Map<String, Object> queryMergeDeviation(DynamicObject bill) {
        List<Map<String, Object>> items = new ArrayList<>(4);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            // Recorded tax minus the tax recomputed from amount and rate: a recorded 13.01 against
            // a recomputed 13.00 gives 0.01.
            BigDecimal deviation = item.getBigDecimal("tax").subtract(TaxCalcUtil.calTax(item.getBigDecimal("amount"), null, item.getString("taxrate"), false));
            // Items with zero deviation are left out. The total sums signed values, so +0.01 and
            // -0.01 cancel to 0 while both items are still listed.
            if (deviation.signum() != 0) {
                Map<String, Object> row = new HashMap<>(4);
                row.put("goodsname", item.getString("goodsname"));
                row.put("tax", item.getBigDecimal("tax"));
                row.put("deviation", deviation);
                items.add(row);
                total = total.add(deviation);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("id", bill.getLong("id"));
        result.put("deviation", total);
        result.put("items", items);
        return result;
    }

    /** 预览页上方统计：单据数、发票张数、金额、税额与价税合计 */
    public static void openPreviewStatistics(AbstractFormPlugin plugin) {
        // Expects treatmentInvoiceList to be cached as a JSON object mapping each bill key to an
        // array of invoices; without it the parse yields no object to loop over.
        JSONObject billInvoiceList = JSONObject.parseObject(getPageCacheVal(plugin, "treatmentInvoiceList"));
        int count = 0;
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        String[] fields = {"invoiceamount", "totaltax", "totalamount"};
        for (Object invoices : billInvoiceList.values()) {
            for (Object invoice : (JSONArray) invoices) {
                count++;
                for (int i = 0; i < fields.length; i++) {
                    sums[i] = sums[i].add(BigDecimalUtil.transDecimal(((JSONObject) invoice).get(fields[i])));
                }
            }
        }
        Map<String, Object> statistics = new HashMap<>(8);
        // billcount is the number of keys and invoicecount the number of array entries: two bills
        // split into 2 and 1 invoices give 2 and 3.
        statistics.put("billcount", billInvoiceList.size());
        statistics.put("invoicecount", count);
        for (int i = 0; i < fields.length; i++) {
            statistics.put(fields[i], sums[i]);
        }
        updateCustomControl(plugin, statistics, "preview/statistics");
    }

    /** 释放单据在工作台的占用（共享缓存 pk+"workbench"） */
    public void clearWorkbenchCache(String args) {
        // args must be JSON with a pks array; removing each pk's entry frees the bill, so
        // checkBillUsed stops reporting it.
        for (Object pk : JSONObject.parseObject(args).getJSONArray("pks")) {
            CacheHelper.remove(pk + "workbench");
        }
    }

    /** 拆分后发票税额合计与合并单税额不一致时，返回该合并单 id 与税差，否则为空 */
    public static JSONObject handleSplitTaxDeviation(List<BillRelationDTO> splitRelations, DynamicObject mergeBill,
                                                     List<BillRelationDTO> mergeRelations) {
        JSONObject taxDeviationBill = new JSONObject();
        // Starts from the merge bill's totaltax and subtracts each split relation's tax: 10.00
        // minus 6.00 and 3.99 leaves 0.01, which is reported; an exact split returns an empty
        // object.
        BigDecimal deviation = splitRelations.stream().map(BillRelationDTO::getTax).reduce(mergeBill.getBigDecimal("totaltax"), BigDecimal::subtract);
        if (deviation.signum() != 0) {
            taxDeviationBill.put("id", String.valueOf(mergeBill.getLong("id")));
            taxDeviationBill.put("deviation", deviation);
        }
        return taxDeviationBill;
    }

    /** 拆分出的发票都标上合并标签 */
    public static void setMergeLabel(SplitResponseDTO splitResponse, String mergeLabel) {
        splitResponse.getInvoices().forEach(invoice -> invoice.set("mergelable", mergeLabel));
    }

    /** 单据的特定业务分录（商品明细以外）带到各发票 */
    public static void allEleSpecialData(DynamicObject bill, List<Map<String, Object>> invoices) {
        Map<String, Object> billMap = DynamicObjectUtil.dynamicObject2Map(bill);
        // Only entry properties other than the item entry are copied; plain fields are not.
        for (DynamicProperty property : bill.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp && !"sim_original_bill_item".equals(property.getName())) {
                // putIfAbsent keeps any value an invoice already has under that name; the bill map
                // is built once, outside the loop.
                invoices.forEach(invoice -> invoice.putIfAbsent(property.getName(), billMap.get(property.getName())));
            }
        }
    }

    /** 给前端的单据列表：含明细，主键转文本以免前端丢失精度 */
    protected List<Map<String, Object>> getHandlerList(List<DynamicObject> bills) {
        List<Map<String, Object>> list = DynamicObjectUtil.dynamicObjectslist2ListMap(bills);
        list.forEach(map -> map.put("id", String.valueOf(map.get("id"))));
        return list;
    }

    /** 有税差的单据行带上税差单据（taxdeviation） */
    protected void handleTaxDeviation(List<Map<String, Object>> bills, Map<String, JSONObject> taxDeviationBillMap) {
        // Looks up each row by its id as text, which matches the string ids from getHandlerList;
        // rows without a deviation get null.
        bills.forEach(bill -> bill.put("taxdeviation", taxDeviationBillMap.get(String.valueOf(bill.get("id")))));
    }
}
