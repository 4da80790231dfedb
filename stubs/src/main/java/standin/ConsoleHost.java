// Stand-in: the platform's web client and server, played on a console. It reads commands from
// standard input, one per line (a line starting with # is a comment), runs each the way the
// platform would and prints what the user would see. See README.md for the commands.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import standin.form.FormCommands;
import standin.form.FormView;
import standin.form.Forms;

public class ConsoleHost {

	/** One console command: its arguments are the rest of the line. */
	public interface Command {
		void run(String args) throws Exception;
	}

	private final PrintStream out;
	private final Map<String, Command> commands = new LinkedHashMap<>();

	public ConsoleHost(PrintStream out) {
		this.out = out;
		Standin.start();
		commands.put("user", this::user);
		commands.put("show", args -> show());
		FormCommands.register(this);
		commands.put("action", args -> ActionCommand.run(this, args));
		standin.ai.AiCommands.register(this);
		standin.schedule.TaskCommands.register(this);
	}

	public static void main(String[] args) throws IOException {
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		ConsoleHost host = new ConsoleHost(out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			host.execute(line);
		}
		out.flush();
		System.exit(0);
	}

	public PrintStream out() {
		return out;
	}

	public void register(String name, Command command) {
		commands.put(name, command);
	}

	/** Runs one input line and prints its result; an error is printed and the console goes on. */
	public void execute(String line) {
		String text = line.trim();
		if (text.isEmpty() || text.startsWith("#")) {
			return;
		}
		out.println("> " + text);
		// a line ending in " &" does not wait for the tasks it starts
		boolean wait = !text.endsWith(" &");
		text = wait ? text : text.substring(0, text.length() - 2).trim();
		int space = text.indexOf(' ');
		String name = space < 0 ? text : text.substring(0, space);
		String args = space < 0 ? "" : text.substring(space + 1).trim();
		Command command = commands.get(name);
		if (command == null) {
			out.println("error: unknown command '" + name + "'");
			return;
		}
		FormView before = Forms.current();
		List<String> was = before == null ? null : before.describe();
		try {
			command.run(args);
			if (wait) {
				ThreadPools.awaitIdle(120000);
			}
		} catch (Throwable t) {
			Throwable cause = t;
			while (cause.getCause() != null && (cause.getMessage() == null || cause instanceof java.lang.reflect.InvocationTargetException)) {
				cause = cause.getCause();
			}
			out.println("error: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
		}
		for (String event : Forms.drain()) {
			out.println("  " + event);
		}
		FormView now = Forms.current();
		if (now != null && "show".equals(name)) {
			return;
		}
		if (now != null && now == before) {
			for (String state : now.describe()) {
				if (!was.contains(state)) {
					out.println("  " + state);
				}
			}
		} else if (now != null) {
			for (String state : now.describe()) {
				out.println("  " + state);
			}
		} else if (before != null) {
			out.println("  no form open");
		}
	}

	private void user(String number) {
		DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id,name", new QFilter("number", "=", number).toArray());
		if (user == null) {
			throw new IllegalArgumentException("no user " + number);
		}
		RequestContext.get().setUser(user.getLong("id"), user.getString("name"));
		out.println("user " + number + " " + user.getString("name") + " (id " + user.getLong("id") + ")");
	}

	private void show() {
		RequestContext ctx = RequestContext.get();
		out.println("user: " + ctx.getUserName() + " (id " + ctx.getCurrUserId() + "), account " + ctx.getAccountId());
		FormView view = Forms.current();
		if (view == null) {
			out.println("no form open");
			return;
		}
		for (String line : view.describe()) {
			out.println(line);
		}
	}
}
