// Stand-in: the platform's schedule: the console's `task <class> [k=v...]` runs a schedule task
// (an AbstractTask) now, with a new task id and the job parameters given.
package standin.schedule;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.schedule.executor.AbstractTask;
import standin.ConsoleHost;

public final class TaskCommands {
	private TaskCommands() {
	}

	public static void register(ConsoleHost host) {
		host.register("task", args -> {
			String[] a = args.trim().split("\\s+");
			AbstractTask task = (AbstractTask) Class.forName(a[0]).newInstance();
			Map<String, Object> params = new LinkedHashMap<>();
			for (int i = 1; i < a.length; i++) {
				int eq = a[i].indexOf('=');
				params.put(a[i].substring(0, eq), a[i].substring(eq + 1));
			}
			task.setTaskId(ID.genStringId());
			task.execute(RequestContext.get(), params);
			host.out().println("  task " + task.getTaskId() + " ran " + a[0] + " " + params);
		});
	}
}
