/* Replacement for the tax platform's red-confirm services: the list download (the bills it holds for the
 * seller, by number and entry-date window, one page); the upload of a seller-entered bill for a blue invoice
 * the platform issued (filed under a new number, awaiting the buyer when the buyer has entered the blue invoice
 * into its accounts, else no confirm needed; a bill with a number gets its status back); and the seller's
 * confirm or refusal of a bill the buyer entered and revocation of one it entered. */
package kd.imc.bdm.lqpt.service;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.lqpt.LqptServer;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmupload.RedConfirmUploadResponse;

public class RedConfirmService {

    public RedConfirmDownloadHeadResponse downloadHead(RedConfirmDownloadHeadRequest request) {
        List<RedConfirmDownloadHeadItem> items = LqptServer.RED_CONFIRMS.stream()
                .filter(item -> request.getXsfnsrsbh() == null || request.getXsfnsrsbh().equals(item.getXsfnsrsbh()))
                .filter(item -> request.getHzfpxxqrdbh() == null || request.getHzfpxxqrdbh().equals(item.getHzfpxxqrdbh()))
                .filter(item -> request.getLrrqq() == null || !item.getLrrq().before(request.getLrrqq()))
                .filter(item -> request.getLrrqz() == null || !item.getLrrq().after(request.getLrrqz()))
                .skip((long) (request.getPageNumber() - 1) * request.getPageSize())
                .limit(request.getPageSize())
                .collect(Collectors.toList());
        return new RedConfirmDownloadHeadResponse(items);
    }

    public synchronized RedConfirmUploadResponse upload(DynamicObject redConfirm) {
        String number = redConfirm.getString("number");
        if (number != null && !number.isEmpty()) {
            return answer(number, LqptServer.RED_CONFIRM_STATES.get(number));
        }
        String taxNo = redConfirm.getString("salertaxno");
        String blueKey = LqptServer.key(taxNo, redConfirm.getString("originalinvoiceno"));
        if (!LqptServer.ISSUED.containsKey(blueKey)) {
            return new RedConfirmUploadResponse("99", "原蓝字发票不存在", null, null);
        }
        number = String.format("%020d", LqptServer.RED_CONFIRMS.size() + 1);
        LqptServer.RED_CONFIRMS.add(new RedConfirmDownloadHeadItem(number, taxNo, new Date(), null, null));
        String state = LqptServer.BUYER_ENTERED.contains(blueKey) ? "02" : "01";
        LqptServer.RED_CONFIRM_STATES.put(number, state);
        return answer(number, state);
    }

    public RedConfirmUploadResponse confirm(String number) {
        return change(number, "03", "04", "红字确认单不是待销方确认状态");
    }

    public RedConfirmUploadResponse refuse(String number) {
        return change(number, "03", "06", "红字确认单不是待销方确认状态");
    }

    public RedConfirmUploadResponse revoke(String number) {
        return change(number, "02", "08", "红字确认单不是待购方确认状态");
    }

    private static synchronized RedConfirmUploadResponse change(String number, String from, String to, String refusal) {
        if (!from.equals(LqptServer.RED_CONFIRM_STATES.get(number))) {
            return new RedConfirmUploadResponse("99", refusal, number, null);
        }
        LqptServer.RED_CONFIRM_STATES.put(number, to);
        return answer(number, to);
    }

    private static RedConfirmUploadResponse answer(String number, String state) {
        return state == null ? new RedConfirmUploadResponse("99", "红字确认单不存在", number, null)
                : new RedConfirmUploadResponse(LqptResponse.SUCCESS, "", number, state);
    }
}
