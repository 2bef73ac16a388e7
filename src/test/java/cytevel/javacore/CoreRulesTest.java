/*
 * Plain JUnit tests of core helpers that run without Android: the JSON request envelope written
 * piece by piece and parsed back with org.json, MergeUtils.difference over two lists,
 * FileUtils.hash on files, and TaskManager driving a blocking task. The task test swaps the global
 * ConnectionManager and clears it at the end, so later tests start without it.
 */
package cytevel.javacore;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import cytevel.javacore.json.JSONDataAdapter;
import cytevel.javacore.managers.ConnectionManager;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.tasks.AbstractStoppableTask;
import cytevel.javacore.tasks.TaskManager;
import cytevel.javacore.utils.FileUtils;
import cytevel.javacore.utils.MergeUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

/** Rules of the core that need no Android: request envelope, list merge, content hash, tasks. */
public class CoreRulesTest {

	@Test
	public void envelopeParsesWithMethodParamsAndEscapedValues() throws Exception {
		// The envelope's params are expected to carry this client name.
		JCProperties.CLIENT_NAME = "cytevel-android";
		StringWriter w = new StringWriter();
		// as AbstractHttpRequest writes: header, ",param" each, footer
		JSONDataAdapter.writeHeaderParams(w, "account_register");
		w.write(',');
		// The value holds a quote, a backslash, a newline, a non-ASCII letter and "</", all of
		// which must survive escaping and parse back unchanged.
		JSONDataAdapter.writeParam(w, "account", "a\"b\\c\n\u00e9</");
		w.write(',');
		JSONDataAdapter.writeParam(w, "password", -5);
		w.write(',');
		JSONDataAdapter.writeParam(w, "login", Boolean.TRUE);
		w.write(',');
		// A null string is written as JSON null, which is checked with isNull.
		JSONDataAdapter.writeParam(w, "email", (String) null);
		JSONDataAdapter.writeHeaderParamsFooter(w);
		JSONObject root = new JSONObject(w.toString());
		assertEquals("account_register", root.getString("method"));
		JSONObject p = root.getJSONObject("params");
		assertEquals("cytevel-android", p.getString("client"));
		assertEquals("a\"b\\c\n\u00e9</", p.getString("account"));
		assertEquals(-5, p.getInt("password"));
		assertTrue(p.getBoolean("login") && p.isNull("email"));
	}

	@Test
	public void differenceCallsEachCallbackForItsElements() {
		List<String> first = new ArrayList<>(Arrays.asList("d", "B", "a", "x"));
		StringBuilder log = new StringBuilder();
		// Both lists are compared case-insensitively in sorted order: first sorts to a,B,d,x and
		// second to b,c,e,X, so a<b gives 1:a, B=b matches, c<d gives 2:c, d<e gives 1:d, e<x
		// gives 2:e, and x=X matches.
		new MergeUtils<String>().difference(first, Arrays.asList("b", "c", "X", "e"),
				String.CASE_INSENSITIVE_ORDER, new MergeUtils.IDifference<String>() {
					public void first_diff_second(String a) { log.append("1:" + a + " "); }
					public void second_diff_first(String b) { log.append("2:" + b + " "); }
					public void intersection(String a, String b) { log.append(a + "=" + b + " "); }
				});
		assertEquals("1:a B=b 2:c 1:d 2:e x=X ", log.toString());
		// difference does not reorder the list it is given.
		assertEquals(Arrays.asList("d", "B", "a", "x"), first);
	}

	@Test
	public void contentHashFollowsTheBytes() throws Exception {
		File dir = Files.createTempDirectory("hash").toFile();
		byte[] data = new byte[20000];
		Arrays.fill(data, (byte) 7);
		// a and b hold the same 20000 bytes under different names, so the hash has to follow
		// content, not path.
		String a = Files.write(new File(dir, "a").toPath(), data).toString();
		String b = Files.write(new File(dir, "b").toPath(), data).toString();
		// Only the last byte changes for c, from 7 to 8.
		data[19999]++;
		String c = Files.write(new File(dir, "c").toPath(), data).toString();
		int h = FileUtils.hash(a);
		assertTrue(h != 0 && h == FileUtils.hash(b) && h != FileUtils.hash(c));
		// a file that cannot be read hashes to 0, the bad hash
		assertEquals(0, FileUtils.hash(new File(dir, "gone").getPath()));
	}

	/** Blocks in execute until cancelled. */
	private static class Task extends AbstractStoppableTask {
		/**
		 * The three latches let the test wait on each stage; execute blocks on cancelled for at
		 * most 10 s, so a missed cancel cannot hang the run.
		 */
		final CountDownLatch started = new CountDownLatch(1), cancelled = new CountDownLatch(1),
				done = new CountDownLatch(1);
		final StringBuffer calls = new StringBuffer();
		final boolean online;

		Task(boolean needsConnection) {
			super(null);
			online = needsConnection;
		}

		public void execute() {
			calls.append("execute ");
			started.countDown();
			try {
				cancelled.await(10, SECONDS);
			} catch (InterruptedException e) {
			}
			done.countDown();
		}

		/**
		 * onNoConnection also counts down done, so the test can wait on done whichever path the
		 * task takes.
		 */
		protected void onNoConnection() { calls.append("noConnection "); done.countDown(); }
		public void cancel() { calls.append("cancel "); cancelled.countDown(); }
		protected boolean isConnectionNeeded() { return online; }
	}

	@Test
	public void taskManagerSkipsWithoutConnectionAndStopCancelsLiveTasks() throws Exception {
		TaskManager manager = new TaskManager(null);
		Task offline = new Task(true), online = new Task(true), after = new Task(false);
		// Before a connection manager reporting true is set, a task that needs a connection gets
		// onNoConnection and execute never runs.
		manager.execute(offline);
		assertTrue(offline.done.await(5, SECONDS));
		assertEquals("noConnection ", offline.calls.toString());
		ConnectionManager.setConnectionManager(() -> true);
		manager.execute(online);
		assertTrue(online.started.await(5, SECONDS));
		// stop cancels the running task, which releases its latch and lets execute return.
		manager.stop();
		assertTrue(online.done.await(5, SECONDS));
		assertEquals("execute cancel ", online.calls.toString());
		// still usable after stop
		manager.execute(after);
		assertTrue(after.started.await(5, SECONDS));
		// stopJoinable cancels the task as well, waiting up to 5 s.
		manager.stopJoinable(5, SECONDS);
		assertEquals("execute cancel ", after.calls.toString());
		// Resets the global connection manager set above.
		ConnectionManager.clear();
	}
}
