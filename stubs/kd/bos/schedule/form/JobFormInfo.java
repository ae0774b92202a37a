/* Stand-in for the platform's job progress form settings: the job and the close callback that hears
 * its result. */
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

    private final JobInfo jobInfo;
    private CloseCallBack closeCallBack;
    private boolean canBackground;
    private int timeout;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
