/*
 * Groups the matching constants. MatchStatusEnum maps each match state to a string code: -1 fail,
 * 0 unprocessed, 1 success, 5 partial success.
 */
package kd.imc.sim.common.constant.table;

/**
 * 匹配单常量
 */
public class MatchBillConstant {

    /**
     * 匹配状态
     */
    public enum MatchStatusEnum {

        MATCH_FAIL("-1"),
        UN_PROCESS("0"),
        MATCH_SUCCESS("1"),
        MATCH_PART_SUCCESS("5");

        private final String code;

        MatchStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
