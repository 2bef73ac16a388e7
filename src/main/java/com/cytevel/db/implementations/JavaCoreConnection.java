package com.cytevel.db.implementations;

import android.util.Log;

import com.cytevel.player.app.CytevelApplication;

import cytevel.javacore.db.interfaces.IJavaCoreConnection;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;

import java.sql.SQLException;
import java.util.concurrent.Semaphore;

/**
 * Implementation of {@link IJavaCoreConnection} wraper over {@link SQLiteDatabase} 
 * @see IJavaCoreConnection
 * @see SQLiteDatabase
 */
public class JavaCoreConnection implements IJavaCoreConnection {
	/**
	 * Constant: number of permits.
	 */
	private static final int PERMITS = 100;
	/**
	 * Holds Application.
	 */
	private final CytevelApplication mApplication;
	/**
	 * {@link Semaphore}, for synchronization database operations.
	 */
	private final Semaphore semaphore = new Semaphore(PERMITS, true);
	
	/**
	 * Constructor. 
	 * @param application the Application attached to connection.
	 */
	public JavaCoreConnection(final CytevelApplication application) {
		mApplication = application;
	}

	/**
	 * @see IJavaCoreConnection#beginTransaction()
	 */
	@Override
	public void beginTransaction() throws SQLException {
		try {
			// Each transaction holds one of the PERMITS until endTransaction(), so
			// beginTransaction and endTransaction must always be paired.
			semaphore.acquire();
		} catch (InterruptedException e) {
			Log.e("JavaCoreConnection", e.getMessage(),  e);
			// endTransaction() gives a permit back, so the transaction waits on for its own.
			semaphore.acquireUninterruptibly();
		}
		mApplication.getDatabase().beginTransaction();
	}
	
	/**
	 * @see IJavaCoreConnection#close()
	 */
	@Override
	public void close() throws SQLException {
		mApplication.getDatabase().close();
	}

	/**
	 * @see IJavaCoreConnection#commit()
	 */
	@Override
	public void commit() throws SQLException {
		// This only marks the transaction successful. The changes are kept when endTransaction()
		// runs; ending without this call rolls them back.
		mApplication.getDatabase().setTransactionSuccessful();
	}

	/**
	 * @see IJavaCoreConnection#createStatement()
	 */
	@Override
	public IJavaCoreStatement createStatement() throws SQLException {
		// The statement takes one permit in its constructor and gives it back only in its close().
		return new JavaCoreStatement(mApplication, semaphore);
	}

	/**
	 * @see IJavaCoreConnection#endTransaction()
	 */
	@Override
	public void endTransaction() throws SQLException {
		mApplication.getDatabase().endTransaction();
		// The permit is returned after the transaction ends, so a waiting lock() cannot get in
		// while the transaction is still open.
		semaphore.release();
	}

	/**
	 * @see IJavaCoreConnection#isClosed()
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return !mApplication.getDatabase().isOpen();
	}

	/**
	 * @see IJavaCoreConnection#prepareStatement(String)
	 */
	@Override
	public IJavaCorePreparedStatement prepareStatement(final String sql) throws SQLException {
		return new JavaCorePreparedStatement(mApplication, sql, semaphore);
	}

	/**
	 * @see IJavaCoreConnection#rollback()
	 */
	@Override
	public void rollback() throws SQLException {
	}

	/**
	 * @see IJavaCoreConnection#lock()
	 */
	@Override
	public void lock() throws InterruptedException {
		// Takes all permits at once, so it waits for every open transaction and statement to
		// finish. The semaphore is fair, so a waiting lock() also holds back later single acquires
		// until release().
		semaphore.acquire(PERMITS);
	}

	/**
	 * @see IJavaCoreConnection#release()
	 */
	@Override
	public void release() {
		// Gives back exactly what lock() took; call it only after a successful lock().
		semaphore.release(PERMITS);
	}

	/**
	 * @return the semaphore
	 */
	public Semaphore getSemaphore() {
		return semaphore;
	}
}
