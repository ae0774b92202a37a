/*
 * Backs an invoicing workbench form whose custom front-end control raises named events that
 * customEvent routes to handlers. Those handlers read the selected org, query local bill records
 * of sim_isomerism_bill_data or fetch bills from an external source system through
 * ExternalSystemDataHandler, and reply through
 * AbstractBillWorkbenchCustomEvent.updateCustomControl under the same event name. The org field is
 * the shared state: the systemname F7 filter, the system list and every bill query key on it.
 * Changing org opens a confirm dialog whose callback either rebuilds the system list or restores
 * the previous org kept in the page cache. Bills added to the detail grid feed the header totals,
 * and the QR-code and open-workbench flows validate bills before opening other forms or running
 * the custom_issue operation.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.SimGiftReceiptService;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.constant.BillCenterInvoiceEnum;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 *  开票工作台插件
 */
public class SimWorkbenchNewFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(SimWorkbenchNewFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		// Click listening is registered for buttonap, and this plugin becomes the F7 listener of
		// the systemname field only, so beforeF7Select runs for that lookup.
		addClickListeners("buttonap");
		BasedataEdit basedataEdit = this.getView().getControl("systemname");
		basedataEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The workbench type goes into the page cache before the control is bound, so the control
		// data below is bound with that type already cached.
		AbstractBillWorkbenchCustomEvent.putPageCache(this,"workbenchtype","customcontrolap1");
		// Later handlers cast org to DynamicObject and read its id without a null check, so a
		// fresh form defaults org to the request's current org here.
		if (this.getModel().getValue("org") == null) {
			this.getModel().setValue("org", RequestContext.get().getOrgId());
		}
		// An empty map is bound to customcontrolap1, which starts the control with no data.
		ViewUtil.bindDataToHtml(this, new HashMap<>(4), "customcontrolap1");
	}

	/**
	 * F7过滤逻辑
	 *
	 * @param evt
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Limits the systemname lookup to the source systems mapped to the current org in
		// sim_source_targe_org_rel; other F7 fields get no custom filter.
		List<QFilter> filters = Lists.newArrayList();
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("systemname".equals(key)) {
			if (this.getModel().getValue("org") == null) {
				// With no org there is no id to look up, so a fixed number filter is set and the
				// method returns before the cast on the org value below would fail.
				filters.add(new QFilter("number", "in", ""));
				evt.setCustomQFilters(filters);
				return;
			}

			// 查询对照关系表中对接外部的系统code
			DynamicObject[] orgRelations = BusinessDataServiceHelper.load("sim_source_targe_org_rel", "system_code",
					new QFilter("target_org_id", "=", ((DynamicObject) this.getModel().getValue("org")).get("id")).toArray());
			// Repeated system codes are harmless inside the in-filter; when the org has no
			// relation rows the list is empty and the in-filter gets no codes.
			List<String> systemCodes = new ArrayList<>(orgRelations.length);
			// 获取查询结果中的系统编码
			for (DynamicObject orgRelation : orgRelations) {
				systemCodes.add(orgRelation.getString("system_code"));
			}
			filters.add(new QFilter("number", "in", systemCodes));
			evt.setCustomQFilters(filters);
		}
	}

	/**
	 * Appends each given bill as a new entryentity row, copying the listed fields by name, then
	 * recomputes the header totals. Uniqueness is checked by billno against the rows already
	 * present; the first duplicate shows a notice and returns at once, so any bills after it are
	 * not added and calculateAmount is not run for that call.
	 */
	private void writeBillsData(DynamicObject[] bills) {
			// Rows are read and written through the entryentity control's model, while the row
			// itself is created on the form model.
			IDataModel modelDetail = getControl("entryentity").getModel();
			// 遍历账单
			for (DynamicObject bill : bills) {
				// 当前明细行数
				int billNumber = modelDetail.getFilterEntryRowCount("entryentity");
				// The row count is read again for each bill, so rows appended earlier in this same
				// call are also checked for duplicates.
				for (int i = 0; i <billNumber; i++) {
					// 明细中已存在相同账单号时提示
					if(modelDetail.getValue("billno", i).equals(bill.get("billno"))) {
						this.getView().showTipNotification(ResManager.loadKDString("重复添加","SimWorkbenchFormPlugin_2","imc-sim-formplugin", new Object[0]));
           				return ;
					}
				}
				// 创建新的一行
				int index = this.getModel().createNewEntryRow("entryentity");                                         
				// Every setValue uses the index returned by createNewEntryRow, so all fields of
				// one bill land in the same new row.
				modelDetail.setValue("billno", bill.get("billno"), index);
				modelDetail.setValue("total_amount", bill.get("total_amount"), index);
				modelDetail.setValue("invoicable_amount", bill.get("invoicable_amount"), index);
				modelDetail.setValue("custom_name", bill.get("custom_name"), index);
				modelDetail.setValue("room_no", bill.get("room_no"), index);
				modelDetail.setValue("user_phone", bill.get("user_phone"), index);
				//账单日期
				modelDetail.setValue("bill_date", bill.get("bill_date"), index);
				modelDetail.setValue("billstatus", bill.get("billstatus"), index);
				modelDetail.setValue("pushstatus", bill.get("pushstatus"), index);
				// The source record id is kept on the row alongside the copied fields.
				modelDetail.setValue("id", bill.get("id"), index);
			}
			// Runs only after every bill was added without a duplicate.
			calculateAmount();
	}

	/**
	 * Writes the number of filtered entryentity rows to billnumber and the sums of total_amount
	 * and invoicable_amount to amount and invoicableAmount. Example: rows with 100.50/80 and 20/20
	 * give billnumber 2, amount 120.50 and invoicableAmount 100.
	 */
	private void calculateAmount() {
		IDataModel modelDetail = getControl("entryentity").getModel();
		int billNumber = modelDetail.getFilterEntryRowCount("entryentity");
		this.getModel().setValue("billnumber", billNumber);
		BigDecimal totalamount = BigDecimal.ZERO;
		BigDecimal invoicableAmount = BigDecimal.ZERO;
		for ( int i = 0; i <billNumber; i++) {
			// Each cell is converted through toString into a new BigDecimal, so every row must
			// hold both amounts as numeric values.
			totalamount = totalamount.add(new BigDecimal(modelDetail.getValue("total_amount", i).toString()));
			invoicableAmount = invoicableAmount.add(new BigDecimal(modelDetail.getValue("invoicable_amount", i).toString()));
		}
		// With zero rows both totals are written as zero.
		this.getModel().setValue("amount", totalamount);
		this.getModel().setValue("invoicableAmount", invoicableAmount);
	}

	/**
	 * 自定义控件事件处理
	 * @param e
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		// arg is the raw payload from the control. It is a plain keyword for queryList, a bill id
		// for handleSelectValue, and JSON text for the other events.
		String event = e.getEventName();
		String arg = e.getEventArgs();
     	// 用以调试
		logger.info("customEvent, arg:{}, event:{}", arg, event);
		// Event names not listed below are ignored by the default branch.
		switch (event) {
			case "queryList" : {
				// 查询流水数据
				long orgId = (Long) ((DynamicObject) this.getModel().getValue("org")).get("id");
				// Only a non-empty keyword runs a search, and that search needs org to be set. The
				// keyword is stored in sbillno either way.
				if (arg.length() >= 1) {
					DynamicObject[] bills = SimWorkbenchNewFormPlugin.checkBillsData(orgId, arg);
					List<Map<String, Object>> billMaps = new ArrayList<>(bills.length);
					for (DynamicObject bill : bills) {
						Map<String, Object> mergeBillMap = DynamicObjectUtil.dynamicObjectToMap(bill, true);
						// remain_amount is also copied under the remainAmount key, which is the
						// name the control reads.
						mergeBillMap.put("remainAmount", mergeBillMap.get("remain_amount"));
						billMaps.add(mergeBillMap);
					}
					Map<String, Object> data = new HashMap<>(4);
					data.put("data", billMaps);
					// Results are sent under the queryList name, wrapped in a data key.
					AbstractBillWorkbenchCustomEvent.updateCustomControl(this, data, "queryList");
				}
				this.getModel().setValue("sbillno", arg);
				break;
			}
			//点击列表某一项
			case "handleSelectValue": {
				Map<String,Object> data = new HashMap<>(4);
				// A non-empty arg must be a numeric id, since Long.parseLong throws on other text.
				if (arg != null && !(arg.isEmpty())) {
					// 按id查询账单数据
    				QFilter filter = new QFilter("id", "=", Long.parseLong(arg));
    				// The bill is loaded with all of its properties, so writeBillsData can copy
    				// any field it needs.
    				DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_isomerism_bill_data", PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data"), filter.toArray());
    				if (bill != null) {
            			this.writeBillsData(new DynamicObject[]{bill});
    				//匹配不到对应的单据数据，提醒
            		} else {
        				this.getView().showErrorNotification(ResManager.loadKDString("对应单据已删除或不存在","SimWorkbenchFormPlugin_1","imc-sim-formplugin", new Object[0]));
        				// When the bill is missing, the break skips the reply, so the control gets
        				// no handleSelectValue update.
        				break;
        			}
            		// The control only receives an empty map here, as a signal that the row was
            		// handled; the bill data itself goes into the grid through writeBillsData.
            		AbstractBillWorkbenchCustomEvent.updateCustomControl(this,data,"handleSelectValue");
            	}
            	break;
			}
			// 精确查询账单
			case "accurateSearch": {
				dealAccurateSearchMethod(arg);
				break;
			}
			// 下拉列表中请求系统名称
			case "loadSystemList": {
				dealLoadSystemCfgListMethod();
				break;
			}
			// 请求账单列表
			case "queryCardList":{
				dealQueryCardListMethod(arg);
				break;
			}
			// 请求更新账单
			case "queryUpdateBill": {
				// queryUpdateBill refreshes one bill and replies with it, while queryCardList
				// replies with a list of recent bills.
				dealRefreshCardDataMethod(arg);
				break;
			}
			// 生成待开票金额小票码
			case "getQrCode": {
				dealGetQrCodeMethod(arg);
				break;
			}
			// 打开工作台界面
			case "openWorkbenchHotel": {
				dealOpenWorkbenchHotelMethod(arg);
				break;
			}
			case "hotelTipMsg": {
				dealHotelTipMsgMethod(arg);
				break;
			}
			// 打开对应的流水账单
			case "openBillDetail": {
				dealOpenBillDetailMethod(arg);
				break;
			}
			default:
				break;
		}
	}
	// 精确查询账单
	private void dealAccurateSearchMethod(String arg) {
		// arg must be JSON carrying systemCode, value and requestId. The value is asked of the
		// external system as a bill number with opKey query, and only returned numbers that also
		// exist in the local bill store are sent back.
		JSONObject jsonObject = JSONObject.parseObject(arg);
		// 系统编码(外部系统)
		String systemCode = jsonObject.getString("systemCode");
		// 查询输入的内容
		String value = jsonObject.getString("value");
		JSONObject paramObject = new JSONObject();
		paramObject.put("billNo", value);
		paramObject.put("systemCode", systemCode);
		paramObject.put("opKey", "query");
		logger.info("accurateSearch，查询请求参数:{}", SerializationUtils.toJsonString(paramObject));
		List<BillVo> billVos = ExternalSystemDataHandler.getExternalSystemData(paramObject);
		logger.info("accurateSearch，返回结果内容:{}", billVos);
		List<Map<String, Object>> billMaps = new ArrayList<>(8);
		// A null or empty external result shows the error and leaves billMaps empty.
		if (billVos == null || billVos.size() == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("未查询到该账单，请检查账单号是否正确！","SimWorkbenchFormPlugin_4", "imc-sim-formplugin", new Object[0]));
		} else {
			// 查询流水表，获取流水表中的数据
			BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
			for (BillVo billVo : billVos) {
				String billNo = billVo.getBillNo();
				QFilter qFilter = new QFilter("billno", "=",billNo);
				// Each returned bill number is looked up locally through the common service;
				// numbers with no local record are dropped.
				DynamicObject bill = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
				if(bill != null) {
				    billMaps.add(DynamicObjectUtil.dynamicObjectToMap(bill, true));
				}
			}
		}
		// This also covers the case where the external system returns bills that have no local
		// record.
		if (billMaps.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("未查询到该账单，请检查账单号是否正确！","SimWorkbenchFormPlugin_4","imc-sim-formplugin", new Object[0]));
		}
		Map<String, Object> data = new HashMap<>(4);
		data.put("accurateSearchList", billMaps);
		// 创建校验参数，用于区分方法调用顺序
		data.put("requestId",getRequestIdMethod(arg));
		// The reply is sent even when the list is empty, and it carries the requestId taken from
		// the same arg.
		AbstractBillWorkbenchCustomEvent.updateCustomControl(this,data, "accurateSearch");
	}
	
	/**
	 * Opens the stored bill for a systemCode and billNo pair in a new main tab. A positive id
	 * opens that record in VIEW mode; any other id opens an empty ADDNEW form with no primary key.
	 */
	private void dealOpenBillDetailMethod(String arg) {
		JSONObject jsonObject = JSONObject.parseObject(arg);
		String systemCode = jsonObject.getString("systemCode");
		String billNo = jsonObject.getString("billNo");
		// Both keys are required, and blank values stop the method before any lookup.
		if(StringUtils.isBlank(systemCode) || StringUtils.isBlank(billNo)) {
			String msg = ResManager.loadKDString("请求参数不能为空！","SimWorkbenchFormPlugin_12","imc-sim-formplugin",new Object[0]);
			this.getView().showErrorNotification(msg);
			return ;
		}
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		// 检索数据是否存在
		DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
		if (billCenterObject == null){
			String msg = ResManager.loadKDString("当前账单对象不存在！","SimWorkbenchFormPlugin_13","imc-sim-formplugin",new Object[0]);
			this.getView().showErrorNotification(msg);
			return ;
		}
		// 打开流水账单页面
		BillShowParameter billShowParameter = new BillShowParameter();
		// The id is read as a Long and checked for null and for being greater than zero before it
		// is used as the primary key.
		Long pkId = billCenterObject.getLong("id");
		if (pkId != null && pkId > 0) {
			billShowParameter.setPkId(pkId);
			billShowParameter.setStatus(OperationStatus.VIEW);
		} else {
			billShowParameter.setStatus(OperationStatus.ADDNEW);
		}
		billShowParameter.setFormId("sim_isomerism_bill_data");
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 打开单据界面
		this.getView().showForm(billShowParameter);
	}

	// 同步组织下拉框的系统编码列表
	private void dealOrgChangedMethod() {
		// Rebuilds the system list for the newly chosen org and replies under orgChanged. It is
		// called only from confirmCallBack, after the user answers Yes.
		Map<String, Object> dataMap = new HashMap<>(4);
		dataMap.put("systemCfgList", dealGetSystemCfgList());
		AbstractBillWorkbenchCustomEvent.updateCustomControl(this, dataMap, "orgChanged");
	}

	// 提示成功或者失败的消息
	private void dealHotelTipMsgMethod(String arg) {
		// Any type other than success, including a missing one, is shown as a tip notification.
		JSONObject jsonObject =JSONObject.parseObject(arg);
		String type = jsonObject.getString("type");
		String message = jsonObject.getString("message");
		if("success".equals(type)) {
			getView().showSuccessNotification(message);
		} else {
			getView().showTipNotification(message);
		}
	}

	// 获取系统编码列表
	private void dealLoadSystemCfgListMethod() {
		// Builds the same list as the org-change path but replies under loadSystemList, so the
		// control can tell an initial load from a refresh after an org change.
		Map<String, Object> dataMap = new HashMap<>(4);
		dataMap.put("systemCfgList", dealGetSystemCfgList());
		AbstractBillWorkbenchCustomEvent.updateCustomControl(this, dataMap, "loadSystemList");
	}

	/**
	 * Opens sim_gift_receipt in ADDNEW mode for a validated bill and passes the id as
	 * billcenterId. A null id means the bill was missing or a rule message was already shown, and
	 * nothing opens; other validation failures leave as KDBizException.
	 */
	private void dealGetQrCodeMethod(String arg) {
		Long billCenterId = getBillCenterObjectId(arg);
		if(billCenterId != null && billCenterId > 0) {
			BillShowParameter listParam = new BillShowParameter();
			listParam.setStatus(OperationStatus.ADDNEW);	
			listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);		
			listParam.setFormId("sim_gift_receipt");
			// The page id joins this page's id and the bill id as text. For example, page id p1
			// and bill 42 give p142, so each bill gets its own page id.
			listParam.setPageId(this.getView().getPageId() + billCenterId);
			listParam.setCustomParam("billcenterId", billCenterId);
			// The creategiftreceipt callback id is what closedCallBack waits for before it
			// refreshes this view.
			listParam.setCloseCallBack(new CloseCallBack(this,"creategiftreceipt"));
			this.getView().showForm(listParam);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Only the gift-receipt child form triggers the refresh operation; any other closing
		// action is ignored.
		String actionId = closedCallBackEvent.getActionId();
			if("creategiftreceipt".equals(actionId)) {
				this.getView().invokeOperation("refresh");
			}
	}
	
	/**
	 *  校验并获取用于生成待开票金额小票码的账单id
	 * @param arg
	 * @return
	 */
	private Long getBillCenterObjectId(String arg) {
		// Expects billNo and systemCode in the JSON arg. Returns the bill id only when the bill
		// exists, passes the QR-code rules and all four amounts agree. It returns null when the
		// bill is missing or a rule message comes back, and it throws when the amounts differ.
		JSONObject jsonObject = JSONObject.parseObject(arg);
		String billNo = jsonObject.getString("billNo");
		String systemCode = jsonObject.getString("systemCode");
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		DynamicObject bill = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
		if (bill != null) {
			// 获取小票码的规则
			String ruleMessage = dealCheckGetQrCodeRuleMethod(bill);
			if(StringUtils.isNotBlank(ruleMessage)) {
				this.getView().showTipNotification(ruleMessage);
				return null;
			}
			// The amount check runs after the rules pass, so a bill with an existing receipt or a
			// non-positive remaining amount never reaches it.
			if(dealCheckAmountIsEqualMethod(bill)) {
				return bill.getLong("id");
			} else {
				String tipMsg = ResManager.loadKDString("账单单头总金额、商品明细金额之和、可开票支付金额、账单可下推金额，四种金额不一致，请点击工作台开票！","SimWorkbenchFormPlugin_16","imc-sim-formplugin", new Object[0]);
				throw new KDBizException(tipMsg);
			}
		}
		return null;
	}
	
	// 校验账单是否满足生成小票码的规则
	private String dealCheckGetQrCodeRuleMethod(DynamicObject bill) {
		// 获取当前小票码
		String giftReceiptNo = bill.getString("giftbillno");
		// A bill that already holds a gift receipt number cannot get another. The exception text
		// includes that number.
		if(StringUtils.isNotBlank(giftReceiptNo)) {
			String errorMsg = String.format(ResManager.loadKDString("该账单已经生产了小票码：%s，若要重新生成，请失效掉原先小票码。","SimIsomerismBillGiftReceiptCreateOp_11", "imc-sim-formplugin", new Object[0]),giftReceiptNo);
			throw new KDBizException(errorMsg);
		}
		String billNo = bill.getString("billno");
		BigDecimal remainAmount = bill.getBigDecimal("remain_amount");
		// A null or non-positive remain_amount throws. For example, 0 and -5.00 are both rejected,
		// while 0.01 passes.
		if (remainAmount == null || remainAmount.compareTo(BigDecimal.ZERO) <= 0){
			String errorMsg = String.format(ResManager.loadKDString("当前账单编号:%1$s的可开票金额小于等于0，不可开票!","SimWorkbenchFormPlugin_10", "imc-sim-formplugin", new Object[0]),billNo);
			throw new KDBizException(errorMsg);
		} else {
			DynamicObjectCollection itemObjectCollection = bill.getDynamicObjectCollection("sim_isomerism_item_data");
			// Every item row needs a non-blank tax_code and a non-null, non-zero tax_rate. The
			// first row that fails throws, and later rows are not checked.
			for (DynamicObject itemObject : itemObjectCollection) {
				String tax_code = itemObject.getString("tax_code");
				BigDecimal tax_rate = itemObject.getBigDecimal("tax_rate");
				if(StringUtils.isBlank(tax_code) || tax_rate == null || tax_rate.compareTo(BigDecimal.ZERO) == 0) {
					String errorMsg = ResManager.loadKDString("该账单含有未匹配开票项的明细行，请点击工作台开票!","SimWorkbenchFormPlugin_11", "imc-sim-formplugin", new Object[0]);
					throw new KDBizException(errorMsg);
				}
			}
			
			// 当税收分类编码不是一一对应时，校验同一组的商品明细中是不是都有税收分类编码。
			try {
				// 校验组合商品明细
				new SimGiftReceiptService().checkGroupGoodsItems(bill);
			} catch (KDBizException e) {
				// Only the grouped-goods check is turned into a returned message;
				// getBillCenterObjectId shows it and returns null instead of failing.
				return e.getMessage();
			}
		}
		// A null return means every rule passed.
		return null;
	}
	
	// 判断四种金额是否一致
	private boolean dealCheckAmountIsEqualMethod(DynamicObject bill) {
		// Starts both sums at zero, so a bill with no item rows or no payment rows compares
		// against zero for that side.
		BigDecimal total_pay_amount = BigDecimal.ZERO;
		BigDecimal total_item_amount = BigDecimal.ZERO;
		BigDecimal total_amount = bill.getBigDecimal("total_amount");
		BigDecimal invoicable_amount = bill.getBigDecimal("invoicable_amount");
		// product_amount of every item row is summed, then pay_amount of every payment row.
		DynamicObjectCollection itemObjectCollection = bill.getDynamicObjectCollection("sim_isomerism_item_data");
		for (DynamicObject itemObject : itemObjectCollection) {
			total_item_amount = total_item_amount.add(itemObject.getBigDecimal("product_amount"));
		}
		DynamicObjectCollection payObjectCollection = bill.getDynamicObjectCollection("sim_isomerism_pay_data");
		for (DynamicObject payObject : payObjectCollection) {
			total_pay_amount = total_pay_amount.add(payObject.getBigDecimal("pay_amount"));
		}
		logger.info("dealCheckAmountIsEqualMethod, total_amount:{}, invoicable_amount:{}, total_item_amount:{}, total_pay_amount:{}",total_amount,invoicable_amount,total_item_amount,total_pay_amount);
		// True only when header total equals invoicable amount, which equals the item sum, which
		// equals the payment sum. compareTo ignores scale, so 100.0 and 100.00 match. Example:
		// total 200, invoicable 200, items 120+80, payments 150+50 gives true; payments of 150
		// alone give false.
		return total_amount.compareTo(invoicable_amount) == 0
                && invoicable_amount.compareTo(total_item_amount) == 0
                && total_item_amount.compareTo(total_pay_amount) == 0;
	}

	// 判断流水账单是否能够提交处理
	private void dealCheckBillCenterObject(DynamicObject bill) {
		// Checks each bill before custom_issue runs. It throws on a null or non-positive
		// remain_amount, and on any item without a tax code or with a null or zero rate. It also
		// counts item rows whose invoicable_switch is "0" and throws only when every row has it.
		String billNo = bill.getString("billno");
		BigDecimal remainAmount = bill.getBigDecimal("remain_amount");
		if (remainAmount == null || remainAmount.compareTo(BigDecimal.ZERO) <= 0){
			String errorMsg = String.format(ResManager.loadKDString("当前账单编号:%1$s的可开票金额小于等于0，不可开票!","SimWorkbenchFormPlugin_10", "imc-sim-formplugin", new Object[0]),billNo);
			throw new KDBizException(errorMsg);
		} else {
			int count = 0;
			DynamicObjectCollection itemObjectCollection = bill.getDynamicObjectCollection("sim_isomerism_item_data");
			for (DynamicObject itemObject : itemObjectCollection) {
				String tax_code = itemObject.getString("tax_code");
				BigDecimal tax_rate = itemObject.getBigDecimal("tax_rate");
				if(StringUtils.isBlank(tax_code) || tax_rate == null || tax_rate.compareTo(BigDecimal.ZERO) == 0) {
					String errorMsg = ResManager.loadKDString("该账单含有未匹配开票项的明细行，不可开票!","SimWorkbenchFormPlugin_20", "imc-sim-formplugin", new Object[0]);
					throw new KDBizException(errorMsg);
				} else{
					String invoicable_switch = itemObject.getString("invoicable_switch");
					// 统计不可开票的明细行
					if("0".equals(invoicable_switch)) {
						count++;
					}
				}
			}
			// Some rows marked "0" are allowed. For example, 2 of 3 rows pass, while 3 of 3 throw
			// because count equals size.
			if(itemObjectCollection != null && count > 0) {
				if(itemObjectCollection.size() == count) {
					String errorMsg = ResManager.loadKDString("当前账单下的所有消费明细行都为不可开票!","SimWorkbenchFormPlugin_19", "imc-sim-formplugin", new Object[0]);
					throw new KDBizException(errorMsg);
				}
			}
		}
	}

	// 打开工作台界面
	private void dealOpenWorkbenchHotelMethod(String arg) {
		// arg must be JSON whose billList is an array of objects, each holding billNo. The
		// matching bills are loaded, each is checked, custom_issue runs on all of them as one
		// batch, and on success the sim_bill_center_process dialog opens with their ids as pks.
		logger.info("dealOpenWorkbenchHotel, arg:{}", arg);
		JSONObject jsonObject = JSONObject.parseObject(arg);
		// 获取账单参数数组
		String billList = jsonObject.getString("billList");
		// A blank billList, an empty array and no stored matches all show the same message and
		// stop.
		if (StringUtils.isBlank(billList)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请求账单编号参数为空，不能够打开开票工作台界面！", "SimWorkbenchNewFormPlugin_0", "imc-sim-formplugin", new Object[0]));
			return;
		}
		JSONArray jsonArray = JSONArray.parseArray(billList);
		if (jsonArray == null || jsonArray.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请求账单编号参数为空，不能够打开开票工作台界面！", "SimWorkbenchNewFormPlugin_0", "imc-sim-formplugin", new Object[0]));
			return;
		}
		List<String> billNoList = new ArrayList<>(jsonArray.size());
		for (int i = 0; i < jsonArray.size(); i++) {
			// Each array element must be a JSON object; its billNo may be missing, which adds a
			// null to the in-filter.
			billNoList.add(jsonArray.getJSONObject(i).getString("billNo"));
		}
		logger.info("dealOpenWorkbenchHotel, billNoList大小:{}", billNoList.size());
		QFilter qFilter = new QFilter("billno", "in", billNoList);
		String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", true);
		DynamicObject[] bills = BusinessDataServiceHelper.load("sim_isomerism_bill_data", selectProperties,
				qFilter.toArray());
		if (bills == null || bills.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请求账单编号参数为空，不能够打开开票工作台界面！", "SimWorkbenchNewFormPlugin_0", "imc-sim-formplugin", new Object[0]));
			return;
		}
		List<Object> idList = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills) {
			// 获取流水账单，判断当前数据能够执行流水提交操作
			dealCheckBillCenterObject(bill);
			idList.add(bill.getLong("id"));
		}
		logger.info("dealOpenWorkbenchHotel, idList:{}", idList);
		// 直接执行提交操作将数据信息提交给流水处理
		OperationResult operationResult = OperationServiceHelper.executeOperate("custom_issue", "sim_isomerism_bill_data", bills, null);
		if (operationResult.isSuccess()) {
			// 打开弹框页面
			Map<String,Object> param = new HashMap<>(4);
			// 获取前端页面上所有选的流水id
			param.put("pks",idList);
			// 打开弹框页面
			ViewUtil.openDialog(this, param, "sim_bill_center_process","sim_bill_center_process");
		} else {
			List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
			// 获取错误信息提示到前端对话框
			String errorMessage = validateErrors.isEmpty() ? "" : validateErrors.get(0).getAllErrorInfo().get(0).toString();
			if (errorMessage.isEmpty()) {
				this.getView().showTipNotification(operationResult.getMessage());
			} else {
				this.getView().showTipNotification(errorMessage);
			}
		}
	}

	// 查询账单
	private void dealQueryCardListMethod(String arg) {
		// Fetches recent bills, either stored locally or pulled from the external system. Bills
		// with a null or non-positive invoicable_amount are flagged with invoice_status -1,
		// remainAmount is added, and the list goes back under queryCardList with the requestId.
		DynamicObject[] bills = dealQueryRencentlyBillMethod(arg);
		List<Map<String, Object>> billMaps = new ArrayList<>(8);
		if (bills == null || bills.length == 0) {
			String errorMsg = ResManager.loadKDString("找不到此账单或该账单数据为空!","SimWorkbenchFormPlugin_8", "imc-sim-formplugin", new Object[0]);
			this.getView().showErrorNotification(errorMsg);
		} else {
			for (DynamicObject bill : bills) {
				// 将账单信息转成map
				Map<String, Object> mergeBillMap = DynamicObjectUtil.dynamicObjectToMap(bill, true);
				String billNo = (String)mergeBillMap.get("billno");
				BigDecimal invoicable_amount = (BigDecimal)mergeBillMap.get("invoicable_amount");
				logger.info("dealQueryCardListMethod, billNo:{}, invoicable_amount:{}", billNo, invoicable_amount);
				// 查看当前账单是否已经全部被开票，需要前端页面上修改对应的样式
				if(invoicable_amount == null || invoicable_amount.compareTo(BigDecimal.ZERO) <= 0) {
					// For example, an invoicable_amount of 0 marks the card as fully invoiced,
					// while 0.01 leaves invoice_status as loaded.
					mergeBillMap.put("invoice_status", "-1");
				}
				mergeBillMap.put("remainAmount", mergeBillMap.get("remain_amount"));
				billMaps.add(mergeBillMap);
			}
			// The success message reports how many cards were built. For example, three bills give
			// a count of 3.
			String tipMsg = String.format(ResManager.loadKDString("成功拉取:%1$s条最新的已结账账单！","SimWorkbenchFormPlugin_15", "imc-sim-formplugin", new Object[0]),billMaps.size());
			// 后端页面上提示
			this.getView().showSuccessNotification(tipMsg);
		}
		// The reply is sent even with no bills, so the control always gets its requestId back.
		Map<String, Object> data = new HashMap<>(4);
		// 创建校验参数，用于区分方法调用顺序
		data.put("requestId",getRequestIdMethod(arg));
		data.put("cardDataList", billMaps);
		logger.info("dealQueryCardListMethod, list:{}",billMaps.size());
		AbstractBillWorkbenchCustomEvent.updateCustomControl(this,data, "queryCardList");
    }
	
	/**
	 * 获取请求参数标识
	 * @param arg
	 * @return
	 */
	private String getRequestIdMethod(String arg) {
		// Parses arg again on its own; a missing requestId key returns null.
		JSONObject jsonObject = JSONObject.parseObject(arg);
		return jsonObject.getString("requestId");
	}

	// 查询账单流水
	private DynamicObject[] dealQueryRencentlyBillMethod(String arg) {
		// 获取系统编码
		JSONObject jsonObject = JSONObject.parseObject(arg);
		// A blank systemCode falls back to the first system listed for the current org.
		String systemCode = jsonObject.getString("systemCode");
		if (StringUtils.isBlank(systemCode)) {
			systemCode = getSystemCodeMethod();
		}
		DynamicObject[] bills = null;
		BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
		// An unknown system code skips both branches, and the method returns null.
		DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
		if (frontSystemObject != null) {
			// The default data mode is active pull. A non-blank get_data_type in the source config
			// overrides it through parseInt, so text that is not a number throws here.
			int getDataType = BillCenterInvoiceEnum.ACTIVE_DATA_TYPE.getValue();
			// 获取取数方式（主动拉取、同步推送）
			String get_data_type = frontSystemObject.getString("get_data_type");
			if(StringUtils.isNotBlank(get_data_type)) {
				getDataType = Integer.parseInt(get_data_type);
			}
			if(BillCenterInvoiceEnum.SYNC_DATA_TYPE.getValue() == getDataType) {
				long orgId = (Long) ((DynamicObject) getModel().getValue("org")).get("id");
				QFilter qFilter = new QFilter("system_code", "=", systemCode).and("org", "=", orgId);
				String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data");
				// In sync mode the bills are already stored, so the 10 newest by bill_date for
				// this system and org are read directly.
				bills = BusinessDataServiceHelper.load("sim_isomerism_bill_data", selectProperties, qFilter.toArray(), "bill_date desc", 10);
			} else {
				// 拉取数据方式
				JSONObject paramObject = new JSONObject();
				paramObject.put("systemCode", systemCode);
				// No bill number is passed because the request lists new bills rather than one
				// bill.
				JSONObject paramContent = getParamContentBySystem(null, systemCode, "newBill");
				paramObject.put("paramContent", paramContent);
				// 请求参数中含有密码，只记录系统编码
				logger.info("dealQueryRencentlyBillMethod, 发起请求的系统编码是:{}", systemCode);
				List<BillVo> applyBillList = ExternalSystemDataHandler.getExternalSystemData(paramObject);
				logger.info("dealQueryRencentlyBillMethod, 返回结果内容是:{}", applyBillList);
				if (applyBillList == null || applyBillList.isEmpty()) {
					return null;
				}
				for (BillVo billVo : applyBillList) {
					// Any error entry with a non-empty message discards the whole result, and the
					// caller then reports that nothing was found.
					if (billVo instanceof BillErrorVo) {
						BillErrorVo billErrorVo = (BillErrorVo) billVo;
						if (StringUtils.isNotEmpty(billErrorVo.getErrorMsg())) {
							logger.error("返回的错误内容:{}", billErrorVo.getErrorMsg());
							return null;
						}
					}
				}
				List<String> billNoList = new ArrayList<>(applyBillList.size());
				for (BillVo billVo : applyBillList) {
					billNoList.add(billVo.getBillNo());
				}
				logger.info("dealQueryRencentlyBillMethod, billNoList大小:{}", billNoList.size());
				long orgId = (Long) ((DynamicObject) this.getModel().getValue("org")).get("id");
				// Only returned numbers that are stored locally for this org come back. No sort
				// order is given here, unlike the sync branch.
				QFilter qFilter = new QFilter("billno", "in", billNoList).and("org", "=", orgId);
				String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data");
				bills = BusinessDataServiceHelper.load("sim_isomerism_bill_data", selectProperties, qFilter.toArray());
			}
		}
		// Returns null, an empty array or the loaded bills, and the caller treats null and empty
		// the same way.
		return bills;
	}
	
	/**
	 * 做的一个兼容
	 *  1、当传递过来的系统编码是空时，默认取第一个
	 * @return
	 */
	private String getSystemCodeMethod() {
		// Returns the first systemCode from dealGetSystemCfgList, or null when the org has none.
		// That list comes from a HashSet, so which system counts as first is not fixed.
		String systemCode = null;
		// 获取有效的系统编码列表
		List<Map<String, Object>> systemCfgList = dealGetSystemCfgList();
		for (Map<String, Object> elementMap : systemCfgList) {
			// 从系统列表中获取系统编码
			systemCode = (String) elementMap.get("systemCode");
			if (StringUtils.isNotBlank(systemCode)) {
				break;
			}
		}
		return systemCode;
	}

	// 刷新账单数据
	private void dealRefreshCardDataMethod(String arg) {
		// An empty arg is skipped with no reply at all.
		if (arg.length() >= 1) {
			List<Map<String, Object>> billMaps = new ArrayList<>(8);
			DynamicObject bill = dealQueryUpdateBillMethod(arg);
			JSONObject jsonObject = JSONObject.parseObject(arg);
			String billNo = jsonObject.getString("billNo");
			// A missing bill and a bill with no item rows both show a tip and send an empty
			// updateDataList.
			if (bill == null) {
				String errorMsg = String.format(ResManager.loadKDString("未查询到该账单:%1$s","SimWorkbenchFormPlugin_9", "imc-sim-formplugin", new Object[0]),billNo);
				this.getView().showTipNotification(errorMsg);
			} else {
				// 校验对应个账单明细是否存在
				DynamicObjectCollection itemObjectCollection = bill.getDynamicObjectCollection("sim_isomerism_item_data");
				if (itemObjectCollection == null || itemObjectCollection.isEmpty()) {
					String tipMsg = String.format(ResManager.loadKDString("账单编号:%1$s，对应的账单明细内容为空！","SimWorkbenchFormPlugin_17", "imc-sim-formplugin", new Object[0]),billNo);
					this.getView().showTipNotification(tipMsg);
				} else {
					Map<String, Object> mergeBillMap = DynamicObjectUtil.dynamicObjectToMap(bill, true);
					BigDecimal invoicable_amount = (BigDecimal)mergeBillMap.get("invoicable_amount");
					// 查看当前账单是否已经全部被开票，需要前端页面上修改对应的样式
					if(invoicable_amount == null || invoicable_amount.compareTo(BigDecimal.ZERO) <= 0) {
						// Same fully-invoiced flag as in the card list: a null or non-positive
						// invoicable_amount sets invoice_status to -1.
						mergeBillMap.put("invoice_status", "-1");
					}
					mergeBillMap.put("remainAmount", mergeBillMap.get("remain_amount"));
					billMaps.add(mergeBillMap);
					String tipMsg = String.format(ResManager.loadKDString("账单编号:%1$s，更新数据成功！","SimWorkbenchFormPlugin_14", "imc-sim-formplugin", new Object[0]),billNo);
					this.getView().showSuccessNotification(tipMsg);
				}
			}
			Map<String, Object> data = new HashMap<>(4);
			data.put("updateDataList", billMaps);
			// billNo is echoed with the list so the control knows which card to update.
			data.put("billNo", billNo);
			// 创建校验参数，用于区分方法调用顺序
			data.put("requestId",getRequestIdMethod(arg));
			AbstractBillWorkbenchCustomEvent.updateCustomControl(this,data, "queryUpdateBill");
		}
	}
	
	// 查询更新单个账单流水的数据
	private DynamicObject dealQueryUpdateBillMethod(String arg) {
		// Returns the locally stored bill for billNo and systemCode, or null. An unknown system
		// returns null.
		JSONObject jsonObject = JSONObject.parseObject(arg);
		String billNo = jsonObject.getString("billNo");
		String systemCode = jsonObject.getString("systemCode");
		logger.info("dealQueryUpdateBillMethod, billNo:{}, systemCode:{}",billNo,systemCode);
		DynamicObject billCenterObject = null;
		BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
		DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
		if (frontSystemObject != null) {
			boolean isSync = false;
			// 是否为同步方式的标识
			String syncFlag = frontSystemObject.getString("client_enc_key");
			// The sync flag is read from the client_enc_key field with Boolean.parseBoolean, so
			// only the text true, in any letter case, selects sync; any other text means pull.
			if(org.apache.commons.lang3.StringUtils.isNotEmpty(syncFlag)) {
				isSync = Boolean.parseBoolean(syncFlag);
			}
			if(isSync) {
				// 同步的话（由于数据是webAPI同步过来的，因此数据在center上面是可以查出来的）
				BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
				// 检索数据是否存在
				billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
			} else {
				// In pull mode the external getBill call only decides whether to look the bill up;
				// the bill itself is still read from the local store. A null or empty reply leaves
				// the result null.
				try {
     				// 非同步的形式去查询
    				JSONObject paramObject = new JSONObject();
    				paramObject.put("systemCode", systemCode);
    				// getParamContentBySystem can throw here; the catch below turns that, like any
    				// other exception, into a null result.
    				JSONObject paramContent = getParamContentBySystem(billNo, systemCode, "getBill");
    				paramObject.put("paramContent", paramContent);
    				// 请求参数中含有密码，只记录系统编码和账单号
    				logger.info("dealQueryUpdateBillMethod, 发起请求的系统编码是:{}, 账单号是:{}", systemCode, billNo);
    				List<BillVo> applyBillList = ExternalSystemDataHandler.getExternalSystemData(paramObject);
    				logger.info("dealQueryUpdateBillMethod, 返回结果内容是:{}", applyBillList);
    				if (applyBillList != null && !applyBillList.isEmpty()) {
                    	for (BillVo billVo : applyBillList) {
                		   if (billVo instanceof BillErrorVo) {
                			   BillErrorVo billErrorVo =  (BillErrorVo) billVo;
                			   if (StringUtils.isNotEmpty(billErrorVo.getErrorMsg())) {
                				   logger.error("返回的错误内容:{}", billErrorVo.getErrorMsg());
                				   return null;
                			   }
                		   }
                    	 }
    				    // 如果返回的不是空，实际上就是查询当前数据
    				    BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
    	    		    // 检索数据是否存在
    	    			billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);	
    				}
				} catch(Exception e) {
					// Only the exception message is logged, and the caller shows "not found".
					logger.error("查询单个账单返回的异常结果:{}", e.getMessage());
					billCenterObject = null;
				}
			}
		}
		return billCenterObject;
	}

	/**
	 * 根据来源系统配置组装请求参数
	 *
	 * @param billNo
	 * @param systemCode
	 * @param operate
	 *
	 * @return
	 */
	private JSONObject getParamContentBySystem(String billNo, String systemCode, String operate) {
		// Builds the external request body from the source config. number goes in as hotelName,
		// system_url as hostName, and client_id and client_secret as username and password. billNo
		// goes in as confNos and is null when listing new bills. A missing config throws.
		JSONObject jsonObject = new JSONObject();
		BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
		DynamicObject frontSystem = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
		if(frontSystem == null){
			String errorMsg = ResManager.loadKDString("当前来源系统配置数据不存在！","SimWorkbenchFormPlugin_7","imc-sim-formplugin", new Object[0]);
			throw new KDBizException(errorMsg);
		}
		String number = frontSystem.getString("number");
		String hostName = frontSystem.getString("system_url");
		String username = frontSystem.getString("client_id");
		String password = frontSystem.getString("client_secret");
		jsonObject.put("operate", operate);
		jsonObject.put("hotelName", number);
		jsonObject.put("confNos", billNo);
		jsonObject.put("hostName", hostName);
		jsonObject.put("username", username);
		jsonObject.put("password", password);
		return jsonObject;
	}


	// 根据当前组织查找有效的系统列表
	private List<Map<String, Object>> dealGetSystemCfgList() {
		// Lists the source systems tied to the current org whose config exists and whose
		// upper-cased name contains one of two fixed markers. Matching is therefore
		// case-insensitive.
		List<Map<String, Object>> systemCfgList = new ArrayList<>(16);
		BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
		QFilter qFilter = new QFilter("target_org_id", "=", ((DynamicObject) this.getModel().getValue("org")).get("id"));
		DynamicObject[] orgRelations = BusinessDataServiceHelper.load("sim_source_targe_org_rel", "system_code", qFilter.toArray());
		// Pairs of code and name go into a set, so repeated relation rows for one system give one
		// entry; the output order follows the set and is not fixed.
		Set<List<String>> systemCodeSet = new HashSet<>(orgRelations.length);
		if(orgRelations != null && orgRelations.length > 0){
			for(DynamicObject orgRelation: orgRelations) {
				String systemCode = orgRelation.getString("system_code");
				if(StringUtils.isNotBlank(systemCode)) {
					// One config lookup is made for each relation row with a non-blank code.
					DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
					if(frontSystemObject != null) {
						String systemName = frontSystemObject.getString("name");
						if(StringUtils.isNotBlank(systemName) && (systemName.toUpperCase().contains("OPERA") || systemName.toUpperCase().contains("HERO"))){ 
							// 将系统编码和系统名称存入集合中
							systemCodeSet.add(Arrays.asList(systemCode, systemName));
						}
					}
				}
			}
		}
		// 使用 Iterator 进行遍历
		Iterator<List<String>> iterator = systemCodeSet.iterator();
		while (iterator.hasNext()) {
			List<String> element = iterator.next();
			String systemCode = element.get(0);
			String systemName = element.get(1);
			Map<String, Object> dataMap = new HashMap<>(8);
			dataMap.put("systemCode",systemCode);
			dataMap.put("systemName",systemName);
			systemCfgList.add(dataMap);
		}
		return systemCfgList;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only org changes are handled; every other field falls to the default branch.
		switch (e.getProperty().getName()) {
			case "org": {
				// 将旧的组织存放在缓存中
				ChangeData[] changeSet = e.getChangeSet();
				if (changeSet != null) {
					// The old org id is cached so it can be restored if the change is declined.
					// When the old value is null, nothing is written and the cache keeps any
					// earlier id.
					DynamicObject orgObject = (DynamicObject) changeSet[0].getOldValue();
					if (orgObject != null) {
						AbstractBillWorkbenchCustomEvent.putPageCache(this, "orgId", String.valueOf(orgObject.getLong("id")));
					}
				}
				// 清空当前界面获取的各种账单信息(该操作会清空当前页面账单，是否继续?)
				String showContent = ResManager.loadKDString("该操作会清空当前页面账单，是否继续？","SimWorkbenchFormPlugin_6", "imc-sim-formplugin", new Object[0]);
				// The confirm uses callback id orgChanged, which confirmCallBack checks.
				ViewUtil.openNormalConfirm(this, showContent, "orgChanged");
				break;
			}
			default: break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Yes on orgChanged rebuilds the system list. Any other answer, or any other callback id,
		// puts the cached org back.
		String name = event.getResult().name();
		if (event.getCallBackId().equals("orgChanged") && "Yes".equals(name)) {
			dealOrgChangedMethod();
		} else {
			String orgId = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this,"orgId");
			// The revert is wrapped in beginInit and endInit so that setting org does not raise
			// propertyChanged and open the confirm again; updateView then redraws the field.
			this.getView().getModel().beginInit();
			this.getModel().setValue("org", orgId);
			this.getView().getModel().endInit();
			this.getView().updateView("org");
		}
	}

	/**
	 * 按组织和输入内容查询账单数据
	 * @param orgId
	 * @param arg
	 * @return
	 */
	private static DynamicObject[] checkBillsData(long orgId, String arg) {
		// 查询账单数据(过滤org)
		QFilter filter = new QFilter("org", "=", orgId);
		// Builds the org filter plus an optional keyword filter and returns the matching bills.
		DynamicObject[] bills;
		// 如果传递过来的内容是空，则查询该组织下所有的账单
		if (arg.isEmpty()) {
			// An empty keyword loads every bill of the org with no row limit.
			bills = BusinessDataServiceHelper.load("sim_isomerism_bill_data", PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data"), filter.toArray());
		}
		else {
			// A one-character keyword matches only custom_name. From two characters on, billno,
			// room_no and user_phone are also matched. For example, "8" searches names only, while
			// "80" also searches bill numbers, rooms and phones.
			QFilter keywordFilter = new QFilter("custom_name", "like", "%" + arg + "%");
			// 模糊查询（按流水号、联系人、房号、电话搜索）
			if (arg.length() >= 2) {
				// The or-conditions hang off keywordFilter, so they form one group that is then
				// combined with the org condition.
				keywordFilter.or("billno", "like", "%" + arg + "%").or("room_no", "like", "%" + arg + "%").or("user_phone", "like", "%" + arg + "%");
			}
			// 合并模糊查询条件
			filter.and(keywordFilter);
			// 只取前10项
			bills = BusinessDataServiceHelper.load("sim_isomerism_bill_data", PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data"), filter.toArray(), "id", 0, 10);
		}
		// The keyword branch returns at most 10 bills ordered by id.
		return bills;
	}

}
