package com.cytevel.db.implementations;

import android.database.Cursor;

import cytevel.javacore.db.interfaces.IJavaCoreCursor;

import java.sql.SQLException;

/**
 * Wraper over {@link Cursor}, for {@link IJavaCoreCursor}/ 
 * @see IJavaCoreCursor
 * @see Cursor
 */
public class JavaCoreCursor implements IJavaCoreCursor {
	/**
	 * Cursor attached to object.
	 */
	private final Cursor mCursor;
	
	/**
	 * Constructor.
	 * @param cursor cursor attached to wraper.
	 */
	public JavaCoreCursor(final Cursor cursor) {
		// This wrapper closes the cursor in close(), so callers close the wrapper, not the cursor.
		mCursor = cursor;
	}
	
	/**
	 * @see IJavaCoreCursor#close()
	 */
	@Override
	public void close() throws SQLException {
		mCursor.close();
	}

	/**
	 * @see IJavaCoreCursor#getColumnIndex(String)
	 */
	@Override
	public int getColumnIndex(String columnName) throws SQLException {
		// Returns -1 when the column is not in the result, not an exception.
		return mCursor.getColumnIndex(columnName);
	}

	/**
	 * @see IJavaCoreCursor#getDouble(int)
	 */
	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return mCursor.getDouble(columnIndex);
	}

	/**
	 * @see IJavaCoreCursor#getFloat(int)
	 */
	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return mCursor.getFloat(columnIndex);
	}

	/**
	 * @see IJavaCoreCursor#getInt(int)
	 */
	@Override
	public int getInt(int columnIndex) throws SQLException {
		return mCursor.getInt(columnIndex);
	}

	/**
	 * @see IJavaCoreCursor#getLong(int)
	 */
	@Override
	public long getLong(int columnIndex) throws SQLException {
		return mCursor.getLong(columnIndex);
	}

	/**
	 * @see IJavaCoreCursor#getString(int)
	 */
	@Override
	public String getString(int columnIndex) throws SQLException {
		return mCursor.getString(columnIndex);
	}

	/**
	 * @see IJavaCoreCursor#isAfterLast()
	 */
	@Override
	public boolean isAfterLast() throws SQLException {
		return mCursor.isAfterLast();
	}

	/**
	 * @see IJavaCoreCursor#isClosed()
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return mCursor.isClosed();
	}

	/**
	 * @see IJavaCoreCursor#moveToNext()
	 */
	@Override
	public boolean moveToNext() throws SQLException {
		// Returns false once it moves past the last row; isAfterLast() is then true. An empty
		// result returns false on the first call.
		return mCursor.moveToNext();
	}

	/**
	 * @see IJavaCoreCursor#isNull(int)
	 */
	@Override
	public boolean isNull(int columnIndex) throws SQLException {
		// The numeric getters cannot tell NULL from zero, so check here first.
		return mCursor.isNull(columnIndex);
	}
}
