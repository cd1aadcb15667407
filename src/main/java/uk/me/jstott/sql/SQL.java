package uk.me.jstott.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One JDBC connection to a MariaDB database.
 */
public class SQL {

	private String url;
	private String username;
	private String password;
	private Connection connection;

	public SQL(String host, String database, String username, String password) {
		this.url = "jdbc:mariadb://" + host + "/" + database;
		this.username = username;
		this.password = password;
	}

	public void connect() throws SQLException {
		// This must run before update or query. Until then the connection is null.
		this.connection = DriverManager.getConnection(this.url, this.username, this.password);
	}

	/**
	 * Runs the statement and returns the affected row count, or -1 after printing the error.
	 */
	public int update(String sql) {
		try (Statement statement = this.connection.createStatement()) {
			return statement.executeUpdate(sql);
		} catch (SQLException e) {
			// Errors are printed, not thrown. A row count is never negative, so -1 cannot be
			// mistaken for one.
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Returns a scrollable result; the caller closes its statement.
	 */
	public ResultSet query(String sql) throws SQLException {
		// A scroll-insensitive result lets the caller move back and forth. The statement stays
		// open until the caller closes it.
		return this.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
	}
}
