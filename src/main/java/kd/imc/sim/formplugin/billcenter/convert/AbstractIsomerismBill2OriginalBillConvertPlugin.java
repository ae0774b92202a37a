/*
 * Completes original bills produced by a conversion from the source item data. fillinItem copies
 * each source row's tax rate onto its target item. fillInBill then fills saler data, goods info
 * and unit price, may reset the invoice type, groups bills by organization and collects saler tax
 * numbers. matchBill consumes that map and set to apply split or merge rules, saler address and
 * bank, and drawer strategy. The map and set are the only state passed between the steps, so
 * fillInBill must run before matchBill.
 */
package kd.imc.sim.formplugin.billcenter.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.match.ConditionMatchHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 异构单据转原始单据，补充字段
 */
public abstract class AbstractIsomerismBill2OriginalBillConvertPlugin extends AbstractConvertPlugIn {
    private static Log log = LogFactory.getLog(AbstractIsomerismBill2OriginalBillConvertPlugin.class);

    /**
     * Adds the item id, item tax rate and header id to the source query; fillinItem reads the tax
     * rate through the field property key registered here.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("sim_isomerism_item_data.id");
        e.addSrcField("sim_isomerism_item_data.tax_rate");
        e.addSrcField("id");
    }

    /**
     * Each target item needs a non-empty ConvertSource list, and only its first row is read; an
     * empty list throws IndexOutOfBoundsException and a null tax rate throws NullPointerException.
     */
    protected void fillinItem(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // 处理访问明细获取税率。
        ExtendedDataEntity[] itemExtendedDataEntities = entitySet.FindByEntityKey("sim_original_bill_item");
        for (ExtendedDataEntity itemExtendedDataEntity : itemExtendedDataEntities) {
            // 目标扩展行
            DynamicObject item = itemExtendedDataEntity.getDataEntity();
            // 源数据-没有这个字段需要用ConvertSource补充
            @SuppressWarnings("unchecked")
            List<DynamicObject> sourceBillRows = (List<DynamicObject>)itemExtendedDataEntity.getValue("ConvertSource");
            DynamicObject sourceItem = sourceBillRows.get(0);
            //获取税率
            BigDecimal taxRate = (BigDecimal) e.getFldProperties()
                .get("sim_isomerism_item_data.tax_rate").getValue(sourceItem);
            // 最简浮点数
            item.set("taxrate", TaxRateUtil.convertTaxRate(taxRate.stripTrailingZeros().toPlainString()));
        }
    }

    /**
     * Both orgBillMaps and taxNoSet must be writable: every target header is appended to the list
     * for its orgid, and its saler tax number goes into taxNoSet; orgSaleInfoMap lives only for
     * this call.
     */
    protected void fillInBill(AfterConvertEventArgs e, Map<Long, List<DynamicObject>> orgBillMaps, Set<String> taxNoSet) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(getTgtMainType().getName());
        Map<Long, SaleInfo> orgSaleInfoMap = new HashMap<>(entities.length);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject originalBill = entity.getDataEntity();
            originalBill.set("originbillseq", "100_" + UUID.getBatchNumber() + "_0001");
            // 填入销方信息
            fillInSalerInfo(orgSaleInfoMap, originalBill);
            // Must follow fillInSalerInfo, which writes salertaxno.
            taxNoSet.add(originalBill.getString("salertaxno"));
            // 计算单价或者数量
            boolean isAllEle = InvoiceUtils.isAllEInvoice(originalBill.getString("invoicetype"))
                || "1".equals(originalBill.getString("iselepaper"));
            // Counts items per extrafield2 value, with blank counted as 02; items with 01, blank
            // and 02 give {01=1, 02=2}.
            Map<String, Integer> countMap = new HashMap<>(8);
            // 商品信息和填入默认的税率编码。
            DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                // 如果有信息，则不需要处理
                fillInGoodInfos(originalBill, item);
                // 计算单价
                item.set("unitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("amount"), item.getBigDecimal("num"), isAllEle));
                String extrafield2 = item.getString("extrafield2");
                if (StringUtils.isBlank(extrafield2)) {
                    extrafield2 = "02";
                }
                if (countMap.containsKey(extrafield2)) {
                    countMap.put(extrafield2, countMap.get(extrafield2) + 1);
                } else {
                    countMap.put(extrafield2, 1);
                }
            }

