package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.lqpt.model.response.base.redconfirmupload.RedConfirmUploadResponse;
import kd.imc.bdm.lqpt.service.RedConfirmService;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description:负数预览页面子节点传来的事件的后续操作
 */
public class AllEBillPreviewNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {

        String event = e.getEventName();
        String param = e.getEventArgs();
        // 查询预览单据
        switch (event) {
            case "preview/negative/queryNegativeBill":
                queryMatchBills(that, param);
                break;
            // 拒绝销方
            case "preview/negative/refuse":
                beforeRefuseRedConfirm(that, param);
                break;
            // 撤销销方
            case "preview/negative/revoke":
                beforeRevokeRedConfirm(that, param);
                break;
            // 上传红冲确认单
            case "preview/negative/uploadRedConfirm":
                beforeUploadRedConfirm(that, param);
                break;
            // 负数选择的全选
            case "preview/negative/selectAll":
                // Handled by the process-tab event class, so select-all behaves the same on both
                // tabs.
                new AllEBillProcessNegativeTabCustomEvent().selectAll(that, param);
                break;
            case "preview/negative/issue":
                beforeIssue(that, param);
                break;
            default:
                break;
        }
    }

    private void beforeRevokeRedConfirm(AbstractFormPlugin that, String param) {
        DynamicObjectCollection matchBills = getMatchBillList(that, param);
        if (matchBills.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("请至少勾选一条单据。", "AllEBillProcessNegativeTabCustomEvent_3",
                    "imc-sim-service"));
            return;
        }
        List<Object> matchIds = new ArrayList<>(matchBills.size());

        for (DynamicObject matchBill : matchBills) {
            // matchtarget "1" is kept and "2" is dropped; any other value, including null, is
            // kept. The same filter appears in the refuse and upload paths, so a change here
            // should be mirrored there.
            if ("1".equals(matchBill.getString("matchtarget")) || "2".equals(matchBill.getString("matchtarget"))) {
                if ("1".equals(matchBill.getString("matchtarget"))) {
                    matchIds.add(matchBill.getLong("id"));
                }
            } else {
                matchIds.add(matchBill.getLong("id"));
            }
        }

        if (CollectionUtils.isEmpty(matchIds)) {
            return;
        }
        DynamicObjectCollection redConfirms = getRedConfirmByMatchBillIds(matchIds);
        if (CollectionUtils.isEmpty(redConfirms)) {
            return;
        }

        // 已上传、销方录入待购方确认的可撤销
        int count = cacheRedConfirms(that, redConfirms, RedConfirmStatusEnum.BUYER_CONFIRM, "revokeSet");
        ViewUtil.openNormalConfirm(that, String.format(
                ResManager.loadKDString("当前共勾选%1$s条数据，待销方撤销的数据有%2$s条，确认撤销红字确认单？",
                        "AllEBillPreviewNegativeTabCustomEvent_7", "imc-sim-service"), matchBills.size(), count), "revoke");
    }

    public void revokeRedConfirm(AbstractFormPlugin that) {
        changeRedConfirms(that, "revokeSet", false);
    }

    private void beforeRefuseRedConfirm(AbstractFormPlugin that, String param) {
        DynamicObjectCollection matchBills = getMatchBillList(that, param);
        if (matchBills.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("请至少勾选一条单据。", "AllEBillProcessNegativeTabCustomEvent_3",
                    "imc-sim-service"));
            return;
        }
        List<Object> matchIds = new ArrayList<>(matchBills.size());
        for (DynamicObject matchBill : matchBills) {
            if ("1".equals(matchBill.getString("matchtarget")) || "2".equals(matchBill.getString("matchtarget"))) {
                if ("1".equals(matchBill.getString("matchtarget"))) {
                    matchIds.add(matchBill.getLong("id"));
                }
            } else {
                matchIds.add(matchBill.getLong("id"));
            }
        }

        if (CollectionUtils.isEmpty(matchIds)) {
            return;
        }
        DynamicObjectCollection redConfirms = getRedConfirmByMatchBillIds(matchIds);
        if (CollectionUtils.isEmpty(redConfirms)) {
            return;
        }

        // 已上传、购方录入待销方确认的可拒绝
        int count = cacheRedConfirms(that, redConfirms, RedConfirmStatusEnum.SELLER_CONFIRM, "refuseSet");
        ViewUtil.openNormalConfirm(that, String.format(
                ResManager.loadKDString("当前共勾选%1$s条数据，可被销方拒绝的数据有%2$s条，确认拒绝红字确认单？",
                        "AllEBillPreviewNegativeTabCustomEvent_6", "imc-sim-service"), matchBills.size(), count), "refuse");
    }

    public void refuseRedConfirm(AbstractFormPlugin that) {
        changeRedConfirms(that, "refuseSet", true);
    }

    /** 缓存已上传且为该确认状态的红字确认单 id，返回其数量 */
    private int cacheRedConfirms(AbstractFormPlugin that, DynamicObjectCollection redConfirms, RedConfirmStatusEnum status, String cacheKey) {
        List<String> ids = redConfirms.stream().filter(redConfirm -> "1".equals(redConfirm.getString("uploadstatus"))
                && status.getBillCode().equals(redConfirm.getString("confirmstatus")))
                .map(redConfirm -> String.valueOf(redConfirm.getLong("id"))).collect(Collectors.toList());
        putPageCache(that, cacheKey, String.join(",", ids));
        return ids.size();
    }

    /** 在税局拒绝或撤销缓存的红字确认单，保存其新的确认状态（失败时记下原因）后刷新列表 */
    private void changeRedConfirms(AbstractFormPlugin that, String cacheKey, boolean refuse) {
        String ids = getPageCacheVal(that, cacheKey);
        if (StringUtils.isNotBlank(ids)) {
            RedConfirmService service = new RedConfirmService();
            for (String id : Splitter.on(",").trimResults().splitToList(ids)) {
                DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(Long.parseLong(id),
                        EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"));
                String number = redConfirm.getString("number");
                RedConfirmUploadResponse response = refuse ? service.refuse(number) : service.revoke(number);
                if (response.success()) {
                    redConfirm.set("confirmstatus", response.getHzqrxxztdm());
                } else {
                    redConfirm.set("failreason", response.getDescription());
                }
                ImcSaveServiceHelper.save(redConfirm);
            }
        }
        updateCustomControl(that, null, "preview/negative/refresh");
    }

    /**
     * 查询预览单据
     *
     * @param that  事件源
     * @param param 事件参数
     */
    private void queryMatchBills(AbstractFormPlugin that, String param) {
        // Paging arguments come from the front end; the full JSON is copied into the response map
        // so the request fields are echoed back.
        JSONObject json = JSONObject.parseObject(param);

        List<String> pkList =
                Arrays.stream(getPageCacheVal(that, "matchbillPks").split(","))
                        .collect(Collectors.toList());

        Map<String, Object> returnMap = new HashMap<>(4);

        try {

            Map<String, Object> map = new HashMap<>(json);
            // 当前页数据
            List<String> subIdList = getSubIdList(pkList, json);

            AllEBillTabCustomEvent tabCustomEvent = new AllEBillTabCustomEvent();
            List<Map<String, Object>> matchBillMaps = new ArrayList<>(subIdList.size());
            for (String mergeOrMatchId : subIdList) {
                // Each page row is rebuilt from its own cache entry, keyed by the merge or match
                // id; a missing entry fails here and is reported through the catch below.
                Map<String, Object> billMap =
                        SerializationUtils.fromJsonString(getPageCacheVal(that, mergeOrMatchId), Map.class);
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
                DynamicObjectUtil.map2DynamicObject(billMap, bill);
                matchBillMaps.addAll(tabCustomEvent.handleMatchBill(bill, false));
            }

            // Recomputed on every page query so the pending count and amount always cover the
            // whole preview list, not only the current page.
            setNegativePreviewButtom(that, pkList);
            map.put("negativeBillList", matchBillMaps);

            map.put("pks",
                    AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that));
            map.put("total", pkList.size());
            // 每页10条
            map.put("totalPage", (pkList.size() - 1) / 10 + 1);
            returnMap.put("negative", map);
            updateCustomControl(that, returnMap, "preview/negative/queryNegativeBill");
        } catch (Exception e) {
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that, returnMap, "preview/negative/queryNegativeBill");
        }
    }

    private void setNegativePreviewButtom(AbstractFormPlugin that, List<String> pkList) {
        // 查询预览列表的红字确认单id
        DynamicObjectCollection relations =
                QueryServiceHelper.query("sim_match_inv_relation",
                        "tbillid", new QFilter("sbillid", "in",
                                pkList.stream().map(Long::parseLong).toArray()).toArray());
        int processCount = 0;
        BigDecimal processAmount = BigDecimal.ZERO;
        if (CollectionUtils.isNotEmpty(relations)) {
            // 查询红字确认单信息
            DynamicObjectCollection redConfirms =
                    QueryServiceHelper.query("sim_red_confirm_bill",
                            String.join(",", "confirmstatus",
                                    "uploadstatus", "invoiceamount"),
                            new QFilter("id", "in",
                                    relations.stream().map(relation -> relation.getLong("tbillid")).toArray()).toArray());
            for (DynamicObject redConfirm : redConfirms) {
                // 未上传的确认单
                if (!"1".equals(redConfirm.getString("uploadstatus"))) {
                    processCount++;
                    // A null invoiceamount would throw here, and the exception is not caught
                    // inside this method.
                    processAmount = processAmount.add(redConfirm.getBigDecimal("invoiceamount"));
                    // 已上传、待销方确认的确认单
                } else if ("1".equals(redConfirm.getString("uploadstatus"))
                        && RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode().equals(redConfirm.getString("confirmstatus"))) {
                    processCount++;
                    processAmount = processAmount.add(redConfirm.getBigDecimal("invoiceamount"));
                }
            }

        }
        // 待处理红字确认单数
        putPageCache(that, "processrelateredconfirm", String.valueOf(processCount));
        // 待处理金额
        putPageCache(that, "processrelateamount", processAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());

        // 确认单数
        setProcessRelateRedconfirm(that);
        // 金额
        setProcessRelateAmount(that);

    }

    private void beforeUploadRedConfirm(AbstractFormPlugin that, String param) {
        DynamicObjectCollection matchBills = getMatchBillList(that, param);
        if (matchBills.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("请至少勾选一条单据。", "AllEBillProcessNegativeTabCustomEvent_3",
                    "imc-sim-service"));
            return;
        }

        List<Object> matchIds = new ArrayList<>(matchBills.size());
        for (DynamicObject matchBill : matchBills) {
            if ("1".equals(matchBill.getString("matchtarget")) || "2".equals(matchBill.getString("matchtarget"))) {
                if ("1".equals(matchBill.getString("matchtarget"))) {
                    matchIds.add(matchBill.getLong("id"));
                }
            } else {
                matchIds.add(matchBill.getLong("id"));
            }
        }

        if (CollectionUtils.isEmpty(matchIds)) {
            return;
        }
        DynamicObjectCollection redConfirms = getRedConfirmByMatchBillIds(matchIds);
        if (null == redConfirms || CollectionUtils.isEmpty(redConfirms)) {
            return;
        }
        Set<Long> uploadSet = new HashSet<>(redConfirms.size());
        Set<Long> confirmSet = new HashSet<>(redConfirms.size());

        for (DynamicObject redConfirm : redConfirms) {
            String uploadStatus = redConfirm.getString("uploadstatus");
            // An upload status other than "1", including null, puts the confirmation in the upload
            // group and skips the confirm check, so a confirmation is never in both sets.
            if (!"1".equals(uploadStatus)) {
                uploadSet.add(redConfirm.getLong("id"));
                continue;
            }
            String confirmStatus = redConfirm.getString("confirmstatus");
            if (RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode().equals(confirmStatus)) {
                confirmSet.add(redConfirm.getLong("id"));
            }
        }
        // 缓存待上传的红字确认单id
        putPageCache(that, "uploadSet",
                uploadSet.stream().map(String::valueOf).collect(Collectors.joining(",")));
        // 缓存待确认的红字确认单id
        putPageCache(that, "confirmSet",
                confirmSet.stream().map(String::valueOf).collect(Collectors.joining(",")));

        if (uploadSet.size() == 0 && confirmSet.size() == 0) {
            that.getView().showTipNotification(
                    ResManager.loadKDString("无可执行销方确认和销方申请的红字确认单数据。",
                            "AllEBillPreviewNegativeTabCustomEvent_10", "imc-sim-service"));
            return;
        }

        // 查询所选单据关联的确认单数
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_match_inv_relation",
                "tbillid",
                new QFilter("sbillid", "in", matchBills.stream().map(matchBill -> matchBill.getLong("id")).toArray()).toArray());

        ViewUtil.openNormalConfirm(that, String.format(
                ResManager.loadKDString("当前共勾选%1$s条数据，待销方申请的数据%2$s条，待销方确认的数据%3$s条，确认执行销方申请红字确认单和销方确认？",
                        "AllEBillPreviewNegativeTabCustomEvent_8", "imc-sim-service"),
                relations.stream().map(relation -> relation.getLong("tbillid"))
                        .distinct()
                        .count(), uploadSet.size(), confirmSet.size()), "confirm_apply");

    }

    /**
     * 上传红冲确认单
     *
     * @param that 事件源
     */
    public void uploadRedConfirm(AbstractFormPlugin that) {
        // Uploads are submitted before seller confirmations. The two sets are disjoint, so no
        // confirmation is handled twice.
        String uploadIds = getPageCacheVal(that, "uploadSet");
        if (StringUtils.isNotBlank(uploadIds)) {
            Set<Long> uploadSet =
                    Splitter.on(",").trimResults().splitToList(uploadIds).stream().map(Long::parseLong).collect(Collectors.toSet());
            for (Long redConfirmId : uploadSet) {
                DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(redConfirmId,
                        EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"));
                RedConfirmBillHelper.submit(redConfirm);
            }
        }

        String currentAccount = getPageCacheVal(that, "currentAccount");
        String confirmIds = getPageCacheVal(that, "confirmSet");

        if (StringUtils.isNotBlank(confirmIds)) {
            Set<Long> confirmSet = Splitter.on(",").trimResults().splitToList(confirmIds).stream().map(Long::parseLong).collect(Collectors.toSet());
            for (Long redConfirmId : confirmSet) {
                DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(redConfirmId,
                        EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"));
                // 以当前账号做销方确认
                RedConfirmBillHelper.redConfirmBillConfirmMethod(redConfirm, currentAccount);
                RedConfirmBillHelper.submit(redConfirm);
            }
        }

        updateCustomControl(that, null, "preview/negative/refresh");
    }

    private void beforeIssue(AbstractFormPlugin that, String param) {
        List<String> matchBillIds = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that);
        // Unlike the other actions, this uses every cached match bill, not the checked rows, and
        // applies no matchtarget filter.
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(matchBillIds.stream().map(Long::parseLong).toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));
        // 查找全部可用的红字确认单

        List<Object> matchIds = new ArrayList<>(matchBills.length);

        for (DynamicObject matchBill : matchBills) {
            matchIds.add(matchBill.getPkValue());
        }

        DynamicObjectCollection redConfirms = getRedConfirmByMatchBillIds(matchIds);
        if (redConfirms == null || redConfirms.size() == 0) {
            return;
        }
        Set<Long> redConfirmIdSet = new HashSet<>(redConfirms.size());
        for (DynamicObject redConfirm : redConfirms) {
            String uploadStatus = redConfirm.getString("uploadstatus");
            // Only uploaded confirmations whose issue status is "2" or "3" and whose confirm
            // status is no-confirm or all-confirm can be issued; the rest are left to wait for
            // confirmation.
            if (!"1".equals(uploadStatus)) {
                continue;
            }
            String issueStatus = redConfirm.getString("issuestatus");
            if (!IssueStatusEnum.none.getCode().equals(issueStatus) && !IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                continue;
            }
            String confirmStatus = redConfirm.getString("confirmstatus");
            if (RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(confirmStatus) ||
                    RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(confirmStatus)) {
                redConfirmIdSet.add(redConfirm.getLong("id"));
            }
        }
        if (redConfirmIdSet.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("无可开票的红字确认单数据。", "AllEBillPreviewNegativeTabCustomEvent_11",
                    "imc-sim-service"));
            return;
        }
        putPageCache(that, "redConfirmIdSet",
                redConfirmIdSet.stream().map(String::valueOf).collect(Collectors.joining(",")));

        DynamicObjectCollection relations = QueryServiceHelper.query("sim_match_inv_relation",
                "tbillid",
                new QFilter("sbillid", "in", Arrays.stream(matchBills).map(matchBill -> matchBill.getLong("id")).toArray()).toArray());
        // The selected count is the number of distinct related confirmations, so it can exceed the
        // issuable count shown as the second number.
        long invoiceCount = relations.stream().map(relation -> relation.getLong("tbillid")).distinct().count();
        putPageCache(that, "redInvoiceCount", String.valueOf(invoiceCount));
        ViewUtil.openNormalConfirm(that, String.format(
                ResManager.loadKDString("当前共勾选%1$s条数据，将为您提交开票%2$s条开票数据，剩余数据待完成确认后再提交开票？", "AllEBillPreviewNegativeTabCustomEvent_9",
                        "imc-sim-service"), invoiceCount, redConfirmIdSet.size()), "issue_negative");
    }

    public void negativeIssue(AbstractFormPlugin that, String param) {
        // 从缓存读取待开票的红字确认单id
        String redConfirmIds = getPageCacheVal(that, "redConfirmIdSet");
        // The set is filled by beforeIssue only when it is non-empty, but this method does not
        // check for blank itself; an empty cache value would fail in Long.parseLong.
        Set<Long> redConfirmIdSet = Splitter.on(",").trimResults().splitToList(redConfirmIds).stream().map(Long::parseLong).collect(Collectors.toSet());
        List<DynamicObject> invoiceList = new ArrayList<>(redConfirmIdSet.size());
        for (Long redConfirmId : redConfirmIdSet) {
            DynamicObject waitInvoice = RedConfirmBillHelper.createWaitInvoice(BusinessDataServiceHelper.loadSingle(redConfirmId, EntityMetadataCache.getDataEntityType("sim_red_confirm_bill")));
            invoiceList.add(waitInvoice);
        }
        // 保存后提交mq开票
        ImcSaveServiceHelper.save(invoiceList);
        IssueInvoiceMqHelper.submitInvoice2MQ(invoiceList.toArray(new DynamicObject[0]));
        // 切换到最新开票结果页面
        putPageCache(that, "redInvoiceIdPks", invoiceList.stream().map(invoice -> String.valueOf(invoice.getLong("id"))).collect(Collectors.joining(",")));
        // Switch to result view 3 before its data is pushed, so the negative result detail shows
        // the invoices just submitted.
        setCurrentDisplay(that, false, 3, false);
        AllEBillIssueResultTabCustomEvent.getIssueResultMap(that, invoiceList.toArray(new DynamicObject[0]), true, "result/negative/showDetail", new HashMap<>(4));
    }
}
