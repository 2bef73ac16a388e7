package com.cytevel.db.implementations;

import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.cytevel.player.app.CytevelApplication;

import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;

import java.sql.SQLException;
import java.util.concurrent.Semaphore;

/**
 * Wraper of {@link SQLiteStatement}, for implementing {@link IJavaCorePreparedStatement}
 * @see IJavaCorePreparedStatement 
 * @see SQLiteStatement
 */
public class JavaCorePreparedStatement implements IJavaCorePreparedStatement {
	
	/**
	 * SQL string of Statement.
	 */
	private final String mSql;
	
	/**
	 * Compiled once in the constructor and reused by execute and executeInsert. Bound values stay
	 * until they are bound again.
	 */
	private final SQLiteStatement mStatement;
	
	/**
	 * The connection's semaphore. One permit is held from construction until close().
	 */
	private final Semaphore semaphore;
	/**
	 * {@link CytevelApplication} attached to object.
	 */
	private final CytevelApplication mApplication;
	/**
	 * Constructor.
	 * @param sql string to build sqlite statement.
	 * @param application application provides access to database.
	 * @param sem semaphore shared with the connection, acquired until {@link #close()}.
	 * @throws SQLException
	 */
	public JavaCorePreparedStatement(final CytevelApplication application, final String sql, final Semaphore sem) throws SQLException {
		semaphore = sem;
		mApplication = application;
		try {
			// The permit is taken before compiling, so the statement counts against a pending
			// lock() for its whole life.
			semaphore.acquire();
		} catch (InterruptedException e) {
			Log.e("JavaCorePreparedStatement", e.getMessage(),  e);
			// close() gives a permit back, so the statement waits on for its own.
			semaphore.acquireUninterruptibly();
		}
		try {
			mStatement = mApplication.getDatabase().compileStatement(sql);
			mSql = sql;
		} catch (android.database.SQLException e) {
			// Android exceptions are turned into java.sql.SQLException, so callers only handle the
			// interface's exception type. No statement is made, so no close() gives the permit back.
			semaphore.release();
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			semaphore.release();
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * @see IJavaCorePreparedStatement#close()
	 */
	@Override
	public void close() throws SQLException {
		// Closing returns the permit, so call it exactly once per statement. Each extra call adds
		// a permit beyond PERMITS.
		mStatement.close();
		semaphore.release();
	}

	/**
	 * @see IJavaCorePreparedStatement#execute(String[]).
	 */
	@Override
	public void execute(final String[] params) throws SQLException {
		try {
			if (params != null) {
				for(int i=0; i<params.length; i++) {
					if (params[i] != null) {
						// Bind indexes start at 1, so params[0] fills the first '?'. A null
						// element binds SQL NULL. A null array binds nothing and keeps the earlier
						// bindings.
						mStatement.bindString(i+1, params[i]);
					} else {
						mStatement.bindNull(i+1);
					}
				}
			}
			mStatement.execute();
		} catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * @see IJavaCorePreparedStatement#executeInsert(String[]).
	 */
	@Override
	public int executeInsert(String[] params) throws SQLException {
		try {
			if (params != null) {
				for(int i=0; i<params.length; i++) {
					if (params[i] != null) {
						mStatement.bindString(i+1, params[i]);
					} else {
						mStatement.bindNull(i+1);
					}
				}
			}
			// The new rowid is narrowed to int; rowids above 2147483647 do not survive the cast.
			return (int) mStatement.executeInsert();
		} catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Executes the statement as a query returning a single number.
	 * @return the first column of the first row, as int.
	 */
	public int executeQueryForInt() throws SQLException {
		try {
			// A query with no rows throws SQLiteDoneException, an android.database.SQLException,
			// so it arrives here as SQLException.
			return (int) mStatement.simpleQueryForLong();
		} catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * @see IJavaCorePreparedStatement#executeQuery(String[])
	 */
	@Override
	public IJavaCoreCursor executeQuery(String[] params) throws SQLException {
		try {
			// This does not use mStatement. It runs mSql again with params as selection args, and
			// the caller must close the returned cursor.
			return new JavaCoreCursor(mApplication.getDatabase().rawQuery(mSql, params));
		} catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}
}
