/*
 * Thin query helpers over the org mapping and the heterogeneous bill entity; the org lookup goes
 * through BillCenterOrgMappingService.
 */
package kd.imc.sim.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 账单中心公共查询：映射的发票云组织、异构账单（sim_isomerism_bill_data，含分录）
 */
public class BillCenterInvoiceCommonService {

    private static final String BILL = "sim_isomerism_bill_data";

    /** 按来源系统与来源组织（sim_source_targe_org_rel 上的条件）取映射的目标组织，无映射为 null */
    public DynamicObject getOrgMethod(QFilter filter) {
        // filter must not be null and is applied to the mapping table. The result is the mapped
        // target org reference, or null when no mapping row matches.
        DynamicObject relation = new BillCenterOrgMappingService().loadSingleTargetOrgMapping(filter);
        return relation == null ? null : relation.getDynamicObject("target_org_id");
    }

    public DynamicObject dealLoadIsomerismBillDataMethod(QFilter filter) {
        // Every header and entry field is selected, so the returned bill includes its entry rows.
        return BusinessDataServiceHelper.loadSingle(BILL, PropertieUtil.getAllPropertiesSplitByComma(BILL, true),
                filter.toArray());
    }

    public DynamicObject dealCheckBillCenterDataMethod(String field, String value, String systemCode) {
        // Adds a system_code condition, so the same field value coming from two source systems is
        // never confused.
        return dealLoadIsomerismBillDataMethod(new QFilter(field, "=", value).and("system_code", "=", systemCode));
    }
}
