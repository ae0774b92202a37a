/*
 * Classifies invoice type codes into groups built from InvoiceType constants, and copies special
 * business entries from a bill to its invoice. Each check builds a fresh HashSet on every call, so
 * the getters return sets the caller may modify freely.
 */
package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;

/**
 * 发票种类判断
 */
public class InvoiceUtils {

    private static Set<String> codes(InvoiceType... types) {
        Set<String> codes = new HashSet<>();
        // Collects each constant's type code; repeated types collapse in the set.
        Arrays.stream(types).forEach(type -> codes.add(type.getTypeCode()));
        return codes;
    }

    /** 税控普票：纸质普票、卷票、电子普票 */
    public static Set<String> getNormalInvoiceType() {
        return codes(InvoiceType.PAPER_NOMAL_INVOICE, InvoiceType.PAPER_VOLUME_INVOICE, InvoiceType.ELECTRICAL_NORMAL_INVOICE);
    }

    /** 税控专票：纸质专票、电子专票 */
    public static Set<String> getSpecialInvoiceType() {
        return codes(InvoiceType.PAPER_SPECIAL_INVOICE, InvoiceType.ELECTRICAL_SPECIAL_INVOICE);
    }

    public static boolean isNormalInvoice(String invoiceType) {
        return getNormalInvoiceType().contains(invoiceType);
    }

    public static boolean isSpecialInvoice(String invoiceType) {
        return getSpecialInvoiceType().contains(invoiceType);
    }

    /** 数电票 */
    public static boolean isAllEInvoice(String invoiceType) {
        // Vehicle normal is included here but not in isEtcInvoice.
        return codes(InvoiceType.ALL_E_NORMAL, InvoiceType.ALL_E_SPECIAL, InvoiceType.ALL_E_VEHICLE_NORMAL).contains(invoiceType);
    }

    /** 电子交付的发票：税控电子票与数电票 */
    public static boolean isEtcInvoice(String invoiceType) {
        // Covers tax-control electronic normal and special, plus all-electric normal and special.
        return codes(InvoiceType.ELECTRICAL_NORMAL_INVOICE, InvoiceType.ELECTRICAL_SPECIAL_INVOICE,
                InvoiceType.ALL_E_NORMAL, InvoiceType.ALL_E_SPECIAL).contains(invoiceType);
    }

    /** 单据冲红原因转红字确认单冲红原因 */
    public static String matchRedConfirmRedReason(String billRedReason) {
        // Maps the bill's reason code to the confirmation bill's code, the opposite direction to
        // RedConfirmHelper.matchBillRedReason.
        return RedReasonEnum.getEleTypeCodeByTypeCode(billRedReason);
    }

    /**
     * 把单据的特殊票种与特殊业务分录（商品明细以外、发票上同名的分录）带到发票
     */
    public static void setSpecialItemToInvoiceByBill(DynamicObject bill, DynamicObject invoice) {
        // specialtype is copied unconditionally, even when the bill has no special entries.
        invoice.set("specialtype", bill.get("specialtype"));
        for (DynamicProperty property : bill.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // An entry is copied only when it is not the goods detail entry sim_original_bill_item
            // and the invoice has an entry property of the same name.
            if (property instanceof EntryProp && !"sim_original_bill_item".equals(name)
                    && invoice.getDynamicObjectType().getProperty(name) instanceof EntryProp) {
                DynamicObjectCollection rows = invoice.getDynamicObjectCollection(name);
                // The invoice entry is cleared first, so its previous rows are replaced.
                rows.clear();
                for (DynamicObject row : bill.getDynamicObjectCollection(name)) {
                    // Because copyId is false, the new rows keep their own keys, while the rows'
                    // sub-entries are still copied.
                    DynamicObjectUtil.copyDynamicObject(row, rows.addNew(), false);
                }
            }
        }
    }
}
