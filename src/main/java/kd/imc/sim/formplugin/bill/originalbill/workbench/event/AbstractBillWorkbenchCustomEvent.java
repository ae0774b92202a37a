package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 工作台自定义事件处理的基类：页面缓存（值按 URL 编码保存）与向前端自定义控件回传数据。
 * 前端控件的标识由工作台插件先缓存在 "workbenchtype" 下。
 */
public abstract class AbstractBillWorkbenchCustomEvent {

    private static final Log LOG = LogFactory.getLog(AbstractBillWorkbenchCustomEvent.class);
    private static final String UTF_8 = "UTF-8";

    public abstract void customEvent(AbstractFormPlugin plugin, CustomEventArgs args);

    public static void putPageCache(AbstractFormPlugin plugin, String key, String value) {
        plugin.getPageCache().put(key, encodeVal(value));
    }

    public static String getPageCacheVal(AbstractFormPlugin plugin, String key) {
        String value = plugin.getPageCache().get(key);
        try {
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
        String controlKey = getPageCacheVal(plugin, "workbenchtype");
        if (controlKey == null) {
            LOG.warn("workbenchtype is not cached, event " + eventName + " is not sent");
            return;
        }
        Map<String, Object> message = new HashMap<>(4);
        message.put("eventName", eventName);
        message.put("data", data);
        message.put("success", success);
        CustomControl control = plugin.getView().getControl(controlKey);
        control.setData(message);
    }

    /** 把异常信息提示给用户 */
    public static void handleExcepiton(AbstractFormPlugin plugin, Exception e) {
        LOG.error(e.getMessage(), e);
        plugin.getView().showErrorNotification(e.getMessage() == null ? e.toString() : e.getMessage());
    }

    /** 合并前加载原始单的字段：表头与明细 */
    protected String getMergeBillQueryField() {
        return PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
    }

    /** 单据已被其他用户放入工作台时，按用户记下单据编号 */
    protected void checkBillUsed(HashMap<String, StringBuilder> usedMap, HashMap<Long, String> userPkNameMap, DynamicObject bill) {
        String holder = CacheHelper.get(bill.getLong("id") + "workbench");
        if (holder == null || holder.equals(RequestContext.get().getUserId())) {
            return;
        }
        String userName = userPkNameMap.computeIfAbsent(Long.valueOf(holder), String::valueOf);
        StringBuilder billNos = usedMap.computeIfAbsent(userName, k -> new StringBuilder());
        billNos.append(billNos.length() == 0 ? "" : ",").append(bill.getString("billno"));
    }

    protected String generateTips(HashMap<String, StringBuilder> usedMap) {
        return usedMap.entrySet().stream().map(entry -> String.format(ResManager.loadKDString("单据%1$s已被用户%2$s放入工作台处理，请勿重复操作。",
                "AbstractBillWorkbenchCustomEvent_0", "imc-sim-service"), entry.getValue(), entry.getKey())).collect(Collectors.joining("\n"));
    }

    /** 给前端的单据列表：含明细，主键转文本以免前端丢失精度 */
    protected List<Map<String, Object>> getHandlerList(List<DynamicObject> bills) {
        List<Map<String, Object>> list = DynamicObjectUtil.dynamicObjectslist2ListMap(bills);
        list.forEach(map -> map.put("id", String.valueOf(map.get("id"))));
        return list;
    }

    /**
     * 拆分后的发票税额与合并单来源明细税额之差：有差额时返回税差单据（id、billno、taxdeviation），否则为空
     */
    protected static JSONObject handleSplitTaxDeviation(List<BillRelationDTO> splitRelations, DynamicObject mergeBill,
                                                        List<BillRelationDTO> mergeRelations) {
        long mergeBillId = mergeBill.getLong("id");
        BigDecimal deviation = splitRelations.stream().map(BillRelationDTO::getTax).reduce(BigDecimal.ZERO, BigDecimal::add)
                .subtract(mergeRelations.stream().filter(relation -> relation.gettBillId() == mergeBillId)
                        .map(BillRelationDTO::getTax).reduce(BigDecimal.ZERO, BigDecimal::add));
        JSONObject taxDeviationBill = new JSONObject();
        if (deviation.signum() != 0) {
            taxDeviationBill.put("id", String.valueOf(mergeBillId));
            taxDeviationBill.put("billno", mergeBill.getString("billno"));
            taxDeviationBill.put("taxdeviation", deviation);
        }
        return taxDeviationBill;
    }

    /** 有税差的单据行带上税差 */
    protected void handleTaxDeviation(List<Map<String, Object>> bills, Map<String, JSONObject> taxDeviationBillMap) {
        for (Map<String, Object> bill : bills) {
            JSONObject taxDeviationBill = taxDeviationBillMap.get(String.valueOf(bill.get("id")));
            if (taxDeviationBill != null) {
                bill.put("taxdeviation", taxDeviationBill.get("taxdeviation"));
            }
        }
    }

    protected static void setMergeLabel(SplitResponseDTO splitResponse, String mergeLabel) {
        splitResponse.getInvoices().forEach(invoice -> invoice.set("mergelable", mergeLabel));
    }

    /** 数电特殊行业：发票数据带上单据的特殊业务分录（商品明细以外的分录） */
    protected static void allEleSpecialData(DynamicObject bill, List<Map<String, Object>> invoices) {
        DynamicObjectUtil.dynamicObject2Map(bill).forEach((key, value) -> {
            if (value instanceof List && !"sim_original_bill_item".equals(key)) {
                invoices.forEach(invoice -> invoice.put(key, value));
            }
        });
    }
}
