package com.alvator.jdbc;

import java.sql.Connection;

/**
 * The server version, URL and user of a connection. The proxy of {@link Factory} refuses the
 * methods of DatabaseMetaData that it lacks.
 */
public class ElxDatabaseMetaData {

    public ElxDatabaseMetaData(ElxConnection3 connection) {
        m_Connection = connection;
    }

    public Connection getConnection() {
        return m_Connection;
    }

    public String getURL() {
        return m_Connection.getURL();
    }

    public String getUserName() {
        return m_Connection.getUserName();
    }

    public String getDatabaseProductVersion() {
        return m_Connection.getDatabaseProductVersion();
    }

    public int getDatabaseMajorVersion() {
        return m_Connection.getDatabaseMajorVersion();
    }

    public int getDatabaseMinorVersion() {
        return m_Connection.getDatabaseMinorVersion();
    }

    private final ElxConnection3 m_Connection;
}
