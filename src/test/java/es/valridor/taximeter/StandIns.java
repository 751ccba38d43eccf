package es.valridor.taximeter;

import static org.junit.Assert.fail;

import android.os.Looper;

import org.robolectric.Shadows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the server stand-ins of stubs/servers as their own processes, once for all tests (which
 * share one Robolectric sandbox), and reads what they print.
 */
public final class StandIns {

	private static final Map<String, Process> processes = new HashMap<String, Process>();

	private static final Map<String, List<String>> output = new HashMap<String, List<String>>();

	/** The process named, started when not running yet; its printed lines go to lines(name). */
	public static synchronized Process start(String name, String... args) {
		Process p = processes.get(name);
		if (p != null && p.isAlive()) {
			return p;
		}
		final List<String> out = lines(name);
		int from = out.size();
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(classPath());
		command.add(name);
		Collections.addAll(command, args);
		try {
			final Process started = new ProcessBuilder(command).redirectErrorStream(true).start();
			processes.put(name, started);
			Thread reader = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = r.readLine()) != null;) {
						out.add(line);
					}
				} catch (Exception e) {
					// the process ended
				}
			});
			reader.setDaemon(true);
			reader.start();
			Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
			waitFor(name, "listening", from);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return started(name);
	}

	private static Process started(String name) {
		return processes.get(name);
	}

	public static void stop(String name) throws Exception {
		Process p = started(name);
		if (p != null) {
			p.destroy();
			p.waitFor();
		}
	}

	/** The test class path without android-all, for stand-ins that need served libraries. */
	private static String classPath() {
		StringBuilder sb = new StringBuilder();
		for (String entry : System.getProperty("surefire.test.class.path", "target/test-classes").split(File.pathSeparator)) {
			if (!entry.contains("android-all")) {
				sb.append(sb.length() == 0 ? "" : File.pathSeparator).append(entry);
			}
		}
		return sb.toString();
	}

	public static synchronized List<String> lines(String name) {
		if (!output.containsKey(name)) {
			output.put(name, Collections.synchronizedList(new ArrayList<String>()));
		}
		return output.get(name);
	}

	public static void startServers() {
		start("DispatchServer", System.getProperty("stub.keystore"), System.getProperty("stub.pass"));
		start("DirectionsServer");
		start("PresenceServer");
	}

	/** Sends a line to the stand-in and returns the next line it prints that starts with "= ". */
	public static String command(String name, String line) throws Exception {
		List<String> lines = lines(name);
		int from = lines.size();
		OutputStream in = started(name).getOutputStream();
		in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
		return waitFor(name, "= ", from).substring(2);
	}

	/** Puts a service into the dispatch stand-in: the JSON its callers read. */
	public static String addService(String query) throws Exception {
		return command("DispatchServer", "add " + query);
	}

	public static String waitFor(String name, String fragment) {
		return waitFor(name, fragment, 0);
	}

	/** A request to path that the dispatch stand-in handled, holding each of the "key=value" given. */
	public static String request(String path, String... params) {
		String[] fragments = new String[params.length + 1];
		fragments[0] = "> " + path + " {";
		for (int i = 0; i < params.length; i++) {
			fragments[i + 1] = (params[i].startsWith("taxiId=") ? " " : "") + params[i] + (params[i].startsWith("taxiId=") ? "," : "");
		}
		return waitFor("DispatchServer", 0, fragments);
	}

	public static String waitFor(String name, String fragment, int from) {
		return waitFor(name, from, fragment);
	}

	/**
	 * The first line printed at or after index from that holds every fragment, waiting up to 15 s
	 * while the main looper runs.
	 */
	public static String waitFor(String name, int from, String... fragments) {
		List<String> lines = lines(name);
		for (int i = 0; i < 300; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			synchronized (lines) {
				for (int j = from; j < lines.size(); j++) {
					if (holdsAll(lines.get(j), fragments)) {
						return lines.get(j);
					}
				}
			}
			sleep(50);
		}
		fail(name + " printed no line with " + java.util.Arrays.toString(fragments) + ": " + lines);
		return null;
	}

	/** How many lines the dispatch stand-in has printed so far that hold every fragment. */
	public static int count(String... fragments) {
		List<String> lines = lines("DispatchServer");
		int n = 0;
		synchronized (lines) {
			for (String line : lines) {
				n += holdsAll(line, fragments) ? 1 : 0;
			}
		}
		return n;
	}

	private static boolean holdsAll(String line, String... fragments) {
		for (String f : fragments) {
			if (!line.contains(f)) {
				return false;
			}
		}
		return true;
	}

	/** Runs the main looper until the condition holds (background tasks reply to it), up to 20 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			sleep(50);
		}
		fail("condition not met in time");
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
