/*
 * Validates and normalizes one imported spreadsheet row of a vehicle invoice before it is saved.
 * issuedCheck and commonCheck each read the row's JSONObject from ImportBillData and run a chain
 * of checks. Each failure is logged against the row's start index through ImportLogger via
 * appendErrorMessage, and all results fold into one boolean that starts from the row's current
 * AsyncCheckDTO state. Besides validating, both methods rewrite the row in place: display texts
 * become codes, date strings become Date objects, the tax rate becomes its stored form and the
 * issue type is derived from the total. On failure both the row DTO and the batch-level
 * VehicleInvoiceCheckDTO are marked failed, while success never resets them. getJspSet and
 * getCurrentOrgTaxNo supply the organization tax number and the disk device set used by the device
 * check.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.VehicleInvoiceValidUtil;

public class VehicleImportHelper {
    /**
     * Used only by getCurrentOrgTaxNo to log the organization lookup.
     */
    private static Log LOGGER = LogFactory.getLog(VehicleImportHelper.class);

    /**
     * 开票业务与通用业务逻辑校验
     * @param logger 日志组件
     * @param billData 要处理的数据
     * @param checkDto 当前行校验状态
     * @param totalCheckDto 整体校验状态
     * @return 校验是否通过
     */
    public static boolean issuedCheck(ImportLogger logger, ImportBillData billData, AsyncCheckDTO checkDto, VehicleInvoiceCheckDTO totalCheckDto){

        // Starting from the row's existing status means a row already failed by earlier checks
        // stays failed; every later step can only turn the flag false, never back to true.
        boolean isValidSuccess = checkDto.isSuccess();
        JSONObject json = billData.getData();
        int index = billData.getStartIndex();

        // The raw strings are captured before any rewriting; dealTime later replaces issuetime and
        // originalissuetime in the JSON with Date objects, but these locals keep the original
        // text.
        String invoiceCode = json.getString("invoicecode");
        String invoiceNo = json.getString("invoiceno");
        String issueTime = json.getString("issuetime");
        String originalInvoiceCode = json.getString("originalinvoicecode");
        String originalInvoiceNo = json.getString("originalinvoiceno");
        String originalIssueTime = json.getString("originalissuetime");
        String issueType = json.getString("issuetype");

        // 校验发票代码、发票号码非空
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(invoiceCode, 12, ResManager.loadKDString("发票代码", "VehicleImportHelper_8", "imc-sim-service")), isValidSuccess);
        // Invoice code and number are checked for emptiness with length limits of 12 and 8 passed
        // to the helper; a non-blank message from the helper means failure.
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(invoiceNo, 8, ResManager.loadKDString("发票号码", "VehicleImportHelper_9", "imc-sim-service")), isValidSuccess);
        // 如果为红字发票，则校验原发票代码、原发票号码、原开票日期的非空
        if(IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            // 校验原发票代码、原发票号码非空
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalInvoiceCode, 12, ResManager.loadKDString("原发票代码", "VehicleImportHelper_10", "imc-sim-service")), isValidSuccess);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalInvoiceNo, 8, ResManager.loadKDString("原发票号码", "VehicleImportHelper_11", "imc-sim-service")), isValidSuccess);
            // 校验原开票日期
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(originalIssueTime, 10, ResManager.loadKDString("原开票日期", "VehicleImportHelper_12", "imc-sim-service")), isValidSuccess);

            // 校验数据格式
            if (isValidSuccess) {
                if(!RegexUtil.isInvoiceCode(originalInvoiceCode)){
                    isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("原发票代码格式有误", "VehicleImportHelper_13", "imc-sim-service"), isValidSuccess);
                }
                if(!RegexUtil.isInvoiceNo(originalInvoiceNo)){
                    isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("原发票号码格式有误", "VehicleImportHelper_14", "imc-sim-service"), isValidSuccess);
                }
                // 开票日期格式校验
                isValidSuccess = dealTime(index, logger, originalIssueTime, "originalissuetime", json, ResManager.loadKDString("原开票日期", "VehicleImportHelper_15", "imc-sim-service"), isValidSuccess);
            }
        } else {
            // 如果是正数发票，则原发票代码、原发票号码、原开票日期不用校验；值清空
            json.put("originalinvoicecode", null);
            json.put("originalinvoiceno", null);
            json.put("originalissuetime", null);
        }

        // 校验开票日期非空
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(issueTime, 10, String.format(ResManager.loadKDString("开票日期%s", "VehicleImportHelper_16", "imc-sim-service"), issueTime)), isValidSuccess);

        // 校验发票代码、发票号码格式，使用正则表达式校验
        if (isValidSuccess) {
            if(!RegexUtil.isInvoiceCode(invoiceCode)){
                isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("发票代码格式有误", "VehicleImportHelper_17", "imc-sim-service"), isValidSuccess);
            }
            if(!RegexUtil.isInvoiceNo(invoiceNo)){
                isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("发票号码格式有误", "VehicleImportHelper_18", "imc-sim-service"), isValidSuccess);
            }
            // 开票日期格式校验
            isValidSuccess = dealTime(index, logger, issueTime, "issuetime", json, ResManager.loadKDString("开票日期", "VehicleImportHelper_19", "imc-sim-service"), isValidSuccess);
        }

        // 判断发票号码+发票代码是否重复，若重复不允许导入
        if(isValidSuccess){
            // The duplicate lookup against sim_vatinvoice_vehicles on the code and number pair
            // runs last, so a database query is made only for rows that passed every local check.
            QFilter existFilter = new QFilter("invoicecode", "=", invoiceCode).and("invoiceno", "=", invoiceNo);
            if(QueryServiceHelper.exists("sim_vatinvoice_vehicles", existFilter.toArray())){
                isValidSuccess = false;
                logger.log(index, String.format(ResManager.loadKDString("该发票代码%1$s号码%2$s在系统中已经存在", "VehicleImportHelper_20", "imc-sim-service"), invoiceCode, invoiceNo));
            }
        }

        // Only failure is written back; a passing row leaves both DTOs untouched, so a batch flag
        // set to false by one row stays false for the rest of the batch.
        if(!isValidSuccess){
            checkDto.setSuccess(isValidSuccess);
            totalCheckDto.setCheckSuccess(isValidSuccess);
        }
        return isValidSuccess;

    }

    /**
     * Parses timeStr with the yyyy-MM-dd pattern and, on success, replaces the JSON value under
     * key with the Date, so later code sees a Date instead of text. Any exception from parsing is
     * caught and reported as a format error labeled with description. On success the incoming flag
     * is returned unchanged, so this method can fail a row but never pass one.
     */
    private static boolean dealTime(int index, ImportLogger logger, String timeStr, String key, JSONObject invoice, String description, boolean isValidSuccess) {
        try {
            Date issueDate = DateUtils.stringToDate(timeStr, "yyyy-MM-dd");
            invoice.put(key, issueDate);
        } catch (Exception e) {
            logger.log(index, String.format(ResManager.loadKDString("%s格式有误", "VehicleImportHelper_56", "imc-sim-service"), description));
            isValidSuccess = false;
        }
        return isValidSuccess;
    }

    /**
     * 通用业务逻辑校验
     * @param logger 日志组件
     * @param billData 要处理的数据
     * @param checkDto 当前行校验状态
     * @param totalCheckDto 整体校验状态
     * @return 校验是否通过
     */
    public static boolean commonCheck(ImportLogger logger, ImportBillData billData, AsyncCheckDTO checkDto, VehicleInvoiceCheckDTO totalCheckDto) {

        // Same starting rule as issuedCheck: the row's prior status is the initial value of the
        // flag.
        boolean isValidSuccess = checkDto.isSuccess();
        JSONObject json = billData.getData();
        int index = billData.getStartIndex();

        // 发票种类非空校验
        String invoiceType = json.getString("invoicetype");
        // The buyer tax number is read once and reused by both the electronic and the paper
        // branch.
        String buyerTaxNo = json.getString("buyertaxno");
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(invoiceType, ResManager.loadKDString("发票种类", "VehicleImportHelper_22", "imc-sim-service")), isValidSuccess);

        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("buyername"), 100, ResManager.loadKDString("购买方名称", "VehicleImportHelper_21", "imc-sim-service")), isValidSuccess);

        // 价税合计数字校验
        String totalAmountValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totalamount"), ResManager.loadKDString("价税合计", "VehicleImportHelper_23", "imc-sim-service"));

        boolean isEleVehicle = false;
        // The invoicetype column holds the description text. A matching row is rewritten to the
        // type code only when the check comes from ISSUE; from any other source this block does
        // nothing and invoicetype keeps its description text.
        if(InvoiceType.ALL_E_VEHICLE_NORMAL.getDescription().equals(invoiceType)){
            if (VehicleInvoiceCheckDTO.From.ISSUE.equals(totalCheckDto.getFrom())) {

                json.put("invoicetype",InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode());
                isEleVehicle = true;
                // 全电机动车发票校验
                // 数电账号校验
                isValidSuccess = appendErrorMessage(index, logger, checkAccount(json.getString("account"), json.getString("salertaxno")), isValidSuccess);
                // 车辆识别代号/车架号码
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("vehicleidcode"), 30, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin")), isValidSuccess);
                // 厂牌型号
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("brandmodel"), 50, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin")), isValidSuccess);
                // 产地
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("producingarea"), 50, ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin")), isValidSuccess);
                // 合格证号
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("certificatenum"), 30, ResManager.loadKDString("合格证号", "VehicleInvoiceValidator_10", "imc-sim-formplugin")), isValidSuccess);
                // 发动机号
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("enginenum"), 50, ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin")), isValidSuccess);
                // 车辆类型
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("vehicletype"), 20, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin")), isValidSuccess);
                // 生产企业名称
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("producingname"), 100, ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin")), isValidSuccess);

                // 机动车UUID
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndCharLengthMsg(json.getString("uuid"), 30, ResManager.loadKDString("机动车uuid", "VehicleInvoiceValidator_39", "imc-sim-formplugin")), isValidSuccess);

                // 进口证明书号
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("importcertificate"), 30, ResManager.loadKDString("进口证明书号", "VehicleInvoiceValidator_24", "imc-sim-formplugin")), isValidSuccess);
                // 商检单号
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("commodityinspectionnum"), 30, ResManager.loadKDString("商检单号", "VehicleInvoiceValidator_25", "imc-sim-formplugin")), isValidSuccess);
                // 吨位
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("totalton"), 10, ResManager.loadKDString("吨位", "VehicleInvoiceValidator_37", "imc-sim-formplugin")), isValidSuccess);
                // 限乘人数
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("limitepeople"), 5, ResManager.loadKDString("限乘人数", "VehicleInvoiceValidator_38", "imc-sim-formplugin")), isValidSuccess);
                // 完税凭证号码
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkCharLengthMsg(json.getString("overtaxcode"), 30, ResManager.loadKDString("完税凭证号码", "VehicleInvoiceValidator_40", "imc-sim-formplugin")), isValidSuccess);

                // 纳税人识别号
                if(!RegexUtil.isNsrsbh(buyerTaxNo, true)){
                    appendErrorMessage(index, logger, ResManager.loadKDString("纳税人识别号格式有误", "VehicleImportHelper_24", "imc-sim-service"), isValidSuccess);
                    isValidSuccess = false;
                }
                // 数电机动车发票价税合计必须大于0
                if(StringUtils.isBlank(totalAmountValidMessage) && !BigDecimalUtil.greaterZero(new BigDecimal(json.getString("totalamount")))){
                    appendErrorMessage(index, logger, ResManager.loadKDString("机动车发票（数电纸票）暂只支持开具蓝字发票", "VehicleInvoiceValidator_44", "imc-sim-formplugin"), isValidSuccess);
                    isValidSuccess = false;
                }
            }

        } else if("机动车发票".equals(invoiceType)){
            // Paper vehicle invoices have their description text replaced with the paper type
            // code.
            json.put("invoicetype",InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
            // 机动车发票版本号非空
            String version = json.getString("version");
            // isOldVersion is computed from the display text before the version is rewritten to 0
            // or 1 further down.
            boolean isOldVersion = "旧版".equals(version);
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(version, ResManager.loadKDString("版本号", "VehicleImportHelper_25", "imc-sim-service")), isValidSuccess);
			// 如果为[列表开具]下来的机动车纸票，不管新版旧版，纳税人识别号都可以为空
            if (VehicleInvoiceCheckDTO.From.ISSUE.equals(totalCheckDto.getFrom())) {
                // From ISSUE the buyer tax number is optional and is format-checked only when
                // present.
                if (StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh(buyerTaxNo)) {
                    isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("购方纳税人识别号有误", "VehicleImportHelper_26", "imc-sim-service"), isValidSuccess);
                }
            } else {
                // From other sources it is required, with a limit of 20; the label in the message
                // depends on whether the old version was chosen.
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(buyerTaxNo, 20, isOldVersion ? ResManager.loadKDString("购买方纳税人识别号", "VehicleImportHelper_57", "imc-sim-service") : ResManager.loadKDString("纳税人识别号/统一社会信用代码/身份证号码", "VehicleImportHelper_58", "imc-sim-service")), isValidSuccess);
				// 纳税人识别号正则表达式校验
                if (isValidSuccess && !RegexUtil.isNsrsbh(buyerTaxNo)) {
                    isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("购方纳税人识别号有误", "VehicleImportHelper_26", "imc-sim-service"), isValidSuccess);
                }
            }
            if (isOldVersion) {
                // 旧版需校验身份证号码/组织机构代码
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("buyercardno"), 22, ResManager.loadKDString("版本号为旧版时，身份证号码/组织机构代码", "VehicleImportHelper_59", "imc-sim-service")), isValidSuccess);
            }
            // The version text is mapped to a code only after the checks. A blank version was
            // already reported above; any other non-blank text is left as it is and is not
            // reported.
            if ("旧版".equals(version)) {
                json.put("version", "0");
            } else if ("新版".equals(version)) {
                json.put("version", "1");
            }

            // 设备编号（机器编号）非空
            String jqbh = json.getString("jqbh");
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullMessage(jqbh, ResManager.loadKDString("设备编号", "VehicleImportHelper_27", "imc-sim-service")), isValidSuccess);
            // The device check runs only for rows still valid, so a blank jqbh does not reach the
            // set lookup.
            if (isValidSuccess) {
                // 校验开具设备
                Set<String> jspSet = totalCheckDto.getJspEquipmentNoSet();
                // When the batch carries a disk set, membership alone decides. An empty but
                // non-null set rejects every device number; the device-type fallback applies only
                // when the set is null.
                if(null != jspSet && !jspSet.contains(jqbh)){//jspSet不为空时，设备编号必须在其中
                    isValidSuccess = false;
                    logger.log(index, ResManager.loadKDString("仅支持该组织维护的金税盘开具的机动车销售统一发票。", "VehicleImportHelper_28", "imc-sim-service"));
                } else {//否则按设备类型判断
                    // In the fallback, only device types 2 or 3 returned by DeviceUtil.getDevType
                    // are accepted.
                    String equipmentType = DeviceUtil.getDevType(json.getString("jqbh"));
                    if(!("2".equals(equipmentType) || "3".equals(equipmentType))){
                        isValidSuccess = false;
                        logger.log(index, ResManager.loadKDString("仅支持该组织维护的金税盘开具的机动车销售统一发票。", "VehicleImportHelper_28", "imc-sim-service"));
                    }
                }
            }

            // 车辆类型非空
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("vehicletype"), 40, ResManager.loadKDString("车辆类型", "VehicleImportHelper_30", "imc-sim-service")), isValidSuccess);

            // 厂牌型号非空
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("brandmodel"), 60, ResManager.loadKDString("厂牌型号", "VehicleImportHelper_32", "imc-sim-service")), isValidSuccess);

            // 产地非空
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("producingarea"), 32, ResManager.loadKDString("产地", "VehicleImportHelper_33", "imc-sim-service")), isValidSuccess);

            // 合格证号（机动车销售统一发票）
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("certificatenum"), 50, ResManager.loadKDString("合格证号", "VehicleImportHelper_34", "imc-sim-service")), isValidSuccess);

            // 发动机号（机动车销售统一发票）
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("enginenum"), 60, ResManager.loadKDString("发动机号", "VehicleImportHelper_35", "imc-sim-service")), isValidSuccess);

            // 车辆识别代号/车架号码非空
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("vehicleidcode"), 23, ResManager.loadKDString("车辆识别代号/车架号码不能为空", "VehicleImportHelper_36", "imc-sim-service")), isValidSuccess);

            // 开票人非空
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("drawer"), 10, ResManager.loadKDString("开票人", "VehicleImportHelper_37", "imc-sim-service")), isValidSuccess);

            // 生产企业名称非空
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("producingname"), 40, ResManager.loadKDString("生产企业名称", "VehicleImportHelper_38", "imc-sim-service")), isValidSuccess);

            // 校验非空
            isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(json.getString("producingname"), 40, ResManager.loadKDString("生产企业名称", "VehicleImportHelper_38", "imc-sim-service")), isValidSuccess);

            // 限乘人数校验
            if(StringUtils.isNotBlank(json.getString("limitepeople"))){
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("limitepeople"), ResManager.loadKDString("限乘人数", "VehicleImportHelper_39", "imc-sim-service")), isValidSuccess);
            }

            // 吨位校验
            if(StringUtils.isNotBlank(json.getString("totalton"))) {
                isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totalton"), ResManager.loadKDString("吨位", "VehicleImportHelper_40", "imc-sim-service")), isValidSuccess);
            }
        } else {
            // 纸票、电子发票都不符合；发票种类不合法
            isValidSuccess = false;
            appendErrorMessage(index, logger, ResManager.loadKDString("发票种类不合法", "VehicleImportHelper_42", "imc-sim-service"), isValidSuccess);
        }

        // 税收分类编码非空校验
        // 长度19位
        String goodsCode = json.getString("goodscode");
        // The tax classification code is checked for every invoice type, not only the
        // branch-specific ones.
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkNullAndLengthMessage(goodsCode, 19, ResManager.loadKDString("税收分类编码", "VehicleImportHelper_43", "imc-sim-service")), isValidSuccess);
        // String.valueOf turns a missing code into the four-character text null, so a missing code
        // fails both this length check and the emptiness check without a NullPointerException.
        if(String.valueOf(goodsCode).length() != 19){
            isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("税收分类编码长度应该为19位", "VehicleImportHelper_44", "imc-sim-service"), isValidSuccess);
        } else {
            // The code is looked up only when it has exactly 19 characters; a null result means
            // the code is not known to TaxClassCodeCheckHelper.
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
            if(null == taxClassCode){
                isValidSuccess = appendErrorMessage(index, logger, String.format(ResManager.loadKDString("税收分类编码有误%s", "VehicleImportHelper_45", "imc-sim-service"), goodsCode), isValidSuccess);
            }
        }

        // 合计金额、价税合计、合计税额数字校验
        String invoiceAmountValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("invoiceamount"), ResManager.loadKDString("合计金额", "VehicleImportHelper_46", "imc-sim-service"));
        String totalTaxValidMessage = VehicleInvoiceValidUtil.checkIsNumberMessage(json.getString("totaltax"), ResManager.loadKDString("合计税额", "VehicleImportHelper_47", "imc-sim-service"));
        isValidSuccess = appendErrorMessage(index, logger, invoiceAmountValidMessage, isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, totalAmountValidMessage, isValidSuccess);
        isValidSuccess = appendErrorMessage(index, logger, totalTaxValidMessage, isValidSuccess);

        String taxRate = json.getString("taxrate");
        if (ExcelHelper.isNormalTaxRate(taxRate)) {
            // The converted rate is stored in the JSON before checkAmount and checkZZSTSGL read it
            // back from there.
            String dbTaxRate = ExcelHelper.getDBTaxRate(taxRate);
            json.put("taxrate", dbTaxRate);
            // checkAmount runs only when all three amounts are numeric, because it parses them
            // with new BigDecimal without guarding.
            if (StringUtils.isBlank(invoiceAmountValidMessage) && StringUtils.isBlank(totalAmountValidMessage) && StringUtils.isBlank(totalTaxValidMessage)) {
                isValidSuccess = checkAmount(json, logger, index, isValidSuccess);
            }
            // checkZZSTSGL runs even when the amounts are invalid, since it depends only on the
            // rate and the preferential fields.
            isValidSuccess = checkZZSTSGL(json, logger, index, isValidSuccess);
        } else {
            // An invalid rate skips both the amount and the preferential checks and leaves taxrate
            // unconverted.
            isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("传入税率有误", "VehicleImportHelper_48", "imc-sim-service"), isValidSuccess);
        }

        String taxPremark = json.getString("taxpremark");

        // The display text 使用 becomes 1, while 不使用 or blank becomes 0; any other text is left
        // unchanged. This runs after checkZZSTSGL, which may already have written 0.
        if("使用".equals(taxPremark)){
            json.put("taxpremark", "1");
        }
        if("不使用".equals(taxPremark)|| StringUtils.isBlank(taxPremark)){
            json.put("taxpremark", "0");
        }

        // The import certificate and inspection numbers are optional for all types, with length
        // limits of 36 and 32 checked only on present values.
        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("importcertificate"), 36, ResManager.loadKDString("进口证明书号", "VehicleImportHelper_51", "imc-sim-service")), isValidSuccess);

        isValidSuccess = appendErrorMessage(index, logger, VehicleInvoiceValidUtil.checkLengthMessage(json.getString("commodityinspectionnum"), 32, ResManager.loadKDString("商检单号", "VehicleImportHelper_52", "imc-sim-service")), isValidSuccess);

        // As in issuedCheck, only failure is propagated to the row and batch DTOs.
        if(!isValidSuccess){
            checkDto.setSuccess(isValidSuccess);
            totalCheckDto.setCheckSuccess(isValidSuccess);
        }
        return isValidSuccess;
    }

    /**
     * 数电账号非空校验、格式校验、是否有开票权限校验
     */
    private static String checkAccount(String account, String taxNo) {
        // A blank account fails with a fixed message. Otherwise the result of
        // AllEleAuthHelper.checkIssueAccount for the seller tax number is returned as is, and the
        // caller treats a blank result as success.
        if(StringUtils.isNotBlank(account)){
            return AllEleAuthHelper.checkIssueAccount(taxNo, account);
        }
        return ResManager.loadKDString("数电账号不能为空", "VehicleImportHelper_7", "imc-sim-service");
    }

    private static boolean checkZZSTSGL(JSONObject json, ImportLogger logger, int index, boolean isValidSuccess) {
        String taxRate = json.getString("taxrate");
        String zzstsgl = json.getString("zzstsgl");
        String taxpremark = json.getString("taxpremark");
        // The local flag is normalized with the same mapping commonCheck applies later, so the
        // rules below see 0 or 1 for the usual texts; other texts fall into the non-preferential
        // branch.
        taxpremark = "使用".equals(taxpremark) ? "1" : ("不使用".equals(taxpremark) || StringUtils.isBlank(taxpremark) ? "0" : taxpremark);
        // With a zero rate and no preference, the preferential content is forced to 普通零税率 in both
        // the local variable and the JSON. With a zero rate and a preference, it must be one of
        // the three allowed texts.
        if (BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0){
            if("0".equals(taxpremark)){
                zzstsgl = "普通零税率";
                json.put("zzstsgl","普通零税率");
            }
            else if(!"免税".equals(zzstsgl) && !"不征税".equals(zzstsgl) && !"出口退税".equals(zzstsgl)){
                logger.log(index, ResManager.loadKDString("明细税率为零, 享受优惠内容不合法，只能为[出口退税，免税，不征税]中的一种", "VehicleImportHelper_60", "imc-sim-service"));
                isValidSuccess = false;

            }
        } else {
            // With a non-zero rate, a row that claims a preference may not use any of the three
            // zero-rate texts.
            if ("1".equals(taxpremark) && ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl)) ) {
                logger.log(index, ResManager.loadKDString("享受优惠内容不合法", "VehicleImportHelper_61", "imc-sim-service"));
                isValidSuccess = false;
            }
        }
        // This second stage sees the local zzstsgl as updated above. Example: a zero rate with a
        // blank flag maps to 0, sets 普通零税率, takes the else branch, skips clearing and passes the
        // final check.
        if ("1".equals(taxpremark)) {
            if (StringUtils.isBlank(zzstsgl)) {
                logger.log(index, ResManager.loadKDString("享受优惠政策时优惠政策内容不能为空", "VehicleImportHelper_62", "imc-sim-service"));
                isValidSuccess = false;
            }
        } else {
            // For a non-zero rate without preference, the JSON flag becomes 0 and the content is
            // cleared. The check below still uses the value read earlier, so a rate of 0.13 with
            // 不使用 and 免税 is cleared in the JSON and is still reported as an error.
            if(BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) != 0){
                json.put("taxpremark","0");
                json.put("zzstsgl","");
            }
            if (StringUtils.isNotBlank(zzstsgl) && !"普通零税率".equals(zzstsgl)) {
                logger.log(index, ResManager.loadKDString("不享受优惠政策时，优惠政策内容必须为空", "VehicleImportHelper_63", "imc-sim-service"));
                isValidSuccess = false;
            }
        }
        return isValidSuccess;
    }

    /**
     * The single point where checks fold into the row flag. A non-blank message is logged and
     * forces false; a blank or null message returns the flag unchanged, so this method can never
     * restore true.
     */
    private static boolean appendErrorMessage(int rowIndex, ImportLogger logger, String errorMessage, boolean isSuccess){
        if(StringUtils.isNotBlank(errorMessage)){
            // 添加错误信息；返回false，校验不通过
            logger.log(rowIndex, errorMessage);
            return false;
        }
        return isSuccess;
    }

    /**
     * 校验金额与税率及税额
     */
    private static boolean checkAmount(JSONObject json, ImportLogger logger, int index, boolean isSuccess){
        // The values are cast to String; the caller guarantees the three amounts passed the
        // numeric check, and taxrate already holds the converted rate written by commonCheck.
        String totalTaxStr = (String)json.get("totaltax");// 合计税额
        String totalAmountStr = (String)json.get("totalamount");// 价税合计
        String invoiceAmountStr = (String)json.get("invoiceamount");// 合计金额
        String taxRate = (String)json.get("taxrate");// 税率
        // 校验金额与税率及税额
        BigDecimal invoiceAmount = new BigDecimal(invoiceAmountStr);// 合计金额
        BigDecimal  totalTax = new BigDecimal(totalTaxStr); // 合计税额
        BigDecimal  totalAmount = new BigDecimal(totalAmountStr); // 价税合计
        // 价税合计为0或负数
        if(totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("金额乘以税率所得税额与导入税额误差大于0.06;", "VehicleImportHelper_0", "imc-sim-service"), isSuccess);
        }
        // The rate already converted by commonCheck is converted again and written back to the
        // JSON.
        String dbTaxRate = ExcelHelper.getDBTaxRate(taxRate);
        json.put("taxrate", dbTaxRate);
        // Example: an amount of 100.00 at a stored rate of 0.13 gives a calculated tax of 13.00.
        // An imported tax of 13.05 differs by 0.05, and that difference is compared with
        // InvoiceConstant.DIFFF_06.
        BigDecimal calTax = invoiceAmount.multiply(new BigDecimal(dbTaxRate) ).setScale(2, RoundingMode.HALF_UP);
        // 计算税额与合计税额相差值
        BigDecimal taxDiff = calTax.subtract(totalTax).abs();
        if(taxDiff.compareTo( InvoiceConstant.DIFFF_06) > 0){
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("金额乘以税率所得税额与导入税额误差大于0.06;", "VehicleImportHelper_0", "imc-sim-service"), isSuccess);
        }

        // compareTo ignores scale, so 100.00 plus 13.00 matches a total of 113; any other
        // difference, even 0.01, fails.
        BigDecimal addAll = invoiceAmount.add(totalTax);//合计金额+合计税额=价税合计
        if(BigDecimal.ZERO.compareTo(totalAmount) >= 0){
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("价税合计必须大于0", "VehicleImportHelper_1", "imc-sim-service"), isSuccess);
        }
        if(addAll.compareTo(totalAmount)!= 0){
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("合计金额加合计税额不等于价税合计;", "VehicleImportHelper_2", "imc-sim-service"), isSuccess);
        }
        if(MathUtils.isNullOrZero(totalAmount)){
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("价税合计不能为0;", "VehicleImportHelper_3", "imc-sim-service"), isSuccess);
        }
        if (MathUtils.isNullOrZero(invoiceAmount)) {
            isSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("合计金额不能为0;", "VehicleImportHelper_4", "imc-sim-service"), isSuccess);
        }
        // The issue type is overwritten from the sign of the total. Non-positive totals already
        // fail, so every passing row becomes blue, and a caller that runs issuedCheck afterwards
        // sees this derived value instead of the imported one.
        String issueType = totalAmount.compareTo(BigDecimal.ZERO) > 0 ? IssueType.BLUE_INVOICE.getTypeCode() : IssueType.RED_INVOICE.getTypeCode();
        json.put("issuetype", issueType);
        return isSuccess;
    }

    /**
     * 获取金税盘信息
     * @param epTaxNo 企业税号
     * @param jspEquipmentNos 金税盘设备编号Set
     * @return 金税盘设备编号Set
     */
    public static Set<String> getJspSet(String epTaxNo, Set<String> jspEquipmentNos) {
        // With a null argument a new set is created. Otherwise the caller's set is filled in place
        // and returned, so repeated calls accumulate device numbers.
        if(null == jspEquipmentNos){ jspEquipmentNos = new HashSet<>(4);}
        QFilter filter = new QFilter("epinfo.number","=",epTaxNo).and("equipmenttype","=","2");// 设备类型为金税盘
        // Equipment is loaded by enterprise number with type 2. The result can be empty, and an
        // empty set stored as the batch's set would make the device check in commonCheck reject
        // every paper row.
        DynamicObject[] equipments = BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno", filter.toArray());
        for(DynamicObject equipment:equipments){
            jspEquipmentNos.add(equipment.getString("equipmentno"));
        }
        return jspEquipmentNos;
    }
    /**
     * 获取当前登录组织税号
     * @return 企管组织税号
     */
    public static String getCurrentOrgTaxNo(){
        // The organization comes from the current request context.
        long orgId = RequestContext.get().getOrgId();
        QFilter[] filters = new QFilter("id", "=", orgId).toArray();
        LOGGER.info("currentorgid:"+orgId+"getCurrentOrgTaxNo"+SerializationUtils.toJsonString(filters));
        // The load builds its own filter on the same organization id; the filter array above is
        // used only in the log line.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "epinfo", new QFilter("id", "=", Long.valueOf(RequestContext.get().getOrgId())).toArray());
        // A missing organization row and a missing enterprise reference both abort with a
        // KDBizException instead of returning a value.
        if (orgs.length == 0) {
            throw new KDBizException(ResManager.loadKDString("当前组织未引入，请联系管理员引入该组织!", "VehicleImportHelper_5", "imc-sim-service"));
        } else {
            DynamicObject epInfo = orgs[0].getDynamicObject("epinfo");
            if (null == epInfo) {
                throw new KDBizException(ResManager.loadKDString("当前组织为添加企业信息，请联系管理员添加企业信息", "VehicleImportHelper_6", "imc-sim-service"));
            } else {
                // String.valueOf means a null enterprise number is returned as the text null
                // rather than as null.
                return String.valueOf(epInfo.get("number"));
            }
        }
    }
}
