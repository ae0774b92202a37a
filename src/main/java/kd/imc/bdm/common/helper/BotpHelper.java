/*
 * Checks bills pushed down from upstream systems: whether every bill of each selected batch is
 * selected, whether the form's bill has a source system, and whether the source is AR.
 */
package kd.imc.bdm.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 上游下推（BOTP）生成的单据
 */
public class BotpHelper {

    /**
     * 捡齐校验：同一下推批次（originbillseq）的单据必须全部选中才能合并开票
     */
    public static void checkBillsComplete(DynamicObject[] bills) {
        Set<Object> selected = new HashSet<>();
        Set<String> batches = new HashSet<>();
        for (DynamicObject bill : bills) {
            // Ids of the selected bills are collected; blank batch values are skipped, so bills
            // without a batch never trigger the query.
            selected.add(bill.getLong("id"));
            if (StringUtils.isNotBlank(bill.getString("originbillseq"))) {
                batches.add(bill.getString("originbillseq"));
            }
        }
        for (String batch : batches) {
            // The entity name of the first bill is used for every batch query; an empty array
            // never reaches here, since it yields no batches.
            String entity = bills[0].getDynamicObjectType().getName();
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter("originbillseq", "=", batch).toArray())) {
                // Any row of the batch missing from the selected ids fails the whole check; batch
                // B with bills 1, 2 and 3 but only 1 and 2 selected throws for B.
                if (!selected.contains(row.getLong("id"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("批次[%s]的单据未捡齐，请选中该批次的全部单据后再合并开票",
                            "BotpHelper_0", "imc-bdm-common"), batch));
                }
            }
        }
    }

    /** 界面上的单据由上游系统下推生成（有来源系统 systemsource） */
    public static boolean isBotpCreateBill(AbstractFormPlugin plugin) {
        // The cast needs systemsource to hold a String; a blank or null value counts as not pushed
        // down.
        return StringUtils.isNotBlank((String) plugin.getModel().getValue("systemsource"));
    }

    /** 来源系统是否应收（AR） */
    public static boolean isFromAr(String systemSource) {
        // The match ignores case, so ar and Ar also match; null gives false.
        return "AR".equalsIgnoreCase(systemSource);
    }
}
