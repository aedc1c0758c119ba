package com.obdarix.pos.teatime;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in back end (stubs/server/server.py) once per test JVM, with a fresh state
 * folder, on the port the app's server_base_url setting names; it stops when the JVM exits.
 */
public final class StandInServer {

	/**
	 * Set when the class loads; if the setting cannot be read, the thrown exception surfaces as
	 * ExceptionInInitializerError on first use of the class.
	 */
	public static final int PORT = portOfTheAppsSetting();
	private static Process process;

	private StandInServer() {
	}

	private static int portOfTheAppsSetting() {
		try {
			String config = new String(Files.readAllBytes(new File("src/main/res/values/config.xml").toPath()), "UTF-8");
			Matcher url = Pattern.compile("server_base_url\">http://127\\.0\\.0\\.1:(\\d+)/").matcher(config);
			if (!url.find()) {
				throw new IllegalStateException("server_base_url names no port on 127.0.0.1");
			}
			return Integer.parseInt(url.group(1));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void start() throws Exception {
		if (process != null) {
			return;
		}
		// A connection that succeeds means something already listens there; the
		// IllegalStateException is not an IOException, so it escapes the catch.
		try (Socket ignored = new Socket("127.0.0.1", PORT)) {
			throw new IllegalStateException("port " + PORT + " is taken: stop the server running there");
		} catch (java.io.IOException free) {
			// the port is free
		}
		File state = Files.createTempDirectory("teatime-server").toFile();
		// Error output is merged, so a startup failure's message is the first line read below.
		process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(PORT),
				"--state", state.getAbsolutePath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.startsWith("listening")) {
			throw new IllegalStateException("the stand-in server did not start: " + line);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
	}
}
