package com.cytevel.db;

import android.database.sqlite.SQLiteDatabase;

import com.cytevel.db.implementations.JavaCoreConnection;
import com.cytevel.player.app.CytevelApplication;
import com.cytevel.util.CytevelRuntimeException;

import cytevel.javacore.db.interfaces.IJavaCoreConnection;
import cytevel.javacore.utils.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Opens the application's database, file "cytevel" in its databases directory, and creates it
 * from the schema asset when the file is missing. An existing file is never recreated: it may be
 * a database a sync has just put in place.
 */
public class DatabaseHelper {

	/**
	 * Asset holding the schema. Each statement ends with ';' at the end of a line, a trigger at
	 * its "END;" line; lines starting with "--" are comments.
	 */
	private static final String SCHEMA_FILE = "schema.sql";

	private final CytevelApplication mApplication;
	/**
	 * Handed on from helper to helper, so the lock() and release() around a reconnect work on one
	 * semaphore.
	 */
	private final JavaCoreConnection mConnection;
	private SQLiteDatabase mDatabase;

	/**
	 * @param application the application; reconnect() builds the new helper while the old one is
	 *            still the application's, and the new one takes over its connection.
	 */
	public DatabaseHelper(final CytevelApplication application) {
		mApplication = application;
		DatabaseHelper old = application.getDataBaseHelper();
		mConnection = old != null ? old.mConnection : new JavaCoreConnection(application);
	}

	/**
	 * Creates the database file from the schema unless it exists.
	 */
	public void createDataBase() {
		File file = new File(mApplication.getApplicationDatabaseFilePath());
		if (file.exists()) {
			return;
		}
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try {
			db.beginTransaction();
			for (String sql : readSchema()) {
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (IOException e) {
			throw new CytevelRuntimeException("unable to read " + SCHEMA_FILE, e);
		} finally {
			db.close();
		}
	}

	/**
	 * Opens the database for reading and writing.
	 * 
	 * @throws android.database.SQLException if it cannot be opened
	 */
	public void openDataBase() {
		mDatabase = SQLiteDatabase.openDatabase(mApplication.getApplicationDatabaseFilePath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Closes the database; one closed already, such as through the connection, is left alone.
	 */
	public void close() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	public IJavaCoreConnection getJavaCoreConnection() {
		return mConnection;
	}

	private ArrayList<String> readSchema() throws IOException {
		ArrayList<String> statements = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(mApplication.getAssets().open(SCHEMA_FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.length() == 0 || trimmed.startsWith("--")) {
					continue;
				}
				sql.append(line).append('\n');
				// Inside a trigger the ';' ends the statements of its body, not the trigger.
				if (trimmed.endsWith(";") && (!sql.toString().startsWith("CREATE TRIGGER") || trimmed.equals("END;"))) {
					statements.add(sql.toString());
					sql.setLength(0);
				}
			}
		} finally {
			IOUtil.close(reader);
		}
		return statements;
	}
}
