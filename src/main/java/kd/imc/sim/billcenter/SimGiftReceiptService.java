/*
 * Checks a bill-center bill before a receipt code is made for it. checkGroupGoodsItems hands the
 * bill's detail rows to dealGroupGoodsItemMethod, which groups them by a key. The key is built
 * from row fields and, when getBdmGoodsInfoObject finds an enabled goods record for the row's
 * product code, from that record's fields too. Rows sharing a key are added into the first row of
 * the group. The check then rejects the bill if any merged row has a null or negative
 * unpushamount, or if the header remain_amount is null or not above zero.
 */
package kd.imc.sim.billcenter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * 账单中心：小票信息服务方法
 **/

public class SimGiftReceiptService {

    private static Log LOGGER = LogFactory.getLog(SimGiftReceiptService.class);

    /**
     * 校验主表金额、明细表中大于0的数据
     *
     * @param billCenterObject 数据
     */
    public void checkGroupGoodsItems(DynamicObject billCenterObject) {
        // 获取明细行
        DynamicObjectCollection items = billCenterObject.getDynamicObjectCollection("sim_isomerism_item_data");
        // 用来合并 商品
        Map<String, DynamicObject> groupItemMap = new HashMap<>(items.size());
        // 系统编码
        String systemCode = billCenterObject.getString("system_code");
        // 纳税主体
        DynamicObject orgObject = billCenterObject.getDynamicObject("org");
        // 逻辑方法
        dealGroupGoodsItemMethod(systemCode, orgObject, groupItemMap, items);
        // 校验存在负金额的明细行
        for (Map.Entry<String, DynamicObject> entryObject : groupItemMap.entrySet()) {
            // Each map value is the first detail row seen for its key, already carrying the merged
            // totals, so this checks the combined amount rather than single rows. Example: rows of
            // 80 and -100 give -20 and the bill is rejected.
            DynamicObject itemObject = entryObject.getValue();
            BigDecimal unPushAmount = itemObject.getBigDecimal("unpushamount");
            if (unPushAmount == null || unPushAmount.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadKDString("合并明细行后，存在金额为负数的明细行，请检查账单。", "SimIsomerismBillGiftReceiptCreateOp_9", "imc-sim-formplugin"));
            }
        }
        // 主表未开金额
        BigDecimal totalAmount = billCenterObject.getBigDecimal("remain_amount");
        // 金额小于等于0时，不能生成小票码
        if (totalAmount == null || totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            // The header check runs only after the row check, so a bill that fails both reports
            // the negative-row message.
            throw new KDBizException(ResManager.loadKDString("整单金额为负数或0的账单，不允许生成小票码。", "SimIsomerismBillGiftReceiptCreateOp_10", "imc-sim-formplugin"));
        }
    }

    /**
     * 按照商品信息合并明细行数据，包含通用方法，账单中心默认使用上面的checkGroupGoodsItems
     *  @param systemCode      系统编码
     * @param orgObject       纳税主体数据包
     * @param groupItemMap    合并后map
     * @param items           原始明细行
     */
    public void dealGroupGoodsItemMethod(String systemCode, DynamicObject orgObject, Map<String, DynamicObject> groupItemMap, DynamicObjectCollection items) {
        // 纳税人识别号
        String orgCode = orgObject.getString("number");
        // 开始循环
        for (DynamicObject item : items) {
            // 商品编码
            String goodsCode = item.getString("product_code");
            // An org lookup and a goods lookup run for every row, even rows that repeat a product
            // code. Null here means either the org or the goods record was not found.
            DynamicObject goodsInfoObject = getBdmGoodsInfoObject(systemCode, orgCode, goodsCode);
            // 商品名称
            String goodsName = item.getString("product_name");
            // 行性质
            String lineProperty = item.getString("line_property");
            // 税率
            BigDecimal taxRate = item.getBigDecimal("tax_rate");
            // 税收分类编码
            String taxCode = item.getString("tax_code");
            // key
            String key = goodsName + taxRate + lineProperty;
            // 查询商品默认值
            if (goodsInfoObject != null) {
                // 取规格型号，单位，优惠字段做条件
                String specifications = goodsInfoObject.getString("specifications");
                // 单位
                String unit = goodsInfoObject.getString("unit");
                // 优惠政策
                String privilegeflag = goodsInfoObject.getString("privilegeflag");
                // 政策类型
                String privilegetype = goodsInfoObject.getString("privilegetype");
                // key
                key = key + specifications + unit + privilegeflag + privilegetype;
            }
            // The parts are joined with no separator, and a null field appears as the text null.
            // The tax rate enters as BigDecimal text, so 0.06 and 0.060 make different keys.
            // Example: name Room, rate 0.06, property 0, no goods record and tax code T give
            // Room0.060T.
            key = key + taxCode;

            LOGGER.info("dealGroupGoodsItemMethod, key:{}", key);
            // 判断是否存在
            if (groupItemMap.containsKey(key)) {
                // 存在
                DynamicObject groupItem = groupItemMap.get(key);
                // 合并金额
                BigDecimal unPushAmount = groupItem.getBigDecimal("unpushamount");
                // The stored row is the same object as the first matching row in items, so these
                // sets change that bill row in place. A null unpushamount on either side throws
                // here.
                BigDecimal totalUnPushAmount = unPushAmount.add(item.getBigDecimal("unpushamount"));
                // 可开金额、单价取合并后金额，数量按正负取1或-1
                groupItem.set("unpushamount", totalUnPushAmount);
                // A merged row stands for one unit: its price equals the merged amount and its
                // quantity is 1, or -1 when the total is negative, with zero counting as 1.
                // Example: 100 plus -30 gives amount 70, price 70, quantity 1; 20 plus -50 gives
                // -30, price -30, quantity -1.
                groupItem.set("product_price", totalUnPushAmount);
                int totalUnPushNum = 0;
                if (totalUnPushAmount.compareTo(BigDecimal.ZERO) >= 0) {
                    totalUnPushNum = 1;
                } else {
                    totalUnPushNum = -1;
                }
                groupItem.set("unpushnum", totalUnPushNum);

                // 可开税额合并
                BigDecimal taxAmount = groupItem.getBigDecimal("unpushtax");
                // Rows that are never merged keep their own quantity, price and tax untouched.
                groupItem.set("unpushtax", taxAmount.add(item.getBigDecimal("unpushtax")));
            } else {
                // 不存在
                groupItemMap.put(key, item);
            }
        }
    }

    /**
     * 查询商品信息是否存在
     *
     * @param systemCode  系统编码
     * @param orgCode     组织编码
     * @param productCode 商品
     * @return 商品默认值
     */
    private DynamicObject getBdmGoodsInfoObject(String systemCode, String orgCode, String productCode) {
        LOGGER.info("getBdmGoodsInfoObject, systemCode:{}, orgCode:{}, productCode:{}", systemCode, orgCode, productCode);
        // 组织service
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // The org is found by system code plus org number, and only its id is then used to scope
        // the goods query.
        QFilter qFilter = new QFilter("system_code", "=", systemCode)
                .and("number", "=", orgCode);
        // 查询主体信息
        DynamicObject sourceTargetObject = billCenterInvoiceCommonService.getOrgMethod(qFilter);
        if (sourceTargetObject != null) {
            // 组织id
            Long orgId = sourceTargetObject.getLong("id");
            // 商品基础数据的组织过滤条件
            QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(orgId);
            LOGGER.info("getBdmGoodsInfoObject, orgid:{}, qFilter:{}", orgId, orgFilter);
            // The goods record must match the row's product code and have enable set to 1, within
            // the org's goods filter; when nothing matches, the method returns null.
            QFilter goodsFilter = new QFilter("number", "=", productCode)
                    .and("enable", "=", "1");
            // 查询商品信息
            DynamicObject productObject = BusinessDataServiceHelper.loadSingle("bdm_goods_info", new QFilter[]{orgFilter, goodsFilter});
            // 判断是否存在
            if (productObject != null) {
                return productObject;
            }
        }
        // 返回Null
        return null;
    }
}
