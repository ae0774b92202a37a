/* Replacement for the tax platform's red-confirm list download: the bills it holds for the seller, by
 * number and entry-date window, one page. */
package kd.imc.bdm.lqpt.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.imc.bdm.lqpt.LqptServer;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;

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
}
