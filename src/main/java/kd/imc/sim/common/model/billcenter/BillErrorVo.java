/*
 * Bill result that also carries the error text returned by a source system.
 */
package kd.imc.sim.common.model.billcenter;

import kd.imc.bdm.common.dto.BillVo;

/**
 * 来源系统返回错误时的结果
 */
public class BillErrorVo extends BillVo {

    private String errorMsg;

    public BillErrorVo(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
