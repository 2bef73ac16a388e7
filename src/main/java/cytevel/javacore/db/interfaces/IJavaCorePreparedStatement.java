package cytevel.javacore.db.interfaces;

import java.sql.SQLException;

/**
 * A compiled SQL statement. params fill its '?' in order, a null element binds NULL, and a null
 * array binds nothing.
 */
public interface IJavaCorePreparedStatement {

	void close() throws SQLException;

	void execute(String[] params) throws SQLException;

	/**
	 * @return the rowid of the inserted row
	 */
	int executeInsert(String[] params) throws SQLException;

	/**
	 * The caller closes the returned cursor.
	 */
	IJavaCoreCursor executeQuery(String[] params) throws SQLException;
}
