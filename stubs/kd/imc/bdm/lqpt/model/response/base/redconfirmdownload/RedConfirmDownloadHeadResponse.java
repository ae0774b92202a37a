/* Replacement for the tax platform's red-confirm list answer. */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.util.List;

import kd.imc.bdm.lqpt.model.response.LqptResponse;

/**
 * Always success ("00") with an empty description.
 */
public class RedConfirmDownloadHeadResponse extends LqptResponse {

    private final List<RedConfirmDownloadHeadItem> list;

    public RedConfirmDownloadHeadResponse(List<RedConfirmDownloadHeadItem> list) {
        super(SUCCESS, "");
        this.list = list;
    }

    public List<RedConfirmDownloadHeadItem> getList() {
        return list;
    }
}
