/*
 * Base connection for the Repertoire driver, which talks to the server over HTTP. The constructor
 * parses host, port and query parameters from the URL into the connection properties.
 * initConnection then fetches the server version and fails the connection unless the server
 * answers 200. Each HTTP exchange gets a fresh client from connect(), which authenticates
 * preemptively with the user and password properties. The connection is read-only with auto-commit
 * off and no transactions: commit does nothing, most transactional calls throw SQLException, and
 * statements and metadata come from Factory.
 */
package com.alvator.jdbc;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

public abstract class ElxConnection3 implements Connection {
    private static final Pattern MAIN_PATTERN = Pattern.compile("jdbc:repertoire://(.+):([0-9]+)/(.*)");

    public ElxConnection3(String url, Properties info) throws SQLException {
        m_URL = url;
        // The caller's Properties object is kept, not copied, so URL parameters parsed below are
        // written into it and override values passed in info.
        m_Properties = info;
        Matcher m = MAIN_PATTERN.matcher(url);
        if (m.matches()) {
            m_Server = m.group(1);
            m_Port = Integer.parseInt(m.group(2));
            String rest = m.group(3);
            if (rest.length() > 0) {
                if (!rest.startsWith("?")) {
                    throw new IllegalArgumentException("Invalid url parameter prefix, expected '?' : " + url);
                }
                rest = rest.substring(1);
                String[] pairs = rest.split("&");
                for (int i = 0; i < pairs.length; i++) {
                    int idx = pairs[i].indexOf('=');
                    // Only the first '=' splits, so a=b=c gives key a with value b=c. A pair with
                    // no '=' or starting with '=' is stored whole as a key with an empty value,
                    // e.g. debug becomes debug with "".
                    if (idx > 0) {
                        String key = pairs[i].substring(0, idx);
                        String value = pairs[i].substring(idx + 1); // rest to end of string
                        m_Properties.setProperty(key, value);
                    } else {
                        m_Properties.setProperty(pairs[i], "");
                    }
                }
            }
            String timeoutString = m_Properties.getProperty("timeout");
            // A missing or unparseable timeout leaves 0, which connect() treats as no socket
            // timeout.
            int timeout = 0;
            if (timeoutString != null) {
                try {
                    timeout = Integer.parseInt(timeoutString);
                } catch (NumberFormatException ex) {
                    Driver.warn("cannot parse timeout: " + timeoutString);
                }
            }
            m_Timeout = timeout;
            // Must come after every field above is set, because initConnection calls getServerURL
            // and connect, which read m_Server, m_Port, m_Properties and m_Timeout.
            initConnection();
            return;
        }
        // Reached only when the URL does not match the pattern, e.g. when the port is missing or
        // the slash after it is absent.
        throw new IllegalArgumentException("Invalid url: " + url);
    }

    protected void initConnection() throws SQLException {
        // The response body is kept verbatim as the product version and later parsed by
        // getDatabaseMajorVersion and getDatabaseMinorVersion.
        GetMethod get = new GetMethod(getServerURL() + "config/server-version");
        try {
            HttpClient client = connect();
            int ret = client.executeMethod(get);
            if (ret != HttpStatus.SC_OK) {
                throw new SQLException("Unable to connect to server. Return code: " + ret);
            }
            m_DatabaseVersion = get.getResponseBodyAsString();
        } catch (IOException ex) {
            // IO failures are rethrown as SQLException with the original as cause, so callers only
            // see the JDBC exception type but can still reach the network error.
            SQLException ex2 = new SQLException("Exception connecting to server: " + ex);
            ex2.initCause(ex);
            throw ex2;
        } finally {
            // Releasing in finally frees the HTTP connection on every path, including the throw
            // for a non-200 status.
            get.releaseConnection();
        }
    }

    public String getServerURL() {
        boolean secure = "true".equals(m_Properties.getProperty("secure"));
        StringBuilder sb = new StringBuilder();
        if (secure) {
            sb.append("https://");
        } else {
            sb.append("http://");
        }
        sb.append(m_Server).append(':').append(m_Port).append('/');
        return sb.toString();
    }

    protected void addWarning(SQLWarning warning) {
        // Links the new warning onto the previous one, so the first warning returned by
        // getWarnings carries the whole chain through getNextWarning.
        int sz = m_Warnings.size();
        if (sz > 0) {
            SQLWarning last = m_Warnings.get(sz - 1);
            last.setNextWarning(warning);
        }
        m_Warnings.add(warning);
    }

    //----------- interface Connection methods
    public void clearWarnings() throws SQLException {
        // Only empties the list, so getWarnings returns null afterwards; warnings already handed
        // out keep their links.
        m_Warnings.clear();
    }

    /**
     * Closes the connection.
     *
     */
    public void close() throws SQLException {
        // Only sets the flag reported by isClosed; no server resource is released and the other
        // methods here do not check it.
        m_Closed = true;
    }

    /**
     * Empty, matching isReadOnly always returning true and getAutoCommit always returning false.
     */
    public void commit() throws SQLException {
    }

    public Statement createStatement() throws SQLException {
        return Factory.newStatement(this);
    }

