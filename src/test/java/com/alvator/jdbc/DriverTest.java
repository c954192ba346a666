/*
 * Tests the driver end to end through DriverManager against a StubServer. The server is started
 * once for the whole class on a free port, with user ann, password secret and version 6.1.2, and
 * with tables from stubs/sample.sql. The tests cover metadata, URL parameters, refused logins and
 * URLs, read-only refusals, the rows returned by plain and prepared statements, failure messages,
 * and sockets left open.
 */
package com.alvator.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import server.StubServer;

/**
 * Runs the driver through DriverManager against the stand-in server.
 */
public class DriverTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Loading the class runs its static initializer before DriverManager is asked for
        // connections.
        Class.forName("com.alvator.jdbc.Driver");
        // Port 0 lets the server take a free port, which is read back on the next line to build
        // the URL.
        m_Server = StubServer.start(0, "ann", "secret", "6.1.2", "stubs/sample.sql");
        // The URL ends with "password=", so connect() appends the right password and other tests
        // append a wrong one.
        m_URL = "jdbc:repertoire://localhost:" + m_Server.getAddress().getPort() + "/?user=ann&password=";
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        m_Server.stop(0);
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(m_URL + "secret");
    }

    @Test
    public void metaDataGivesServerVersionUrlAndUser() throws SQLException {
        Connection connection = connect();
        DatabaseMetaData metaData = connection.getMetaData();
        assertEquals("6.1.2", metaData.getDatabaseProductVersion());
        // From "6.1.2" the test expects major 6 and minor 1; the last part is not checked.
        assertEquals(6, metaData.getDatabaseMajorVersion());
        assertEquals(1, metaData.getDatabaseMinorVersion());
        assertEquals(m_URL + "secret", metaData.getURL());
        assertEquals("ann", metaData.getUserName());
        // The metadata must hand back the very connection it came from.
        assertSame(connection, metaData.getConnection());
    }

    @Test
    public void urlParametersLandInConnectionProperties() throws SQLException {
        // unwrap must yield the driver's own ElxConnection3, so that getProperty and getTimeout
        // can be called.
        ElxConnection3 connection = DriverManager.getConnection(m_URL + "secret&timeout=5000&flag").unwrap(ElxConnection3.class);
        assertEquals("5000", connection.getProperty("timeout"));
        assertEquals(5000, connection.getTimeout());
        // A parameter written without = is expected to be kept with an empty value, not dropped.
        assertEquals("", connection.getProperty("flag"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        try {
            DriverManager.getConnection(m_URL + "wrong");
            fail();
        } catch (SQLException ex) {
            // The HTTP 401 from failed basic authentication must show in the message.
            assertTrue(ex.getMessage(), ex.getMessage().contains("401"));
        }
    }

    @Test
    public void connectionsAndQueriesLeaveNoSocketOpen() throws SQLException {
        // The cast works only on a Unix JVM that provides com.sun.management; elsewhere the test
        // fails with ClassCastException.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 10; i++) {
            connect().createStatement().executeQuery("SELECT ID FROM PERSON");
            try {
                DriverManager.getConnection(m_URL + "wrong");
            } catch (SQLException expected) {
            }
        }
        // Each of the ten rounds runs one query and one refused login. A socket leaked per round
        // would add at least ten descriptors, so staying under ten leaves room only for a few
        // descriptors opened for other reasons.
        long opened = os.getOpenFileDescriptorCount() - before;
        assertTrue("opened " + opened, opened < 10);
    }

    @Test
    public void malformedAndForeignUrls() throws SQLException {
        // Unlike m_URL, the first URL has no port and the second has no ? before user. The driver
        // is expected to reject both with IllegalArgumentException, not SQLException.
        String[] urls = { "jdbc:repertoire://localhost/?user=ann", "jdbc:repertoire://localhost:1/user=ann" };
        for (String url : urls) {
            try {
                DriverManager.getConnection(url);
                fail(url);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A URL of another scheme must give null, which under JDBC lets DriverManager try other
        // drivers.
        assertNull(new Driver().connect("jdbc:h2:mem:", new Properties()));
    }

    @Test
    public void connectionIsReadOnlyAndCloses() throws SQLException {
        Connection connection = connect();
        try {
            // setReadOnly(false) and setAutoCommit(true) below must both be refused with
            // SQLException.
            connection.setReadOnly(false);
            fail();
        } catch (SQLException expected) {
        }
        try {
            connection.setAutoCommit(true);
            fail();
        } catch (SQLException expected) {
        }
        connection.close();
        assertTrue(connection.isClosed());
        // isValid only mirrors isClosed, so it gives false after close.
        assertFalse(connection.isValid(0));
    }

    @Test
    public void statementReturnsTheRows() throws SQLException {
        // Rows are expected in ID order: Ann first, O'Brien second, then a third row whose CITY is
        // NULL.
        ResultSet rows = connect().createStatement().executeQuery("SELECT * FROM PERSON ORDER BY ID");
        assertTrue(rows.next());
        assertEquals(1, rows.getInt(1));
        assertEquals("Ann", rows.getString("NAME"));
        assertTrue(rows.next());
        // The apostrophe must survive the trip through the WebRowSet XML.
        assertEquals("O'Brien", rows.getString(2));
        assertTrue(rows.next());
        // A SQL NULL must come back as null, not as the text "null".
        assertNull(rows.getString("CITY"));
        assertFalse(rows.next());
    }

    @Test
    public void preparedStatementBindsItsParameters() throws SQLException {
        PreparedStatement statement = connect().prepareStatement("SELECT ID FROM PERSON WHERE NAME = ? AND ID = ?");
        statement.setString(1, "O'Brien");
        // The int travels as the text "2", just as the string parameter does.
        statement.setInt(2, 2);
        ResultSet rows = statement.executeQuery();
        assertTrue(rows.next());
        assertEquals(2, rows.getInt("ID"));
        assertFalse(rows.next());
    }

    @Test
    public void failedQueriesGiveSQLException() throws SQLException {
        PreparedStatement statement = connect().prepareStatement("SELECT ID FROM PERSON WHERE ID = ?");
        statement.setInt(1, 1);
        // Removes the bound 1, so the query goes out with its ? unbound and the server answers
        // 400.
        statement.clearParameters();
        try {
            statement.executeQuery();
            fail();
        } catch (SQLException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("400"));
        }
        try {
            // executeQuery(String) on a prepared statement sends this SQL instead of the prepared
            // one, and the database error naming MISSING comes back in the message.
            statement.executeQuery("SELECT * FROM MISSING");
            fail();
        } catch (SQLException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("MISSING"));
        }
        try {
            // ElxStatement has no executeUpdate method, so the Factory proxy refuses it with
            // exactly this message.
            statement.executeUpdate("DELETE FROM PERSON");
            fail();
        } catch (SQLException ex) {
            assertEquals("Feature not supported: executeUpdate", ex.getMessage());
        }
    }

    private static HttpServer m_Server;
    private static String m_URL;
}
