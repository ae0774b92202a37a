/* Stand-in for the platform's operation message. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    String getTitle();
}
