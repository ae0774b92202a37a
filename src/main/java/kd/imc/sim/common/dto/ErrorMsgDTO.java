/*
 * Immutable holder for one failure message, which can be set only through the constructor.
 */
package kd.imc.sim.common.dto;

/**
 * 校验失败信息
 */
public class ErrorMsgDTO {

    private final String failmsg;

    public ErrorMsgDTO(String failmsg) {
        this.failmsg = failmsg;
    }

    public String getFailmsg() {
        return failmsg;
    }
}
