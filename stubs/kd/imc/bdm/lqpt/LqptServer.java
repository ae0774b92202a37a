/* Replacement for the outside tax platform: its state, which a run sets up and the kd.imc.bdm.lqpt services
 * read and change: upload results per order number, invoice numbers per tax number ("out" handed to an
 * issuing invoice, "free" sent back, "used" issued), credit quota per tax number, red-confirm bills, and the
 * issue time of the invoices it issued, the blue invoices the buyer has entered into its accounts, and the
 * confirm status of each red-confirm bill by number ("01" no confirm needed, "02" entered by the seller and
 * awaiting the buyer, "03" entered by the buyer and awaiting the seller, "04" confirmed by both, "06" refused
 * by the seller, "08" revoked by the seller). */
package kd.imc.bdm.lqpt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;

public final class LqptServer {

    public static final Map<String, LqptResponse> UPLOADS = new ConcurrentHashMap<>();
    /** key taxNo + "/" + invoiceNo */
    public static final Map<String, String> NUMBERS = new ConcurrentHashMap<>();
    public static final Map<String, BigDecimal> CREDIT_QUOTAS = new ConcurrentHashMap<>();
    public static final List<RedConfirmDownloadHeadItem> RED_CONFIRMS = new CopyOnWriteArrayList<>();
    public static final Map<String, String> RED_CONFIRM_STATES = new ConcurrentHashMap<>();
    /** key taxNo + "/" + invoiceNo */
    public static final Map<String, Date> ISSUED = new ConcurrentHashMap<>();
    /** key taxNo + "/" + invoiceNo: blue invoices the buyer has entered into its accounts */
    public static final Set<String> BUYER_ENTERED = ConcurrentHashMap.newKeySet();

    private LqptServer() {
    }

    public static String key(String taxNo, String invoiceNo) {
        return taxNo + "/" + invoiceNo;
    }

    public static void clear() {
        UPLOADS.clear();
        NUMBERS.clear();
        CREDIT_QUOTAS.clear();
        RED_CONFIRMS.clear();
        RED_CONFIRM_STATES.clear();
        ISSUED.clear();
        BUYER_ENTERED.clear();
    }
}
