/*
 * Handles custom events from the e-invoice workbench's issue-result tab: it shows blue or red
 * invoice issuing results and resubmits a single invoice. Both paths end in showDetail, which
 * reads the cached invoice ids for the chosen direction, queries the display fields and passes the
 * rows to getIssueResultMap. That method builds one map per invoice and marks the batch complete
 * when every invoice is ok or failed. It writes that flag to the page cache under the event key,
 * adds the cached invoice count and the seller's credit quota, and then updates the custom
 * control.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * 开票结果页自定义事件
 */
public class AllEBillIssueResultTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Unknown event names do nothing; both showDetail events share one branch, and the event
        // name later decides whether blue or red ids are read.
        switch (eventName) {
            case "result/positive/showDetail":
            case "result/negative/showDetail":
                showDetail(that, eventName, new HashMap<>(4));
                break;
            case "result/reIssue":
                // For a reissue, the event argument is the invoice id as a string.
                reIssue(that, eventArgs);
                break;
            default:
                break;
        }
    }

    /**
     * 重开
     */
    private void reIssue(AbstractFormPlugin that, String id) {
        // Every property is loaded because the whole object is passed to the queue submission.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(
                "sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                new QFilter("id", "=", DynamicObjectUtil.getDynamicObjectLongValue(id)).toArray()
        );
        // If no invoice matches the id, nothing is submitted and the view is not refreshed.
        if (invoice != null) {
            // The refresh direction follows the total: a totalamount of 100 selects the positive
            // view, while 0 or -100 selects the negative view.
            IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoice});
            // 提交后刷新开票结果展示
            showDetail(that,
                    invoice.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0
                    ? "result/positive/showDetail"
                    : "result/negative/showDetail",
                    new HashMap<>(4)
            );
        }
    }


    /**
     * These fields are selected for the result view, and when clearMapKey is true they are the
     * only keys kept in each invoice map.
     */
    private final static ImmutableSet<String> showDetialSet = new ImmutableSet.Builder<String>()
            .add("issuestatus", "billno", "invoiceno", "totalamount")
            .add("invoicetype", "buyername", "result", "id")
            .build();

    /**
     * 展示开票结果详情
     */
    void showDetail(AbstractFormPlugin that, String eventKey, Map<String, Object> map) {
        List<Long> ids;
        // Any key other than the positive one, including unknown keys, reads the red invoice ids.
        if (eventKey.equals("result/positive/showDetail")) {
            // 正数发票：取缓存的本次提交的发票id集合
            ids = AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(that, "invoiceIdPks");
        } else {
            // 负数发票
            ids = AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(that, "redInvoiceIdPks");
        }

        // 查出所有的发票
        DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice",
                String.join(",", showDetialSet),
                new QFilter("id", "in", ids).toArray()
        );
        // The query already selects only these fields, so clearMapKey is false and the maps are
        // not trimmed.
        getIssueResultMap(that, invoices.toArray(new DynamicObject[0]), false, eventKey, map);
    }

    static void getIssueResultMap(
            AbstractFormPlugin that,
            DynamicObject[] invoices, boolean clearMapKey,
            String eventKey,
            Map<String, Object> rMap) {
        List<Map<String, Object>> invoiceList = new ArrayList<>(invoices.length);
        int issueCount = 0;
        for (DynamicObject invoice : invoices) {
            invoiceList.add(createInvoiceMap(invoice, clearMapKey));
            String issueStatus = invoice.getString("issuestatus");
            // For three invoices with statuses ok, failed and one still pending, issueCount is 2,
            // so isComplete is false and the cache value is "0".
            if (IssueStatusEnum.ok.getCode().equals(issueStatus) ||
                    IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                issueCount++;
            }
        }
        // 是否全部开具完成（成功或失败）
        rMap.put("isComplete", issueCount == invoices.length);
        rMap.put("result", invoiceList);
        // An empty invoice array makes issueCount equal its length of 0, so it is reported as
        // complete with the cache value "1".
        putPageCache(that, eventKey, issueCount == invoices.length ? "1" : "0");

        // 蓝票or红票
        if (eventKey.equals("result/positive/showDetail")) {
            rMap.put("invoicecount", getPageCacheVal(that, "blueInvoiceCount"));
        } else {
            rMap.put("invoicecount", getPageCacheVal(that, "redInvoiceCount"));
        }

        // 额度
        if (StringUtils.isNotBlank(AllEBillWorkbenchCacheHelper.getCurrentSellerTaxNo(that))) {
            // The quota comes from the shared cache, keyed by the current seller tax number, and
            // is left out when that number is blank.
            rMap.put("creditQuota", CacheHelper.get("creditQuota_" + AllEBillWorkbenchCacheHelper.getCurrentSellerTaxNo(that)));
        }
        // The control receives the caller's map, so any entries the caller put in earlier are sent
        // as well.
        updateCustomControl(that, rMap, eventKey);
    }

    /**
     * 构建给客户端返回的发票数据
     */
    private static Map<String, Object> createInvoiceMap(DynamicObject invoice, boolean clearMapKey) {
        Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(invoice, true);
        if (!clearMapKey) {
            return invoiceMap;
        }

        // The loop runs over a copy of the keys, so removing entries from invoiceMap does not
        // change the set being iterated.
        Set<String> keys = new HashSet<>(invoiceMap.keySet());
        for (String key : keys) {
            // 去掉不在展示字段内的数据
            if (!showDetialSet.contains(key)) {
                invoiceMap.remove(key);
            }
        }

        return invoiceMap;
    }

}
