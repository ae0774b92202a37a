/* Replacement for the outside print service's result: a print job's id and one attachment per task
 * (its id, the template and the printed bills). */
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {

    private final String taskId;
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public PrtAttach(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    public static class AttachDetail {

        private final String attachId;
        private final String tplId;
        private final List<Object> pkIds;

        public AttachDetail(String attachId, String tplId, List<Object> pkIds) {
            this.attachId = attachId;
            this.tplId = tplId;
            this.pkIds = pkIds;
        }

        public String getAttachId() {
            return attachId;
        }

        /** Stand-in only: the template printed with. */
        public String getTplId() {
            return tplId;
        }

        /** Stand-in only: the bills printed. */
        public List<Object> getPkIds() {
            return pkIds;
        }
    }
}
