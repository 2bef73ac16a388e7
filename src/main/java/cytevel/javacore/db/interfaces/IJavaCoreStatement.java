package cytevel.javacore.db.interfaces;

import java.sql.SQLException;

/**
 * Runs SQL given as text.
 */
public interface IJavaCoreStatement {

	void close() throws SQLException;

	void execute(String sql) throws SQLException;

	/**
	 * @return the first column of the first row, as int
	 */
	int executeQueryForInt(String sql) throws SQLException;
}
