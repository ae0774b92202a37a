/*
 * Validates bills before they enter the workbench for issuing. Each bill needs at least one
 * invoiceable row whose push status is not "1", and its rows must share one organization. All
 * selected bills must also share one header organization, and that cross-bill error goes on the
 * first bill.
 */
package kd.imc.sim.formplugin.billcenter.op;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 账单中心确认开票操作校验插件
 */
public class BillCenterConfirmIssueOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the bill number, the header organization and the row fields the validator reads.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("sim_isomerism_item_data.orgid");
        e.getFieldKeys().add("sim_isomerism_item_data.rowpushstatus");
        e.getFieldKeys().add("sim_isomerism_item_data.invoicable_switch");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_isomerism_item_data");
                    //1.判断商品信息
                    if (items.stream().noneMatch(item -> !"1".equals(item.getString("rowpushstatus")) && "1".equals(item.getString("invoicable_switch")))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("单据编号[%s]的账单没有商品明细信息，无法开票。", "BillCenterConfirmIssueOp_0",
                                "imc-sim-formplugin", bill.getString("billno")));
                    }
                    //2-不允许多组织
                    long orgCount = items.stream().map(item -> DynamicObjectUtil.getDynamicObjectLongValue(item.get("orgid"))).distinct().count();
                    if (orgCount > 1) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("单据编号[%s]存在多个组织，不允许进入工作台处理。", "BillCenterConfirmIssueOp_1",
                                "imc-sim-formplugin", bill.getString("billno")));
                    }
                    orgIdSet.add(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("org")));
                }
                // Header organizations are collected across all selected bills. Two bills that are
                // each valid alone still fail together when their organizations differ.
                if (orgIdSet.size() > 1) {
                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("当前所选账单存在多个组织，不允许进入工作台处理。", "BillCenterConfirmIssueOp_2",
                            "imc-sim-formplugin"));
                }
            }
        });
    }

}
