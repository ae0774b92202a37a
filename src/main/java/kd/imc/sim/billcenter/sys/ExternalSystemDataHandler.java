/*
 * Pulls bills from a source system, stores them locally and returns one result per outcome. The
 * config found by systemCode supplies the URL, and the whole request param is posted there. Each
 * returned bill is looked up by billno and system code, filled from its JSON, given the mapped org
 * and saved on its own. Failures (missing config, unsuccessful answer, failed save) become
 * BillErrorVo entries in the same list, and a failed save does not stop the remaining bills.
 */
package kd.imc.sim.billcenter.sys;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import frontsystem.FrontSystemServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.common.model.billcenter.BillErrorVo;

/**
 * 向来源系统（前台系统）请求账单：按系统配置的地址发出请求，返回的账单存为异构账单（sim_isomerism_bill_data，
 * 走保存操作）；已有的账单（同系统同单号）只更新表头。组织按来源组织编码 org_code 的映射取得。
 */
public class ExternalSystemDataHandler {

    private static final String BILL = "sim_isomerism_bill_data";

    public static List<BillVo> getExternalSystemData(JSONObject param) {
        String systemCode = param.getString("systemCode");
        List<BillVo> billVos = new ArrayList<>();
        DynamicObject system = new BillCenterOrgMappingService().loadSingleBySystemCode(systemCode);
        // A missing config yields a list holding only the error entry rather than an exception.
        if (system == null) {
            billVos.add(new BillErrorVo(ResManager.loadKDString("当前来源系统配置数据不存在！", "ExternalSystemDataHandler_0", "imc-sim-service")));
            return billVos;
        }
        JSONObject answer = FrontSystemServer.post(system.getString("system_url"), param);
        // When success is false, the answer's message is passed through unchanged.
        if (!answer.getBooleanValue("success")) {
            billVos.add(new BillErrorVo(answer.getString("message")));
            return billVos;
        }
        BillCenterInvoiceCommonService commonService = new BillCenterInvoiceCommonService();
        for (Object item : answer.getJSONArray("data")) {
            JSONObject data = (JSONObject) item;
            String billNo = data.getString("billno");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(BILL, null,
                    new QFilter("billno", "=", billNo).and("system_code", "=", systemCode).toArray());
            // isNew tells the JSON copy whether it is filling a fresh object or an existing bill.
            boolean isNew = bill == null;
            if (isNew) {
                bill = BusinessDataServiceHelper.newDynamicObject(BILL);
            }
            DynamicObjectUtil.json2DynamicObjectContainItems(data, bill, isNew);
            // Set after the JSON copy, so the request's systemCode wins over anything the copy
            // wrote there.
            bill.set("system_code", systemCode);
            // The mapping is matched on system code and the bill's org_code. With no mapping, org
            // is null and the bill is still saved with an empty org.
            DynamicObject org = commonService.getOrgMethod(new QFilter("system_code", "=", systemCode)
                    .and("number", "=", data.getString("org_code")));
            bill.set("org", org);
            // Each entry row gets the same org as the header.
            for (DynamicObject row : bill.getDynamicObjectCollection("sim_isomerism_item_data")) {
                row.set("orgid", org);
            }
            OperationResult result = OperationServiceHelper.executeOperate("save", BILL, new DynamicObject[]{bill}, null);
            // A failed save adds its message and moves on; bills saved earlier in the loop stay
            // saved.
            if (!result.isSuccess()) {
                billVos.add(new BillErrorVo(result.getMessage()));
                continue;
            }
            BillVo billVo = new BillVo();
            billVo.setBillNo(billNo);
            // orgId is null when no mapping was found, matching the empty org on the saved bill.
            billVo.setOrgId(org == null ? null : (Long) org.getPkValue());
            billVos.add(billVo);
        }
        return billVos;
    }
}
