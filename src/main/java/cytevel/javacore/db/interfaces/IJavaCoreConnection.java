package cytevel.javacore.db.interfaces;

import java.sql.SQLException;

/**
 * Connection to the database, as the core sees it. Every statement and every open transaction
 * holds one permit of the connection until it is closed or ended; lock() takes all of them.
 */
public interface IJavaCoreConnection {

	/**
	 * Starts a transaction; it must be paired with {@link #endTransaction()}.
	 */
	void beginTransaction() throws SQLException;

	void close() throws SQLException;

	/**
	 * Marks the open transaction successful, so endTransaction keeps its changes.
	 */
	void commit() throws SQLException;

	IJavaCoreStatement createStatement() throws SQLException;

	/**
	 * Ends the transaction; without a commit its changes are rolled back.
	 */
	void endTransaction() throws SQLException;

	boolean isClosed() throws SQLException;

	IJavaCorePreparedStatement prepareStatement(String sql) throws SQLException;

	void rollback() throws SQLException;

	/**
	 * Waits until no statement or transaction is open and keeps any new one out until
	 * {@link #release()}.
	 */
	void lock() throws InterruptedException;

	void release();
}