    /**
     * Result set type, concurrency and holdability are ignored; the plain statement from Factory
     * is returned.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return createStatement();
    }

    public boolean getAutoCommit() throws SQLException {
        return false;
    }

    public String getCatalog() throws SQLException {
        return m_Catalog;
    }

    public int getHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return Factory.newDatabaseMetaData(this);
    }

    public int getPort() {
        return m_Port;
    }

    public String getProperty(String key) {
        return m_Properties.getProperty(key);
    }

    public String getServer() {
        return m_Server;
    }

    public int getTimeout() {
        return m_Timeout;
    }

    public int getTransactionIsolation() throws SQLException {
        return Connection.TRANSACTION_NONE;
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        // Callers get a read-only view of the map, so changes must go through setTypeMap.
        return Collections.unmodifiableMap(m_TypeMap);
    }

    public SQLWarning getWarnings() throws SQLException {
        if (m_Warnings.size() == 0) {
            return null;
        }
        return m_Warnings.get(0);
    }

    public boolean isClosed() throws SQLException {
        return m_Closed;
    }

    public boolean isReadOnly() throws SQLException {
        return true;
    }

    public String nativeSQL(String sql) throws SQLException {
        return sql;
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        throw new SQLException("Feature not supported: prepareCall(sql)");
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareCall(sql); // ignore resultSetType && resultSetConcurrency
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return prepareCall(sql); // ignore resultSetType && resultSetConcurrency && resultSetHoldability
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return Factory.newPreparedStatement(this, sql);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLException("Feature not supported: prepareStatement(sql,autoGeneratedKeys)");
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareStatement(sql); // ignore resultSetType && resultSetConcurrency
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return prepareStatement(sql); // ignore resultSetType && resultSetConcurrency && resultSetHoldability
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLException("Feature not supported: prepareStatement(sql,columnIndexes)");
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLException("Feature not supported: prepareStatement(sql,columnNames)");
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLException("Feature not supported: releaseSavepoint(savepoint)");
    }

    public void rollback() throws SQLException {
        throw new SQLException("Feature not supported: rollback()");
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLException("Feature not supported: rollback(savepoint)");
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Auto-commit is always off, so false is accepted as a no-op and only true is rejected.
        if (autoCommit) {
            throw new SQLException("Feature not supported: setAutoCommit(true)");
        }
    }

    public void setCatalog(String catalog) throws SQLException {
        m_Catalog = catalog;
    }

    public void setHoldability(int holdability) throws SQLException {
        // Only the one holdability that getHoldability reports is accepted; any other value
        // throws.
        if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLException("Feature not supported: setHoldability(" + holdability + ")");
        }
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        // Mirrors isReadOnly: true is a no-op and only a request for a writable connection throws.
        if (!readOnly) {
            throw new SQLException("Feature not supported: setReadOnly(false)");
        }
    }

    public Savepoint setSavepoint() throws SQLException {
        throw new SQLException("Feature not supported: setSavepoint()");
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLException("Feature not supported: setSavepoint(name)");
    }

    public void setTransactionIsolation(int level) throws SQLException {
        throw new SQLException("Feature not supported: setTransactionIsolation(level)");
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        // Replaces the whole map rather than merging into it.
        m_TypeMap.clear();
        m_TypeMap.putAll(map);
    }
    
    /**
     * Builds a new client on each call, with a connection manager told to always close connections
     * after use. It also records the user property as m_UserName, so getUserName returns null
     * until the first call. Credentials apply to this server and port for any realm, and
     * preemptive authentication sends them with the first request instead of waiting for a 401
     * challenge.
     */
    protected HttpClient connect() throws IOException {
        m_UserName = m_Properties.getProperty("user");
        String password = m_Properties.getProperty("password");
        HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
        Credentials defaultCreds = new UsernamePasswordCredentials(m_UserName, password);
        client.getState().setCredentials(
                new AuthScope(m_Server, m_Port, AuthScope.ANY_REALM),
                defaultCreds);
        HttpClientParams params = client.getParams();
        params.setCredentialCharset("UTF-8");
        params.setAuthenticationPreemptive(true);
        // m_Timeout is in milliseconds; a zero or negative value leaves the library's default
        // socket timeout.
        if (m_Timeout > 0) {
            params.setSoTimeout(m_Timeout);
        }
        return client;
    }

    protected String getURL() {
        return m_URL;
    }

    protected String getUserName() {
        return m_UserName;
    }

    protected int getDatabaseMajorVersion() {
        if (m_DatabaseVersion != null) {
            // Takes the text before the first dot, e.g. 3.2.1 gives 3. A non-numeric part, an
            // empty body or a null version gives 0.
            String[] split = m_DatabaseVersion.split("\\.");
            try {
                return Integer.parseInt(split[0]);
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        return 0;
    }

    protected int getDatabaseMinorVersion() {
        if (m_DatabaseVersion != null) {
            String[] split = m_DatabaseVersion.split("\\.");
            // A version without a dot, e.g. 3, has no minor part and yields 0, while 3.2.1 yields
            // 2.
            if (split.length > 1) {
                try {
                    return Integer.parseInt(split[1]);
                } catch (NumberFormatException ex) {
                    return 0;
                }
            }
        }
        return 0;
    }

    protected String getDatabaseProductVersion() {
        return m_DatabaseVersion;
    }

    /**
     * Kept in arrival order, and addWarning links each entry to the next.
     */
    protected final List<SQLWarning> m_Warnings = new ArrayList<SQLWarning>();
    protected final Map<String, Class<?>> m_TypeMap = new HashMap<String, Class<?>>();
    protected final String m_URL;
    protected final String m_Server;
    protected final int m_Port;
    protected final int m_Timeout;
    /**
     * Same object the caller passed in, enlarged with the URL parameters.
     */
    protected final Properties m_Properties;
    protected boolean m_Closed;
    protected String m_Catalog;
    /**
     * Set by connect(), not by the constructor.
     */
    protected String m_UserName;
    /**
     * Null until initConnection succeeds. Because the constructor throws otherwise, a constructed
     * connection holds the server's response body here.
     */
    protected String m_DatabaseVersion;
 }
