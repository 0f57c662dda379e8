package standin.sqlserver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stands in for the SQL Server JDBC driver of the practice database. It runs the practice's T-SQL
 * on embedded H2 in MSSQLServer mode. URL: jdbc:standin:&lt;system&gt;:&lt;h2 database&gt;, where system is
 * bestpractice or medicaldirector and the database is what follows "jdbc:h2:", e.g.
 * jdbc:standin:bestpractice:./data/bestpractice (a file database, opened with AUTO_SERVER so that
 * another process can look in) or jdbc:standin:medicaldirector:mem:test. A database without
 * tables in schema dbo is filled from the classpath resource /sql/&lt;system&gt;.sql.
 */
public class StandInDriver implements Driver {

	private static final Logger logger = Logger.getLogger(StandInDriver.class);

	private static final String PREFIX = "jdbc:standin:";
	static final String SETTINGS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;IGNORE_CATALOGS=TRUE";

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && (url.startsWith(PREFIX + "bestpractice:") || url.startsWith(PREFIX + "medicaldirector:"));
	}

	/**
	 * The H2 URL for a stand-in URL: jdbc:standin:bestpractice:./data/bp gives
	 * jdbc:h2:./data/bp;AUTO_SERVER=TRUE;MODE=MSSQLServer;..., and mem:x gives
	 * jdbc:h2:mem:x;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;...
	 */
	static String h2Url(String database) {
		String keep = database.startsWith("mem:") ? ";DB_CLOSE_DELAY=-1" : ";AUTO_SERVER=TRUE";
		return "jdbc:h2:" + database + keep + SETTINGS;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String rest = url.substring(PREFIX.length());
		String system = rest.substring(0, rest.indexOf(':'));
		Connection conn = new org.h2.Driver().connect(h2Url(rest.substring(system.length() + 1)), info);
		try {
			synchronized (StandInDriver.class) {
				if (isNew(conn)) {
					create(conn, system);
				}
			}
			try (Statement st = conn.createStatement()) {
				st.execute("SET SCHEMA dbo");
			}
		} catch (SQLException e) {
			conn.close();
			throw e;
		}
		return TSqlWrapper.wrap(conn);
	}

	private static boolean isNew(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'dbo'")) {
			rs.next();
			return rs.getInt(1) == 0;
		}
	}

	private static void create(Connection conn, String system) throws SQLException {
		logger.info("Creating the " + system + " database from /sql/" + system + ".sql");
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE SCHEMA IF NOT EXISTS dbo");
			st.execute("SET SCHEMA dbo");
			st.execute("CREATE ALIAS IF NOT EXISTS IDENT_CURRENT FOR 'standin.sqlserver.StandInDriver.identCurrent'");
			st.execute("RUNSCRIPT FROM 'classpath:/sql/" + system + ".sql'");
		}
	}

	/**
	 * T-SQL's IDENT_CURRENT('table'): the last identity value generated for the table, from any
	 * session; null when the table has no identity column.
	 */
	public static Long identCurrent(Connection conn, String table) throws SQLException {
		String sql = "SELECT IDENTITY_BASE - IDENTITY_INCREMENT FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_SCHEMA = 'dbo' AND UPPER(TABLE_NAME) = UPPER(?) AND IS_IDENTITY = 'YES'";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, table.substring(table.lastIndexOf('.') + 1));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
