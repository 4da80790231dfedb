/*
 * Runs console commands on one host that is created on first use and shared by all callers. Output
 * goes into one buffer that is emptied before each run. run is synchronized, so output from
 * concurrent runs cannot interleave. page and model read whichever form the commands left current.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kd.bos.entity.datamodel.IDataModel;
import standin.form.FormView;
import standin.form.Forms;

/** Drives the console host in-process: runs commands and gives what it printed. */
public final class Console {
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
	private static ConsoleHost host;

	private Console() {
	}

	public static synchronized String run(String... lines) {
		if (host == null) {
			host = new ConsoleHost(new PrintStream(OUT, true));
		}
		OUT.reset();
		for (String line : lines) {
			host.execute(line);
		}
		return new String(OUT.toByteArray(), StandardCharsets.UTF_8);
	}

	public static FormView page() {
		return Forms.current();
	}

	public static IDataModel model() {
		return page().getModel();
	}
}
