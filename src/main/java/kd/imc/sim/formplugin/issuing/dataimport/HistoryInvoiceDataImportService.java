/*
 * Builds and saves history data import task bills of entity sim_his_inv_data_import, one bill per
 * seller entry in the selection. saveHistoryImportTaskData takes each seller's base data from
 * fbasedataId. getHistoryImportTaskData then fills the header through setBaseData and adds entry
 * rows with setEntryEntityData. All bills are saved in one call. How rows are built depends on
 * dataType: "1" gives one row per invoice type per date range, and any other value gives one row
 * per date range carrying the whole type string.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.NumberGenerateUtil;

/**
 * 历史数据获取任务数据更新服务
 */

public class HistoryInvoiceDataImportService {


    /**
     * 批次号前缀
     */
    private static final String BATCH_NO_PRE = "FP";

    /**
     * 保存历史数据获取任务单
     * @param epInfos
     * @param dataType
     * @param invoiceType
     * @param downloadChannel
     * @param issueAccount
     * @param dateRangeList
     */
    public static void saveHistoryImportTaskData(DynamicObjectCollection epInfos, String dataType, String invoiceType, String downloadChannel, String issueAccount,List<String> dateRangeList) {
        // Rejects a null or empty selection before any bill is built.
        if (epInfos == null || epInfos.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("请选择销方信息", "HistoryInvoiceDataImportService_0", "imc-sim-service"));
        }

        // 保存数据
        List<DynamicObject> dataList = new ArrayList<>(epInfos.size());
        for (DynamicObject epInfoMul : epInfos) {
            DynamicObject epInfo = epInfoMul.getDynamicObject("fbasedataId");
            dataList.add(getHistoryImportTaskData(epInfo, dataType, invoiceType, downloadChannel, issueAccount, dateRangeList));
        }
        // The save happens only after every bill is built. If checkInvoiceType throws for any
        // seller, nothing is saved.
        ImcSaveServiceHelper.save(dataList);

    }

    /**
     * 组装历史数据获取任务单
     * @param epInfo
     * @param dataType
     * @param invoiceType
     * @param downloadChannel
     * @param issueAccount
     * @param dateRangeList
     * @return
     */
    public static DynamicObject getHistoryImportTaskData(DynamicObject epInfo, String dataType, String invoiceType, String downloadChannel, String issueAccount,List<String> dateRangeList){
        // Validation runs even when dataType is not "1", so an empty invoice type is rejected in
        // both modes.
        String[] invoiceTypeArr = checkInvoiceType(invoiceType);
        //判断是否获取发票信息，不是则发票种类整体写入一行分录
        boolean isInvoiceData = "1".equals(dataType);
        //导入方式
        String importMethod = "1";
        //新建任务单
        DynamicObject taskBill = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_import");
        //设置基本信息
        setBaseData(taskBill,dataType,invoiceType,importMethod,epInfo);

        //下载渠道
        taskBill.set("downloadchannel",downloadChannel);
        //开具账号
        taskBill.set("issueaccount",issueAccount);
        //分录
        DynamicObjectCollection entryEntity = taskBill.getDynamicObjectCollection("entryentity");
        //保存entry信息
        for (String dateRange : dateRangeList) {
            // Example: dataType "1", types "a,b" and two date ranges give four rows. Any other
            // dataType gives two rows, each holding "a,b". An empty dateRangeList leaves the bill
            // with no rows.
            if (!isInvoiceData) {
                setEntryEntityData(entryEntity, invoiceType, dateRange);
            } else {
                // 每个发票类型和日期组合，新增一行子单据
                for (String invoiceTypeStr : invoiceTypeArr) {
                    setEntryEntityData(entryEntity, invoiceTypeStr,  dateRange);
                }
            }
        }
        return taskBill;
    }

    /**
     * Org and creator come from the current request context. The invoicetype header keeps the raw
     * string as passed, including any leading comma that checkInvoiceType strips only for the
     * rows.
     */
    public static void setBaseData(DynamicObject taskBill,String dataType,String invoiceType,String importMethod,DynamicObject epInfo){
        //设置单据编号
        taskBill.set("billno", getBatchNo());
        //设置组织
        taskBill.set("org",RequestContext.get().getOrgId());
        //设置销方信息
        taskBill.set("epinfo",epInfo);
        //执行状态
        taskBill.set("executionstatus","0");
        //设置数据类型
        taskBill.set("datatype",dataType);
        //发票种类，可能存在多个
        taskBill.set("invoicetype",invoiceType);
        //导入方式
        taskBill.set("importmethod",importMethod);
        //创建人
        taskBill.set("creator",RequestContext.get().getCurrUserId());
        //创建时间
        taskBill.set("createtime",new Date());
        //状态
        taskBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());

    }

    private static void setEntryEntityData(DynamicObjectCollection entryEntity, String invoiceTypeStr, String dateRange) {
        // Every new row starts with execution status "0", matching the header's initial
        // executionstatus.
        DynamicObject item = entryEntity.addNew();
        item.set("detailinvoicetype", invoiceTypeStr);
        item.set("detailinvoicedate", dateRange);
        item.set("detailexecutionstatus", "0");
    }

    private static String getBatchNo(){
        // The bill number comes from NumberGenerateUtil with the prefix FP and 8 as its second
        // argument.
        return NumberGenerateUtil.generateByPrefixWithRandom(BATCH_NO_PRE, 8);
    }

    /**
     * 校验发票种类是否为空，以及分隔
     * @param invoiceType
     * @return
     */
    private static String[] checkInvoiceType(String invoiceType){
        if(StringUtils.isEmpty(invoiceType)) {
            throw new KDBizException(ResManager.loadKDString("请选择发票种类", "HistoryInvoiceDataImportService_1", "imc-sim-service"));
        }
        // Only one leading comma is removed, so ",a,b" becomes ["a", "b"]. String.split drops
        // trailing empty strings, so "a," gives ["a"].
        if(invoiceType.startsWith(",")){
            invoiceType = invoiceType.substring(1);
        }
        String[] invoiceTypeArr = invoiceType.split(",");
        // An empty array results from input made only of commas, such as ",,", which after
        // stripping splits to nothing.
        if(invoiceTypeArr.length == 0){
            throw new KDBizException(ResManager.loadKDString("请选择发票种类", "HistoryInvoiceDataImportService_1", "imc-sim-service"));
        }
        return invoiceTypeArr;
    }


}
