/*
 * Stand-in for the platform's request context, written from the project's calls: one current
 * context (user, org, tenant, account, trace id) that the host and the tests set.
 */
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();

    private String userId;
    private String userName;
    private Long orgId;
    private String tenantId;
    private String tenantCode;
    private String accountId;
    private String traceId;

    public static RequestContext get() {
        return current;
    }

    /** Host and test glue: makes the given context the current one. */
    public static void set(RequestContext context) {
        current = context == null ? new RequestContext() : context;
    }

    /** The current user's id as a number (0 when no user is set). */
    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
