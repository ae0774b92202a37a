/*
 * Lists invoice kinds with their type codes and Chinese descriptions. A type code is turned back
 * into a localized description by a linear scan over the constants.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票种类
 */
public enum InvoiceType {

    PAPER_SPECIAL_INVOICE("004", "增值税专用发票"),
    PAPER_VEHICLE_INVOICE("005", "机动车发票"),
    PAPER_NOMAL_INVOICE("007", "增值税普通发票"),
    PAPER_VOLUME_INVOICE("025", "增值税普通发票（卷票）"),
    ELECTRICAL_NORMAL_INVOICE("026", "增值税电子普通发票"),
    ELECTRICAL_SPECIAL_INVOICE("028", "增值税电子专用发票"),
    ALL_E_SPECIAL("08", "电子发票（增值税专用发票）"),
    ALL_E_NORMAL("10", "电子发票（普通发票）"),
    ALL_E_VEHICLE_NORMAL("14", "机动车发票（数电纸票）");

    private final String typeCode;
    private final String description;

    InvoiceType(String typeCode, String description) {
        this.typeCode = typeCode;
        this.description = description;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getDescription() {
        // The resource key is built from ordinal(), so reordering or inserting constants shifts
        // every key and breaks existing translations; the Chinese text is passed as the default.
        return ResManager.loadKDString(description, "InvoiceType_" + ordinal(), "imc-bdm-common");
    }

    public static String getDescription(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type.getDescription();
            }
        }
        // Unknown codes give an empty string rather than null; since the constant's code is the
        // receiver of equals, null input also ends here without throwing.
        return "";
    }

    public static String getInvoiceDescription(String typeCode) {
        return getDescription(typeCode);
    }
}
