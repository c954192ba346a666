/*
 * Builds the driver's JDBC objects. Connections are made directly as ElxConnection4. Statements,
 * prepared statements and database metadata are dynamic proxies over ElxStatement and
 * ElxDatabaseMetaData, which implement only part of those interfaces. Each call on a proxy is
 * looked up by name and parameter types among the public methods of the backing object. A match is
 * invoked, and a miss gives an SQLException "Feature not supported: " followed by the method name.
 */
package com.alvator.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Creates the driver's connections, statements and database metadata.
 */
public class Factory {

    public static Connection newConnection(String url, Properties info) throws SQLException {
        return new ElxConnection4(url, info);
    }

    public static Statement newStatement(ElxConnection3 connection) {
        // A plain Statement gets null SQL, so its queries must pass their text to
        // executeQuery(String).
        return newProxy(Statement.class, new ElxStatement(connection, null));
    }

    public static PreparedStatement newPreparedStatement(ElxConnection3 connection, String sql) {
        return newProxy(PreparedStatement.class, new ElxStatement(connection, sql));
    }

    public static DatabaseMetaData newDatabaseMetaData(ElxConnection3 connection) {
        return newProxy(DatabaseMetaData.class, new ElxDatabaseMetaData(connection));
    }

    /**
     * Returns the interface type whose methods run the public method of the same name and
     * parameter types of the implementation; a method that it lacks is not supported.
     */
    private static <T> T newProxy(Class<T> type, final Object implementation) {
        return type.cast(Proxy.newProxyInstance(Factory.class.getClassLoader(), new Class<?>[] { type },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Method target;
                        try {
                            // getMethod finds only public methods, inherited ones included, whose
                            // parameter types match exactly. ElxStatement has no
                            // executeUpdate(String), for example, so that call is refused.
                            target = implementation.getClass().getMethod(method.getName(), method.getParameterTypes());
                        } catch (NoSuchMethodException ex) {
                            throw new SQLException("Feature not supported: " + method.getName());
                        }
                        try {
                            // args is null for methods without parameters, and Method.invoke
                            // accepts that as no arguments.
                            return target.invoke(implementation, args);
                        } catch (InvocationTargetException ex) {
                            // Rethrows what the backing method threw, so an SQLException reaches
                            // the caller as itself rather than wrapped in
                            // InvocationTargetException.
                            throw ex.getCause();
                        }
                    }
                }));
    }
}
