/* Stand-in for the platform's background task base: the job runner calls execute with the job's
 * parameters; the task feeds back progress (shown on the progress form, which the stand-in does not
 * show) and custom data (handed to whoever dispatched the job). */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
    }

    /** Stand-in only: the last custom data fed back. */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
