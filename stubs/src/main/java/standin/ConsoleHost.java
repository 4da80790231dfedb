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
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.db.Database;

public class ConsoleHost {

	/** One console command: its arguments are the rest of the line. */
	public interface Command {
		void run(String args) throws Exception;
	}

	private final PrintStream out;
	private final Map<String, Command> commands = new LinkedHashMap<>();

	public ConsoleHost(PrintStream out) {
		this.out = out;
		Database.connection();
		commands.put("user", this::user);
		commands.put("show", args -> show());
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
		int space = text.indexOf(' ');
		String name = space < 0 ? text : text.substring(0, space);
		String args = space < 0 ? "" : text.substring(space + 1).trim();
		Command command = commands.get(name);
		if (command == null) {
			out.println("error: unknown command '" + name + "'");
			return;
		}
		try {
			command.run(args);
		} catch (Throwable t) {
			Throwable cause = t;
			while (cause.getCause() != null && cause.getMessage() == null) {
				cause = cause.getCause();
			}
			out.println("error: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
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
		out.println("no form open");
	}
}
