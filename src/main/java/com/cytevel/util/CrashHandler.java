/*
 * Wraps the previous uncaught-exception handler. On a crash it prints the stack and builds a
 * plain-text report with the time, version, revision, the exception's stack and one level of
 * cause. It hands the report to CrashReporter to be saved to a file, then passes the crash on to
 * the wrapped handler.
 */
package com.cytevel.util;

import com.cytevel.player.app.ApplicationInfo;

import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CrashHandler implements UncaughtExceptionHandler {
	
	/**
	 * Called unconditionally at the end of uncaughtException, so it must be non-null.
	 */
	private final UncaughtExceptionHandler handler;
	
	public CrashHandler(UncaughtExceptionHandler defaultExceptionHandler) {
		handler = defaultExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable t) {
		
		t.printStackTrace();

		// write crash report
	    
		StringBuilder builder = new StringBuilder();
		String eol = "\n";
		builder.append("===Start of bug report===").append(eol);
		builder.append("Date/Time :");
		// The fixed US locale keeps the date digits and format the same on every device.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String date = sdf.format(Calendar.getInstance().getTime());
		builder.append(date).append(eol);
		builder.append("Version Code: ").append(ApplicationInfo.getProductVersion()).append('\n');
		builder.append("Version Name: ").append(ApplicationInfo.getProductVersionName()).append('\n');
		builder.append("Revision: ").append(ApplicationInfo.REV).append('\n');
		builder.append("Exception: ").append(t.toString()).append(eol);
		builder.append("Stack Trace : ").append(eol);
		final StackTraceElement[] stack = t.getStackTrace();
		for (StackTraceElement trace : stack) {
			builder.append(trace.toString()).append(eol);
		}

		// Only the direct cause is written; deeper causes are left out.
		final Throwable cause = t.getCause();
		if (cause != null) {
			builder.append("Cause: ").append(cause.toString()).append(eol);
			builder.append("Stack Trace : ").append(eol);
			final StackTraceElement[] causeStack = cause.getStackTrace();
			for (StackTraceElement trace : causeStack) {
				builder.append(trace.toString()).append(eol);
			}
		}
		
		builder.append("===End of bug report===").append(eol);
		final CrashReporter reporter = new CrashReporter(builder.toString());
		// For OutOfMemoryError the report is written on the crashing thread itself, with no new
		// Thread created.
		if (t instanceof OutOfMemoryError) {
			reporter.run();
		} else {
			final Thread sendReport = new Thread(reporter);
			sendReport.start();
			// The previous handler may end the process, so the report is written first.
			try {
				sendReport.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag before handing over to the wrapped handler.
				Thread.currentThread().interrupt();
			}
		}

		handler.uncaughtException(thread, t);
	}
}
