/*
 * Flattens an operation result's error and validation messages into one text for display.
 */
package kd.imc.bdm.common.constant;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作相关常量与工具
 */
public class OperationConstant {

    /**
     * 操作结果的全部错误信息（校验与执行错误），以分号连接；没有明细时取结果消息
     */
    public static String getErrorMsg(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        // Messages join with semicolons, so two errors A and B give A;B; with no detail entries,
        // the result's own message is returned instead.
        return messages.isEmpty() ? result.getMessage() : String.join(";", messages);
    }
}
