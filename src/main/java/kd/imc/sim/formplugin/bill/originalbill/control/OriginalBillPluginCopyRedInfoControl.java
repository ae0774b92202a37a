/*
 * Fills an original bill form from a red information sheet. copyRedInfo finds the sheet by its
 * code within the form's organization and copies the buyer, seller, applicant and totals onto the
 * form. It maps the original invoice code, number and issue time onto the blue-invoice fields and
 * replaces every item row through OriginalBillPluginRowControl.warpRow. It then sets the page
 * cache key itemType, which isFromInvoice reads to tell whether the rows came from an invoice
 * source.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 按红字信息表填原始单
 */
public class OriginalBillPluginCopyRedInfoControl {

    /**
     * Header fields that have the same name on the sheet and on the bill; each one is copied from
     * the sheet to the form under that same key.
     */
    private static final String[] HEAD_FIELDS = {"buyername", "buyertaxno", "salername", "salertaxno", "applicant",
            "invoiceamount", "totaltax", "totalamount"};

    /** 信息表的购销方、申请方、合计与待冲蓝票填到单据，明细换成信息表的明细 */
    public static void copyRedInfo(AbstractFormPlugin plugin, String infoCode) {
        // A blank code leaves the form untouched, and no query is made.
        if (StringUtils.isBlank(infoCode)) {
            return;
        }
        IDataModel model = plugin.getModel();
        // The filter uses the form's orgid, so a sheet with this code in another organization is
        // treated as missing.
        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true),
                new QFilter("infocode", "=", infoCode).and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid"))).toArray());
        if (redInfo == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字信息表编号%s不存在", "OriginalBillPluginCopyRedInfoControl_0", "imc-sim-service"), infoCode));
        }
        for (String field : HEAD_FIELDS) {
            model.setValue(field, redInfo.get(field));
        }
        model.setValue("blueinvoicecode", redInfo.get("originalinvoicecode"));
        model.setValue("blueinvoiceno", redInfo.get("originalinvoiceno"));
        model.setValue("originalissuetime", redInfo.get("originalissuetime"));
        // Existing rows are cleared first, so the sheet's items replace the bill's rows instead of
        // being appended after them.
        model.deleteEntryData("sim_original_bill_item");
        OriginalBillPluginRowControl.warpRow(redInfo.getDynamicObjectCollection("items"), plugin, plugin.getView());
        // This is a plain page cache entry, not URL-encoded like values written through
        // AbstractBillWorkbenchCustomEvent.putPageCache.
        plugin.getPageCache().put("itemType", "sim_red_info");
    }

    /** 明细来自红字信息表或蓝票 */
    public static boolean isFromInvoice(AbstractFormPlugin plugin) {
        // True as soon as itemType holds any non-blank text, whatever code set it.
        return StringUtils.isNotBlank(plugin.getPageCache().get("itemType"));
    }
}
