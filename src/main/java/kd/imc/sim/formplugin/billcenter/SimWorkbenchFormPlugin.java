/*
 * Drives a billing workbench form where the user picks an org, gets a matching front-end system,
 * and collects sim_isomerism_bill_data bills into the "entryentity" grid, then issues or prints
 * them. Bills reach the grid through three custom-control events: a keyword search (queryList then
 * handleSelectValue), an external lookup (accurateSearch), and an add. Each route ends in
 * writeBillsData, which rejects duplicate bill numbers. Every grid change is followed by
 * calculateAmount so the count and amount header fields match the rows. The grid rows hold each
 * bill's id, which the workbench operation and print() read back to reload bills or send them to
 * the printer.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.url.UrlService;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * @desc 票据中心工作台
 */
public class SimWorkbenchFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both buttons are handled in click(), and toolbar items are handled in itemClick(); the
        // click listeners must be registered for those callbacks to fire.
        this.addClickListeners("buttondelete", "buttonap");
        this.addItemClickListeners("toolbarap");
        // The plugin is its own F7 listener, so beforeF7Select below narrows the systemname lookup
        // to systems linked to the current org.
        BasedataEdit basedataEdit = this.getView().getControl("systemname");
        basedataEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Stores "customcontrolap" under "workbenchtype" in the page cache before the HTML control
        // is bound below.
        AbstractBillWorkbenchCustomEvent.putPageCache(this, "workbenchtype", "customcontrolap");
        // The org defaults to the request's org only when none is set yet, so an org already set
        // on the new data is kept.
        if (this.getModel().getValue("org") == null) {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
        }

        // 设置系统名称
        setSystemName();

        // Binds the custom HTML control with an empty data map; later events push their data
        // through AbstractBillWorkbenchCustomEvent.
        ViewUtil.bindDataToHtml(this, new HashMap<>(), "customcontrolap");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        List<QFilter> filters = Lists.newArrayList();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // With no org there is no relation to look up, and the cast below would fail on null, so a
        // fixed filter is applied and the method returns early.
        if ("systemname".equals(key)) {
            if (this.getModel().getValue("org") == null) {
                filters.add(new QFilter("number", QCP.in, ""));
                evt.setCustomQFilters(filters);
                return;
            }
            // Loads the org-to-system relation rows whose target_org_id is the selected org. Their
            // system_code values become the allowed "number" values of the lookup; for example,
            // relations with codes S1 and S2 limit the F7 to systems S1 and S2.
            DynamicObject[] orgRelations = BusinessDataServiceHelper.load("sim_source_targe_org_rel", "system_code",
                    (new QFilter("target_org_id", QCP.equals, ((DynamicObject) this.getModel().getValue("org")).get("id"))).toArray());
            List<String> systemCodes = new ArrayList<>(orgRelations.length);
            for (DynamicObject orgRelation : orgRelations) {
                systemCodes.add(orgRelation.getString("system_code"));
            }
            filters.add(new QFilter("number", QCP.in, systemCodes));
            evt.setCustomQFilters(filters);
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only "baritemap" does anything; "baritemap1" falls through to the empty default.
        switch (itemKey) {
            case "baritemap":
                print();
                break;
            case "baritemap1":
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // This operation is also invoked from the "invoiceOpen" custom event, so both paths
            // issue whatever rows the grid holds at that moment.
            case "workbench":
                IDataModel modelDetail = this.getControl("entryentity").getModel();
                int billNumber = modelDetail.getFilterEntryRowCount("entryentity");
                if (billNumber == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("订单为空", "SimWorkbenchFormPlugin_0", "imc-sim-formplugin"));
                    return;
                }
                List<Object> idList = new ArrayList<>(billNumber);
                for (int i = 0; i < billNumber; i++) {
                    // Each grid row carries the bill id that writeBillsData copied in; it is
                    // parsed back to a long for the id filter.
                    idList.add(Long.parseLong(modelDetail.getValue("id", i).toString()));
                }
                // Reloads the full bill objects for the grid ids, so the custom_issue operation
                // runs on stored bills rather than on the grid's copies.
                DynamicObject[] bills = BusinessDataServiceHelper.load("sim_isomerism_bill_data",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", true),
                        (new QFilter("id", QCP.in, idList)).toArray());
                OperationResult operationResult = OperationServiceHelper.executeOperate("custom_issue",
                        "sim_isomerism_bill_data", bills, null);
                // On success, the same id list is passed as "pks" to the bill-center process
                // dialog.
                if (operationResult.isSuccess()) {
                    // 开票到开票中心
                    Map<String, Object> param = new HashMap<>(4);
                    param.put("pks", idList);
                    ViewUtil.openDialog(this, param, "sim_bill_center_process", "sim_bill_center_process");
                } else {
                    // Only the first error of the first validation result is shown; the
                    // operation's general message is the fallback when there is none or it is empty.
                    String errorMessage = operationResult.getValidateResult().getValidateErrors().isEmpty() ? ""
                            : operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).toString();
                    if (errorMessage.isEmpty()) {
                        this.getView().showTipNotification(operationResult.getMessage());
                    } else {
                        this.getView().showTipNotification(errorMessage);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Only the first selected row is deleted, even when several rows are selected.
        switch (control.getKey()) {
            case "buttondelete":
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // 未选中行时不删除
                if (selectRows != null && selectRows.length > 0) {
                    deleteBill(selectRows[0]);
                }
                break;
            case "buttonap":
                // The returned list is ignored here; accurateSearch still adds rows and shows its
                // own notifications or exception.
                accurateSearch();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // A new org changes which systems apply, so the system name is derived again and the
            // custom control is told with "orgChanged".
            case "org":
                setSystemName();
                AbstractBillWorkbenchCustomEvent.updateCustomControl(this, new HashMap<>(), "orgChanged");
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        String event = e.getEventName();
        String arg = e.getEventArgs();
        Map<String, Object> data;
        switch (event) {
            case "queryList":
                // Assumes an org is selected, because the value is cast and dereferenced without a
                // null check.
                long orgId = (Long) ((DynamicObject) this.getModel().getValue("org")).get("id");
                // An empty keyword skips the query and sends no list update, but sbillno is still
                // overwritten below.
                if (arg.length() >= 1) {
                    DynamicObject[] bills = checkBillsData(orgId, arg);
                    List<Map<String, Object>> billMaps = new ArrayList<>(bills.length);
                    for (DynamicObject bill : bills) {
                        // Each bill is turned into a map so the custom control can render the
                        // candidate list.
                        billMaps.add(DynamicObjectUtil.dynamicObjectToMap(bill, true));
                    }
                    data = new HashMap<>(4);
                    data.put("data", billMaps);
                    AbstractBillWorkbenchCustomEvent.updateCustomControl(this, data, "queryList");
                }
                // 设置单号
                this.getModel().setValue("sbillno", arg);
                break;
            case "handleSelectValue":
                data = new HashMap<>(4);
                if (arg == null || arg.isEmpty()) {
                    return;
                }
                // The argument is the id of the bill picked in the list; non-numeric text makes
                // Long.parseLong throw NumberFormatException.
                QFilter filter = new QFilter("id", QCP.equals, Long.parseLong(arg));
                DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_isomerism_bill_data",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data"), filter.toArray());
                if (bill == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("对应单据已删除或不存在", "SimWorkbenchFormPlugin_1", "imc-sim-formplugin"));
                    return;
                }
                // Goes through writeBillsData, so a duplicate bill number only shows a tip, yet
                // the control still receives the "handleSelectValue" update.
                writeBillsData(new DynamicObject[]{bill});
                AbstractBillWorkbenchCustomEvent.updateCustomControl(this, data, "handleSelectValue");
                break;
            case "accurateSearch":
                // A null result means no system was selected and is reported through the error
                // callback; an empty external result throws MsgException inside accurateSearch
                // instead.
                List<BillVo> billVos = accurateSearch();
                data = new HashMap<>(4);
                data.put("data", billVos);
                if (billVos == null) {
                    AbstractBillWorkbenchCustomEvent.updateCustomControlError(this, data, "accurateSearch");
                } else {
                    AbstractBillWorkbenchCustomEvent.updateCustomControl(this, data, "accurateSearch");
                }
                break;
            case "print":
                print();
                break;
            case "invoiceOpen":
                // Runs the "workbench" operation, which afterDoOperation handles.
                this.getView().invokeOperation("workbench");
                break;
            default:
                break;
        }

    }

    private static DynamicObject[] checkBillsData(long orgId, String arg) {
        // Candidates are limited to the given org and settle_status "1".
        QFilter filter = (new QFilter("org", QCP.equals, orgId)).and("settle_status", QCP.equals, "1");
        DynamicObject[] bills;
        // An empty keyword loads every matching bill with no row limit.
        if (arg.isEmpty()) {
            bills = BusinessDataServiceHelper.load("sim_isomerism_bill_data",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data"), filter.toArray());
        } else {
            // A one-character keyword matches only custom_name. Two or more characters also match
            // billno, room_no or user_phone; for example, "12" finds any bill whose room number
            // contains 12. The result is sorted by id, starting at 0 and capped at 10 rows.
            QFilter keywordFilter = new QFilter("custom_name", QCP.like, "%" + arg + "%");
            if (arg.length() >= 2) {
                keywordFilter.or("billno", QCP.like, "%" + arg + "%").or("room_no", QCP.like, "%" + arg + "%").or("user_phone", QCP.like, "%" + arg + "%");
            }
            filter.and(keywordFilter);
            bills = BusinessDataServiceHelper.load("sim_isomerism_bill_data",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data"),
                    filter.toArray(), "id", 0, 10);
        }
        return bills;
    }

    /**
     * Each bill is checked against the rows already in the grid, including rows added earlier in
     * the same call. The first duplicate ends the whole method, so later bills are skipped and
     * calculateAmount is not run.
     */
    private void writeBillsData(DynamicObject[] bills) {
        IDataModel modelDetail = this.getControl("entryentity").getModel();
        for (DynamicObject bill : bills) {
            // 检测是否重复添加
            int billNumber = modelDetail.getFilterEntryRowCount("entryentity");
            for (int i = 0; i < billNumber; i++) {
                // Matching uses equals on the grid's billno value against the bill's billno.
                if (modelDetail.getValue("billno", i).equals(bill.get("billno"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("重复添加", "SimWorkbenchFormPlugin_2", "imc-sim-formplugin"));
                    return;
                }
            }
            // 设置行值
            int index = this.getModel().createNewEntryRow("entryentity");
            modelDetail.setValue("billno", bill.get("billno"), index);
            modelDetail.setValue("total_amount", bill.get("total_amount"), index);
            modelDetail.setValue("invoicable_amount", bill.get("invoicable_amount"), index);
            modelDetail.setValue("custom_name", bill.get("custom_name"), index);
            modelDetail.setValue("room_no", bill.get("room_no"), index);
            modelDetail.setValue("user_phone", bill.get("user_phone"), index);
            modelDetail.setValue("bill_date", bill.get("bill_date"), index);
            modelDetail.setValue("billstatus", bill.get("billstatus"), index);
            modelDetail.setValue("pushstatus", bill.get("pushstatus"), index);

            // The id is what the workbench operation and print() later read back to reload the
            // bill.
            modelDetail.setValue("id", bill.get("id"), index);
        }
        // Totals are recomputed once, after every bill has been written.
        calculateAmount();
    }

    /**
     * Sets billnumber to the row count, and sets amount and invoicableAmount to column sums parsed
     * into BigDecimal so decimals add exactly. For example, rows with total_amount 100.00 and
     * 50.50 give billnumber 2 and amount 150.50.
     */
    private void calculateAmount() {
        IDataModel modelDetail = this.getControl("entryentity").getModel();
        int billNumber = modelDetail.getFilterEntryRowCount("entryentity");
        this.getModel().setValue("billnumber", billNumber);
        BigDecimal totalamount = BigDecimal.ZERO;
        BigDecimal invoicableAmount = BigDecimal.ZERO;
        for (int i = 0; i < billNumber; i++) {
            totalamount = totalamount.add(new BigDecimal(modelDetail.getValue("total_amount", i).toString()));
            invoicableAmount = invoicableAmount.add(new BigDecimal(modelDetail.getValue("invoicable_amount", i).toString()));
        }
        this.getModel().setValue("amount", totalamount);
        this.getModel().setValue("invoicableAmount", invoicableAmount);
    }

    /**
     * Removes the row at the given index and recomputes the header totals so they keep matching
     * the grid.
     */
    private void deleteBill(int index) {
        IDataModel modelDetail = this.getControl("entryentity").getModel();
        modelDetail.deleteEntryRow("entryentity", index);
        calculateAmount();
    }

    /**
     * Returns null after an error notification when no system is chosen, and throws MsgException
     * when the external system returns no bills. Otherwise each returned bill number is looked up
     * in local bill data, and the bills found there are added to the grid.
     */
    private List<BillVo> accurateSearch() {
        JSONObject paramObject = new JSONObject();

        DynamicObject system = (DynamicObject) this.getModel().getValue("systemname");
        if (system == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择对应的系统名称", "SimWorkbenchFormPlugin_3", "imc-sim-formplugin"));
            return null;
        }

        // The external query gets the typed bill number, the chosen system's number as systemCode,
        // and opKey "query".
        paramObject.put("billNo", this.getModel().getValue("sbillno"));
        paramObject.put("systemCode", system.getString("number"));
        paramObject.put("opKey", "query");

        List<BillVo> billVos = ExternalSystemDataHandler.getExternalSystemData(paramObject);
        if (billVos == null || billVos.size() == 0) {
            throw new MsgException(ResManager.loadKDString("未查询到该账单，请检查账单号是否正确！", "SimWorkbenchFormPlugin_4", "imc-sim-formplugin"));
        }
        //将数据初始化
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        for (BillVo billVo : billVos) {
            String billNo = billVo.getBillNo();
            QFilter qFilter = new QFilter("billno", QCP.equals, billNo);
            DynamicObject bill = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
            // Only bills found locally are added, and the success notification is shown for each
            // of them.
            if (bill != null) {
                writeBillsData(new DynamicObject[]{bill});
                this.getView().showSuccessNotification(ResManager.loadKDString("添加成功！", "SimWorkbenchFormPlugin_5", "imc-sim-formplugin"));
            }
        }
        return billVos;
    }

    /**
     * Clears systemname when there is no org or no relation. Otherwise it takes the first
     * relation's system code, but prefers the first relation whose uppercased name contains
     * "OPERA". For example, relations (A, "Pms") and (B, "Opera Cloud") select B. The front system
     * is then loaded by that code and may be null if none matches.
     */
    private void setSystemName() {
        if (this.getModel().getValue("org") == null) {
            this.getModel().setValue("systemname", null
            );
            return;
        }
        DynamicObject[] orgRelations = BusinessDataServiceHelper.load("sim_source_targe_org_rel", String.join(",", "system_code", "name"),
                (new QFilter("target_org_id", QCP.equals, ((DynamicObject) this.getModel().getValue("org")).get("id"))).toArray());
        if (orgRelations.length != 0) {
            String systemCode = orgRelations[0].getString("system_code");
            for (DynamicObject orgRelation : orgRelations) {
                if (orgRelation.getString("name").toUpperCase().contains("OPERA")) {
                    systemCode = orgRelation.getString("system_code");
                    break;
                }
            }
            DynamicObject frontSystem = BusinessDataServiceHelper.loadSingle("sim_front_system_cfg",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_front_system_cfg"),
                    (new QFilter("number", QCP.equals, systemCode)).toArray());
            this.getModel().setValue("systemname", frontSystem);
        } else {
            this.getModel().setValue("systemname", null);
        }
    }

    /**
     * 获取所有订单数据id
     *
     * @return id 列表
     */
    private List<Long> getAllDataId() {
        // Reads the same per-row id column that the workbench operation uses.
        IDataModel modelDetail = this.getControl("entryentity").getModel();
        int billNumber = modelDetail.getFilterEntryRowCount("entryentity");
        List<Long> idList = new ArrayList<>(billNumber);
        for (int i = 0; i < billNumber; i++) {
            idList.add(Long.parseLong(modelDetail.getValue("id", i).toString()));
        }
        return idList;
    }

    /**
     * 打印
     */
    private void print() {
        List<Long> idList = getAllDataId();
        // An empty grid prints nothing.
        if (idList.size() == 0) {
            return;
        }
        // PrintTask takes a List of Object, so the ids are copied into one.
        List<Object> pkIds = new ArrayList<>(idList.size());
        pkIds.addAll(idList);

        // Loads the print templates this user may use for sim_isomerism_bill_data in "sim"; the
        // first key in the map's key order is the template used.
        Map<String, String> templateMap = PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap("sim_isomerism_bill_data", "sim");
        String[] templateIds = templateMap.keySet().toArray(new String[0]);
        String templateId = templateIds[0];
        PrintTask printTask = new PrintTask();
        printTask.setTplId(templateId);
        printTask.setPkIds(pkIds);
        PrintWork printWork = new PrintWork();
        printWork.setPageId(getView().getPageId());
        printWork.setPrintLang(ResManager.getLanguage());
        printWork.setExpType("1");
        printWork.setTaskList(Collections.singletonList(printTask));
        // The print service returns an attachment. The download URL is built from the domain
        // context URL, the task id and the first attachment's id, then opened in the view.
        PrtAttach attach = BosPrintServiceHelper.execPrint(printWork);
        List<PrtAttach.AttachDetail> attachDetails = attach.getAttachDetail();
        String url = String.format("%s/api/print/download.do?taskId=%s&attachId=%s",
                UrlService.getDomainContextUrl(), attach.getTaskId(), attachDetails.get(0).getAttachId());
        this.getView().openUrl(url);
    }


}
