package com.cytevel.db.implementations;

import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.cytevel.player.app.CytevelApplication;

import cytevel.javacore.db.interfaces.IJavaCoreStatement;

import java.sql.SQLException;
import java.util.concurrent.Semaphore;

/**
 * Adapter of {@link SQLiteDatabase}, implements {@link IJavaCoreStatement}
 * @see SQLiteDatabase
 * @see IJavaCoreStatement
 */
public class JavaCoreStatement implements IJavaCoreStatement {
	/**
	 * {@link CytevelApplication} attached to object.
	 */
	private final CytevelApplication mApplication;
	
	/**
	 * {@link Semaphore} shared with the connection, held until {@link #close()}.
	 */
	private final Semaphore semaphore;
	
	/**
	 * Constructor.
	 */
	public JavaCoreStatement(final CytevelApplication application, final Semaphore sem) {
		mApplication = application;
		semaphore = sem;
		try {
			// Holds one connection permit from construction until close(), so call close() exactly
			// once.
			semaphore.acquire();
		} catch (InterruptedException e) {
			Log.e("JavaCoreStatement", e.getMessage(),  e);
			// close() gives a permit back, so the statement waits on for its own.
			semaphore.acquireUninterruptibly();
		}
	}

	/**
	 * @see IJavaCoreStatement#close()
	 */
	@Override
	public void close() throws SQLException {
		semaphore.release();
	}

	/**
	 * @see IJavaCoreStatement#execute(String) 
	 */
	@Override
	public void execute(final String sql) throws SQLException {
		try {
			// execSQL runs one statement that returns no rows. A query's result is discarded.
			mApplication.getDatabase().execSQL(sql);
		} catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * @see IJavaCoreStatement#executeQueryForInt(String).
	 */
	@Override
	public int executeQueryForInt(String sql) throws SQLException {
		try {
			// A new statement is compiled on each call. No rows throws SQLiteDoneException, and
			// the value is narrowed to int.
			SQLiteStatement statement = mApplication.getDatabase().compileStatement(sql);
			try {
				return (int) statement.simpleQueryForLong();
			} finally {
				statement.close();
			}
		} catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}
}
