/* Replacement for the outside front (hotel) system that the bill centre asks for bills: in-memory bills
 * per system url (the front-system config's system_url), put there by a run, answering the requests the
 * bill centre sends: {billNo, systemCode, opKey:"query"} (the bill with that number), and {systemCode,
 * paramContent:{operate:"newBill"|"getBill", confNos, ...}} (every bill held, or the bill confNos names).
 * Answer: {success, message, data:[bills]}; a bill is a JSON object with the bill centre's field names. */
package frontsystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class FrontSystemServer {

    private static final Map<String, Map<String, JSONObject>> SYSTEMS = new ConcurrentHashMap<>();

    private FrontSystemServer() {
    }

    /** Puts a bill (its number under "billno") into the system at that url. */
    public static void putBill(String systemUrl, JSONObject bill) {
        SYSTEMS.computeIfAbsent(systemUrl, k -> new ConcurrentHashMap<>()).put(bill.getString("billno"), bill);
    }

    public static void clear() {
        SYSTEMS.clear();
    }

    public static JSONObject post(String systemUrl, JSONObject request) {
        Map<String, JSONObject> bills = systemUrl == null ? null : SYSTEMS.get(systemUrl);
        if (bills == null) {
            return answer(false, "no front system at " + systemUrl, null);
        }
        JSONObject content = request.getJSONObject("paramContent");
        String operate = content == null ? request.getString("opKey") : content.getString("operate");
        JSONArray data = new JSONArray();
        if ("newBill".equals(operate)) {
            data.addAll(bills.values());
        } else if ("query".equals(operate) || "getBill".equals(operate)) {
            JSONObject bill = bills.get(String.valueOf(content == null ? request.get("billNo") : content.get("confNos")));
            if (bill == null && "getBill".equals(operate)) {
                return answer(false, "bill not found", null);
            }
            if (bill != null) {
                data.add(bill);
            }
        } else {
            return answer(false, "unknown operation " + operate, null);
        }
        return answer(true, "", data);
    }

    private static JSONObject answer(boolean success, String message, JSONArray data) {
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        answer.put("message", message);
        answer.put("data", data == null ? new JSONArray() : data);
        return answer;
    }
}
