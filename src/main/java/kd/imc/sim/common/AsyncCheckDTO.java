/*
 * Holds one pass or fail flag for an imported row; it stays true until set to false.
 */
package kd.imc.sim.common;

/**
 * 一行导入数据的校验状态，默认通过
 */
public class AsyncCheckDTO {

    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
