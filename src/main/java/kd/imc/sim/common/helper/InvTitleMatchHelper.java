/*
 * Fills in buyer details on invoice bills, given either as maps or as BillVo objects, from the
 * organization's invoice-title records in bdm_invice_title_strate. An org-level title setting has
 * two switches. Mapping replaces the buyer name and tax number with a matched title's values and
 * derives address, bank, phone and email through BillMatchHelper. Completion fills only blank
 * fields. Both matchInvTitle overloads change the bills in place, running mapping first and
 * completion second over the same objects, so completion sees what mapping wrote. Personal buyers
 * (buyer property "1") fall back to matchBuyerPerson, which reads an id code from personal titles
 * or customer base data. setAsstactInfo separately fills a blank buyer name from customer or
 * supplier data.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceBuyerTypeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.AsstactTypeEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.match.BillMatchHelper;

/**
 * Holds only static methods; the logger is its one field, so no bill state is kept between calls.
 */
public class InvTitleMatchHelper {
    private static final Log LOG = LogFactory.getLog(InvTitleMatchHelper.class);

    /**
     * 抬头匹配，根据匹配到抬头数据自动映射地址和电话，银行和账号
     */
    public static void matchInvTitle(Map<String, List<Map<String, Object>>> oriBillListMap, Long orgId) {
        // Without a title setting for the org, neither mapping nor completion runs and the maps
        // are left untouched.
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(orgId);
        if (invTitleSetting == null) {
            return;
        }
        // 开具抬头映射
        boolean openTitleMapping = invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_IMPORT.getCode());
        // The mapping switch is read from the setting field whose name is the code of
        // TIT_MAPP_BILL_IMPORT.
        if (openTitleMapping) {
            // One BillMatchHelper is reused for every map in the mapping pass.
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // The keys of oriBillListMap are never read; only the bill lists matter, and null or
            // empty lists are skipped.
            for (Map.Entry<String, List<Map<String, Object>>> entry : oriBillListMap.entrySet()) {
                List<Map<String, Object>> billList = entry.getValue();
                if (null == billList || billList.isEmpty()) {
                    continue;
                }
                for (Map<String, Object> map : billList) {
                    // String.valueOf turns an absent buyerproperty into "null", which
                    // getTitleBuyerType treats like any code other than "1" or "2" and maps to
                    // "1".
                    String buyerProperty = String.valueOf(map.get("buyerproperty"));
                    // These casts throw ClassCastException if buyername or buyertaxno holds a
                    // non-String value.
                    String buyerName = (String) map.get("buyername");
                    String originalBuyerTaxNo = (String) map.get("buyertaxno");
                    // 尝试匹配对应的购方信息
                    DynamicObject titleObj = getTitleObjByFilter(buyerName, originalBuyerTaxNo, "", orgId, getTitleBuyerType(buyerProperty));
                    // With forcemapping set, one unmatched bill aborts the whole call, but maps
                    // handled earlier keep their changes. Otherwise a personal buyer with an empty
                    // tax number gets an id code from matchBuyerPerson, which may store null.
                    if (null == titleObj) {
                        if (invTitleSetting.getBoolean("forcemapping")) {
                            throw new MsgException(ResManager.loadKDString("未找到可映射的开票抬头，请查证后再导入开票申请单",
                                "OriginalBillImportPlugin_308", "imc-sim-formplugin"));
                        }
                        if (StringUtils.equals(buyerProperty, "1") && StringUtils.isEmpty(originalBuyerTaxNo)) {
                            LOG.info("匹配个人信息...");
                            map.put("buyertaxno", matchBuyerPerson(orgId, buyerName));
                        }
                        continue;
                    }
                    // 如果购方信息完整，则跳过处理
                    if ((StringUtils.equals(buyerProperty, "1") && checkBuyerInfoByPerson(map))
                        || checkBuyerInfo(map)) {
                        // Bills that are already complete keep their own values even though a
                        // title matched: a personal buyer needs only tax number and name, while
                        // any buyer also passes with tax number, name, address and bank all
                        // non-blank.
                        continue;
                    }
                    // Name and tax number are replaced outright by the title's values; for
                    // personal buyers the title's idcode stands in for taxno.
                    map.put("buyername", titleObj.getString("name"));
                    String buyerTaxNo = titleObj.getString("taxno");
                    if (StringUtils.equals(buyerProperty, "1")) {
                        buyerTaxNo = titleObj.getString("idcode");
                    }
                    map.put("buyertaxno", buyerTaxNo);
                    // 根据购方地址电话 开户行及账号 映射全称地址和开票名称
                    DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                    if (!CollectionUtils.isEmpty(items)) {
                        // A throwaway sim_original_bill object is built from the map only so
                        // matchBuyerAddrAndBank can work on it. Its four result fields are then
                        // copied back, replacing whatever the map held, unlike the completion pass
                        // below.
                        DynamicObject billHead =
                            BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                        DynamicObjectUtil.map2DynamicObject(map, billHead);
                        billMatchHelper.matchBuyerAddrAndBank(billHead, items);
                        map.put("buyeraddr", billHead.getString("buyeraddr"));
                        map.put("buyerbank", billHead.getString("buyerbank"));
                        map.put("buyerphone", billHead.getString("buyerphone"));
                        map.put("buyeremail", billHead.getString("buyeremail"));
                    }

                    // A personal title with no idcode leaves the tax number empty, so the person
                    // lookup is tried as a second source.
                    if (StringUtils.equals(buyerProperty, "1") && StringUtils.isEmpty(buyerTaxNo)) {
                        LOG.info("匹配个人信息2...");
                        map.put("buyertaxno", matchBuyerPerson(orgId, buyerName));
                    }
                }
            }
        }

