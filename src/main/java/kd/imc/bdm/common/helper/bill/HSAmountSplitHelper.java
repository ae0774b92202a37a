/*
 * Reads an organization's tax-inclusive amount split configuration. It derives the user-set limit
 * for one invoice type from the configuration's limit entries through LimitAmountsDTO.
 */
package kd.imc.bdm.common.helper.bill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;

/**
 * 含税金额拆分配置（bdm_hsamount_split）：按组织一条，限额分录 limitentry 按发票种类
 */
public class HSAmountSplitHelper {

    /** 组织的含税拆分配置，没有时为 null */
    public static DynamicObject getHSAmountSplitConfigDynamicObject(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_hsamount_split", new QFilter("org", "=", orgId).toArray());
    }

    /** 用户设置的含税拆分限额，未设置为 0 */
    public static BigDecimal getUserSetHSAmountLimitByInvoiceType(DynamicObject config, String invoiceType) {
        // A new LimitAmountsDTO is built from the whole config on each call.
        return new LimitAmountsDTO(config).getLimit(invoiceType);
    }
}
