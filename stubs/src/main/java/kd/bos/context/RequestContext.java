// Stand-in: the platform's request context. The console host is one user at a time, so one
// context serves every thread; the console's `user` command changes it.
package kd.bos.context;

import java.util.Locale;

public class RequestContext {
	private static final RequestContext CURRENT = new RequestContext();

	private volatile String tenantId = standin.Settings.get("tenant.id", "standin");
	private volatile String accountId = standin.Settings.get("account.id", "1001");
	private volatile long userId = 1L;
	private volatile String userName = "administrator";
	private volatile String traceId = "";

	public static RequestContext get() {
		return CURRENT;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public long getCurrUserId() {
		return userId;
	}

	public String getUserId() {
		return String.valueOf(userId);
	}

	public String getUserName() {
		return userName;
	}

	public Locale getLang() {
		return Locale.SIMPLIFIED_CHINESE;
	}

	/** The user's address: the console's browser is this machine. */
	public String getLoginIP() {
		return "127.0.0.1";
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	/** Used by the console host's `user` command. */
	public void setUser(long userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}
}