            //获取动态表单开关
            String switch_cfg = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigType(), CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigKey());
            if (StringUtils.isNotBlank(switch_cfg) && "Y".equals(switch_cfg)) {
                //全部都特票则更新
                int specialInvoiceCount = countMap.containsKey("01") ? countMap.get("01") : 0;
                int normalInvoiceCount = countMap.containsKey("02") ? countMap.get("02") : 0;
                //明细都是特票
                if (specialInvoiceCount == items.size()) {
                    originalBill.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
                }
                //明细都是普票
                if (normalInvoiceCount == items.size()) {
                    originalBill.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
                }
            }
            // Keyed by orgid as a long, the same key matchBill uses for split rules and drawer
            // strategy lookup.
            orgBillMaps.computeIfAbsent(DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")), k -> new ArrayList<>()).add(originalBill);
        }
    }

    /**
     * Queries SaleInfo at most once per org per map; a missing result is replaced by a new
     * SaleInfo, which is cached too, so later bills of that org skip the query.
     */
    private void fillInSalerInfo(Map<Long, SaleInfo> salerInfoMap, DynamicObject originalBill) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid"));
        SaleInfo saleInfo = salerInfoMap.get(orgId);
        if (saleInfo == null) {
            saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            if (saleInfo == null) {
                saleInfo = new SaleInfo();
            }
        }
        salerInfoMap.put(orgId, saleInfo);
        originalBill.set("salername", saleInfo.getSaleName());
        originalBill.set("salertaxno", saleInfo.getSaleTaxNo());
        // 填入默认的机器编号
        if (StringUtils.isBlank(originalBill.getString("jqbh"))) {
            originalBill.set("jqbh", saleInfo.getDefaultDev());
        }
    }

    /**
     * Works in two stages: if spbm is set, a goods info record is matched and copied into blank
     * item fields; then any goodscode, from the source or that copy, is padded and resolved to a
     * tax class.
     */
    private void fillInGoodInfos(DynamicObject bill, DynamicObject item) {
        String goodsCode = item.getString("spbm");
        if (StringUtils.isNotBlank(goodsCode)) {
            String extrafield = item.getString("extrafield");
            long orgId;
            // A non-blank extrafield must be a numeric org id, or Long.parseLong throws
            // NumberFormatException.
            if (StringUtils.isNotBlank(extrafield)) {
                orgId = Long.parseLong(extrafield);
            } else {
                orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            }
            // The item's extrafield3 takes precedence over the header's textfield1.
            String systemCode = item.getString("extrafield3");
            if(StringUtils.isBlank(systemCode)){
                systemCode = bill.getString("textfield1");
            }
            if (log.isInfoEnabled()) {
                log.info(String.format("当前匹配行的商品名称为[%s]，开票项编码为[%s]，税收分类编码为[%s]，组织为[%s]，系统编码[%s]", item.getString("goodsname"), goodsCode, item.getString("goodscode"), orgId, systemCode));
            }
            DynamicObject goodsInfo = null;
            // Candidates are the org's goods info records whose number equals spbm, requested in
            // ascending priority; the loop keeps the first one, in iteration order, that passes
            // both checks.
            Map<Object, DynamicObject> goodsInfoMap = BusinessDataServiceHelper.loadFromCache(
                    "bdm_goods_info",
                    String.join(",", "id", "name", "unit", "specifications", "taxcode", "privilegeflag", "privilegetype", "filter_tag"),
                    ImcBaseDataHelper.getGoodsInfoFilter(orgId).and("number", "=", goodsCode).toArray(),
                    "priority asc");
            for (DynamicObject info : goodsInfoMap.values()) {
                //对已启用账单中心的用户处理逻辑：进行匹配开票项的时候，根据 开票项查询条件(bdm_goods_info) 的id，
                //查询对应的单据中的字段 lbsv_system_code(系统编码)，是否等于 所售商品或劳务(itemlist)指定的系统编码，
                //是否相等，相等使用当前的开票项，不相等，就不适用当前的开票项，然后找到相等的一条记录，并适用该开票项，
                //如果开票项查询条件没有匹配到任何一条记录，那么，就开具当前所售商品或劳务中所录入的开票项编码(和原来的处理逻辑一样)。
                //勾选启用账单中心->才进行匹配系统编码逻辑，没有勾选不需要处理
                //1.查询最新的开票项配置数据
                DynamicObject goodsInfoObject = BusinessDataServiceHelper.loadSingle(info.getLong("id"), "bdm_goods_info");
                if(goodsInfoObject != null){
                    //处理是否匹配系统编码方法
                    info = dealMatchGoodsInfoMethod(goodsInfoObject,systemCode,info);
                    if(info == null){
                        continue;
                    }
                }
                //判断是否符合条件
                String filterStr = info.getString("filter_tag");
                // filter_tag is evaluated against the whole bill, and a candidate that fails it is
                // skipped.
                if (!ConditionMatchHelper.verify(filterStr, bill)) {
                    continue;
                }
                if (log.isInfoEnabled()) {
                    log.info(String.format("开票项编码匹配到开票项，开票项编码为[%s],开票项id为[%s],策略条件是[%s]", goodsCode, info.getPkValue(), filterStr));
                }
                goodsInfo = info;
                break;
            }
            if (goodsInfo == null) {
                if (log.isInfoEnabled()) {
                    log.info(String.format("开票项编码未匹配到开票项，开票项编码为[%s],组织id为[%s]", goodsCode, orgId));
                }
                // With no match, an empty new object is used, so goodsid is still set and the
                // copies below read from it.
                goodsInfo = BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
            }
            item.set("goodsid", goodsInfo);
            // 商品名称
            if (StringUtils.isBlank(item.getString("goodsname"))) {
                item.set("goodsname", goodsInfo.getString("name"));
            }
            // 单位
            if (StringUtils.isBlank(item.getString("unit"))) {
                item.set("unit", goodsInfo.getString("unit"));
            }
            // 型号
            if (StringUtils.isBlank(item.getString("specification"))) {
                item.set("specification", goodsInfo.getString("specifications"));
            }
            // 税收分类编码
            if (StringUtils.isBlank(item.getString("goodscode"))) {
                DynamicObject taxCode = goodsInfo.getDynamicObject("taxcode");
                // A goods info without a tax code leaves goodscode empty, which makes the second
                // stage return early.
                item.set("goodscode", taxCode != null ? taxCode.getString("mergecode") : "");
            }
            // 增值税特殊管理
            if (StringUtils.isBlank(item.getString("policylogo"))) {
                item.set("policylogo", goodsInfo.getString("privilegeflag"));
            }
            // 零税率标识
            if (StringUtils.isBlank(item.getString("policycontants"))) {
                item.set("policycontants", goodsInfo.getString("privilegetype"));
            }
        }
        // This stage also runs for items without spbm when the source supplied a goodscode.
        String revenueCode = item.getString("goodscode");
        if (StringUtils.isBlank(revenueCode)) {
            return;
        }
        item.set("goodscode", fillInTaxCode(revenueCode));
        if (log.isInfoEnabled()) {
            log.info(String.format("税收分类编码不为空，开始进行补充简称，税收分类编码为[%s]", revenueCode));
        }
        // The lookup uses the padded code; a null result leaves taxratecodeid and goodssimplename
        // untouched.
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(item.getString("goodscode"));
        if (taxClassCode == null) {
            return;
        }
        item.set("taxratecodeid", taxClassCode);
        if (StringUtils.isBlank(item.getString("goodssimplename"))) {
            if (log.isInfoEnabled()) {
                log.info("查询到简称:{},进行补充!", taxClassCode.getString("simplename"));
            }
            item.set("goodssimplename", taxClassCode.getString("simplename"));
        }
    }
    /**
     * Returns info unchanged when the reloaded record lacks the lbsv_system_code field. Otherwise
     * both codes must be non-empty or a KDBizException aborts the conversion. On equality the
     * reloaded record replaces info, so its filter_tag is used; a mismatch returns null so the
     * caller skips it, e.g. systemCode A against B.
     */
    private DynamicObject dealMatchGoodsInfoMethod(DynamicObject goodsInfoObject, String systemCode,DynamicObject info) {
        //判断字段是否存在
        boolean hasField = DynamicObjectUtil.checkDynamicObjectHasField(goodsInfoObject, "lbsv_system_code");
        if(hasField){
            //获取配置表对应的属性
            String lbsv_system_code = goodsInfoObject.getString("lbsv_system_code");
            log.info("账单中心下推开票申请单，匹配开票项处理，systemCode:{}, lbsv_system_code:{}",systemCode,lbsv_system_code);
            if(StringUtils.isEmpty(systemCode)){
                String errorMsg = ResManager.loadKDString("当前账单中心订单数据下推开票申请单，系统编码为空！", "IsomerismBill2OriginalPlugin_1", "imc-sim-formplugin");
                throw new KDBizException(errorMsg);
            }
            if(StringUtils.isEmpty(lbsv_system_code)){
                String errorMsg = ResManager.loadKDString("当前匹配到开票项配置数据，系统编码字段为空！", "IsomerismBill2OriginalPlugin_2", "imc-sim-formplugin");
                throw new KDBizException(errorMsg);
            }
            //配置表的属性相等
            if(lbsv_system_code.equals(systemCode)){
                info = goodsInfoObject;
            }else{
                info = null;
            }
        }
        return info;
    }

    /**
     * 税收分类编码补0
     */
    private Object fillInTaxCode(String mergeCode) {
        int length = mergeCode.length();
        if (length >= 19) {
            return mergeCode;
        }
        StringBuilder mergeCodeSb = new StringBuilder(mergeCode);
        for (int i = 0; i < 19 - length; i++) {
            mergeCodeSb.append('0');
        }
        if (log.isInfoEnabled()) {
            log.info(String.format("税收分类编码不为空，开始进行补0操作，原税收分类编码[%s],补全后的税收分类编码[%s]", mergeCode, mergeCodeSb.toString()));
        }
        return mergeCodeSb.toString();
    }

    /**
     * For each organization, split or merge rules run on the whole group first with mode "2". Each
     * bill then gets saler address and bank from the settings for its tax number, or an empty
     * array when there are none. Its drawer comes from the org's strategies, with the fixed
     * default object as fallback.
     */
    protected void matchBill(Map<Long, List<DynamicObject>> orgBillMaps, Set<String> taxNoSet) {
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        // 匹配出票人
        DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
        defaultDrawerStrategy.set("drawerstrategy", "1,1,1");
        Map<Object, List<DynamicObject>> settingByTaxNo = BillValidaterHelper.getSettingByTaxNo(taxNoSet);
        for (Map.Entry<Long, List<DynamicObject>> entry : orgBillMaps.entrySet()) {
            // 匹配拆分
            billMatchHelper.matchSplitOrMergeRule(entry.getKey(), entry.getValue(), "2");
            DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(entry.getKey());
            for (DynamicObject originalBill : entry.getValue()) {
                // 匹配销方地址和银行账号
                List<DynamicObject> settings = settingByTaxNo.getOrDefault(originalBill.getString("salertaxno"), new ArrayList<>(1));
                billMatchHelper.matchSalerAddrAndBank(originalBill, settings.toArray(new DynamicObject[0]));
                billMatchHelper.matchDrawer(originalBill, drawerStrategyArr, defaultDrawerStrategy);
            }
        }
    }
}
