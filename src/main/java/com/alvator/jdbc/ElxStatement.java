/*
 * Holds the parameters of one statement and turns a query into an HTTP GET to the connection's
 * server. The SQL goes as the sql query parameter and each bound value as p1, p2 and so on, and
 * the WebRowSet XML in the answer becomes the ResultSet. Every setter stores String.valueOf of its
 * value in one TreeMap, so parameters travel as text in index order. Factory wraps one instance in
 * a proxy for Statement, with no SQL, or for PreparedStatement, with the SQL it was prepared with.
 */
package com.alvator.jdbc;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.rowset.RowSetProvider;
import javax.sql.rowset.WebRowSet;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Runs the read-only queries of a statement, or of a prepared statement with its sql, on the
 * server. The proxy of {@link Factory} refuses the methods of the interfaces that it lacks.
 */
public class ElxStatement {

    /**
     * sql is null when Factory builds a plain Statement; such a statement passes its SQL to
     * executeQuery(String) instead.
     */
    public ElxStatement(ElxConnection3 connection, String sql) {
        m_Connection = connection;
        m_SQL = sql;
    }

    /**
     * Sends the sql and the parameters set to the server, which answers the rows as WebRowSet XML.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new NameValuePair("sql", sql));
        // Bound parameters go out whatever SQL is passed in. The TreeMap yields them by index, so
        // {1="O'Brien", 2="2"} adds p1=O'Brien and then p2=2.
        for (Map.Entry<Integer, String> parameter : m_Parameters.entrySet()) {
            query.add(new NameValuePair("p" + parameter.getKey(), parameter.getValue()));
        }
        // The path is appended to getServerURL exactly as it is, with no separator added.
        GetMethod get = new GetMethod(m_Connection.getServerURL() + "jdbc/query");
        try {
            HttpClient client = m_Connection.connect();
            get.setQueryString(query.toArray(new NameValuePair[query.size()]));
            int ret = client.executeMethod(get);
            // Any status but 200 fails, and the response body is put into the message. A 400
            // carrying the database error, as in the tests, gives "Query failed. Return code: 400:
            // ..." followed by that error.
            if (ret != HttpStatus.SC_OK) {
                throw new SQLException("Query failed. Return code: " + ret + ": " + get.getResponseBodyAsString());
            }
            // The WebRowSet reads the whole XML into memory, so the returned rows stay usable
            // after the HTTP connection is released below.
            WebRowSet rows = RowSetProvider.newFactory().createWebRowSet();
            rows.readXml(get.getResponseBodyAsStream());
            return rows;
        } catch (IOException ex) {
            SQLException ex2 = new SQLException("Exception querying server: " + ex);
            // This SQLException constructor takes only a message, so initCause keeps the
            // IOException reachable as the cause.
            ex2.initCause(ex);
            throw ex2;
        } finally {
            // Runs on success, on a non-200 status and on an IOException alike. It hands the HTTP
            // connection back, so repeated queries don't leave sockets open, as
            // connectionsAndQueriesLeaveNoSocketOpen checks.
            get.releaseConnection();
        }
    }

    public ResultSet executeQuery() throws SQLException {
        return executeQuery(m_SQL);
    }

    public void close() {
        // Only marks the statement closed; no socket is held between queries, because each query
        // releases its HTTP connection.
        m_Closed = true;
    }

    public boolean isClosed() {
        return m_Closed;
    }

    public Connection getConnection() {
        return m_Connection;
    }

    public void clearParameters() {
        // Afterwards no p parameters are sent. failedQueriesGiveSQLException expects a 400 answer
        // when a ? is left unbound.
        m_Parameters.clear();
    }

    public void setString(int parameterIndex, String x) {
        setObject(parameterIndex, x);
    }

    public void setInt(int parameterIndex, int x) {
        setObject(parameterIndex, x);
    }

    public void setLong(int parameterIndex, long x) {
        setObject(parameterIndex, x);
    }

    public void setDouble(int parameterIndex, double x) {
        setObject(parameterIndex, x);
    }

    public void setBoolean(int parameterIndex, boolean x) {
        setObject(parameterIndex, x);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) {
        setObject(parameterIndex, x);
    }

    public void setDate(int parameterIndex, Date x) {
        setObject(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) {
        setObject(parameterIndex, x);
    }

    public void setObject(int parameterIndex, Object x) {
        // A later call at the same index replaces the earlier value, and a null is stored as the
        // text "null". For example, setInt(2, 2) stores "2", which is sent exactly like
        // setString(2, "2").
        m_Parameters.put(parameterIndex, String.valueOf(x));
    }

    private final ElxConnection3 m_Connection;
    private final String m_SQL;
    /**
     * Keyed by parameter index and sorted, so the p parameters go out in ascending order.
     */
    private final Map<Integer, String> m_Parameters = new TreeMap<Integer, String>();
    private boolean m_Closed;
}
