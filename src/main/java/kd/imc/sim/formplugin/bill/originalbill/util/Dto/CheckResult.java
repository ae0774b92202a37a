/*
 * Holds the outcome of a batch check: the error messages and the bills that were filled in or
 * changed. Both lists stay null until they are set.
 */
package kd.imc.sim.formplugin.bill.originalbill.util.Dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量校验结果：错误信息与被补全或修改过的单据
 */
public class CheckResult {

    private List<String> errMsgList;
    private List<DynamicObject> updateList;

    public List<String> getErrMsgList() {
        return errMsgList;
    }

    public void setErrMsgList(List<String> errMsgList) {
        this.errMsgList = errMsgList;
    }

    public void setUpdateList(List<DynamicObject> updateList) {
        this.updateList = updateList;
    }
}
