/*
 * Checks that an uncaught exception on a worker thread leaves a complete report file before the
 * wrapped handler runs, and that the next creation of the service sends that report to the test
 * server and deletes the file. The test wraps a probe lambda in a CrashHandler, crashes a thread
 * with a unique marker, then polls two helpers. reportOnDisk scans the reporter's folder, whose
 * path it reads from CrashReporter's FILE field by reflection. sent finds the matching entry in
 * the server's crashReports list.
 */
package com.cytevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytevel.player.service.CytevelService;
import com.cytevel.util.CrashHandler;
import com.cytevel.util.CrashReporter;

import cytevel.javacore.properties.JCProperties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

/** J21: an uncaught exception leaves a report that the next start sends to the error URL. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionIsSentOnNextStart() throws Exception {
        // Building the rule must leave a CrashHandler as the default handler, which the next line
        // checks.
        new AppRule();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The nanoTime suffix keeps this run's report apart from reports that earlier runs left on
        // the same server.
        String marker = "crash" + System.nanoTime();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(marker);
        });
        // The platform's handler, which the app's hands on to, ends the process: the report is on
        // disk before it runs.
        boolean[] onDiskAtEnd = new boolean[1];
        // A one-element array lets the lambda hand its result back, since a captured local must be
        // effectively final.
        crashing.setUncaughtExceptionHandler(new CrashHandler((t, e) -> onDiskAtEnd[0] = reportOnDisk(marker)));
        crashing.start();
        // The handler runs on the crashing thread, so joining ensures onDiskAtEnd has been written
        // before it is read.
        crashing.join();
        assertTrue(onDiskAtEnd[0]);

        // Creating the service is the "next start" that finds the pending report and sends it.
        Robolectric.buildService(CytevelService.class).create();
        assertTrue(AppRule.waitFor(20000, () -> sent(marker) != null));
        JSONObject report = sent(marker);
        assertEquals("cytevel-android", report.getString("product"));
        assertTrue(report.getString("bug_report").contains("Exception: java.lang.IllegalStateException: " + marker));
        // Once sent, the report file is removed; this polls for up to 30 s until no file holds the
        // marker.
        assertTrue(AppRule.waitFor(30000, () -> !reportOnDisk(marker)));
    }

    /** Whether a report file holding the marker is in the reporter's folder. */
    private static boolean reportOnDisk(String marker) {
        try {
            Field folder = CrashReporter.class.getDeclaredField("FILE");
            folder.setAccessible(true);
            File[] files = new File((String) folder.get(null)).listFiles();
            // listFiles gives null when the folder does not exist yet, which counts as no reports.
            for (File file : files == null ? new File[0] : files) {
                String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                // Requiring the closing line means a file that is still half-written does not
                // count.
                if (text.contains(marker) && text.endsWith("===End of bug report===\n")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Any failure counts as "not there yet", so the waitFor callers keep polling instead
            // of failing.
            return false;
        }
    }

    private static JSONObject sent(String marker) {
        try {
            // The state endpoint sits beside the service URL, so ".../service" becomes
            // ".../state".
            URL url = new URL(JCProperties.getServiceUrl().replace("/service", "/state"));
            JSONArray reports = new JSONObject(new String(url.openStream().readAllBytes(), "UTF-8"))
                    .getJSONArray("crashReports");
            for (int i = 0; i < reports.length(); i++) {
                if (reports.getJSONObject(i).optString("bug_report").contains(marker)) {
                    return reports.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            // Null on any failure, including the server not answering yet, lets waitFor retry.
            return null;
        }
    }
}
