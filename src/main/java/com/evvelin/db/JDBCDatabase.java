package com.evvelin.db;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Class which provides basic methods for connecting and disconnecting from 
 * a database using the JDBC driver in combination with the
 * C3P0 connection pool.
 *
 */
public class JDBCDatabase {
	
	private static final Logger logger = Logger.getLogger(JDBCDatabase.class);

	protected static final String GENERAL_PRACTITIONER = "General Practitioner";
	
	private String jdbcClassName;
	private String jdbcServiceName;
	private String jdbcUrl;
	private String jdbcUser;
	private String jdbcPass;
	private boolean connectDirect = false;
	
	protected Connection conn;
	protected ComboPooledDataSource cpds;
	
	/**
	 * The JDBC URL is built as url + serviceName, so url must end where the service name begins.
	 */
	public JDBCDatabase(String clsName, String url, String serviceName, String user, String pass) {
		
		jdbcClassName = clsName;
		jdbcServiceName = serviceName;
		jdbcUrl = url;
		jdbcUser = user;
		jdbcPass = pass;
		conn = null;
	}
	
	public void setConnectDirect(boolean val) {
		
		this.connectDirect = val;
	}

	/*
	 * Note: C3P0 connection pooling is not used for JDBC-ODBC URLs or when
	 * connecting directly, so the connection is acquired directly
	 */
	public void initAndConnect() throws Exception {
		
		// Only connect to database if connection hasn't already been established
		if (conn == null) {
			
			// A pool made by an earlier call is destroyed before its replacement is made
			if (cpds != null) DataSources.destroy(cpds);
			cpds = new ComboPooledDataSource();
			cpds.setDriverClass(jdbcClassName);
			cpds.setJdbcUrl(jdbcUrl + jdbcServiceName);
			cpds.setUser(jdbcUser);
			cpds.setPassword(jdbcPass);

			// Set other C3P0 connection pool parameters...
			cpds.setInitialPoolSize(3);
			cpds.setMinPoolSize(3);
			cpds.setMaxPoolSize(7);
			cpds.setAcquireIncrement(1);
			cpds.setAcquireRetryAttempts(3);
			cpds.setAcquireRetryDelay(1000);
			cpds.setCheckoutTimeout(1000);
			
			// c3p0 idle times are in seconds: idle connections are dropped after 20 minutes, and
			// connections above the minimum after 60 seconds.
			cpds.setMaxIdleTime(20 * 60);
			cpds.setMaxIdleTimeExcessConnections(60);
			
			// Connect to the database using the configured JDBC connection settings

			// Don't attempt to load a class (i.e. JDBC driver) if its name hasn't been supplied
			if (jdbcClassName != null && jdbcClassName.length() > 0) {
				Class.forName(jdbcClassName);
			}
			
			// ODBC URLs and direct mode bypass the pool and use DriverManager.
			if (jdbcUrl.contains("odbc") || connectDirect) {
				String url = jdbcUrl + jdbcServiceName;
				conn = DriverManager.getConnection(url, jdbcUser, jdbcPass);
				
			} else {
				conn = cpds.getConnection();
			}
			
			DatabaseMetaData meta = conn.getMetaData();
			
			String dbProductName = meta.getDatabaseProductName();
			String dbVersion = meta.getDatabaseProductVersion();
			
			logger.info("Connected to " + dbProductName + " " + dbVersion);
			
			conn.close();
			conn = null;
		}
	}
	
	public void disconnect() {
		try {
			if (conn != null) {
				conn.close();
				conn = null;
			}
			if (cpds != null) {
				// Destroying the pool closes the connections it still holds.
				DataSources.destroy(cpds);
				cpds = null;
			}
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Each resource is closed separately, so a failure closing the statement does not stop the
	 * connection from being closed.
	 */
	public void close(PreparedStatement stmt, Connection connection) {
		
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	public void close(CallableStatement cs, Connection connection) {
		
		if (cs != null) {
			try {
				cs.close();
			} catch (SQLException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * cpds is created in initAndConnect, which must run before this for pooled connections. The caller
	 * owns the returned connection and should release it with close(...); closing a pooled
	 * connection returns it to the pool.
	 */
	public Connection getConnection() throws SQLException {
		
		if (jdbcUrl.contains("odbc") || connectDirect) {
			String url = jdbcUrl + jdbcServiceName;
			conn = DriverManager.getConnection(url, jdbcUser, jdbcPass);
			
		} else {
			conn = cpds.getConnection();
		}
		
		return conn;
	}
	
	/**
	 * Print JDBC exception details to logging
	 */
	protected void handleSQLException(Logger logger, SQLException sqlEx) {
		
		// Builds "[SQLSTATE] message", e.g. "[08001] ...", with empty brackets when there is no
		// SQL state.
		StringBuilder sb = new StringBuilder("[");
		
		if (sqlEx.getSQLState() != null) {
			sb.append(sqlEx.getSQLState());
		}
		
		sb.append("] ");
		String errorMsg = sqlEx.getMessage();
		
		sb.append(errorMsg);
		
		// A pool checkout timeout is logged as a warning without a stack trace. Any other SQL
		// error is logged as an error with its trace.
		if ("An attempt by a client to checkout a Connection has timed out.".equalsIgnoreCase(errorMsg)) {
			logger.warn(sb.toString());
		} else {
			logger.error(sb.toString(), sqlEx);
		}
	}

}
