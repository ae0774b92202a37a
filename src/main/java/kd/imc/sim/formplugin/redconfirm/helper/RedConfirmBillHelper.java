package kd.imc.sim.formplugin.redconfirm.helper;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.service.RedConfirmService;

/**
 * 红字确认单
 */
public class RedConfirmBillHelper {

    /** 从税局平台查询红字确认单列表；税局返回失败时抛出 */
    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        RedConfirmDownloadHeadResponse response = new RedConfirmService().downloadHead(request);
        if (!response.success()) {
            throw new KDBizException(response.getDescription());
        }
        return response;
    }
}
