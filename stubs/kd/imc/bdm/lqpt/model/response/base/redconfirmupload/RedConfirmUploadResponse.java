/* Replacement for the tax platform's answer to a red-confirm upload or confirm: the bill's number and its
 * confirm status. */
package kd.imc.bdm.lqpt.model.response.base.redconfirmupload;

import kd.imc.bdm.lqpt.model.response.LqptResponse;

public class RedConfirmUploadResponse extends LqptResponse {

    private final String hzfpxxqrdbh;
    private final String hzqrxxztdm;

    public RedConfirmUploadResponse(String errcode, String description, String hzfpxxqrdbh, String hzqrxxztdm) {
        super(errcode, description);
        this.hzfpxxqrdbh = hzfpxxqrdbh;
        this.hzqrxxztdm = hzqrxxztdm;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public String getHzqrxxztdm() {
        return hzqrxxztdm;
    }
}
