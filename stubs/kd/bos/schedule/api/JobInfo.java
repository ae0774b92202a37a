/* Stand-in for the platform's background job description: the task class to run and its parameters. */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    private String appId;
    private JobType jobType;
    private String name;
    private String id;
    private long runByUserId;
    private String taskClassname;
    private Map<String, Object> params;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
