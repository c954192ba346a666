/*
 * Stand-in for the server that the driver connects to, not the server itself: behind HTTP basic
 * authentication it answers GET /config/server-version with the version it is started with, and
 * GET /jdbc/query by running the query on an in-memory H2 database that SCRIPT fills.
 * Run, after `mvn -B package dependency:copy-dependencies -DskipTests`:
 *   java -cp "target/dependency/*" stubs/server/StubServer.java PORT USER PASSWORD VERSION SCRIPT
 */
package server;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.RowSetProvider;
import javax.sql.rowset.WebRowSet;

import org.h2.tools.RunScript;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

    /** Starts the stand-in on this machine's loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, final String user, final String password, final String version,
            String script) throws Exception {
        final Connection db = DriverManager.getConnection("jdbc:h2:mem:");
        RunScript.execute(db, new FileReader(script));
        BasicAuthenticator authenticator = new BasicAuthenticator("server") {
            public boolean checkCredentials(String name, String pass) {
                return user.equals(name) && password.equals(pass);
            }
        };
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config/server-version", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, HttpURLConnection.HTTP_OK, version);
            }
        }).setAuthenticator(authenticator);
        server.createContext("/jdbc/query", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = new HashMap<String, String>();
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    int idx = pair.indexOf('=');
                    query.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                            URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
                try {
                    PreparedStatement statement = db.prepareStatement(query.get("sql"));
                    for (int i = 1; query.containsKey("p" + i); i++) {
                        statement.setString(i, query.get("p" + i));
                    }
                    WebRowSet rows = RowSetProvider.newFactory().createWebRowSet();
                    rows.populate(statement.executeQuery());
                    StringWriter xml = new StringWriter();
                    rows.writeXml(xml);
                    reply(exchange, HttpURLConnection.HTTP_OK, xml.toString());
                } catch (SQLException ex) {
                    reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, ex.getMessage());
                }
            }
        }).setAuthenticator(authenticator);
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
        System.out.println("Stand-in server listening on port " + server.getAddress().getPort());
    }
}
