/* Replacement for the outside print service: execPrint prints each task's bills with its registered
 * template into an attachment and records the job, which a run reads with printed(). */
package kd.bos.print.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDBizException;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;

public class BosPrintServiceHelper {

    private static final List<PrtAttach> PRINTED = new CopyOnWriteArrayList<>();
    private static final AtomicLong IDS = new AtomicLong();

    public static PrtAttach execPrint(PrintWork printWork) {
        PrtAttach attach = new PrtAttach("prt" + IDS.incrementAndGet());
        for (PrintTask task : printWork.getTaskList()) {
            if (!PrintTemplateServiceFactory.getService().exists(task.getTplId())) {
                throw new KDBizException("print template " + task.getTplId() + " does not exist");
            }
            attach.getAttachDetail().add(new PrtAttach.AttachDetail("att" + IDS.incrementAndGet(), task.getTplId(),
                    new ArrayList<>(task.getPkIds())));
        }
        PRINTED.add(attach);
        return attach;
    }

    /** Stand-in only: the print jobs done, oldest first. */
    public static List<PrtAttach> printed() {
        return PRINTED;
    }

    /** Stand-in only: forgets the print jobs. */
    public static void clear() {
        PRINTED.clear();
    }
}
