/* Stand-in for the platform's request context: the current user and org, set by the driver. */
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext(1L, 0L);

    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
