/*
 * Registers itself with DriverManager as soon as the class is loaded. Before that, it gives log4j
 * a console appender at WARN level if the root logger has none. connect declines URLs without the
 * jdbc:repertoire: prefix by returning null, so DriverManager can try its other drivers, and
 * passes accepted URLs with their properties to Factory.
 */
package com.alvator.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * JDBC driver for connecting to a Repertoire server
 */
public class Driver implements java.sql.Driver {

    private static final Logger m_Log;

    static {
        setupLog4JDefaultAppender();
        m_Log = Logger.getLogger(Driver.class);
        // m_Log is assigned before registering so that the catch block below can log a failed
        // registration.
        try {
            // register the driver
            DriverManager.registerDriver(new Driver());
        } catch (SQLException ex) {
            m_Log.error("Can't register driver");
        }
    }

    /** {@inheritDoc} */
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null rather than throwing is what lets DriverManager move on to the next
            // registered driver.
            return null; // another driver's url
        }
        return Factory.newConnection(url, info);
    }

    /** {@inheritDoc} */
    public boolean acceptsURL(String url) throws SQLException {
        return url.startsWith("jdbc:repertoire:");
    }

    /** {@inheritDoc} */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        List<DriverPropertyInfo> dpis = new ArrayList<DriverPropertyInfo>();
        // The list is never filled, so the result is always an empty array and no connection
        // properties are described to tools.
        return new DriverPropertyInfo[dpis.size()];
    }

    /** {@inheritDoc} */
    public int getMajorVersion() {
        return 1;
    }

    /** {@inheritDoc} */
    public int getMinorVersion() {
        return 0;
    }

    /** {@inheritDoc} */
    public boolean jdbcCompliant() {
        return false;
    }

    /** {@inheritDoc} */
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Feature not supported: getParentLogger()");
    }

    protected static void warn(String msg) {
        m_Log.warn(msg);
    }

    protected static void setupLog4JDefaultAppender() {
        Logger root = Logger.getRootLogger();

        // Configures only when nothing has set up an appender yet, so an application's own log4j
        // setup is left as it is. BasicConfigurator attaches a console appender to the root
        // logger.
        if (!root.getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            root.setLevel(Level.WARN);
        }
    }
}