        // 开具抬头补全
        boolean isComplete = invTitleSetting.getBoolean("iscomplete");
        // Completion is independent of mapping and runs after it. When both are on, completion can
        // replace the tax number that mapping just wrote.
        if (isComplete) {
            for (Map.Entry<String, List<Map<String, Object>>> entry : oriBillListMap.entrySet()) {
                List<Map<String, Object>> billList = entry.getValue();
                if (null == billList || billList.isEmpty()) {
                    continue;
                }
                for (Map<String, Object> map : billList) {
                    String buyerProperty = String.valueOf(map.get("buyerproperty"));
                    // 购方属性为个人，不匹配开票抬头
                    if ("1".equals(buyerProperty)) {
                        continue;
                    }
                    // Personal buyers never reach here, so only the company-side title types are
                    // queried in this pass.
                    String buyerName = (String) map.get("buyername");
                    String buyerTaxpayerId = (String) map.get("buyertaxno");
                    // 增加过滤条件
                    QFilter orgIdFilter = ImcBaseDataHelper
                        .getInvTitleFilter(orgId)
                        .and("buyertype", "=", getTitleBuyerType(buyerProperty));
                    // 平台开票抬头匹配
                    // 匹配开票抬头，优先级：购方名称+购方税号>购方税号>购方名称
                    QFilter titleFilter = null;
                    // Priority example: name "A" and tax number "T" first query name = A and taxno
                    // = T. If nothing is found, the query is retried with taxno = T alone. With
                    // only one of the two present, a single query on that field is made, and with
                    // neither, no query runs.
                    DynamicObject titleObj = null;
                    if (StringUtils.isNotEmpty(buyerName) && StringUtils.isNotEmpty(buyerTaxpayerId)) {
                        titleFilter = new QFilter("name", "=", buyerName);
                        titleFilter.and("taxno", "=", buyerTaxpayerId);
                        titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                            titleFilter.and(orgIdFilter).toArray());
                        if (titleObj == null) {
                            titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                                titleFilter.and(orgIdFilter).toArray());
                        }
                    } else {
                        if (StringUtils.isNotBlank(buyerName)) {
                            titleFilter = new QFilter("name", "=", buyerName);
                        }
                        if (StringUtils.isNotBlank(buyerTaxpayerId)) {
                            titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                        }
                        if (titleFilter != null) {
                            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                                titleFilter.and(orgIdFilter).toArray());
                        }
                    }
                      // On a match the tax number is always taken from the title, but the name is
                      // filled only when blank.
                      if (titleObj != null) {
                          // 优先使用本系统设置号的抬头
                          map.put("buyertaxno", titleObj.getString("taxno"));
                          if (StringUtils.isBlank(map.get("buyername"))) {
                              map.put("buyername", titleObj.getString("name"));
                          }
                          DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                          if (!CollectionUtils.isEmpty(items)) {
                              // Same throwaway object as in mapping, but here each of the four
                              // fields is copied back only when blank on the map, so values the
                              // bill already carries survive.
                              DynamicObject billHead = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                              DynamicObjectUtil.map2DynamicObject(map, billHead);

                              // A new BillMatchHelper is created for each matched map in this
                              // pass.
                              new BillMatchHelper().matchBuyerAddrAndBank(billHead, items);
                              if (StringUtils.isBlank(map.get("buyeraddr"))) {
                                  map.put("buyeraddr", billHead.getString("buyeraddr"));
                              }
                              if (StringUtils.isBlank(map.get("buyerbank"))) {
                                  map.put("buyerbank", billHead.getString("buyerbank"));
                              }
                              if (StringUtils.isBlank(map.get("buyerphone"))) {
                                  map.put("buyerphone", billHead.getString("buyerphone"));
                              }
                              if (StringUtils.isBlank(map.get("buyeremail"))) {
                                  map.put("buyeremail", billHead.getString("buyeremail"));
                              }
                          }
                      }
                }
            }
        }
    }

    // 个人匹配
    public static String matchBuyerPerson(long orgId, String buyerName) {
        // Returns just the id code from matchBuyerPersonInfo, or null when the name is blank or
        // nothing matched.
        Map<String, String> matchResult = matchBuyerPersonInfo(orgId, buyerName);
        if (null == matchResult) {
            return null;
        }

        return matchResult.get("idcode");
    }

    /**
     * Lookup order: personal titles whose linked customer name equals buyerName, then personal
     * titles whose own name equals it, then enabled bd_customer records of type "4" with that name
     * visible to the org. Returns a map with name and idcode, or null. The name is the title's
     * when a title matched and the original buyerName otherwise.
     */
    public static Map<String, String> matchBuyerPersonInfo(long orgId, String buyerName) {
        HashMap<String, String> matchResult = new HashMap<>();
        // The map is filled before the blank check, but a blank name returns null and the map is
        // discarded.
        matchResult.put("name", buyerName);
        if (StringUtils.isBlank(buyerName)) {
            return null;
        }
        DynamicObject fpyTitle = null;
        String queryFields = "name,idcode";
        // 首先尝试从个人开票抬头里取证件号
        QFilter qFilterBase = new QFilter("buyertype", "=", InvoiceBuyerTypeEnum.person.getTypeCode());
        QFilter baseDataFilter = ImcBaseDataHelper.getInvTitleFilter(orgId);
        // 先按客户名称匹配抬头，再按抬头名称匹配
        QFilter custNameFilter = new QFilter("cust.customername", "=", buyerName);
        // Copies keep the base filters unchanged so the second query can reuse them without
        // inheriting the customer-name condition.
        QFilter filter = baseDataFilter.copy().and(qFilterBase.copy()).and(custNameFilter);
        DynamicObject[] fpyTitleColl = BusinessDataServiceHelper.load("bdm_invice_title_strate", queryFields, filter.toArray());
        // 查不到，根据名称继续查
        if (fpyTitleColl.length == 0) {
            QFilter qFilter = qFilterBase.copy();
            qFilter.and("name", "=", buyerName);
            qFilter.and(baseDataFilter.copy());
            fpyTitleColl = BusinessDataServiceHelper.load("bdm_invice_title_strate", queryFields, qFilter.toArray());
        }

        // Several titles may match; the first element of the loaded array is used, and the query
        // sets no order.
        if (fpyTitleColl.length > 0) {
            LOG.info("购方抬头信息：{}", fpyTitleColl[0].getString("idcode"));
            fpyTitle = fpyTitleColl[0];
        }
        // 取不到抬头，再去平台数据找一下
        if (null != fpyTitle) {
            matchResult.put("name", fpyTitle.getString("name"));
            // A matched title counts as a result even if its idcode is empty; the customer base
            // data is then not consulted.
            matchResult.put("idcode", fpyTitle.getString("idcode"));
            return matchResult;
        }

        // 从基础资料中取
        QFilter platformFilter = new QFilter("type", "=", "4");
        // Customer fallback: base data visible to the org, type "4", enabled, and an exact name
        // match.
        QFilter baseCustomerFilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", orgId);
        platformFilter.and("enable", "=", "1");
        platformFilter.and("name", "=", buyerName);
        platformFilter.and(baseCustomerFilter);
        DynamicObject[] platformColl =
            BusinessDataServiceHelper.load("bd_customer", "idno", platformFilter.toArray());

        // Only an unambiguous hit is used. Zero customers, or several with the same name, give
        // null.
        if (null != platformColl && platformColl.length == 1) {
            LOG.info("平台基础资料匹配到一个直接更新数据：{}", platformColl[0].getString("idno"));
            matchResult.put("idcode", platformColl[0].getString("idno"));
            return matchResult;
        } else {
            return null;
        }
    }

    // 如果已经开启开票抬头映射，那么购方信息核查时直接取抬头库数据
    public static void matchInvTitle(List<BillVo> billVoList, boolean isOpenTitleMapping,
        DynamicObject invTitleSettingDO) {
        // BillVo variant with the mapping flag and setting passed in by the caller. It differs
        // from the map version in these ways: it tries the buyer code first, it runs the person
        // fallback both when no title matches and after mapping, and its completion pass skips
        // only personal buyers that are already complete. Any exception, including the
        // forcemapping MsgException, is rethrown as a KDBizException carrying the original
        // exception's text.
        try {
            if (LOG.isInfoEnabled()) {
                LOG.info("抬头映射 " + isOpenTitleMapping);
            }
            if (invTitleSettingDO == null) {
                return;
            }
            if (CollectionUtils.isEmpty(billVoList)) {
                return;
            }
            // 开具抬头映射
            if (isOpenTitleMapping) {
                BillMatchHelper billMatchHelper = new BillMatchHelper();
                for (BillVo billVo : billVoList) {
                    String buyerProperty = String.valueOf(billVo.getBuyerProperty());
                    // 如果购方信息完整，则跳过处理
                    if ("1".equals(buyerProperty) && checkBuyerInfoByPerson(billVo)) {
                        // Only complete personal buyers are skipped here; company buyers are
                        // always mapped, even when their data is complete.
                        continue;
                    }
                    String buyerName = billVo.getBuyerName();
                    // 尝试匹配对应的购方信息
                    DynamicObject titleObj = getTitleObjByFilter(buyerName, billVo.getBuyerTaxpayerId(), billVo.getBuyerCode(), billVo.getOrgId(),
                        getTitleBuyerType(buyerProperty));
                    if (null == titleObj) {
                        // The person lookup runs before the forcemapping check, so it is done even
                        // when the call is about to abort.
                        setBuyInfoByBill(buyerProperty, buyerName, billVo);

                        if (invTitleSettingDO.getBoolean("forcemapping")) {
                            throw new MsgException(ResManager.loadKDString("未找到可映射的开票抬头，请查证后再导入开票申请单",
                                "OriginalBillImportPlugin_308", "imc-sim-formplugin"));
                        }
                        continue;
                    }
                    // 设置购方信息
                    billVo.setBuyerName(titleObj.getString("name"));
                    // 个人的时候取idcode值
                    if (StringUtils.equals(buyerProperty, "1")) {
                        billVo.setBuyerTaxpayerId(titleObj.getString("idcode"));
                    } else {
                        billVo.setBuyerTaxpayerId(titleObj.getString("taxno"));
                    }

                    // 根据购方地址电话 开户行及账号 映射全称地址和开票名称
                    DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                    if (!CollectionUtils.isEmpty(items)) {
                        // bean2DynamicObject copies the BillVo into a temporary bill so address
                        // and bank can be matched. All four results overwrite the BillVo's fields.
                        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                        DynamicObjectUtil.bean2DynamicObject(billVo, bill);
                        billMatchHelper.matchBuyerAddrAndBank(bill, items);
                        billVo.setBuyerAddressAndTel(bill.getString("buyeraddr"));
                        billVo.setBuyerBankAndAccount(bill.getString("buyerbank"));
                        billVo.setBuyerRecipientPhone(bill.getString("buyerphone"));
                        billVo.setBuyerRecipientMail(bill.getString("buyeremail"));
                    }
                    // Covers a personal title that lacked an idcode, leaving the tax id empty
                    // after mapping.
                    setBuyInfoByBill(buyerProperty, buyerName, billVo);

                }
            }
            // 开具抬头补全
            boolean isComplete = invTitleSettingDO.getBoolean("iscomplete");
            // Unlike the map version, incomplete personal buyers take part in completion too, and
            // they are matched against titles of the buyer type getTitleBuyerType gives for "1".
            if (isComplete) {
                for (BillVo billVo : billVoList) {
                    String buyerProperty = String.valueOf(billVo.getBuyerProperty());
                    // 个人购方信息完整时，不匹配开票抬头
                    if ("1".equals(buyerProperty) && checkBuyerInfoByPerson(billVo)) {
                        continue;
                    }
                    String buyerName = billVo.getBuyerName();
                    String buyerTaxpayerId = billVo.getBuyerTaxpayerId();
                    // 增加过滤条件
                    QFilter orgIdFilter = ImcBaseDataHelper
                            .getInvTitleFilter(billVo.getOrgId())
                            .and("buyertype", "=", getTitleBuyerType(buyerProperty));
                    // 平台开票抬头匹配
                    // 匹配开票抬头，优先级：购方名称+购方税号>购方税号>购方名称
                    QFilter titleFilter = null;
                    DynamicObject titleObj = null;
                    // Same priority as the map version: name plus tax number, then tax number
                    // alone, otherwise whichever single field is non-blank.
                    if (StringUtils.isNotEmpty(buyerName) && StringUtils.isNotEmpty(buyerTaxpayerId)) {
                        titleFilter = new QFilter("name", "=", buyerName);
                        titleFilter.and("taxno", "=", buyerTaxpayerId);
                        titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                                titleFilter.and(orgIdFilter).toArray());
                        if (titleObj == null) {
                            titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                                    PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                                    titleFilter.and(orgIdFilter).toArray());
                        }
                    } else {
                        if (StringUtils.isNotBlank(buyerName)) {
                            titleFilter = new QFilter("name", "=", buyerName);
                        }
                        if (StringUtils.isNotBlank(buyerTaxpayerId)) {
                            titleFilter = new QFilter("taxno", "=", buyerTaxpayerId);
                        }
                        if (titleFilter != null) {
                            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                                    PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                                    titleFilter.and(orgIdFilter).toArray());
                        }
                    }
                    // The tax id is taken from the title's taxno whatever the buyer property; the
                    // name is filled only when blank.
                    if (titleObj != null) {
                        billVo.setBuyerTaxpayerId(titleObj.getString("taxno"));
                        if (StringUtils.isBlank(billVo.getBuyerName())) {
                            billVo.setBuyerName(titleObj.getString("name"));
                        }
                        DynamicObjectCollection items = titleObj.getDynamicObjectCollection("items");
                        if (!CollectionUtils.isEmpty(items)) {
                            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                            DynamicObjectUtil.bean2DynamicObject(billVo, bill);

                            new BillMatchHelper().matchBuyerAddrAndBank(bill, items);
                            // isEmpty is used here, so a field holding only spaces counts as
                            // filled and is not replaced.
                            if (StringUtils.isEmpty(billVo.getBuyerAddressAndTel())) {
                                billVo.setBuyerAddressAndTel(bill.getString("buyeraddr"));
                            }
                            if (StringUtils.isEmpty(billVo.getBuyerBankAndAccount())) {
                                billVo.setBuyerBankAndAccount(bill.getString("buyerbank"));
                            }
                            if (StringUtils.isEmpty(billVo.getBuyerRecipientPhone())) {
                                billVo.setBuyerRecipientPhone(bill.getString("buyerphone"));
                            }
                            if (StringUtils.isEmpty(billVo.getBuyerRecipientMail())) {
                                billVo.setBuyerRecipientMail(bill.getString("buyeremail"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged and wrapped, so callers see a KDBizException whatever the
            // original type was.
            LOG.info(String.format("匹配开票抬头失败：%s", e));
            throw new KDBizException(
                String.format(ResManager.loadKDString("匹配开票抬头失败：%s", "InvTitleMatchHelper_0", "imc-sim-service"), e));
        }
    }

    // 购方类型映射
    private static String getTitleBuyerType(String billBuyerType) {
        // Bill buyer property to title buyer type: "1" gives "2", "2" gives "3", and any other
        // value, including "null" from a missing property, gives "1".
        String buyerType = "1";
        if ("1".equals(billBuyerType)) {
            buyerType = "2";
        } else if ("2".equals(billBuyerType)) {
            buyerType = "3";
        }
        return buyerType;
    }

    private static void setBuyInfoByBill(String buyerProperty, String buyerName, BillVo billVo) {

        // Acts only for personal buyers with an empty tax id; the looked-up value may be null and
        // is set as is.
        if (StringUtils.equals(buyerProperty, "1") && StringUtils.isEmpty(billVo.getBuyerTaxpayerId())) {
            // 如果个人抬头有税号，不设置
            // 尝试取自定义档案的抬头
            billVo.setBuyerTaxpayerId(matchBuyerPerson(billVo.getOrgId(), buyerName));
        }
    }

    /**
     * Finds one title for the org and buyer type in three steps. First the title number equal to
     * buyerCode, when one is given. Next a title whose name or tax number matches. Last a title
     * whose linked customer's name or tax number matches. If the code lookup fails and both name
     * and tax number are blank, it returns null without further queries.
     */
    private static DynamicObject getTitleObjByFilter(String name, String taxNo, String buyerCode, Long orgId,
        String cusType) {
        String selFields = PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true);
        // 增加过滤条件，按购方类型匹配
        QFilter orgIdFilter = ImcBaseDataHelper.getInvTitleFilter(orgId)
			.and("buyertype", "=", cusType);
        if (StringUtils.isNotBlank(buyerCode)) {
            QFilter titleBuyerCodeFilter = new QFilter("number", "in", buyerCode);
            DynamicObject titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", selFields,
                titleBuyerCodeFilter.and(orgIdFilter).toArray());
            if (null != titleObj) {
                return titleObj;
            }
        }
        if (StringUtils.isBlank(name) && StringUtils.isBlank(taxNo)) {
            return null;
        }
        // Seed condition that the OR terms are appended to. Because name or tax number is
        // non-blank at this point, at least one real term is always added.
        QFilter titleFilter = new QFilter("1", "=", -1);

        if (StringUtils.isNotBlank(name)) {
            // Either field alone is enough: name "A" with tax number "T" also finds a title named
            // "B" that carries taxno "T", unlike the AND-first order of the completion passes.
            titleFilter.or("name", "=", name);
        }
        if (StringUtils.isNotBlank(taxNo)) {
            titleFilter.or("taxno", "=", taxNo);
        }
        DynamicObject titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", selFields,
            titleFilter.and(orgIdFilter).toArray());

        if (null == titleObj) {
            // Second chance through the customer linked to the title, using the same either-field
            // rule.
            QFilter cusFilter = new QFilter("1", "=", -1);
            if (StringUtils.isNotBlank(name)) {
                cusFilter.or("cust.customername", "=", name);
            }
            if (StringUtils.isNotBlank(taxNo)) {
                cusFilter.or("cust.customertaxno", "=", taxNo);
            }
            titleObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", selFields,
                cusFilter.and(orgIdFilter).toArray());
        }
        return titleObj;
    }

    /**
     * 个人购方信息检查，购方税号和名称都不为空时返回 true
     * 
     * @param bill
     *            BillVo、DynamicObject 或者 Map<String, Object>
     */
    public static boolean checkBuyerInfoByPerson(Object bill) {
        // Only tax number and name are checked. A null or any other object type gives false.
        if (bill instanceof Map) {
            return StringUtils.isNotBlank(((Map)bill).get("buyertaxno"))
                && StringUtils.isNotBlank(((Map)bill).get("buyername"));
        } else if (bill instanceof BillVo) {
            return StringUtils.isNotBlank(((BillVo)bill).getBuyerTaxpayerId())
                && StringUtils.isNotBlank(((BillVo)bill).getBuyerName());
        } else if (bill instanceof DynamicObject) {
            return StringUtils.isNotBlank(((DynamicObject)bill).getString("buyertaxno"))
                && StringUtils.isNotBlank(((DynamicObject)bill).getString("buyername"));
        }
        return false;
    }

    /**
     * 购方信息完整检查，税号、名称、地址电话、开户行及账号都不为空时返回 true
     */
    public static boolean checkBuyerInfo(Map<String, Object> bill) {
        // Phone and email are not required for a bill to count as complete.
        return StringUtils.isNotBlank(bill.get("buyertaxno")) && StringUtils.isNotBlank(bill.get("buyername"))
            && StringUtils.isNotBlank(bill.get("buyeraddr")) && StringUtils.isNotBlank(bill.get("buyerbank"));
    }

    /**
     * 开票抬头映射
     */
    public static boolean checkOpenTitleMapping(Long org) {
        // False when the org has no title setting.
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(org);
        return invTitleSetting != null
            && invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_IMPORT.getCode());
    }

    /**
     * 根据往来户类型和编号补全购方名称
     *
     * @param bills 账单信息
     * @param isOpenTitleMapping  是否开启开票抬头映射
     */
    public static void setAsstactInfo(List<BillVo> bills, boolean isOpenTitleMapping) {
        // Partner lookup runs only while title mapping is on. Bills with a blank partner type or
        // number are skipped.
        if (!isOpenTitleMapping) {
            LOG.info("InvTitleMatchHelper setAsstactInfo isOpenTitleMapping is false");
            return;
        }
        for (BillVo bill : bills) {
            String asstactType = bill.getAsstactType();
            String asstact = bill.getAsstact();
            if (StringUtils.isBlank(asstactType) || StringUtils.isBlank(asstact)) {
                continue;
            }
            getAsstactInfo(bill);
        }
    }

    private static void getAsstactInfo(BillVo bill) {
        // An unknown partner type code gives null here and the bill is left unchanged.
        AsstactTypeEnum asstact = AsstactTypeEnum.getByCode(bill.getAsstactType());
        LOG.info(String.format("InvTitleMatchHelper getAsstactInfo bill:%s",
            SerializationUtils.toJsonString(bill)));
        if (null == asstact) {
            return;
        }
        String number = bill.getAsstact();
        // Matches an enabled record by exact number; the org's base-data filter is added in each
        // case below.
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and("enable", "=", "1");
        Long orgId = bill.getOrgId();
        DynamicObject asstactObject = null;
        // Only the CUSTOMERS and SUPPLIER types query anything; every other type leaves
        // asstactObject null.
        switch (asstact) {
            case CUSTOMERS:
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", orgId);
                asstactObject = BusinessDataServiceHelper.loadSingle("bd_customer", "name",
                    qFilter.and(baseDataFilter).toArray());
                break;
            case SUPPLIER:
                baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgId);
                asstactObject = BusinessDataServiceHelper.loadSingle("bd_supplier", "name",
                    qFilter.and(baseDataFilter).toArray());
                break;
            default:break;
        }
        // An existing buyer name is kept; the partner's name only fills a blank one.
        if (null != asstactObject && StringUtils.isBlank(bill.getBuyerName())) {
            bill.setBuyerName(asstactObject.getString("name"));
        }
    }
}
