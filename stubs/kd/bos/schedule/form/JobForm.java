/* Stand-in for the platform's job dispatch with a progress form: the task runs now, in the caller's
 * thread, and its custom feedback goes to the close callback of the form that dispatched it. */
package kd.bos.schedule.form;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.standin.FormView;
import kd.bos.standin.Forms;

public class JobForm {

    /**
     * Unlike the platform, the form settings' timeout and background flag are never read.
     */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        Map<String, Object> data = run(jobFormInfo.getJobInfo());
        if (jobFormInfo.getCloseCallBack() != null) {
            Forms.callBack(jobFormInfo.getCloseCallBack(), (FormView) parentView, parentView, data);
        }
    }

    /** Stand-in only: runs a job's task as the current user and returns the custom data it fed back. */
    public static Map<String, Object> run(JobInfo jobInfo) {
        AbstractTask task = Forms.instantiate(jobInfo.getTaskClassname());
        task.execute(RequestContext.get(), jobInfo.getParams());
        return task.getCustomData();
    }
}
