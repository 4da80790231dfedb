// Stand-in: the platform's schedule task: the schedule gives it its task id, then runs it with the
// job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
	private String taskId;

	public void setTaskId(String id) {
		this.taskId = id;
	}

	public String getTaskId() {
		return taskId;
	}

	public abstract void execute(RequestContext requestContext, Map<String, Object> map);
}
