package standin.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the SQL Server driver stand-in: wraps H2 connections and their statements so that the
 * T-SQL H2 cannot take is rewritten before H2 sees it, and H2's duplicate-key errors carry SQL
 * Server's wording.
 */
class TSqlWrapper implements InvocationHandler {

	private static final Pattern CONVERT_VARCHAR10 = Pattern.compile("(?i)\\bCONVERT\\s*\\(\\s*varchar\\s*\\(\\s*10\\s*\\)\\s*,");
	private static final Pattern UNION = Pattern.compile("(?i)\\bUNION\\b");
	private static final Pattern ORDER_BY = Pattern.compile("(?i)\\bORDER\\s+BY\\b");
	private static final Pattern TABLE_QUALIFIER = Pattern.compile("\\b[A-Za-z_]\\w*\\.(?=[A-Za-z_])");
	private static final Pattern H2_DUPLICATE = Pattern.compile("\"(.+?) ON ([\\w.\"]+)\\(");

	private final Object target;
	private final Object connection;

	private TSqlWrapper(Object target, Object connection) {
		this.target = target;
		this.connection = connection;
	}

	static Connection wrap(Connection conn) {
		TSqlWrapper handler = new TSqlWrapper(conn, null);
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, handler);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("equals")) {
			return proxy == args[0];
		}
		if (name.equals("getConnection") && connection != null) {
			return connection;
		}
		if (args != null && args.length > 0 && args[0] instanceof String
				&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch") || name.equals("nativeSQL"))) {
			args[0] = rewrite((String) args[0]);
		}
		Object result;
		try {
			result = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw translate(e.getCause());
		}
		Class<?> type = method.getReturnType();
		if (Statement.class.isAssignableFrom(type) && result != null) {
			Object conn = connection != null ? connection : proxy;
			return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new TSqlWrapper(result, conn));
		}
		return result;
	}

	/**
	 * H2 error 23505 (unique index or primary key violation) becomes SQL Server's error 2601:
	 * "Cannot insert duplicate key row in object 'dbo.APPT' with unique index 'X'. ..."
	 */
	private static Throwable translate(Throwable e) {
		if (!(e instanceof SQLException) || ((SQLException) e).getErrorCode() != 23505) {
			return e;
		}
		String object = "?";
		String index = "?";
		Matcher m = H2_DUPLICATE.matcher(e.getMessage());
		if (m.find()) {
			index = m.group(1).substring(m.group(1).lastIndexOf('.') + 1);
			object = m.group(2).replace("\"", "");
		}
		return new SQLException("Cannot insert duplicate key row in object '" + object + "' with unique index '" + index + "'.", "23000", 2601, e);
	}

	/**
	 * Rewrites the T-SQL that H2 does not parse:
	 * CONVERT(varchar(10), expr, 23) becomes FORMATDATETIME(expr, 'yyyy-MM-dd'), and table names
	 * are dropped from the ORDER BY that closes a UNION (ORDER BY Patients.Surname becomes
	 * ORDER BY Surname).
	 */
	static String rewrite(String sql) {
		String out = rewriteConvert(sql);
		Matcher union = UNION.matcher(out);
		int lastUnion = -1;
		while (union.find()) {
			lastUnion = union.start();
		}
		if (lastUnion >= 0) {
			Matcher orderBy = ORDER_BY.matcher(out);
			int lastOrderBy = -1;
			while (orderBy.find()) {
				lastOrderBy = orderBy.start();
			}
			if (lastOrderBy > lastUnion) {
				out = out.substring(0, lastOrderBy) + TABLE_QUALIFIER.matcher(out.substring(lastOrderBy)).replaceAll("");
			}
		}
		return out;
	}

	private static String rewriteConvert(String sql) {
		Matcher m = CONVERT_VARCHAR10.matcher(sql);
		StringBuilder out = new StringBuilder();
		int from = 0;
		while (m.find(from)) {
			// find the comma before the style and the closing parenthesis, at depth 0
			int depth = 0;
			int comma = -1;
			int i = m.end();
			for (; i < sql.length(); i++) {
				char ch = sql.charAt(i);
				if (ch == '\'') {
					i = sql.indexOf('\'', i + 1);
					if (i < 0) {
						i = sql.length();
					}
				} else if (ch == '(') {
					depth++;
				} else if (ch == ')') {
					if (depth == 0) {
						break;
					}
					depth--;
				} else if (ch == ',' && depth == 0) {
					comma = i;
				}
			}
			if (comma < 0 || i >= sql.length() || !sql.substring(comma + 1, i).trim().equals("23")) {
				out.append(sql, from, m.end());
				from = m.end();
				continue;
			}
			out.append(sql, from, m.start()).append("FORMATDATETIME(").append(rewriteConvert(sql.substring(m.end(), comma)))
					.append(", 'yyyy-MM-dd')");
			from = i + 1;
		}
		return out.append(sql.substring(from)).toString();
	}
}
