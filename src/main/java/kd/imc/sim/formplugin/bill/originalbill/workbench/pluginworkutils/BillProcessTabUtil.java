package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;

/**
 * 工作台处理页的公共处理
 */
public class BillProcessTabUtil {

    /** 选择销方地址银行（开票设置 bdm_issue_setting 列表）关闭后：把所选的 saleraddr、salerbank 回传前端 */
    public static void handleCustomEventSelectSalerAddr(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (rows.isEmpty()) {
            return;
        }
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "bdm_issue_setting");
        Map<String, Object> data = new HashMap<>(4);
        data.put("saleraddr", setting.getString("saleraddr"));
        data.put("salerbank", setting.getString("salerbank"));
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, data, event.getActionId());
    }

    /** 货物运输服务发票：运输明细（freights）关联到发票的货物服务行 */
    public static void setFreightsItemId(JSONObject invoice) {
        JSONArray freights = invoice.getJSONArray("freights");
        JSONArray items = invoice.getJSONArray("items");
        if (freights != null && items != null && !items.isEmpty()) {
            freights.forEach(freight -> ((JSONObject) freight).put("itemid", items.getJSONObject(0).get("id")));
        }
    }

    /**
     * 发票的拆分序号为其在单据下的顺序；页面按明细拆出的发票没有主键时补主键、流水号、
     * 单号（按关系中的合并单号映射）与明细主键
     */
    public static void handleSplitByDetail(JSONObject invoice, JSONArray relations, JSONObject billNoMap, int seq) {
        invoice.put("splitorder", seq);
        if (invoice.get("id") != null) {
            return;
        }
        invoice.put("id", DBServiceHelper.genGlobalLongId());
        invoice.put("orderno", UUID.next());
        if (!relations.isEmpty()) {
            invoice.put("billno", billNoMap.getString(relations.getJSONObject(0).getString("sBillNo")));
        }
        JSONArray items = invoice.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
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
        List<BillRelationDTO> relations = BillInvoiceRelationHelper.mergeRelation(mergeRelations, splitRelations);
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                List<BillRelationDTO> itemRelations = relations.stream().filter(relation -> relation.getsDetailId() == item.getLong("id"))
                        .collect(Collectors.toList());
                BigDecimal deviation = itemRelations.stream().map(BillRelationDTO::getTax).reduce(BigDecimal.ZERO, BigDecimal::add)
                        .subtract(item.getBigDecimal("remainvalidtax"));
                if (!itemRelations.isEmpty() && deviation.signum() != 0) {
                    item.set("tax", item.getBigDecimal("tax").add(deviation));
                    item.set("amount", item.getBigDecimal("amount").subtract(deviation));
                    item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").add(deviation));
                    bill.set("totaltax", bill.getBigDecimal("totaltax").add(deviation));
                    bill.set("invoiceamount", bill.getBigDecimal("invoiceamount").subtract(deviation));
                    bill.set("taxadjust", Boolean.TRUE);
                }
            }
        }
    }
}
