/* Replacement for the tax platform's response: an error code ("00" success) and a description. */
package kd.imc.bdm.lqpt.model.response;

public class LqptResponse {

    public static final String SUCCESS = "00";
    private final String errcode;
    private final String description;

    public LqptResponse(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    public boolean success() {
        return SUCCESS.equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }
}
