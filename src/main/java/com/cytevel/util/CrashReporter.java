/*
 * Stores crash reports as numbered files in a reports directory under the storage dir, and later
 * uploads them. A reporter built with report text saves it as the next numbered file when run. One
 * built with null instead reads every file in that directory and posts each as a URL-encoded form
 * to the error URL. It deletes only the files whose upload completed, so unsent reports stay on
 * disk.
 */
package com.cytevel.util;

import android.os.Build;
import android.util.Log;

import com.cytevel.player.app.ApplicationInfo;
import com.cytevel.player.app.CytevelApplication;

import cytevel.javacore.properties.JCProperties;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class CrashReporter implements Runnable {

    private static final String TAG = "CrashReporter";
    private static final String DATA_ENCODING = "UTF-8";
	/**
	 * Report directory path, ending in a slash so file names can be appended directly; the files
	 * inside are named 1, 2, 3 and so on.
	 */
	private static final String FILE = CytevelApplication.getStorageDir() + "/cytevel/reports/";
	private final String mReport;
	
	public CrashReporter(String report) {
		mReport = report;
	}
	
	@Override
	public final void run() {
		if (mReport != null) {
			savePendingReport(mReport);
		} else {
			sendPendingReports();
		}
	}
	
	private void savePendingReport(String report) {
		FileOutputStream fos = null;
		DataOutputStream writer = null;
		BufferedWriter bfw = null;
		try {
			// createNextReport has already made an empty file with a fresh number, so append mode
			// starts writing at its beginning.
			fos = new FileOutputStream(createNextReport(), true);
			writer = new DataOutputStream(fos);
			bfw = new BufferedWriter(new OutputStreamWriter(writer));
            bfw.write(report);
    	} catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
		} finally {	
			try {
				// The outermost writer is closed first so its buffered text is flushed to the
				// file.
				if (bfw != null) {
					bfw.close();
				}

				if (writer != null) {
					writer.close();
				}

				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
	            Log.e(TAG, e.getMessage(), e);
			}
		} 
	}

	private static String readFileAsString(String filePath)  {
		String message = null;
	    // Buffer sized from the file length; a missing file gives length 0, then fails to open,
	    // and null is returned.
	    byte[] buffer = new byte[(int) new File(filePath).length()];
	    BufferedInputStream in = null;
	    try {
		    in = new BufferedInputStream(new FileInputStream(filePath));
		    in.read(buffer);
		    message = new String(buffer);
	    } catch (IOException exception) {
            Log.e(TAG, exception.getMessage(), exception);
            message = null;
	    } finally { 
	    	if (in != null) {
	    		try {
		    		in.close();
	    		} catch (IOException e) {
	                Log.e(TAG, e.getMessage(), e);
	    		}
	    	}
	    } 
	    
	    return message;
	}

	private void sendPendingReports() {
		final File folder = new File(FILE);
		final String[] reportList = folder.list();
		if (reportList != null) {
			for (String report : reportList) {
				final String reportString = readFileAsString(FILE + report);
				// A read or send failure keeps the file, so it is tried again on the next sending
				// run.
				final boolean sent = (reportString != null) && sendReport(reportString);
				if (sent) {
					final File reportFile = new File(FILE + report);
                  	reportFile.delete();
				}
			}
		}
	}
	
	private boolean sendReport(String r) {

		HttpURLConnection connection = null;
		StringBuilder report = new StringBuilder();
		
		// The body takes the form product=...&product_version=...&api_version=MODEL+PRODUCT+sdkver
		// release&source_code_revision=...&bug_report=..., with the report text URL-encoded in
		// UTF-8.
		report.append("product=");
		try {
			report.append(URLEncoder.encode(getApplicationName(), DATA_ENCODING));
		} catch (UnsupportedEncodingException e1) {
			return false;
		}
		
		report.append("&product_version=");
		report.append(ApplicationInfo.getProductVersion());
		
		try {
			report.append("&api_version=");
			report.append(URLEncoder.encode(Build.MODEL, DATA_ENCODING));
			report.append('+');
			report.append(URLEncoder.encode(Build.PRODUCT, DATA_ENCODING));
		} catch (UnsupportedEncodingException e1) {
			return false;
		}
		
		report.append("+sdkver ");
		report.append(Build.VERSION.RELEASE);
		
		report.append("&source_code_revision=");
		report.append(ApplicationInfo.REV);

		try {
			report.append("&bug_report=");
			report.append(URLEncoder.encode(r, DATA_ENCODING));

			URL url = new URL(JCProperties.getErrorUrl());
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(report.toString());
			wr.close();

			// Reading the response makes the request complete. getInputStream throws IOException
			// for an HTTP error status, so only a successful exchange returns true.
			BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			rd.readLine();
			rd.close();
		} catch (IOException e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return true;
	}
	
	private String getApplicationName() {
		return JCProperties.CLIENT_NAME; 
	}
	
	public static boolean isPendingReport() {
		final File folder = new File(FILE);
		// list() is non-null whenever the directory exists, so an existing but empty directory
		// still returns true.
		return folder.list() != null;
	}

	private synchronized String createNextReport() {
		final File folder = new File(FILE);
		folder.mkdirs();
		
		int numeral = 0;
		// The next number is one past the highest existing name: files 1 and 3 give 4, and an
		// empty or new folder gives 1. A file whose name is not an integer throws
		// NumberFormatException.
		String[] reportList = folder.list();
		if (reportList != null) {
			for (String report : reportList) {
				int count = Integer.valueOf(report);
				numeral = Math.max(numeral, count);
			}
		}

		final File report = new File(FILE + String.valueOf(++numeral));
		try {
			// A failed create is only logged; the path is returned anyway and savePendingReport
			// opens it for writing.
			report.createNewFile();
		} catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
		}

		return report.getAbsolutePath();
	}
}
