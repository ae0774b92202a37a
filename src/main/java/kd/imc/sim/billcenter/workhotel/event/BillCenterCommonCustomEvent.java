/*
 * Handles custom events of the bill center's hotel invoicing workbench and builds the data it
 * shows on entry. On init it loads the bills whose ids arrive in the pks parameter. It totals
 * negative uninvoiced row amounts per item type and drops the rows that cannot be invoiced. It
 * then turns the remaining rows into per-bill maps and per-category available amounts. The first
 * bill's org, invoicing machines, accounts, terminal numbers and an isAllE flag are added to the
 * same result map, which goes to the page through updateCustomControl; any failure is logged and
 * reported instead.
 */
package kd.imc.sim.billcenter.workhotel.event;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelApplyAmountDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;

/**
 * 账单中心-酒店开票 自定义事件
 *
 **/
public class BillCenterCommonCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /**
     * 记录日志
     */
    private static final Log LOGGER = LogFactory.getLog(BillCenterCommonCustomEvent.class);

    /**
     * Dispatches on the event name: common/tip shows the argument text as a tip notification, init
     * builds the workbench data, and any other name is ignored.
     */
    @Override
    public void customEvent(AbstractFormPlugin formPlugin, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "common/tip":
                formPlugin.getView().showTipNotification(param);
                break;
            case "init":
                initData(formPlugin);
                break;
            default:
                break;
        }

    }


    /**
     * Only these properties are requested from sim_isomerism_bill_data, so any header or row field
     * that initData or convertBill reads must be listed here.
     */
    private static final String QUERY_FIELDS = String.join(",",
            "id",
            "org",
            "billno",
            "invoicable_amount",
            "pushamount",
            "invoicetype",
            "total_amount",
            "sim_isomerism_item_data.seq",
            "sim_isomerism_item_data.itemtype",
            "sim_isomerism_item_data.product_name",
            "sim_isomerism_item_data.product_amount",
            "sim_isomerism_item_data.avg_amount",
            "sim_isomerism_item_data.tax_amount",
            "sim_isomerism_item_data.sub_order_no",
            "sim_isomerism_item_data.unpushamount",
            "sim_isomerism_item_data.unpushtax",
            "sim_isomerism_item_data.unpushnum",
            "sim_isomerism_item_data.product_price",
            "sim_isomerism_item_data.tax_rate",
            "sim_isomerism_item_data.product_unit",
            "sim_isomerism_item_data.specification",
            "sim_isomerism_item_data.tax_code",
            "sim_isomerism_item_data.invoicable_switch",
            "sim_isomerism_item_data.rowpushstatus"
    );

    /**
     * 进入酒店工作台初始化
     *
     * @param formPlugin 表单插件
     */
    private void initData(AbstractFormPlugin formPlugin) {
        // All steps from reading the parameters to sending the result sit in one try block. A
        // missing pks parameter, an empty bill list and a failed lookup all end in the catch path
        // below.
        try {
            // 工作台类型
            putPageCache(formPlugin, "workbenchtype", "invoiceworkhotel");
            // 返回前端
            Map<String, Object> map = new HashMap<>(5);
            // 参数
            Map<String, Object> customParams = formPlugin.getView().getFormShowParameter().getCustomParams();
            JSONArray pkValues = (JSONArray) customParams.get("pks");
            // The raw id array is cached as JSON text under pks. A missing pks parameter leaves
            // pkValues null and fails here.
            putPageCache(formPlugin, "pks", pkValues.toJSONString());
            // 查询账单信息
            QFilter qFilter = new QFilter("id", "in", pkValues)
                    .and("sim_isomerism_item_data.rowpushstatus", "!=", "1")
                    .and("sim_isomerism_item_data.invoicable_switch", "=", "1");
            // The filter selects bills that have rows not yet pushed and with the invoicable
            // switch on; rows are filtered again in memory below before use.
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_isomerism_bill_data",
                    QUERY_FIELDS, qFilter.toArray());
            // 负数金额map
            Map<String, BigDecimal> negativeMap = new HashMap<>(bills.length);
            // 循环处理
            for (DynamicObject bill : bills) {
                // 明细行
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_isomerism_item_data");
                for (DynamicObject item : items) {
                    // Rows without an item type are counted under the key other, the same number
                    // given to the fallback category that convertBill builds.
                    DynamicObject itemType = item.getDynamicObject("itemtype");
                    String itemTypeNo;
                    if (itemType != null) {
                        // 不等null就取编码
                        itemTypeNo = itemType.getString("number");
                    } else {
                        // 等于null 给个默认值
                        itemTypeNo = "other";
                    }
                    // 金额
                    BigDecimal unPushAmount = item.getBigDecimal("unpushamount");
                    // 行开票状态
                    String rowPushStatus = item.getString("rowpushstatus");
                    // 标识
                    boolean pushFlag = "-1".equals(rowPushStatus) || "0".equals(rowPushStatus);
                    // 比较
                    if (pushFlag && unPushAmount.compareTo(BigDecimal.ZERO) < 0) {
                        // 负数
                        if (negativeMap.containsKey(itemTypeNo)) {
                            // 存在
                            BigDecimal totalUnPushAmount = negativeMap.get(itemTypeNo).add(unPushAmount);
                            // Negative rows with status -1 or 0 are summed per item type number
                            // before the removal below discards them. Example: rows of -30 and -20
                            // under room give room mapped to -50.
                            negativeMap.put(itemTypeNo, totalUnPushAmount);
                        } else {
                            // 不存在
                            negativeMap.put(itemTypeNo, unPushAmount);
                        }
                    }
                }
                // Only rows whose switch is 1, whose status is not 1 and whose amount is above
                // zero are kept. From here each bill's collection holds just these rows, which
                // convertBill uses for both the row maps and the category sums.
                items.removeIf(item -> !"1".equals(item.getString("invoicable_switch")) || "1".equals(item.getString("rowpushstatus")) || item.getBigDecimal("unpushamount").compareTo(BigDecimal.ZERO) <= 0);
            }

            // This call must follow the removal and the completed negativeMap, since it sums the
            // remaining positive rows and then adds the negative totals per category.
            convertBill(map, bills, negativeMap);

            // 组织id
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("org"));
            // The org comes from the first loaded bill only. With no bills loaded, that index
            // fails and the catch block handles it.
            putPageCache(formPlugin, "currentOrg", String.valueOf(orgId));
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo", new QFilter("id", "=", orgId).toArray());
            // 开票机、账号信息
            BillCommonCustomEvent commonCustomEvent = new BillCommonCustomEvent();
            // 查询组织数据包
            DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObject(orgId);
            // initJqbh fills the map before initTerminalNo runs, because that method reads the
            // jqbhs and currentJqbh entries from it.
            commonCustomEvent.initJqbh(orgDynamicObject, "", "", map);
            commonCustomEvent.initAccount(org.getDynamicObject("epinfo").getString("number"), map);
            // 查询终端号
            initTerminalNo(orgDynamicObject, map);
            // 渠道判断
            boolean lqptChannel = EnterpriseHelper.isLqptChannel(org.getDynamicObject("epinfo").getString("number"));
            Map<String, String> accountMap = (Map<String, String>) map.get("accountMap");
            // isAllE is true when the channel check passes for the taxpayer number, or when the
            // map holds a non-empty accountMap entry.
            map.put("isAllE", lqptChannel || (accountMap != null && !accountMap.isEmpty()));
            updateCustomControl(formPlugin, map, "init");
        } catch (Exception e) {
            LOGGER.error("进入酒店工作台初始化失败", e);
            // On failure the error is logged, passed to the base class handler, and the control is
            // told that init failed, with no data.
            handleExcepiton(formPlugin, e);
            updateCustomControlError(formPlugin, null, "init");
        }
    }

    /**
     * 初始化终端号
     *
     * @param orgDynamicObject 使用组织
     * @param map              返回数据
     */
    private void initTerminalNo(DynamicObject orgDynamicObject, Map<String, Object> map) {
        // 纳税人识别号
        String taxNo = orgDynamicObject.getDynamicObject("epinfo").getString("number");
        //开票机信息
        Map<String, String> jqbhMap = (Map<String, String>) map.get("jqbhs");
        //当前开票机
        String currentJqbh = (String) map.get("currentJqbh");
        //开票机对应的终端号
        Map<String, List<String>> terminalNos = new HashMap<>(4);
        // Machine numbers with no equipment record are skipped. Bound terminals are fetched only
        // for equipment whose type passes isLyServer, so other equipment never gets an entry.
        Collection<String> jqbhs = jqbhMap.values();
        for (String jqbh : jqbhs) {
            DynamicObject es = EquipmentUtil.getEquipmentDynamicObjectByDevNo(jqbh, taxNo);
            if (null == es) {
                continue;
            }
            List<String> bindTerminalList = new ArrayList<>(1);
            if (EquipmentType.isLyServer(es.getString("equipmenttype"))) {
                bindTerminalList = EquipmentUtil.getTerminanMapListByDevNo(jqbh, taxNo);
            }
            if (bindTerminalList != null && bindTerminalList.size() > 0) {
                terminalNos.put(jqbh, bindTerminalList);
                // terminalNo is set only for the current machine and takes its first bound
                // terminal. If that machine has none, terminalNo stays unset while terminalNos
                // still lists every machine that has terminals.
                if (jqbh.equals(currentJqbh)) {
                    map.put("terminalNo", bindTerminalList.get(0));
                }
            }
        }
        map.put("terminalNos", terminalNos);
    }

    /**
     * 转换账单数据，汇总各账单类型的可开金额
     *
     * @param map       返回前端参数
     * @param bills     账单数据
     * @param negativeMap 负数金额数据
     */
    private void convertBill(Map<String, Object> map, DynamicObject[] bills, Map<String, BigDecimal> negativeMap) {
        // 可开票金额
        Map<String, BillCenterHotelApplyAmountDTO> applyAmountMap = new HashMap<>(8);
        // 账单类型
        DynamicObject[] categorys = BusinessDataServiceHelper.load("sim_bill_center_category",
                String.join(",", "name", "number"),
                new QFilter("status", "=", BillStatusEnum.AUDIT_SUCCESS.getCode()).and("enable", "=", "1").toArray(),
                "id asc");
        // 其他服务
        DynamicObject otherItemType = Arrays.stream(categorys).filter(category -> category.getPkValue().equals(4L)).findFirst().orElse(null);
        // Rows with no item type are shown under the loaded category whose id is 4L. When no such
        // category is loaded, an unsaved one with a resource name and number other is built only
        // for labels and grouping.
        if (otherItemType == null){
            otherItemType = BusinessDataServiceHelper.newDynamicObject("sim_bill_center_category");
            otherItemType.set("name", ResManager.loadKDString("其他服务", "BillCenterCommonCustomEvent_0", "imc-sim-service"));
            otherItemType.set("number", "other");
        }

        List<Map<String, Object>> billList = new ArrayList<>(bills.length);
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            // The bill becomes a nested map with org_id and tableName removed. Its row list is
            // paired below with the collection by index, so both must keep the same order and
            // length.
            Map<String, Object> billMap = DynamicObjectUtil.dynamicObjectToMap(bill, true);
            billMap.remove("org_id");
            billMap.remove("tableName");
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_isomerism_item_data");

            List<Map<String, Object>> itemList = (List<Map<String, Object>>) billMap.get("sim_isomerism_item_data");
            for (int i = 0; i < itemList.size(); i++) {
                Map<String, Object> item = itemList.get(i);
                item.remove("itemtype");
                item.remove("itemtype_id");
                item.remove("tableName");
                DynamicObject newItem = items.get(i);
                DynamicObject itemType = newItem.getDynamicObject("itemtype");
                if (itemType == null) {
                    itemType = otherItemType;
                }
                item.put("itemtypenumber", itemType.getString("number"));
                item.put("itemtypename", itemType.getString("name"));
                BillCenterHotelApplyAmountDTO applyAmountDto = applyAmountMap.computeIfAbsent(itemType.getString("number"), k -> new BillCenterHotelApplyAmountDTO());
                applyAmountDto.setCanApplyAmount(applyAmountDto.getCanApplyAmount().add(newItem.getBigDecimal("unpushamount")));
            }

            // Each bill's amount is the header invoicable_amount minus pushamount, rounded half up
            // to 2 places, whichever rows were removed. Example: 1000.005 minus 200 gives 800.01.
            BigDecimal unPushAmount = bill.getBigDecimal("invoicable_amount")
                    .subtract(bill.getBigDecimal("pushamount"))
                    .setScale(2, RoundingMode.HALF_UP);
            totalAmount = totalAmount.add(unPushAmount);

            billMap.put("invoicable_amount", unPushAmount);
            billList.add(billMap);
        }
        map.put("bills", billList);
        // 可开金额
        List<BillCenterHotelApplyAmountDTO> applyAmounts = new ArrayList<>(categorys.length);
        // One entry is built per audited, enabled category, in ascending id order. Category sums
        // are rounded to 2 places before the negatives are added.
        for (DynamicObject category : categorys) {
            BillCenterHotelApplyAmountDTO applyAmount = new BillCenterHotelApplyAmountDTO();
            applyAmount.setName(category.getString("name"));
            String number = category.getString("number");
            applyAmount.setNumber(number);
            BillCenterHotelApplyAmountDTO applyAmountDTO = applyAmountMap.get(number);
            if (applyAmountDTO != null) {
                applyAmount.setCanApplyAmount(applyAmountDTO.getCanApplyAmount().setScale(2, RoundingMode.HALF_UP));
            }
            applyAmounts.add(applyAmount);
        }
        // 遍历 负数金额处理
        for (BillCenterHotelApplyAmountDTO applyAmountObject : applyAmounts) {
            String number = applyAmountObject.getNumber();
            // Each negative total is added to the category with the same number; totals under
            // numbers with no loaded category are dropped. Example: room rows of 500 and 200 with
            // a negative total of -50 give 650.
            if (negativeMap.containsKey(number)) {
                // 本次负数金额
                applyAmountObject.setCanApplyAmount(applyAmountObject.getCanApplyAmount().add(negativeMap.get(number)));
            }
        }
        map.put("applyAmounts", applyAmounts);

        // totalAmount sums the per-bill header amounts, not the category amounts.
        map.put("totalAmount", totalAmount.setScale(2, RoundingMode.HALF_UP));
    }

}
