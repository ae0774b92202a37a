/*
 * Builds a merge request whose fields only the nested Builder writes; callers read them through
 * the getters.
 */
package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并开票请求：是否合并单据、是否合并明细、开票设备与待合并单据
 */
public class MergeRequestDTO {

    private boolean mergeBill;
    private boolean mergeBillDetail;
    private String jqbh;
    private DynamicObject[] bills;

    public boolean isMergeBill() {
        return mergeBill;
    }

    public boolean isMergeBillDetail() {
        return mergeBillDetail;
    }

    public String getJqbh() {
        return jqbh;
    }

    public DynamicObject[] getBills() {
        return bills;
    }

    public static class Builder {

        private final MergeRequestDTO request = new MergeRequestDTO();

        public Builder mergeBill(boolean mergeBill) {
            request.mergeBill = mergeBill;
            return this;
        }

        public Builder mergeBillDetail(Boolean mergeBillDetail) {
            // Boolean.TRUE.equals maps null to false, so a missing switch means details are not
            // merged.
            request.mergeBillDetail = Boolean.TRUE.equals(mergeBillDetail);
            return this;
        }

        public Builder setJqbh(String jqbh) {
            request.jqbh = jqbh;
            return this;
        }

        /**
         * Stores the array reference as given, so later changes to the caller's array are seen
         * through getBills.
         */
        public Builder bills(DynamicObject[] bills) {
            request.bills = bills;
            return this;
        }

        /**
         * Returns the same instance each time, so calling a builder method after build changes a
         * request already handed out.
         */
        public MergeRequestDTO build() {
            return request;
        }
    }
}
