/*
 * Builds a single original-invoice bill from a heterogeneous bill push when the push carries hotel
 * workbench data, then runs the inherited filling and matching steps for every push. afterConvert
 * reads the "bills" option variable. When it holds JSON, convertHotelData parses it into a process
 * DTO, and createNewOriginalBill keeps only the first target bill and stamps the buyer fields onto
 * it. Each mapped detail row is kept only if its source header and entry ids appear among the DTO
 * items. Kept rows take their amounts, tax, quantity and prices from the DTO, and calcBillHead
 * then rolls those rows up into the header totals.
 */
package kd.imc.sim.formplugin.billcenter.convert;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelProcessDTO;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelProcessItemDTO;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 异构账单下推发票原始数据转换单 工作台插件
 */
public class IsomerismBill2OriginalBillWorkHotelConvertPlugin  extends AbstractIsomerismBill2OriginalBillConvertPlugin {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
    }

    /**
     * 计算主信息
     *
     * @param newBill 发票原始数据
     * @param items   发票原始数据明细集合
     */
    private void calcBillHead(DynamicObject newBill, DynamicObjectCollection items) {

        // Totals start at zero, so an empty row collection leaves every header amount at zero.
        // Example: rows (amount 100, tax 6, taxamount 106) and (50, 3, 53) give invoiceamount 150,
        // totaltax 9 and totalamount 159.
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            invoiceAmount = invoiceAmount.add(item.getBigDecimal("amount"));
            totalTax = totalTax.add(item.getBigDecimal("tax"));
            totalAmount = totalAmount.add(item.getBigDecimal("taxamount"));
        }
        newBill.set("invoiceamount", invoiceAmount);
        newBill.set("totaltax", totalTax);
        newBill.set("totalamount", totalAmount);
        // The surplus amount, surplus tax and old total start equal to the fresh totals, so in the
        // example they become 150, 9 and 159.
        newBill.set("surplusamount", invoiceAmount);
        newBill.set("surplustax", totalTax);
        newBill.set("oldtotalamount", totalAmount);
    }

    /**
     * 创建新发票原始数据
     *
     * @param entitySet      下推的目标单据实体集合
     * @param process        工作台处理数据
     */
    private DynamicObject createNewOriginalBill(ExtendedDataEntitySet entitySet, BillCenterHotelProcessDTO process) {
        // Takes the first target entity of the main type, and at least one must exist or the [0]
        // index fails. Its data entity is reused as the single new bill.
        ExtendedDataEntity extendedData = entitySet.FindByEntityKey(getTgtMainType().getName())[0];
        DynamicObject newBill = extendedData.getDataEntity();
        newBill.set("invoicetype", process.getInvoicetype());
        newBill.set("buyername", process.getBuyername());
        newBill.set("buyertaxno", process.getBuyertaxno());
        newBill.set("buyeraddr", process.getBuyeraddr());
        newBill.set("buyerbank", process.getBuyerbank());
        newBill.set("buyeremail", process.getBuyeremail());
        newBill.set("buyerphone", process.getBuyerphone());
        newBill.set("jqbh", process.getJqbh());
        newBill.set("terminalno", process.getTerminalno());
        newBill.set("account", process.getAccount());
        newBill.set("buyerproperty", process.getBuyerproperty());
        // 只处理一张单
        List<ExtendedDataEntity> mainTypeList = entitySet.getExtDataEntityMap().get("sim_original_bill");
        mainTypeList.clear();
        List<ExtendedDataEntity> extendedDataEntities = new ArrayList<>(4);
        extendedDataEntities.add(extendedData);
        entitySet.AddExtendedDataEntities("sim_original_bill", extendedDataEntities);
        return newBill;
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // The "bills" option variable carries the workbench process data as JSON. When it is blank
        // or absent, the hotel step is skipped and only the inherited steps run.
        Map<String, Object> variables = getOption().getVariables();
        String billStr = (String) variables.get("bills");
        if (StringUtils.isNotBlank(billStr)) {
            //从工作台下推
            convertHotelData(e, billStr);
        }
        // The hotel conversion runs first, so fillinItem, fillInBill and matchBill see the rebuilt
        // bill and rows. The same map and set are passed to fillInBill and then to matchBill, so
        // whatever fillInBill puts in them reaches matchBill.
        fillinItem(e);
        Map<Long, List<DynamicObject>> orgBillMaps = new HashMap<>(16);
        Set<String> taxNoSet = new HashSet<>(16);
        fillInBill(e, orgBillMaps, taxNoSet);
        matchBill(orgBillMaps, taxNoSet);
    }

    private void convertHotelData(AfterConvertEventArgs e, String billStr) {
        BillCenterHotelProcessDTO process = JSONObject.parseObject(billStr, BillCenterHotelProcessDTO.class);
        // Items are keyed by source bill id and source detail id joined with a fixed separator,
        // and when two items share a key the first is kept. The same key is rebuilt below from
        // each target row's source.
        Map<String, BillCenterHotelProcessItemDTO> itemsMap = process.getItems().stream().collect(Collectors.toMap(k -> k.getSid() + "●◆■" + k.getSdetailid(), v -> v, (v1, v2) -> v1));
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        DynamicObject newBill = createNewOriginalBill(entitySet, process);
        Map<String, DynamicProperty> sourceFieldProperties = e.getFldProperties();
        ExtendedDataEntity[] itemExtendedDataEntities = entitySet.FindByEntityKey("sim_original_bill_item");
        DynamicObjectCollection items = newBill.getDynamicObjectCollection("sim_original_bill_item");
        // Rows created by field mapping are removed, and only rows matched to a process item are
        // added back in the loop.
        items.clear();
        // Unit prices are computed in all-electronic mode when the invoice type just copied from
        // the process counts as all-electronic, or when iselepaper is "1".
        boolean isAllEle = InvoiceUtils.isAllEInvoice(newBill.getString("invoicetype")) || "1".equals(newBill.getString("iselepaper"));
        List<ExtendedDataEntity> extendedDataEntities = new ArrayList<>(items.size());
        for (ExtendedDataEntity itemExtendedDataEntity : itemExtendedDataEntities) {
            //明细
            List<DynamicObject> sourceItems = (List<DynamicObject>) itemExtendedDataEntity.getValue("ConvertSource");
            DynamicObject source = sourceItems.get(0);
            Object sourceId = sourceFieldProperties.get("id").getValue(source);
            Object sourceEntryId = sourceFieldProperties.get("sim_isomerism_item_data.id").getValue(source);
            BillCenterHotelProcessItemDTO processItem = itemsMap.get(sourceId + "●◆■" + sourceEntryId);
            // Rows with no matching process item are left out of both the bill's rows and the
            // rebuilt entity list, so they are dropped from the result.
            if (processItem != null) {
                extendedDataEntities.add(itemExtendedDataEntity);
                DynamicObject item = itemExtendedDataEntity.getDataEntity();
                items.add(item);
                item.set("taxamount", processItem.getTotalamount());
                item.set("tax", processItem.getTax());
                // Amount is the tax-inclusive total minus tax. For example, totalamount 106 with
                // tax 6 gives amount 100, and remainvalidamount is then 106 when hsbz is "1" and
                // 100 otherwise.
                item.set("amount", processItem.getTotalamount().subtract(processItem.getTax()));
                item.set("remainvalidtax", processItem.getTax());
                item.set("remainvalidamount", "1".equals(newBill.getString("hsbz"))
                        ? item.get("taxamount") : item.get("amount"));
                item.set("num", processItem.getUnpushnum());
                item.set("remainvalidnum", processItem.getUnpushnum());
                item.set("taxunitprice", processItem.getPrice());
                // The unit price is recomputed only when the unpushed quantity is non-null and
                // non-zero; otherwise unitprice keeps whatever the mapping set.
                if (!MathUtils.isNullOrZero(processItem.getUnpushnum())) {
                    item.set("unitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("amount"), processItem.getUnpushnum(), isAllEle));
                }
            }
        }
        calcBillHead(newBill, items);
        // The row entity list is replaced with only the kept rows so it matches the bill's rows,
        // and the updated set is written back to the event.
        List<ExtendedDataEntity> extendedDataEntityList = entitySet.getExtDataEntityMap().get("sim_original_bill_item");
        extendedDataEntityList.clear();
        entitySet.AddExtendedDataEntities("sim_original_bill_item", extendedDataEntities);
        e.setTargetExtDataEntitySet(entitySet);
    }
}
