/*
 * Helpers shared by workbench form events: they track which tab and panel is shown, fill labels,
 * page id lists, look up match and red-confirm bills, and split merged bills into invoices. Tab,
 * panel and label state lives in the plugin's page cache. setCurrentDisplay records the highest
 * positive or negative index reached and can push the current tab and index to a custom control.
 * splitCacheAllEBill splits each merged bill, collects invoices and tax deviation bills, and
 * writes encoded results for every merged bill to the page cache in one batch.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.OriginalBillAllEWorkbenchConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractAllEBillWorkbenchCustomEvent extends AbstractBillWorkbenchCustomEvent
        implements OriginalBillAllEWorkbenchConstant {

    protected final static Log LOGGER = LogFactory.getLog(AbstractAllEBillWorkbenchCustomEvent.class);
    public static final String CURRENT_SALER_TAXNO = "currentSalerTaxNo";
    public static final String CURRENT_DISPLAY = "currentDisplay";

    /**
     * Action name passed to updateCustomControl when the displayed index changes.
     */
    protected static final String SET_CURRENT_DISPLAY = "setCurrentDisplay";

    /**
     * Keeps the highest positive index seen in the page cache under "positiveMaxIndex".
     */
    public static void setPositiveMaxIndex(AbstractFormPlugin plugin, int curIndex) {
        setMaxIndex(plugin, curIndex, "positiveMaxIndex");
    }

    /**
     * Keeps the highest negative index seen in the page cache under "negativeMaxIndex".
     */
    public static void setNegativeMaxIndex(AbstractFormPlugin plugin, int curIndex) {
        setMaxIndex(plugin, curIndex, "negativeMaxIndex");
    }

    /**
     * Stores the larger of the cached value and curIndex. With a cached "3", curIndex 1 stores "3"
     * and curIndex 5 stores "5". A blank cache stores curIndex as is. A cached value that is not
     * blank must parse as an int.
     */
    private static void setMaxIndex(AbstractFormPlugin plugin, int curIndex, String key) {
        String maxIndexStr = getPageCacheVal(plugin, key);
        if (StringUtils.isNotBlank(maxIndexStr)) {
            int maxIndex = Integer.parseInt(maxIndexStr);
            if (curIndex < maxIndex) {
                curIndex = maxIndex;
            }
        }
        putPageCache(plugin, key, String.valueOf(curIndex));
    }

    /**
     * Builds a string of the form "kppch_" + batch number + "_0001_", ending in an underscore.
     */
    protected String getOperateBatch() {
        return "kppch_" + UUID.getBatchNumber() + "_0001_";
    }

    /**
     * Same as the four-argument form with dispatchWeb set to true.
     */
    public static void setCurrentDisplay(AbstractFormPlugin plugin, Boolean isPositive, int curIndex) {
        setCurrentDisplay(plugin, isPositive, curIndex, true);
    }

    /**
     * Activates tab "tab_" + curIndex and raises the matching max index. It then shows only one of
     * the paired flex panels for that index. isPositive is unboxed, so it must not be null.
     */
    public static void setCurrentDisplay(AbstractFormPlugin plugin, Boolean isPositive, int curIndex, boolean dispatchWeb) {
        Tab tab = (Tab) plugin.getView().getControl("tabap");
        tab.activeTab("tab_" + curIndex);

        if (isPositive) {
            setPositiveMaxIndex(plugin, curIndex);
        } else {
            setNegativeMaxIndex(plugin, curIndex);
        }
        plugin.getView().setVisible(isPositive, "flex_positive_" + curIndex);
        plugin.getView().setVisible(!isPositive, "flex_negative_" + curIndex);

        // When dispatchWeb is true, the cached "currentTab" and curIndex are sent to the custom
        // control under SET_CURRENT_DISPLAY.
        if (dispatchWeb) {
            updateCustomControl(plugin, getCurrentPageParams(getPageCacheVal(plugin, "currentTab"), curIndex), SET_CURRENT_DISPLAY);
        }

    }

    /**
     * Two-entry payload: "currentTab" and the index under CURRENT_DISPLAY.
     */
    public static Map<String, Object> getCurrentPageParams(String currentTab, int curIndex) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("currentTab", currentTab);
        param.put(CURRENT_DISPLAY, curIndex);
        return param;
    }

    /**
     * Shows the number of cached bill ids. Unlike the setters below, this one does not check the
     * control for null, so "billcountlabel" must exist on the form.
     */
    protected void setBillCountLabel(AbstractFormPlugin plugin) {
        Label billCountLabel = (Label) plugin.getControl("billcountlabel");
        billCountLabel.setText(String.valueOf(AllEBillWorkbenchCacheHelper.getCacheBillIdList(plugin).size()));
    }

    /**
     * This setter and the ones below copy the page cache value stored under the control's own key
     * into the label, and do nothing when the form lacks that control.
     */
    protected void setTotalAmountLabel(AbstractFormPlugin plugin) {
        Label totalAmountLabel = (Label) plugin.getControl("totalamountlabel");
        if(totalAmountLabel != null) {
            totalAmountLabel.setText(getPageCacheVal(plugin, "totalamountlabel"));
        }
    }

    protected void setItemCountLabel(AbstractFormPlugin plugin) {
        Label itemCountLabel = (Label) plugin.getControl("itemcountlabel");
        if(itemCountLabel != null) {
            itemCountLabel.setText(getPageCacheVal(plugin, "itemcountlabel"));
        }
    }

    protected void setMergeBillAmountLabel(AbstractFormPlugin plugin) {
        Label mergeBillAmountLabel = (Label) plugin.getControl("mergetotalamountlabel");
        if(mergeBillAmountLabel != null) {
            mergeBillAmountLabel.setText(getPageCacheVal(plugin, "mergetotalamountlabel"));
        }
    }
    protected void setMergeBillCountLabel(AbstractFormPlugin plugin) {
        Label mergeBillCountLabel = (Label) plugin.getControl("mergebillcountlabel");
        if(mergeBillCountLabel != null) {
            mergeBillCountLabel.setText(getPageCacheVal(plugin, "mergebillcountlabel"));
        }
    }
    protected void setMatchBillTotalAmount(AbstractFormPlugin plugin) {
        Label matchBillTotalAmountLabel = (Label) plugin.getControl("matchbillamountlabel");
        if(matchBillTotalAmountLabel != null) {
            matchBillTotalAmountLabel.setText(getPageCacheVal(plugin, "matchbillamountlabel"));
        }
    }
    protected void setMatchBillMatchAmount(AbstractFormPlugin plugin) {
        Label matchBillMatchAmountLabel = (Label) plugin.getControl("matchamountlabel");
        if(matchBillMatchAmountLabel != null) {
            matchBillMatchAmountLabel.setText(getPageCacheVal(plugin, "matchamountlabel"));
        }
    }
    protected void setMatchBillUnMatchAmount(AbstractFormPlugin plugin) {
        Label matchBillUnMatchAmountLabel = (Label) plugin.getControl("unmatchamountlabel");
        if(matchBillUnMatchAmountLabel != null) {
            matchBillUnMatchAmountLabel.setText(getPageCacheVal(plugin, "unmatchamountlabel"));
        }
    }
    protected void setProcessRelateRedconfirm(AbstractFormPlugin plugin) {
        Label processRelateRedConfirmLabel = (Label) plugin.getControl("processrelateredconfirm");
        if(processRelateRedConfirmLabel != null) {
            processRelateRedConfirmLabel.setText(getPageCacheVal(plugin, "processrelateredconfirm"));
        }
    }
    protected void setProcessRelateAmount(AbstractFormPlugin plugin) {
        Label processRelateAmountLabel = (Label) plugin.getControl("processrelateamount");
        if(processRelateAmountLabel != null) {
            processRelateAmountLabel.setText(getPageCacheVal(plugin, "processrelateamount"));
        }
    }

    /**
     * pageIndex is 1-based: with pageIndex 3 and pageSize 10 it skips 20 ids and returns up to 10.
     * Both keys must be present, because getInteger results are unboxed to int.
     */
    protected <T> List<T> getSubIdList(List<T> pkList, JSONObject json) {
        int pageSize = json.getInteger("pageSize");
        return pkList.stream().skip((json.getInteger("pageIndex") - 1) * pageSize).limit(pageSize).collect(Collectors.toList());
    }

    /**
     * An empty selection returns an empty collection without querying. Otherwise only id and
     * matchtarget are loaded.
     */
    protected DynamicObjectCollection getMatchBillList(AbstractFormPlugin plugin, String param) {
        Set<Long> selectMatchBill = getSelectMatchBill(plugin, param);

        if (selectMatchBill.size() == 0) {
            return new DynamicObjectCollection();
        }

        return QueryServiceHelper.query("sim_match_bill", String.join(",",
                        "id", "matchtarget"), new QFilter("id", "in", selectMatchBill)
                .toArray());

    }

    /**
     * When "all" is true, every cached match bill id is used; otherwise the ids come from the
     * "pks" array. "all" must be present because it is unboxed, and the Set drops duplicate ids.
     */
    protected Set<Long> getSelectMatchBill(AbstractFormPlugin plugin, String param) {
        JSONObject jsonObject = JSONObject.parseObject(param);
        Boolean isAllSelect = jsonObject.getBoolean("all");
        Set<Long> matchBillIdSet;
        if (isAllSelect) {
            matchBillIdSet = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(plugin).stream().map(Long::parseLong).collect(Collectors.toSet());
        } else {
            matchBillIdSet = jsonObject.getJSONArray("pks").stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toSet());
        }
        return matchBillIdSet;
    }

    /**
     * Follows match-to-invoice relations (sbillid to tbillid) to the red confirm bills and reads
     * their status fields.
     */
    protected DynamicObjectCollection getRedConfirmByMatchBillIds(List<Object> matchIds) {
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_match_inv_relation", "tbillid",
                new QFilter("sbillid", "in", matchIds).toArray());
        // Returns null rather than an empty collection when no relation exists, so callers must
        // check for null.
        if (CollectionUtils.isEmpty(relations)) {
            return null;
        }
        List<Long> redConfirmIds = relations.stream().map(relation -> relation.getLong("tbillid")).distinct().collect(Collectors.toList());

        return QueryServiceHelper.query("sim_red_confirm_bill", String.join(",", "uploadstatus", "id", "confirmstatus", "issuestatus"),
                new QFilter("id", "in", redConfirmIds).toArray());

    }

    /**
     * 拆分合并后的单据并写入页面缓存
     *
     * @param plugin        表单插件
     * @param mergeResponse 合并后的数据
     * @return 发票数据及税差单据map
     */
    public static Map<String, Object> splitCacheAllEBill(AbstractFormPlugin plugin, MergeResponseDTO mergeResponse) {
        // The default request splits with num set to 1.
        SplitRequestDTO splitRequest = new SplitRequestDTO();
        splitRequest.setNum(1);
        return splitCacheAllEBill(plugin, mergeResponse, splitRequest);
    }

    /**
     * 拆分合并后的单据并写入页面缓存
     *
     * @param plugin        表单插件
     * @param mergeResponse 合并后的数据
     * @param splitRequest  拆分请求
     * @return 发票数据及税差单据map
     */
    public static Map<String, Object> splitCacheAllEBill(AbstractFormPlugin plugin, MergeResponseDTO mergeResponse, SplitRequestDTO splitRequest) {
        long currentOrgId = AllEBillWorkbenchCacheHelper.getCurrentOrg(plugin);
        Map<String, List<Map<String, Object>>> invoiceMap = new HashMap<>(4);
        Map<String, JSONObject> taxDeviationBillMap = new HashMap<>(4);
        LimitAmountsDTO limitAmountsDTO = new LimitAmountsDTO(true);
        Map<String, DynamicObject> ruleMap = new HashMap<>(10);
        // Sized for one bill entry; the per-bill invoice, relation and count entries are also
        // added.
        Map<String, String> mergeCacheMap = new HashMap<>(mergeResponse.getBills().size());
        // One split request object is reused across all merge bills; the rule is reset per bill so a
        // later bill whose rule is blank or default does not keep an earlier bill's rule.
        for (DynamicObject mergeBill : mergeResponse.getBills()) {
            // Each merged bill is tagged with the current org before splitting, so rule lookup and
            // invoices share that org.
            mergeBill.set("orgid", currentOrgId);
            splitRequest.setBill(mergeBill);
            splitRequest.setRuleObj(null);

            // When the request asks for more than one piece with a fixed number, the label is
            // forced to "1". Otherwise the bill's own mergelable is kept. The value is read before
            // splitting and stamped onto the split result afterwards.
            String mergeLabel = splitRequest.getNum() != 1 && splitRequest.getFixedNumber() ? "1" : mergeBill.getString("mergelable");
            // The same limit-amount DTO and bill-number map are shared by every bill in the loop.
            splitRequest.setLimitAmounts(limitAmountsDTO);
            splitRequest.setBillNoMap(mergeResponse.getBillNoMap());
            String ruleCode = splitRequest.getBill().getString("splitrule");
            // Only a rule code that is non-blank and not in DEFAULT_RULE loads a rule. The cache
            // key joins org id and code as text, for example org 100 and code "R1" give "100R1".
            // This way, bills that repeat a code within one call reuse the rule.
            if (StringUtils.isNotBlank(ruleCode) && (!SplitByRuleServiceImpl.DEFAULT_RULE.contains(ruleCode))) {

                DynamicObject rule = ruleMap.get(currentOrgId + ruleCode);
                if (rule == null) {
                    rule = SplitRuleHelper.getRuleByCode(currentOrgId, ruleCode);
                }
                ruleMap.put(currentOrgId + ruleCode, rule);
                splitRequest.setRuleObj(rule);
            }
            SplitResponseDTO splitResponse = BillSplitHelper.splitBill(splitRequest);
            setMergeLabel(splitResponse, mergeLabel);
            List<Map<String, Object>> invoiceListMap = DynamicObjectUtil.dynamicObjectslist2ListMap(splitResponse.getInvoices());
            BigDecimal totalamount = mergeBill.getBigDecimal("totalamount");
            // Tax deviation is worked out only when totalamount is greater than zero. Zero and
            // negative totals skip it.
            if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                JSONObject taxDeviationBill = handleSplitTaxDeviation(splitResponse.getRelations(), mergeBill, mergeResponse.getRelations());
                // An empty JSON means the split gave no deviation. Non-empty results are keyed by
                // their "id", so a later result with the same id replaces an earlier one.
                if (taxDeviationBill.size() != 0) {
                    taxDeviationBillMap.put(taxDeviationBill.getString("id"), taxDeviationBill);
                }
            }
            // 特殊行业处理
            allEleSpecialData(mergeBill, invoiceListMap);
            // orgid is added as a string after the special-industry handling.
            invoiceListMap.forEach(invoice -> invoice.put("orgid", currentOrgId + ""));
            // Invoices are grouped by the merged bill's id as a string, the same key used for the
            // cache entries below.
            invoiceMap.put(String.valueOf(mergeBill.getLong("id")), invoiceListMap);

            long mergeBillId = mergeBill.getLong("id");
            // Cache entries per merged bill: the id holds the encoded bill JSON, and id +
            // "invoice", id + "relation" and id + "count" hold the invoices, split relations and
            // invoice count.
            mergeCacheMap.put(String.valueOf(mergeBillId), encodeVal(SerializationUtils.toJsonString(DynamicObjectUtil.dynamicObject2Map(mergeBill))));

            PriceHelper.convertInvoicePrice2Str(invoiceListMap);
            mergeCacheMap.put(mergeBillId + "invoice", encodeVal(SerializationUtils.toJsonString(invoiceListMap)));
            mergeCacheMap.put(mergeBillId + "relation", encodeVal(JSONObject.toJSONString(splitResponse.getRelations())));
            mergeCacheMap.put(mergeBillId + "count", encodeVal(String.valueOf(invoiceListMap.size())));
        }
        // All entries are written in a single put after the loop. If any split throws first,
        // nothing from this call reaches the page cache.
        plugin.getPageCache().put(mergeCacheMap);

        // "invoiceList" maps merged bill id to invoice maps, and "taxDeviationBillMap" maps
        // deviation id to its JSON.
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("invoiceList", invoiceMap);
        returnMap.put("taxDeviationBillMap", taxDeviationBillMap);
        return returnMap;
    }
}
