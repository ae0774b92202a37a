/*
 * Holds the static checks and hand-off steps used when invoices are issued in batches.
 * checkSelectData sends each selected record to checkBatchData or to the invalidation check, and
 * reports one invoice type for the whole selection. checkBatchData uses the shared, immutable
 * status set and checkAsyncInvoiceIssuing. doBatchInvoice writes the machine number and issue
 * source onto each record and then sends the array to the queue. doBatchVehicleInvoice resets
 * vehicle records to submitted, saves them, and only then queues them.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;

/**
 * 开票及订单开票提交用到的静态控制类
 *
 */
public class BatchInvoiceControl {

	private static final Log LOGGER = LogFactory.getLog(BatchInvoiceControl.class);
	/**
	 * Statuses from which issuing may start. The Guava immutable set lets getInvoiceStatusSet hand
	 * out the same instance without callers being able to change it.
	 */
	private static final Set<String> invoiceStatusSet = new ImmutableSet.Builder<String>()
			.add(IssueStatusEnum.none.getCode())
			.add(IssueStatusEnum.underway.getCode())
			.add(IssueStatusEnum.failed.getCode())
			.add(IssueStatusEnum.submit.getCode())
			.build();

	public static Set<String> getInvoiceStatusSet() {
		return invoiceStatusSet;
	}

	/**
	 * 批量开票：回写机器编号和开票来源后提交到队列
	 *
	 * @param jqbh 机器编号
	 * @param termerialNo 终端号（未使用）
	 * @param vatInvoiceList 发票数据
	 */
	public static void doBatchInvoice(Object jqbh, Object termerialNo, DynamicObject[] vatInvoiceList) {

		long start = System.currentTimeMillis();
		// 根据机器编号回写开票来源
		LOGGER.info("开始处理发票数据" + start);
		// With a blank machine number the records go to the queue unchanged. The equipment type is
		// looked up once, because every record gets the same jqbh.
		if (StringUtils.isNotBlank(jqbh)) {
			String equipmentType = EquipmentHelper.getEquipmentTypeByNo((String) jqbh);
			for (DynamicObject vatInvoiceDynamicObject : vatInvoiceList) {
				// 赋值机器编号
				vatInvoiceDynamicObject.set("jqbh", jqbh);
				// 赋值开票来源
				if (StringUtils.isNotBlank(equipmentType)) {
					// The terminal number is cleared and issuesource is written only when the
					// lookup returned a type. Otherwise the record keeps its earlier values for
					// both fields.
					if(!EquipmentType.isLyServer(equipmentType)){
						//设备类型不是8时，赋空终端号
						vatInvoiceDynamicObject.set("terminalno","");
					}
					vatInvoiceDynamicObject.set("issuesource", equipmentType);
				}
			}
		}
		LOGGER.info("结束处理发票数据，耗时:" + (System.currentTimeMillis() - start));
		//发送队列
		IssueInvoiceMqHelper.submitInvoice2MQ(vatInvoiceList);
	}

	/**
	 * 校验批量开票数据
	 * 					校验不通过就抛业务异常
	 * @param invoice
	 */
	public static void checkBatchData(DynamicObject invoice) {
		String issueStatus = invoice.getString("issuestatus");
		String billNo = invoice.getString("billno");
		// The status check runs first, and the error message shows the status's display name
		// rather than its code.
		if (!invoiceStatusSet.contains(issueStatus)) {
			throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s],开票状态是[%2$s]，无法进行开具","BatchInvoiceControl_0", "imc-sim-service"), billNo, IssueStatusEnum.getName(issueStatus)));
		}
		// An allowed status alone is not enough. Underway or submitted records are still rejected
		// when an async issuing record exists for their order number.
		if (checkAsyncInvoiceIssuing(invoice)) {
			throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]流水号[%2$s]正在异步开票中，请重新选择","BatchInvoiceControl_1", "imc-sim-service"), billNo, invoice.getString("orderno")));
		}
	}

	/**
	 * 校验选择的数据
	 * 					校验不通过就抛业务异常
	 * @param dynamicObjects
	 */
	public static String checkSelectData(DynamicObject[] dynamicObjects, boolean checkBatch) {
		Set<String> invoiceTypeSet = new HashSet<>(8);
		for (DynamicObject dynamicObject : dynamicObjects) {
			invoiceTypeSet.add(dynamicObject.getString("invoicetype"));
			if(checkBatch) {
				checkBatchData(dynamicObject);
			} else {
				InvalidInvoiceControl.checkInvalidData(dynamicObject);
			}
		}
		// An all-electronic type in the set wins even when types are mixed. Mixed non-electronic
		// types, or an empty array, give "".
		if (invoiceTypeSet.contains(InvoiceType.ALL_E_NORMAL.getTypeCode())
		|| invoiceTypeSet.contains(InvoiceType.ALL_E_SPECIAL.getTypeCode())
		|| invoiceTypeSet.size() == 1) {
			// For example, types {A, ALL_E_NORMAL} return ALL_E_NORMAL, and {A} returns A. If both
			// all-electronic types are present, the one the set yields first is returned.
			return invoiceTypeSet.stream().filter(type -> InvoiceType.ALL_E_NORMAL.getTypeCode().equals(type)
					|| InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(type)).findFirst().orElse(invoiceTypeSet.iterator().next());
		}
		return "";
	}

	/**
	 * 车辆发票
	 * @param jqbh
	 * @param vehicleInvoices
	 */
	public static void doBatchVehicleInvoice(String jqbh, String account, DynamicObject[] vehicleInvoices) {

		for (DynamicObject vehicle : vehicleInvoices) {
			vehicle.set("jqbh", jqbh);
			vehicle.set("account", account);
			// Each vehicle record is reset to submitted, with result and issue source cleared. The
			// update runs before queuing, so the stored state matches what is sent.
			vehicle.set("issuestatus", IssueStatusEnum.submit.getCode());
			vehicle.set("result", "");
			vehicle.set("issuesource", "");
		}
		ImcSaveServiceHelper.update(vehicleInvoices);
		IssueInvoiceMqHelper.submitVehicleInvoice2MQ(vehicleInvoices);

	}

	/**
	 * 校验发票的流水号是否正在异步开具中
	 * @param invoice
	 */
	public static boolean checkAsyncInvoiceIssuing(DynamicObject invoice) {
		// Only underway or submitted records can be in async issuing. Any other status returns
		// false without a query.
		if (!IssueStatusEnum.underway.getCode().equals(invoice.getString("issuestatus"))
				&& !IssueStatusEnum.submit.getCode().equals(invoice.getString("issuestatus"))) {
			return false;
		}
		// The async table is queried only for all-electronic invoices, or when the issue source is
		// the Ly server type or "4". The match is on orderno alone.
		if ((InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
				|| EquipmentType.isLyServer(invoice.getString("issuesource"))
				|| "4".equals(invoice.getString("issuesource")))) {
			return QueryServiceHelper.exists("sim_async_issue_invoice",
					new QFilter("orderno", "=", invoice.getString("orderno")).toArray());
		} else {
			return false;
		}
	}
}
