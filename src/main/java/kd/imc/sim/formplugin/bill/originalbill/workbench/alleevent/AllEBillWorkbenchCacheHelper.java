/*
 * Reads workbench state that is stored as strings in the page cache through
 * AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal and turns it into typed values. Id lists
 * are kept comma-separated under keys such as pks, mergebillPks, matchbillPks and their save_
 * variants, while per-bill data sits under the bill id itself or the id plus a suffix such as
 * invoice or relation. Id-list, relation and bill-number readers return an empty list, an empty
 * JSONObject or "[]" when the entry is blank; the other readers return or parse the raw value.
 * Nothing here writes to the cache.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @desc: 业务缓存工具类
 */
public class AllEBillWorkbenchCacheHelper {

    // 获取当前组织
    static Long getCurrentOrg(AbstractFormPlugin that) {
        // Throws NumberFormatException when currentOrg is missing or not numeric.
        return Long.parseLong(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "currentOrg"));
    }

    // 获取当前销方税号
    static String getCurrentSellerTaxNo(AbstractFormPlugin that) {
        return AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "currentSalerTaxNo");
    }


    // 缓存中合并关系
    static List<BillRelationDTO> getCacheMergeBillRelations(AbstractFormPlugin that) {
        return getCacheMergeRelations(that, "mergebillPks");
    }

    public static List<BillRelationDTO> getCacheMatchBillRelations(AbstractFormPlugin that) {
        return getCacheMergeRelations(that, "matchbillPks");
    }

    //获取合并单和匹配单之间的关系
    private static List<BillRelationDTO> getCacheMergeRelations(AbstractFormPlugin that, String key) {
        // All relations are kept in one JSON array under mergeRelations. Only those whose target
        // bill id is in the given key's id list are kept; for example, with relations for 11 and
        // 12 and mergebillPks "11", only the one for 11 is returned.
        String mergeRelationStr = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "mergeRelations");
        if (StringUtils.isBlank(mergeRelationStr)) {
            return new ArrayList<>(1);
        }
        List<BillRelationDTO> billRelations = JSONArray.parseArray(mergeRelationStr, BillRelationDTO.class);
        // 过滤当前页单据关系
        List<String> idList = AllEBillWorkbenchCacheHelper.getIdList(that, key);
        return billRelations.stream().filter(relation -> idList.contains(relation.gettBillId().toString())).collect(Collectors.toList());
    }

    // 单据编号与billid映射关系
    public static JSONObject getCacheBillNoMap(AbstractFormPlugin that) {
        // Bill numbers are mapped to bill ids in one JSON object under billNoMap.
        String mergeBillNoMap = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "billNoMap");
        if (StringUtils.isBlank(mergeBillNoMap)) {
            return new JSONObject();
        }
        return JSONObject.parseObject(mergeBillNoMap);
    }

    public static List<String> getCacheBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "pks");
    }

    public static List<String> getCacheMergeBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "mergebillPks");
    }

    static List<String> getSavedMergeBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "save_mergebillPks");
    }

    // 从缓存中获取单据关联的发票信息
    static String getCacheBillInvoiceStr(AbstractFormPlugin that, String mergeBillId) {
        // Returns the raw value, possibly blank; the value is written by nextStep and by
        // queryInvoiceByBillList.
        return AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, mergeBillId + "invoice");
    }

    // 从缓存获取单据关联的发票关系信息
    static String getCacheBillInvoiceRelations(AbstractFormPlugin that, String mergeBillId) {
        String splitRelationStr = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, mergeBillId + "relation");
        if (StringUtils.isBlank(splitRelationStr)) {
            // Returns "[]" so callers can always parse the result as a JSON array.
            return "[]";
        }
        return splitRelationStr;
    }

    public static List<String> getCacheMatchBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "matchbillPks");
    }

    public static List<String> getSavedMatchBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "save_matchbillPks");
    }

    public static DynamicObject getCacheMatchBillById(AbstractFormPlugin that, Long matchBillId) {
        // The match bill's JSON is cached under its id and rebuilt, with its entries, into a new
        // sim_match_bill object.
        String matchBillStr = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, String.valueOf(matchBillId));
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillStr), matchBill, true);
        return matchBill;
    }

    //获取缓存的单据id
    static List<String> getIdList(AbstractFormPlugin that, String cachekey) {
        String pkCacheStr = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, cachekey);
        if (StringUtils.isBlank(pkCacheStr)) {
            return new ArrayList<>(1);
        }
        // Each piece is trimmed, so "1, 2" gives ["1","2"]; empty pieces between adjacent commas
        // are kept as empty strings.
        return Splitter.on(",").trimResults().splitToStream(pkCacheStr).collect(Collectors.toList());
    }

    public static List<Long> getCacheInvoiceIdList(AbstractFormPlugin that, String key) {
        String pkCacheStr = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, key);
        if (StringUtils.isBlank(pkCacheStr)) {
            return new ArrayList<>(1);
        }
        // Pieces are not trimmed here, so each must be a bare number; "1, 2" throws
        // NumberFormatException on " 2".
        return Arrays.stream(pkCacheStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
    }
}
