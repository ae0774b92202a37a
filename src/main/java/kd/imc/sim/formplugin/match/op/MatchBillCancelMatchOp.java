/*
 * Cancels matching for the selected match bills inside the operation's transaction. It collects
 * every blue invoice and red confirmation bill referenced by the match bills' sub-rows and sets
 * their occupy status back to "0". It then finds the original bills through the relation entity,
 * resets their match state and remaining amounts, and saves them. The relation rows are deleted
 * only after that lookup, and the match bills themselves are deleted last.
 */
package kd.imc.sim.formplugin.match.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

/**
 * 匹配单取消匹配：释放匹配到的蓝票与红字确认单，原始单恢复为未匹配（剩余可开为明细全部），删除匹配单及其与原始单的关联
 */
public class MatchBillCancelMatchOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Sets remove duplicates, so an invoice used by several lines or match bills is released
        // once.
        Set<Long> invoiceIds = new HashSet<>(8);
        Set<Long> redConfirmIds = new HashSet<>(8);
        List<Object> matchBillIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject matchBill : e.getDataEntities()) {
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                item.getDynamicObjectCollection("subentryentity").forEach(row -> invoiceIds.add(row.getLong("oriinvoiceid")));
                item.getDynamicObjectCollection("confirmsubentryentity").forEach(row -> redConfirmIds.add(row.getLong("redconfirmpk")));
            }
            matchBillIds.add(matchBill.getPkValue());
        }
        MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
        matchHelper.updateInvoiceOccupyStatus(invoiceIds, "0", "sim_vatinvoice");
        matchHelper.updateInvoiceOccupyStatus(redConfirmIds, "0", "sim_red_confirm_bill");

        // The same filter is used first to find the original bills and then to delete the relation
        // rows. The query has to come first, or the bills could not be found.
        QFilter[] relationFilter = new QFilter("tbillid", "in", matchBillIds).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(QueryServiceHelper.query("sim_matchbill_relation", "sbillid", relationFilter)
                .stream().map(relation -> relation.get("sbillid")).distinct().toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject bill : bills) {
            // Empty strings clear the match, comprehensive and confirmation states rather than
            // setting a specific status.
            bill.set("matchstatus", "");
            bill.set("comprehensivestatus", "");
            bill.set("confirmstate", "");
            bill.set("confirmamount", BigDecimal.ZERO);
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // Remaining values go back to the full line values, which assumes nothing from the
                // line was issued elsewhere. The amount is reset from the tax-inclusive taxamount.
                item.set("remainvalidamount", item.get("taxamount"));
                item.set("remainvalidtax", item.get("tax"));
                item.set("remainvalidnum", item.get("num"));
            }
        }
        ImcSaveServiceHelper.save(bills);
        DeleteServiceHelper.delete("sim_matchbill_relation", relationFilter);
        // Match bills are deleted by primary key after their relations, using the values gathered
        // while reading the data entities.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_match_bill"), matchBillIds.toArray());
    }
}
