package com.obdarix.pos.teatime;

import com.obdarix.pos.teatime.api.Preferences;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Starts the network printer stand-in (stubs/printer/printer.py) on 127.0.0.1:9100 once per test
 * JVM, and points the app's printer setting at it. The app's print code fixes the port, so test
 * JVMs that print take turns through a lock file.
 */
public final class StandInPrinter {

	private static Process process;
	private static File receipts;
	/** Held until the JVM ends: a channel nothing refers to is closed by the collector, and its lock goes. */
	private static FileChannel lock;

	private StandInPrinter() {
	}

	public static synchronized void start() throws Exception {
		if (process == null) {
			lock = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "teatime-printer.lock").toPath(),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			lock.lock();
			receipts = Files.createTempDirectory("receipts").toFile();
			process = new ProcessBuilder("python3", "stubs/printer/printer.py", "--port", "9100", "--out",
					receipts.getAbsolutePath()).start();
			String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
			if (line == null || !line.startsWith("listening")) {
				throw new IllegalStateException("the printer stand-in did not start: " + line);
			}
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		}
		new Preferences(RuntimeEnvironment.getApplication()).save(Preferences.PRINTER_IP, "127.0.0.1");
	}

	/** The receipts printed so far, oldest first, as text. */
	public static String[] receipts() throws Exception {
		File[] files = receipts.listFiles();
		Arrays.sort(files, (a, b) -> Long.compare(number(a), number(b)));
		String[] texts = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			texts[i] = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8);
		}
		return texts;
	}

	private static long number(File receipt) {
		return Long.parseLong(receipt.getName().replaceAll("\\D", ""));
	}
}
