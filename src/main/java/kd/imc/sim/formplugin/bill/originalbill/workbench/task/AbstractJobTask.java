/*
 * Builds a realtime scheduled job that runs this subclass, or a given task class name, and opens a
 * progress-monitor form for it on the calling list or form view. dispatchTask and formDispatchTask
 * both go through createJobInfo and then formInfo. createJobInfo packs the caller's request object
 * under the "request" parameter key, which a subclass's execute reads back, as AutoBillMatchTask
 * does. formInfo registers a close callback with action "dispatchTask" on the plugin that started
 * the job.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 后台任务基类
 */
public abstract class AbstractJobTask extends AbstractTask {

    /**
     * 调度后台任务，并显示进度监控画面
     */
    public void dispatchTask(AbstractListPlugin listPlugin, Object request, String description) {
        // The task name passed here is null, so the job always runs this object's own class.
        JobInfo jobInfo = createJobInfo(listPlugin.getView(), request, description, null);

        formInfo(jobInfo, listPlugin, listPlugin.getView());
    }

    /**
     * 调度后台任务，并显示进度监控画面
     */
    public void formDispatchTask(AbstractFormPlugin formPlugin, Object request, String description, String taskName) {
        JobInfo jobInfo = createJobInfo(formPlugin.getView(), request, description, taskName);

        formInfo(jobInfo, formPlugin, formPlugin.getView());
    }

    /**
     * Each call gets a fresh random UUID as job id, so repeated dispatches never share one. The
     * context user id must be numeric or Long.parseLong throws.
     */
    private JobInfo createJobInfo(IFormView view, Object request, String description, String taskName) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(view.getFormShowParameter().getAppId());          //注册的应用id
        jobInfo.setJobType(JobType.REALTIME);                               //类型，固定为REALTIME
        jobInfo.setName(description);        //任务显示名称
        jobInfo.setId(UUID.randomUUID().toString());                          //id
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));

        // isEmpty treats null and "" alike; either falls back to the runtime class, which is the
        // concrete subclass rather than this abstract base.
        if (StringUtils.isEmpty(taskName)) {
            jobInfo.setTaskClassname(this.getClass().getName());                       //后台任务名称
        } else {
            jobInfo.setTaskClassname(taskName);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("request", request);

        jobInfo.setParams(params);
        return jobInfo;
    }

    /**
     * 调度jobinfo，并显示进度监控画面
     */
    private void formInfo(JobInfo jobInfo, IFormPlugin plugin, IFormView view) {
        // The form may be sent to the background, and its timeout is set to 60 * 60 = 3600.
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        //设置回调
        formInfo.setCloseCallBack(new CloseCallBack(plugin, "dispatchTask"));
        formInfo.setCanBackground(true);
        formInfo.setTimeout(60 * 60);
        JobForm.dispatch(formInfo, view);
    }
}
