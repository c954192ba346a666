/*
 * Extends ElxConnection3 with the JDBC 4 connection methods. Most of them refuse with an
 * SQLException whose message starts with "Feature not supported" and names the method. isValid,
 * abort and getNetworkTimeout fall back on the closed state, close and timeout that the superclass
 * keeps. unwrap and isWrapperFor answer from the runtime class of this object alone.
 */
package com.alvator.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection with the methods that JDBC 4.x adds to those of {@link ElxConnection3}.
 */
public class ElxConnection4 extends ElxConnection3 {

    /**
     * Adds no state of its own; url and info go to ElxConnection3 unchanged.
     */
    public ElxConnection4(String url, Properties info) throws SQLException {
        super(url, info);
    }

    public Clob createClob() throws SQLException {
        throw new SQLException("Feature not supported: createClob()");
    }

    public Blob createBlob() throws SQLException {
        throw new SQLException("Feature not supported: createBlob()");
    }

    public NClob createNClob() throws SQLException {
        throw new SQLException("Feature not supported: createNClob()");
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new SQLException("Feature not supported: createSQLXML()");
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLException("Feature not supported: createArrayOf(typeName,elements)");
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLException("Feature not supported: createStruct(typeName,attributes)");
    }

    /**
     * The timeout is not used and no request reaches the server: the answer is just the inverse of
     * isClosed, so after close() it is false, as connectionIsReadOnlyAndCloses expects.
     */
    public boolean isValid(int timeout) throws SQLException {
        return !isClosed();
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // The Connection signature requires SQLClientInfoException here; the null map reports no
        // individual failed properties.
        throw new SQLClientInfoException("Feature not supported: setClientInfo(name,value)", null);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException("Feature not supported: setClientInfo(properties)", null);
    }

    public String getClientInfo(String name) throws SQLException {
        throw new SQLException("Feature not supported: getClientInfo(name)");
    }

    public Properties getClientInfo() throws SQLException {
        throw new SQLException("Feature not supported: getClientInfo()");
    }

    public String getSchema() throws SQLException {
        throw new SQLException("Feature not supported: getSchema()");
    }

    public void setSchema(String schema) throws SQLException {
        throw new SQLException("Feature not supported: setSchema(schema)");
    }

    /**
     * The executor is not used; aborting closes the connection in the calling thread.
     */
    public void abort(Executor executor) throws SQLException {
        close();
    }

    /**
     * Reports the timeout that ElxConnection3 holds; the tests show a timeout=5000 URL parameter
     * giving 5000 there.
     */
    public int getNetworkTimeout() throws SQLException {
        return getTimeout();
    }

    /**
     * Since this is refused, the value getNetworkTimeout reports can only come from what
     * ElxConnection3 set up.
     */
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new SQLException("Feature not supported: setNetworkTimeout(executor,milliseconds)");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Checking isWrapperFor first means iface.cast cannot fail. For example,
        // unwrap(ElxConnection3.class) returns this same object, while an unrelated interface
        // gives an SQLException naming it.
        if (isWrapperFor(iface)) {
            return iface.cast(this);
        }
        throw new SQLException("Feature not supported: unwrap(" + iface.getName() + ")");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // True for any class or interface this object is an instance of, such as Connection,
        // ElxConnection3 or Object. No other object is consulted, and a null iface throws
        // NullPointerException rather than SQLException.
        return iface.isInstance(this);
    }
}
