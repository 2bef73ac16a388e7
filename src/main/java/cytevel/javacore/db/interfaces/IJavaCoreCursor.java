package cytevel.javacore.db.interfaces;

import java.sql.SQLException;

/**
 * Rows of a query, read forward with {@link #moveToNext()}.
 */
public interface IJavaCoreCursor {

	void close() throws SQLException;

	/**
	 * @return the index of the column, -1 when the result has no such column
	 */
	int getColumnIndex(String columnName) throws SQLException;

	double getDouble(int columnIndex) throws SQLException;

	float getFloat(int columnIndex) throws SQLException;

	int getInt(int columnIndex) throws SQLException;

	long getLong(int columnIndex) throws SQLException;

	String getString(int columnIndex) throws SQLException;

	boolean isAfterLast() throws SQLException;

	boolean isClosed() throws SQLException;

	boolean moveToNext() throws SQLException;

	boolean isNull(int columnIndex) throws SQLException;
}
